package com.sollazo.mtrdiscord.discord;

import static com.sollazo.mtrdiscord.TestSupport.CHANNEL;
import static com.sollazo.mtrdiscord.TestSupport.await;
import static com.sollazo.mtrdiscord.TestSupport.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollazo.mtrdiscord.TestSupport;
import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.stats.ServerSnapshot;
import com.sollazo.mtrdiscord.stats.Stat;
import com.sollazo.stubs.DiscordStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mtr.mod.Init;

class StatusBotTest {
    private final ModConfig config = new ModConfig();
    private final List<StatusBot> bots = new ArrayList<>();
    private DiscordStandIn discord;
    private Map<String, JsonObject> messages;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        discord = TestSupport.discord();
        TestSupport.loadNetwork();
        messages = discord.messages.get(CHANNEL);
        messages.clear();
        config.botToken = TestSupport.TOKEN;
        config.statusChannelId = CHANNEL;
        config.guildId = TestSupport.GUILD;
        config.updateIntervalSeconds = 1;
    }

    @AfterEach
    void stopBots() {
        bots.forEach(StatusBot::stop);
    }

    private StatusBot start() {
        final StatusBot bot = new StatusBot(config, dir.resolve("state.json"), () -> ServerSnapshot.EMPTY);
        bots.add(bot);
        bot.start();
        return bot;
    }

    private String onlyMessageId() {
        assertEquals(1, messages.size());
        return messages.keySet().iterator().next();
    }

    private boolean edited(final String id) {
        return messages.containsKey(id) && messages.get(id).has("edited_timestamp");
    }

    @Test
    void gatewayIdentifiesAndResumesAfterOpSeven() throws Exception {
        final long identifies = received(2);
        final StatusBot bot = start();
        await(() -> bot.isConnected() && received(2) == identifies + 1, 10);

        final long resumes = received(6);
        discord.command("reconnect");
        await(() -> received(6) == resumes + 1, 10);
        // An unknown session would be answered with op 9 and a fresh identify within 2 s.
        Thread.sleep(3000);
        assertEquals(identifies + 1, received(2));
        assertTrue(bot.isConnected());
    }

    @Test
    void rejectedTokenEndsReconnecting() throws Exception {
        config.botToken = "wrong";
        final long identifies = received(2);
        final StatusBot bot = start();
        await(() -> received(2) == identifies + 1, 10);
        Thread.sleep(3000);
        assertEquals(identifies + 1, received(2));
        assertFalse(bot.isConnected());
    }

    @Test
    void updatesSetThePresenceAndPostThenEditOneStatusMessage() throws Exception {
        config.presence.template = "{trains_running} trains on {lines} lines";
        final StatusBot first = start();
        await(() -> !messages.isEmpty() && edited(onlyMessageId()), 20);
        assertEquals("3 trains on 4 lines", discord.presence.getAsJsonArray("activities").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(3, first.lastStats().get(Stat.TRAINS_RUNNING));
        final String id = onlyMessageId();
        first.stop();

        // A restart edits the saved message; once it is gone, a new one is posted and saved.
        messages.get(id).remove("edited_timestamp");
        start();
        await(() -> edited(id), 20);
        assertEquals(id, onlyMessageId());
        messages.clear();
        await(() -> messages.size() == 1, 10);
        final String newId = onlyMessageId();
        assertNotEquals(id, newId);
        await(() -> edited(newId), 10);
        assertTrue(Files.readString(dir.resolve("state.json")).contains(newId));
    }

    @Test
    void repostModePostsEveryUpdate() throws Exception {
        config.embed.repostInsteadOfEdit = true;
        start();
        await(() -> messages.size() == 2, 20);
        assertTrue(messages.values().stream().noneMatch(message -> message.has("edited_timestamp")));
    }

    @Test
    void slashCommandIsRegisteredAndAnsweredWithTheEmbed() throws Exception {
        config.slashCommand.ephemeral = true;
        discord.commands = new JsonArray();
        discord.interactionReplies.clear();
        start();
        await(() -> discord.commands.size() == 1, 10);
        assertEquals("stats", discord.commands.get(0).getAsJsonObject().get("name").getAsString());

        discord.command("/stats");
        await(() -> discord.interactionReplies.size() == 2, 10);
        final JsonObject deferred = discord.interactionReplies.get(0);
        assertEquals(5, deferred.get("type").getAsInt());
        assertEquals(64, deferred.getAsJsonObject("data").get("flags").getAsInt());
        assertEquals(config.embed.title, discord.interactionReplies.get(1).getAsJsonArray("embeds").get(0).getAsJsonObject().get("title").getAsString());

        Init.main = null;
        discord.command("/stats");
        await(() -> discord.interactionReplies.size() == 4, 10);
        assertTrue(discord.interactionReplies.get(3).get("content").getAsString().startsWith("Could not read the transit network"));
    }
}
