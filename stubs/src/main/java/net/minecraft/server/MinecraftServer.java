// Stand-in for the Minecraft server: the figures the mod reads, filled from the example host's world file.
package net.minecraft.server;

public class MinecraftServer {
    private int playersOnline;
    private float averageTickTime;

    public int getCurrentPlayerCount() {
        return playersOnline;
    }

    /** Average time of a tick, in milliseconds. */
    public float getAverageTickTime() {
        return averageTickTime;
    }
}
