package com.sollazo.mtrdiscord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.stats.NetworkStats;
import com.sollazo.mtrdiscord.stats.Stat;

import java.time.Instant;
import java.util.StringJoiner;

/** Turns collected stats into the presence line and the status embed. */
public final class StatsFormatter {

    private StatsFormatter() {
    }

    /** The presence template with every {@code {placeholder}} replaced; an absent stat shows "?". */
    public static String presenceText(final ModConfig config, final NetworkStats stats) {
        String text = config.presence.template;
        for (final Stat stat : Stat.values()) {
            text = text.replace("{" + stat.placeholder + "}", stats.format(stat));
        }
        return text;
    }

    /** A Discord embed with one field per group that has enabled stats, a line per stat. */
    public static JsonObject buildEmbed(final ModConfig config, final NetworkStats stats) {
        final JsonArray fields = new JsonArray();
        for (final Stat.Group group : Stat.Group.values()) {
            final StringJoiner lines = new StringJoiner("\n");
            for (final Stat stat : Stat.values()) {
                if (stat.group == group && config.isStatEnabled(stat)) {
                    lines.add(stat.displayName(config.embed.useEmojis) + ": " + stats.format(stat));
                }
            }
            if (lines.length() > 0) {
                final JsonObject field = new JsonObject();
                field.addProperty("name", group.label);
                field.addProperty("value", lines.toString());
                fields.add(field);
            }
        }

        final JsonObject embed = new JsonObject();
        embed.addProperty("title", config.embed.title);
        embed.addProperty("color", config.embed.color);
        embed.add("fields", fields);
        embed.addProperty("timestamp", Instant.ofEpochMilli(stats.timestampMillis).toString());
        return embed;
    }
}
