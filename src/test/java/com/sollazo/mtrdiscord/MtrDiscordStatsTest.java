package com.sollazo.mtrdiscord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.stats.Stat;
import com.sollazo.stubs.DiscordStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MtrDiscordStatsTest {
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("mtrdiscordstats.json");
    private static DiscordStandIn discord;
    private final MinecraftServer server = new MinecraftServer();

    @BeforeAll
    static void initialize() throws Exception {
        discord = TestSupport.discord();
        new MtrDiscordStats().onInitialize();
    }

    @BeforeEach
    void removeConfig() throws Exception {
        Files.deleteIfExists(CONFIG);
    }

    @Test
    void blankTokenWritesTheDefaultConfigAndStartsNoBot() throws Exception {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        assertEquals(Stat.values().length, ModConfig.load(CONFIG).stats.size());
        Thread.sleep(1000);
        assertEquals(0, discord.openConnections());
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    @Test
    void tokenStartsTheBotUntilTheServerStops() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{\"botToken\": \"" + TestSupport.TOKEN + "\"}");
        final long identifies = TestSupport.received(2);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        TestSupport.await(() -> TestSupport.received(2) == identifies + 1 && discord.openConnections() == 1, 10);

        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        TestSupport.await(() -> discord.openConnections() == 0, 10);
    }
}
