/*
 * Pins down how Stat.formatValue renders one stat of each value kind, including where it rounds,
 * truncates and switches units.
 */
package com.sollazo.mtrdiscord.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatTest {

    @Test
    void formatsEachKindOfValue() {
        assertEquals("12,345", Stat.STATIONS.formatValue(12345.4));
        assertEquals("850 m", Stat.TRACK_LENGTH.formatValue(850));
        assertEquals("1.2 km", Stat.TRACK_LENGTH.formatValue(1234.5));
        assertEquals("1,235 km/h", Stat.TOP_TRAIN_SPEED.formatValue(1234.6));
        assertEquals("1m 30s", Stat.SERVER_UPTIME.formatValue(90.9));
        assertEquals("1h 2m", Stat.SERVER_UPTIME.formatValue(3725));
        // 185000 s is 2 days (172800) + 3 h (10800) + 23 min (1380) + 20 s, and the expected text
        // drops the leftover 20 seconds.
        assertEquals("2d 3h 23m", Stat.SERVER_UPTIME.formatValue(185000));
        // 7.9 gives 07:00, so the hour is truncated, not rounded as the counts above are.
        assertEquals("07:00", Stat.IN_GAME_HOUR.formatValue(7.9));
        assertEquals("19.5", Stat.SERVER_TPS.formatValue(19.46));
        assertEquals("18.5 ms", Stat.SERVER_MSPT.formatValue(18.5));
        assertEquals("512 MB", Stat.MEMORY_USED.formatValue(511.5));
    }
}
