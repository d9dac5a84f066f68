package com.sollazo.mtrdiscord;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sollazo.stubs.DiscordStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.mtr.core.Main;
import org.mtr.mod.Init;

/** What the tests share: the Discord stand-in, the sample network and a wait. */
public final class TestSupport {
    public static final String TOKEN = "test-token";
    public static final String APPLICATION = "100";
    public static final String GUILD = "200";
    public static final String CHANNEL = "300";

    private static DiscordStandIn discord;

    private TestSupport() {
    }

    /** The Discord stand-in, started once; the mod is pointed at it before its Discord classes load. */
    public static synchronized DiscordStandIn discord() throws Exception {
        if (discord == null) {
            discord = new DiscordStandIn(0, 0, TOKEN, APPLICATION, GUILD, List.of(CHANNEL));
            discord.start();
            System.setProperty("mtrdiscordstats.discordApi", discord.apiUrl());
            System.setProperty("mtrdiscordstats.discordGateway", discord.gatewayUrl());
        }
        return discord;
    }

    /** Loads the example host's sample world into the MTR stand-in, as the example host does. */
    public static void loadNetwork() throws IOException {
        final String world = Files.readString(Path.of(System.getProperty("basedir"), "stubs", "world.json"));
        Init.main = new Gson().fromJson(world, Main.class);
    }

    /** How many gateway payloads with this op the stand-in has received. */
    public static long received(final int op) {
        synchronized (discord.received) {
            return discord.received.stream().filter(payload -> payload.get("op").getAsInt() == op).count();
        }
    }

    public static void await(final BooleanSupplier condition, final int seconds) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }
}
