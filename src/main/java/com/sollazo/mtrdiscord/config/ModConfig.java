package com.sollazo.mtrdiscord.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sollazo.mtrdiscord.MtrDiscordStats;
import com.sollazo.mtrdiscord.stats.Stat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The mod's settings, read from {@code config/mtrdiscordstats.json} with Gson. Keys absent from
 * the file keep the defaults given here.
 */
public final class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String botToken = "";
    public String statusChannelId = "";
    public String guildId = "";
    public int updateIntervalSeconds = 60;
    public boolean debugLogging = false;
    /** Dimension ids to read, such as {@code minecraft:overworld}; empty reads every dimension. */
    public List<String> dimensions = new ArrayList<>();
    public Presence presence = new Presence();
    public Embed embed = new Embed();
    public SlashCommand slashCommand = new SlashCommand();
    /** Per-stat switches keyed by {@link Stat#configKey}; a stat absent here uses its default. */
    public Map<String, Boolean> stats = new LinkedHashMap<>();

    public ModConfig() {
        for (final Stat stat : Stat.values()) {
            stats.put(stat.configKey, stat.enabledByDefault);
        }
    }

    public static final class Presence {
        public boolean enabled = true;
        /** PLAYING, STREAMING, LISTENING, WATCHING or COMPETING. */
        public String activityType = "WATCHING";
        public String template = "{trains_running} trains on {lines} lines";
    }

    public static final class Embed {
        public boolean enabled = true;
        public String title = "Transit network status";
        public int color = 0x2ECC71;
        public boolean useEmojis = true;
        public boolean repostInsteadOfEdit = false;
    }

    public static final class SlashCommand {
        public boolean enabled = true;
        public String name = "stats";
        public String description = "Show the live transit network statistics";
        public boolean ephemeral = false;
    }

    /**
     * Reads the config. A missing file is written with the defaults; an unreadable one is left
     * as it is and the defaults are used.
     */
    public static ModConfig load(final Path path) {
        if (!Files.exists(path)) {
            final ModConfig defaults = new ModConfig();
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(defaults), StandardCharsets.UTF_8);
                MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Wrote the default config to {}", path);
            } catch (IOException exception) {
                MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Could not write {}: {}", path, exception.getMessage());
            }
            return defaults;
        }
        try {
            final ModConfig config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ModConfig.class);
            config.stats.keySet().removeIf(key -> {
                if (Stat.byConfigKey(key) != null) {
                    return false;
                }
                MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Ignoring unknown stat '{}' in {}", key, path);
                return true;
            });
            return config;
        } catch (IOException | RuntimeException exception) {
            MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Could not read {}, using the defaults: {}", path, exception.toString());
            return new ModConfig();
        }
    }

    public boolean isStatEnabled(final Stat stat) {
        return stats.getOrDefault(stat.configKey, stat.enabledByDefault);
    }

    public boolean isAnyStatEnabled(final Stat... candidates) {
        for (final Stat stat : candidates) {
            if (isStatEnabled(stat)) {
                return true;
            }
        }
        return false;
    }

    /** Discord's number for {@link Presence#activityType}; an unknown name gives PLAYING. */
    public int activityTypeId() {
        return switch (presence.activityType.toUpperCase(Locale.ROOT)) {
            case "STREAMING" -> 1;
            case "LISTENING" -> 2;
            case "WATCHING" -> 3;
            case "COMPETING" -> 5;
            default -> 0;
        };
    }
}
