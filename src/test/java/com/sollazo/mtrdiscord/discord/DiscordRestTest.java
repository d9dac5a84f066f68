package com.sollazo.mtrdiscord.discord;

import static com.sollazo.mtrdiscord.TestSupport.CHANNEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sollazo.mtrdiscord.TestSupport;
import com.sollazo.stubs.DiscordStandIn;

import org.junit.jupiter.api.Test;

class DiscordRestTest {

    @Test
    void rateLimitedRequestIsRetriedAfterTheGivenWait() throws Exception {
        final DiscordStandIn discord = TestSupport.discord();
        final DiscordRest rest = new DiscordRest(TestSupport.TOKEN, false);
        final JsonObject payload = new JsonObject();
        payload.addProperty("content", "hello");
        for (int i = 0; i < 6; i++) {
            rest.createMessage(CHANNEL, payload);
        }
        assertTrue(discord.requests.contains("POST /channels/" + CHANNEL + "/messages -> 429"));
        final String id = discord.messages.get(CHANNEL).keySet().stream().reduce((first, last) -> last).orElseThrow();
        assertEquals("hello", rest.getMessage(CHANNEL, id).get("content").getAsString());
    }

    @Test
    void errorStatusesThrowWithTheirStatus() throws Exception {
        TestSupport.discord();
        assertEquals(TestSupport.APPLICATION, new DiscordRest(TestSupport.TOKEN, false).getCurrentApplication().get("id").getAsString());
        assertEquals(404, assertThrows(DiscordRest.DiscordApiException.class,
            () -> new DiscordRest(TestSupport.TOKEN, false).getMessage(CHANNEL, "1")).statusCode);
        assertEquals(401, assertThrows(DiscordRest.DiscordApiException.class,
            () -> new DiscordRest("wrong", false).getCurrentApplication()).statusCode);
    }
}
