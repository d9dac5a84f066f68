package com.sollazo.mtrdiscord.stats;

import java.util.EnumMap;
import java.util.Map;

/**
 * A snapshot of every stat gathered in one pass. Only the stats that could actually be
 * read are present; everything else stays {@link #has(Stat)}-false and formats as "?".
 */
public final class NetworkStats {

    /**
     * An absent key means the stat could not be read. A present 0 is a real reading and formats as
     * a value, not as "?".
     */
    private final Map<Stat, Double> values;
    public final long timestampMillis;

    private NetworkStats(Map<Stat, Double> values) {
        this.values = values;
        // Taken when build() is called, not when collection began.
        this.timestampMillis = System.currentTimeMillis();
    }

    public boolean has(Stat stat) {
        return values.containsKey(stat);
    }

    public double get(Stat stat) {
        Double value = values.get(stat);
        // Returns 0 for absent stats, so callers that must tell them apart check has() first.
        return value == null ? 0D : value;
    }

    public String format(Stat stat) {
        return has(stat) ? stat.formatValue(get(stat)) : "?";
    }

    /** Mutable holder that is filled in while the stats are collected. */
    public static final class Builder {

        private final Map<Stat, Double> values = new EnumMap<>(Stat.class);

        public int speedSamples;
        public double speedLimitWeight;
        public int dwellSamples;

        public void add(Stat stat, double amount) {
            // The first call stores the amount; later calls add to it.
            values.merge(stat, amount, Double::sum);
        }

        public void max(Stat stat, double candidate) {
            // Keeps the largest candidate seen; the first call stores it as is.
            values.merge(stat, candidate, Math::max);
        }

        public void set(Stat stat, double value) {
            values.put(stat, value);
        }

        public void touch(Stat stat) {
            // Marks the stat as read with 0 without overwriting a value already gathered.
            values.putIfAbsent(stat, 0D);
        }

        public double get(Stat stat) {
            Double value = values.get(stat);
            return value == null ? 0D : value;
        }

        public boolean has(Stat stat) {
            return values.containsKey(stat);
        }

        public void remove(Stat stat) {
            values.remove(stat);
        }

        public NetworkStats build() {
            // Copied so that later changes to the builder do not alter a built snapshot.
            return new NetworkStats(new EnumMap<>(values));
        }
    }
}
