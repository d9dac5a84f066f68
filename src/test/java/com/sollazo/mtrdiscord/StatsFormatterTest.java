package com.sollazo.mtrdiscord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.stats.NetworkStats;
import com.sollazo.mtrdiscord.stats.Stat;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class StatsFormatterTest {
    private final ModConfig config = new ModConfig();

    private static NetworkStats stats() {
        final NetworkStats.Builder builder = new NetworkStats.Builder();
        builder.set(Stat.TRAINS_RUNNING, 3);
        builder.set(Stat.LINES, 2);
        builder.set(Stat.TRACK_LENGTH, 2500);
        return builder.build();
    }

    @Test
    void presenceReplacesPlaceholdersAndMarksAbsentStats() {
        config.presence.template = "{trains_running} trains on {lines} lines, {routes} routes, {players} online";
        assertEquals("3 trains on 2 lines, ? routes, ? online", StatsFormatter.presenceText(config, stats()));
    }

    @Test
    void embedHasAFieldPerGroupWithEnabledStats() {
        config.stats.put(Stat.TRACK_LENGTH.configKey, false);
        config.stats.put(Stat.PLAYERS_ONLINE.configKey, true);
        final NetworkStats stats = stats();
        final JsonObject embed = StatsFormatter.buildEmbed(config, stats);

        assertEquals(config.embed.title, embed.get("title").getAsString());
        assertEquals(config.embed.color, embed.get("color").getAsInt());
        assertEquals(Instant.ofEpochMilli(stats.timestampMillis).toString(), embed.get("timestamp").getAsString());
        final JsonArray fields = embed.getAsJsonArray("fields");
        assertEquals("[{\"name\":\"Trains\",\"value\":\"\uD83D\uDE86 Trains running: 3\"},"
            + "{\"name\":\"Stations\",\"value\":\"\uD83C\uDFE2 Stations: ?\"},"
            + "{\"name\":\"Lines\",\"value\":\"\uD83D\uDD00 Lines: 2\"},"
            + "{\"name\":\"Server\",\"value\":\"\uD83D\uDC64 Players online: ?\"}]", fields.toString());

        config.embed.useEmojis = false;
        assertEquals("Trains running: 3", StatsFormatter.buildEmbed(config, stats).getAsJsonArray("fields")
            .get(0).getAsJsonObject().get("value").getAsString());
    }
}
