// Stand-in for Discord: the REST routes and the gateway that the mod uses, served on 127.0.0.1 only.
// Usage: DiscordStandIn <restPort> <gatewayPort> <botToken> <applicationId> <guildId> <channelId>...
// Typed lines act as a Discord user: "/<name>" runs a slash command registered in the guild, and
// "reconnect" asks the bot to reconnect (op 7). It prints every request and payload it receives.
package com.sollazo.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn {
    /** Discord lets a bot post this many messages per channel in RATE_WINDOW_MILLIS. */
    private static final int RATE_LIMIT = 5;
    private static final long RATE_WINDOW_MILLIS = 5000;
    private static final int HEARTBEAT_INTERVAL_MILLIS = 41250;

    private final String token;
    private final String applicationId;
    private final String guildId;
    private final String firstChannelId;
    /**
     * Ids here are milliseconds since the Unix epoch shifted left 22 bits and then counted up,
     * whereas Discord snowflakes count milliseconds from Discord's own epoch, so reading these ids
     * as snowflakes gives wrong creation times.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() << 22);
    private final HttpServer rest;
    private final Gateway gateway;
    private final CountDownLatch gatewayStarted = new CountDownLatch(1);

    /** Channel id to its messages by id. */
    public final Map<String, Map<String, JsonObject>> messages = Collections.synchronizedMap(new LinkedHashMap<>());
    /** "METHOD path -> status" of every REST request served. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Every gateway payload received. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    /** Interaction callbacks and edits of the original response, in the order they came. */
    public final List<JsonObject> interactionReplies = Collections.synchronizedList(new ArrayList<>());
    public volatile JsonArray commands = new JsonArray();
    public volatile JsonObject presence;
    private final Map<String, String> interactionTokens = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Deque<Long>> recentPosts = new LinkedHashMap<>();

    public DiscordStandIn(final int restPort, final int gatewayPort, final String token, final String applicationId,
                          final String guildId, final List<String> channelIds) throws IOException {
        this.token = token;
        this.applicationId = applicationId;
        this.guildId = guildId;
        this.firstChannelId = channelIds.get(0);
        channelIds.forEach(channel -> messages.put(channel, Collections.synchronizedMap(new LinkedHashMap<>())));
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/api/v10/", this::serve);
        gateway = new Gateway(gatewayPort);
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Usage: DiscordStandIn <restPort> <gatewayPort> <botToken> <applicationId> <guildId> <channelId>...");
            System.exit(2);
        }
        final DiscordStandIn standIn = new DiscordStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
            args[3], args[4], List.of(args).subList(5, args.length));
        standIn.start();
        System.out.println("Discord stand-in: REST " + standIn.apiUrl() + ", gateway " + standIn.gatewayUrl());
        System.out.println("Type /<command> to run a slash command, or reconnect.");
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                standIn.command(line.trim());
            }
        }
    }

    public void start() throws InterruptedException {
        rest.start();
        gateway.start();
        gatewayStarted.await();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    public int openConnections() {
        return gateway.getConnections().size();
    }

    // ===== Typed lines =====

    public synchronized void command(final String line) {
        if (line.equals("reconnect")) {
            openSessions().forEach(session -> send(session.socket, 7, JsonNull.INSTANCE));
        } else if (line.startsWith("/")) {
            final String name = line.substring(1);
            JsonObject registered = null;
            for (final JsonElement command : commands) {
                if (command.getAsJsonObject().get("name").getAsString().equals(name)) {
                    registered = command.getAsJsonObject();
                }
            }
            if (registered == null) {
                System.out.println("No command /" + name + " is registered in guild " + guildId);
                return;
            }
            final String id = nextId();
            final String interactionToken = UUID.randomUUID().toString();
            interactionTokens.put(id, interactionToken);
            final JsonObject data = new JsonObject();
            data.addProperty("id", registered.get("id").getAsString());
            data.addProperty("name", name);
            data.addProperty("type", 1);
            final JsonObject interaction = new JsonObject();
            interaction.addProperty("id", id);
            interaction.addProperty("application_id", applicationId);
            interaction.addProperty("type", 2);
            interaction.addProperty("token", interactionToken);
            interaction.addProperty("guild_id", guildId);
            interaction.addProperty("channel_id", firstChannelId);
            interaction.add("data", data);
            // The interaction carries no member or user object, though Discord attaches the
            // invoking member to every guild interaction.
            openSessions().forEach(session -> dispatch(session, "INTERACTION_CREATE", interaction));
        } else {
            System.out.println("Unknown input. Type /<command> to run a slash command, or reconnect.");
        }
    }

    // ===== REST =====

    private record Reply(int status, JsonElement body) {
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath().substring("/api/v10".length());
        final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            final JsonElement body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            reply = ("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                ? route(method + " " + path, body)
                : error(401, "401: Unauthorized", 0);
        } catch (RuntimeException exception) {
            reply = error(400, "400: Bad Request " + exception, 50035);
        }
        requests.add(method + " " + path + " -> " + reply.status);
        System.out.println("REST " + method + " " + path + " " + text + " -> " + reply.status);
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            final byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private synchronized Reply route(final String request, final JsonElement body) {
        String[] at;
        if (match("GET /applications/@me", request) != null) {
            final JsonObject application = new JsonObject();
            application.addProperty("id", applicationId);
            application.addProperty("name", "MTR Discord Stats");
            return new Reply(200, application);
        }
        if ((at = match("POST /channels/*/messages", request)) != null) {
            final Map<String, JsonObject> channel = messages.get(at[0]);
            if (channel == null) {
                return error(404, "Unknown Channel", 10003);
            }
            final long now = System.currentTimeMillis();
            final Deque<Long> posts = recentPosts.computeIfAbsent(at[0], key -> new ArrayDeque<>());
            while (!posts.isEmpty() && posts.peekFirst() <= now - RATE_WINDOW_MILLIS) {
                posts.removeFirst();
            }
            if (posts.size() >= RATE_LIMIT) {
                // The 429 body here has only message, code and retry_after, and no response
                // carries rate-limit headers, while Discord also sends a global flag along with
                // Retry-After and X-RateLimit headers.
                final Reply limited = error(429, "You are being rate limited.", 0);
                ((JsonObject) limited.body).addProperty("retry_after", (posts.peekFirst() + RATE_WINDOW_MILLIS - now) / 1000.0);
                return limited;
            }
            posts.addLast(now);
            // The stored message is the posted body plus id and channel_id, with no author,
            // timestamp or other fields that Discord fills in on a new message.
            final JsonObject message = body.getAsJsonObject().deepCopy();
            message.addProperty("id", nextId());
            message.addProperty("channel_id", at[0]);
            channel.put(message.get("id").getAsString(), message);
            return new Reply(200, message);
        }
        if ((at = match("GET /channels/*/messages/*", request)) != null || (at = match("PATCH /channels/*/messages/*", request)) != null) {
            final Map<String, JsonObject> channel = messages.get(at[0]);
            final JsonObject message = channel == null ? null : channel.get(at[1]);
            if (message == null) {
                return channel == null ? error(404, "Unknown Channel", 10003) : error(404, "Unknown Message", 10008);
            }
            if (request.startsWith("PATCH")) {
                body.getAsJsonObject().entrySet().forEach(entry -> message.add(entry.getKey(), entry.getValue()));
                message.addProperty("edited_timestamp", Instant.now().toString());
            }
            return new Reply(200, message);
        }
        if ((at = match("PUT /applications/*/guilds/*/commands", request)) != null) {
            if (!at[0].equals(applicationId)) {
                return error(403, "Missing Access", 50001);
            }
            if (!at[1].equals(guildId)) {
                return error(404, "Unknown Guild", 10004);
            }
            // Every overwrite gives each command a fresh id, while Discord keeps the id of a
            // command whose name already exists.
            final JsonArray stored = new JsonArray();
            for (final JsonElement command : body.getAsJsonArray()) {
                final JsonObject copy = command.getAsJsonObject().deepCopy();
                copy.addProperty("id", nextId());
                copy.addProperty("application_id", applicationId);
                copy.addProperty("guild_id", guildId);
                stored.add(copy);
            }
            commands = stored;
            return new Reply(200, stored);
        }
        if ((at = match("POST /interactions/*/*/callback", request)) != null) {
            // A token stays valid forever and may be answered any number of times here, while
            // Discord rejects a second callback for the same interaction and expects the first
            // within three seconds.
            if (!at[1].equals(interactionTokens.get(at[0]))) {
                return error(404, "Unknown interaction", 10062);
            }
            interactionReplies.add(body.getAsJsonObject());
            return new Reply(204, null);
        }
        if ((at = match("PATCH /webhooks/*/*/messages/@original", request)) != null) {
            if (!at[0].equals(applicationId) || !interactionTokens.containsValue(at[1])) {
                return error(404, "Unknown Webhook", 10015);
            }
            interactionReplies.add(body.getAsJsonObject());
            final JsonObject message = body.getAsJsonObject().deepCopy();
            message.addProperty("id", nextId());
            // Each edit answers with a new id and only the fields sent, whereas Discord returns
            // the whole original message under its unchanged id.
            return new Reply(200, message);
        }
        return error(404, "404: Not Found", 0);
    }

    /** The values of the pattern's "*" segments when the request matches it, else null. */
    private static String[] match(final String pattern, final String request) {
        final String[] expected = pattern.split("/");
        final String[] actual = request.split("/");
        if (expected.length != actual.length) {
            return null;
        }
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            if (expected[i].equals("*")) {
                values.add(actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return values.toArray(new String[0]);
    }

    private static Reply error(final int status, final String message, final int code) {
        final JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("code", code);
        return new Reply(status, body);
    }

    private String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    // ===== Gateway =====

    private static final class Session {
        private final String id = UUID.randomUUID().toString();
        private int sequence;
        private WebSocket socket;
    }

    private List<Session> openSessions() {
        return sessions.values().stream().filter(session -> session.socket.isOpen()).toList();
    }

    private static void send(final WebSocket socket, final int op, final JsonElement data) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        socket.send(payload.toString());
    }

    private static void dispatch(final Session session, final String event, final JsonObject data) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("op", 0);
        payload.addProperty("t", event);
        payload.addProperty("s", ++session.sequence);
        payload.add("d", data);
        System.out.println("GATEWAY send " + event);
        session.socket.send(payload.toString());
    }

    private synchronized void receive(final WebSocket socket, final JsonObject payload) {
        received.add(payload);
        System.out.println("GATEWAY recv " + payload);
        final JsonObject data = payload.get("d").isJsonObject() ? payload.getAsJsonObject("d") : null;
        switch (payload.get("op").getAsInt()) {
            // Heartbeats are only acknowledged, so a client that stops sending them is never
            // disconnected, though Discord closes such a connection.
            case 1 -> send(socket, 11, JsonNull.INSTANCE);
            case 2 -> {
                if (!token.equals(data.get("token").getAsString())) {
                    socket.close(4004, "Authentication failed.");
                    return;
                }
                final Session session = new Session();
                session.socket = socket;
                sessions.put(session.id, session);
                if (data.has("presence")) {
                    setPresence(data.getAsJsonObject("presence"));
                }
                final JsonObject application = new JsonObject();
                application.addProperty("id", applicationId);
                final JsonObject user = new JsonObject();
                user.addProperty("id", applicationId);
                user.addProperty("username", "MTR Discord Stats");
                user.addProperty("bot", true);
                final JsonObject ready = new JsonObject();
                ready.addProperty("v", 10);
                ready.addProperty("session_id", session.id);
                ready.addProperty("resume_gateway_url", gatewayUrl());
                ready.add("application", application);
                ready.add("user", user);
                // READY here has no guilds array, which Discord's READY always carries.
                dispatch(session, "READY", ready);
            }
            case 3 -> setPresence(data);
            case 6 -> {
                final Session session = sessions.get(data.get("session_id").getAsString());
                if (session == null || !token.equals(data.get("token").getAsString())) {
                    send(socket, 9, JsonParser.parseString("false"));
                    return;
                }
                // Resuming ignores the client's seq and replays nothing, while Discord replays the
                // events the session missed; numbering simply continues from the session's last
                // sequence.
                session.socket = socket;
                dispatch(session, "RESUMED", new JsonObject());
            }
            default -> System.out.println("GATEWAY ignored op " + payload.get("op"));
        }
    }

    private void setPresence(final JsonObject data) {
        presence = data;
        final JsonObject activity = data.getAsJsonArray("activities").get(0).getAsJsonObject();
        System.out.println("PRESENCE (activity type " + activity.get("type") + ") " + activity.get("name").getAsString());
    }

    private final class Gateway extends WebSocketServer {
        private Gateway(final int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            gatewayStarted.countDown();
        }

        @Override
        public void onOpen(final WebSocket socket, final ClientHandshake handshake) {
            System.out.println("GATEWAY open " + handshake.getResourceDescriptor());
            final JsonObject hello = new JsonObject();
            hello.addProperty("heartbeat_interval", HEARTBEAT_INTERVAL_MILLIS);
            send(socket, 10, hello);
        }

        @Override
        public void onMessage(final WebSocket socket, final String message) {
            receive(socket, JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onClose(final WebSocket socket, final int code, final String reason, final boolean remote) {
            System.out.println("GATEWAY closed " + code + " " + reason);
        }

        @Override
        public void onError(final WebSocket socket, final Exception exception) {
            System.out.println("GATEWAY error " + exception);
        }
    }
}
