package com.sollazo.mtrdiscord.stats;

/**
 * A snapshot of the Minecraft server itself (as opposed to the transit network).
 */
public record ServerSnapshot(int playersOnline, double averageTickTimeMillis, long uptimeSeconds) {

    public static final ServerSnapshot EMPTY = new ServerSnapshot(0, 0, 0);

    public double tps() {
        // Non-positive tick times, as in EMPTY, report a full 20 TPS.
        if (averageTickTimeMillis <= 0) {
            return 20D;
        }
        // For example, 25 ms gives 40, capped to 20, and 100 ms gives 10.
        return Math.min(20D, 1000D / averageTickTimeMillis);
    }

    public static long usedMemoryMegabytes() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division drops the remainder, so 1.9 MB reports as 1.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
    }
}
