package com.sollazo.mtrdiscord.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sollazo.mtrdiscord.stats.Stat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    @TempDir
    Path dir;

    @Test
    void missingFileIsWrittenWithTheDefaults() throws Exception {
        final Path file = dir.resolve("config").resolve("mtrdiscordstats.json");
        ModConfig.load(file);

        final ModConfig written = ModConfig.load(file);
        assertEquals(Stat.values().length, written.stats.size());
        assertTrue(written.isStatEnabled(Stat.TRAINS_RUNNING));
        assertFalse(written.isStatEnabled(Stat.PASSENGERS));
        assertEquals(60, written.updateIntervalSeconds);
    }

    @Test
    void absentKeysKeepTheirDefaultsAndUnknownStatsAreIgnored() throws Exception {
        final Path file = dir.resolve("mtrdiscordstats.json");
        Files.writeString(file, "{\"botToken\": \"abc\", \"embed\": {\"title\": \"Metro\"}, \"stats\": {\"bogus\": true, \"lines\": false, \"passengers\": true}}");
        final ModConfig config = ModConfig.load(file);

        assertEquals("abc", config.botToken);
        assertEquals("Metro", config.embed.title);
        assertTrue(config.embed.useEmojis);
        assertFalse(config.stats.containsKey("bogus"));
        assertFalse(config.isStatEnabled(Stat.LINES));
        assertTrue(config.isStatEnabled(Stat.PASSENGERS));
        assertTrue(config.isStatEnabled(Stat.STATIONS));
        assertTrue(config.isAnyStatEnabled(Stat.LINES, Stat.STATIONS));
        assertFalse(config.isAnyStatEnabled(Stat.LINES, Stat.LIFTS));
    }

    @Test
    void unreadableFileGivesTheDefaultsAndIsLeftAlone() throws Exception {
        final Path file = dir.resolve("mtrdiscordstats.json");
        Files.writeString(file, "{\"botToken\": ");
        assertEquals("", ModConfig.load(file).botToken);
        assertEquals("{\"botToken\": ", Files.readString(file));
    }

    @Test
    void activityNamesMapToDiscordNumbers() {
        final ModConfig config = new ModConfig();
        final String[] names = {"playing", "Streaming", "LISTENING", "watching", "competing"};
        final int[] ids = {0, 1, 2, 3, 5};
        for (int i = 0; i < names.length; i++) {
            config.presence.activityType = names[i];
            assertEquals(ids[i], config.activityTypeId(), names[i]);
        }
    }
}
