package com.sollazo.mtrdiscord;

import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.discord.StatusBot;
import com.sollazo.mtrdiscord.stats.ServerSnapshot;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entrypoint: loads the config when the server has started, runs the Discord status bot
 * while a bot token is set, and stops it with the server.
 */
public final class MtrDiscordStats implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("mtrdiscordstats");

    private StatusBot bot;

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (bot != null) {
                bot.stop();
                bot = null;
            }
        });
    }

    private void onServerStarted(MinecraftServer server) {
        final Path configDir = FabricLoader.getInstance().getConfigDir();
        final Path configFile = configDir.resolve("mtrdiscordstats.json");
        final ModConfig config = ModConfig.load(configFile);
        if (config.botToken.isBlank()) {
            LOGGER.warn("[MTR Discord Stats] No botToken is set, so the Discord bot stays off. Set it in {} and restart the server.", configFile);
            return;
        }
        final long startedMillis = System.currentTimeMillis();
        bot = new StatusBot(config, configDir.resolve("mtrdiscordstats-state.json"), () -> new ServerSnapshot(
            server.getCurrentPlayerCount(),
            server.getAverageTickTime(),
            (System.currentTimeMillis() - startedMillis) / 1000
        ));
        bot.start();
    }
}
