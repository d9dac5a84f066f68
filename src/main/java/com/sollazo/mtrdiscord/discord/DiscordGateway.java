package com.sollazo.mtrdiscord.discord;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sollazo.mtrdiscord.MtrDiscordStats;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Gateway connection to Discord. The identify payload requests no intents, so only the
 * events Discord sends without any subscription arrive here.
 *
 * <p>The connection manages its own heartbeat, identify and resume cycle, and reconnects
 * with capped exponential backoff. Dispatch events are handed to the dispatch handler; this
 * class only moves payloads and keeps the session alive.
 */
public final class DiscordGateway {

	private static final String DEFAULT_GATEWAY = System.getProperty("mtrdiscordstats.discordGateway", "wss://gateway.discord.gg/?v=10&encoding=json");
	private static final Gson GSON = new Gson();

	/** Upper bound for the reconnect delay, which doubles with each failed attempt. */
	private static final int MAX_RECONNECT_DELAY_SECONDS = 300;

	private final String token;
	private final boolean debug;
	private final ScheduledExecutorService scheduler;
	private final BiConsumer<String, JsonObject> dispatchHandler;
	private final Consumer<String> readyHandler;

	/** Cleared by {@link #stop()}; every reconnect path checks it before acting. */
	private final AtomicBoolean running = new AtomicBoolean();

	/** Collects partial text frames until the last one of a message arrives. */
	private final StringBuilder textBuffer = new StringBuilder();

	private volatile WebSocket webSocket;
	private volatile ScheduledFuture<?> heartbeatTask;
	private volatile ScheduledFuture<?> reconnectTask;

	private volatile Integer lastSequence;
	private volatile String sessionId;
	private volatile String resumeGatewayUrl;
	private volatile JsonObject pendingPresence;
	private volatile boolean heartbeatAcknowledged = true;
	private volatile int reconnectAttempts;

	/**
	 * Incremented on every connection attempt. Listener callbacks captured a generation when the
	 * socket was opened; once the generation moves on, the callback belongs to a socket we have
	 * already given up on and must not be allowed to touch state or reconnect.
	 */
	private volatile int generation;

	public DiscordGateway(
		String token,
		boolean debug,
		ScheduledExecutorService scheduler,
		BiConsumer<String, JsonObject> dispatchHandler,
		Consumer<String> readyHandler
	) {
		this.token = token;
		this.debug = debug;
		this.scheduler = scheduler;
		this.dispatchHandler = dispatchHandler;
		this.readyHandler = readyHandler;
	}

	/** Opens the connection and keeps it open, reconnecting as needed, until {@link #stop()}. */
	public void start() {
		if (running.compareAndSet(false, true)) {
			connect();
		}
	}

	/** Closes the connection and cancels all pending timers. */
	public void stop() {
		running.set(false);
		// Moving the generation on makes callbacks of the current socket stale, and makes a
		// connect still in flight abort its socket when it completes.
		generation++;
		cancel(heartbeatTask);
		cancel(reconnectTask);

		final WebSocket socket = webSocket;
		webSocket = null;
		if (socket != null) {
			try {
				socket.sendClose(WebSocket.NORMAL_CLOSURE, "shutting down");
			} catch (RuntimeException ignored) {
				socket.abort();
			}
		}
	}

	public boolean isConnected() {
		final WebSocket socket = webSocket;
		return socket != null && !socket.isOutputClosed();
	}

	// ===== Connection management =====

	private void connect() {
		if (!running.get()) {
			return;
		}

		// Taken before the socket exists so the completion handler and the Listener can both tell
		// whether this attempt has been superseded.
		final int thisGeneration = ++generation;
		final boolean canResume = sessionId != null && resumeGatewayUrl != null;
		// The stored resume URL gets the query string appended, so it is used only when it carries
		// no query of its own.
		final String url = canResume ? resumeGatewayUrl + "?v=10&encoding=json" : DEFAULT_GATEWAY;

		// Drops fragments left by a socket that died mid-message, so they cannot prefix the first
		// payload of the new one.
		synchronized (textBuffer) {
			textBuffer.setLength(0);
		}

		MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Connecting to the Discord gateway{}", canResume ? " (resuming)" : "");

		HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(20))
			.build()
			.newWebSocketBuilder()
			.connectTimeout(Duration.ofSeconds(20))
			.buildAsync(URI.create(url), new Listener(thisGeneration))
			.whenComplete((socket, error) -> {
				// Also true after stop(), since stop() bumps the generation as well.
				if (thisGeneration != generation) {
					/* Superseded by a newer attempt; discard this socket quietly. */
					if (socket != null) {
						socket.abort();
					}
					return;
				}
				if (error != null) {
					MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Gateway connection failed: {}", error.toString());
					scheduleReconnect(false);
				} else {
					webSocket = socket;
				}
			});
	}

	private void scheduleReconnect(boolean keepSession) {
		if (!running.get()) {
			return;
		}

		// Clearing the session makes connect() use the default gateway and makes the next HELLO
		// identify instead of resume.
		if (!keepSession) {
			sessionId = null;
			resumeGatewayUrl = null;
		}

		// The old heartbeat must stop here, or its missed-ack check would abort the next socket.
		cancel(heartbeatTask);
		// Only one reconnect may be pending; a newer request replaces the older one.
		cancel(reconnectTask);

		// Reset to zero only by READY or RESUMED.
		final int attempt = ++reconnectAttempts;
		// Attempt 1 waits 2 s, attempt 2 waits 4 s, and so on up to attempt 8 at 256 s; later
		// attempts stay at 256 s.
		final long delaySeconds = Math.min(MAX_RECONNECT_DELAY_SECONDS, (long) Math.pow(2, Math.min(attempt, 8)));
		MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Reconnecting to Discord in {}s (attempt {})", delaySeconds, attempt);
		reconnectTask = scheduler.schedule(this::connect, delaySeconds, TimeUnit.SECONDS);
	}

	private static void cancel(ScheduledFuture<?> task) {
		if (task != null) {
			// Not interrupting lets a task that is already running finish its step.
			task.cancel(false);
		}
	}

	// ===== Outgoing =====

	private void send(JsonObject payload) {
		final WebSocket socket = webSocket;
		// Payloads sent while disconnected are dropped, not queued; only the presence is kept for
		// the next identify.
		if (socket == null || socket.isOutputClosed()) {
			return;
		}
		if (debug) {
			MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Gateway send: {}", scrub(payload));
		}
		try {
			socket.sendText(GSON.toJson(payload), true);
		} catch (RuntimeException e) {
			MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Failed to send gateway payload: {}", e.toString());
		}
	}

	/** Redact the token before a payload is written to the log. */
	private static String scrub(JsonObject payload) {
		// Redacts a copy, so the payload actually sent keeps its token.
		final JsonObject copy = payload.deepCopy();
		if (copy.has("d") && copy.get("d").isJsonObject() && copy.getAsJsonObject("d").has("token")) {
			copy.getAsJsonObject("d").addProperty("token", "<redacted>");
		}
		return copy.toString();
	}

	/**
	 * Sets the bot's presence activity. The presence is also remembered and sent with the next
	 * identify, so it applies even when set before the connection is up.
	 */
	public void setPresence(String text, int activityType) {
		final JsonObject activity = new JsonObject();
		activity.addProperty("name", text);
		activity.addProperty("type", activityType);

		final JsonArray activities = new JsonArray();
		activities.add(activity);

		final JsonObject data = new JsonObject();
		data.add("activities", activities);
		data.addProperty("status", "online");
		data.addProperty("afk", false);
		data.add("since", JsonNull.INSTANCE);

		// Stored before sending, so the presence still reaches the next identify if this send is
		// dropped.
		pendingPresence = data;

		final JsonObject payload = new JsonObject();
		payload.addProperty("op", 3);
		payload.add("d", data);
		send(payload);
	}

	// ===== Handshake =====

	private void identify() {
		final JsonObject properties = new JsonObject();
		properties.addProperty("os", System.getProperty("os.name", "linux"));
		properties.addProperty("browser", "mtr-discord-stats");
		properties.addProperty("device", "mtr-discord-stats");

		final JsonObject data = new JsonObject();
		data.addProperty("token", token);
		data.addProperty("intents", 0);
		data.add("properties", properties);
		if (pendingPresence != null) {
			data.add("presence", pendingPresence);
		}

		final JsonObject payload = new JsonObject();
		payload.addProperty("op", 2);
		payload.add("d", data);
		send(payload);
	}

	private void resume() {
		final JsonObject data = new JsonObject();
		data.addProperty("token", token);
		data.addProperty("session_id", sessionId);
		// Sends 0 when no dispatch has carried a sequence yet.
		data.addProperty("seq", lastSequence == null ? 0 : lastSequence);

		final JsonObject payload = new JsonObject();
		payload.addProperty("op", 6);
		payload.add("d", data);
		send(payload);
	}

	// ===== Heartbeat =====

	private void sendHeartbeat() {
		// The previous beat was never acknowledged by the time the next one is due, so the link is
		// treated as dead and the session is kept for a resume.
		if (!heartbeatAcknowledged) {
			MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Discord did not acknowledge our heartbeat, reconnecting");
			final WebSocket socket = webSocket;
			if (socket != null) {
				socket.abort();
			}
			webSocket = null;
			scheduleReconnect(true);
			return;
		}

		// Cleared before sending; only an op 11 sets it back.
		heartbeatAcknowledged = false;
		final JsonObject payload = new JsonObject();
		payload.addProperty("op", 1);
		payload.add("d", lastSequence == null ? JsonNull.INSTANCE : new JsonPrimitive(lastSequence));
		send(payload);
	}

	private void startHeartbeat(long intervalMillis) {
		cancel(heartbeatTask);
		// Starts acknowledged so the first beat on a new connection is not blamed for a beat lost
		// on the old one.
		heartbeatAcknowledged = true;
		/* Jitter the first beat by a random fraction of the interval. */
		final long initialDelay = (long) (intervalMillis * Math.random());
		heartbeatTask = scheduler.scheduleAtFixedRate(this::sendHeartbeat, initialDelay, intervalMillis, TimeUnit.MILLISECONDS);
	}

	// ===== Incoming =====

	private void handlePayload(String raw) {
		final JsonObject payload;
		try {
			payload = JsonParser.parseString(raw).getAsJsonObject();
		} catch (RuntimeException e) {
			MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Unreadable gateway payload: {}", e.toString());
			return;
		}

		if (debug) {
			MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Gateway recv: {}", raw);
		}

		// Any payload with a non-null sequence updates it, before dispatch, so heartbeats and
		// resume report the latest one.
		if (payload.has("s") && !payload.get("s").isJsonNull()) {
			lastSequence = payload.get("s").getAsInt();
		}

		// A payload without an op becomes -1 and falls to the ignored default.
		final int op = payload.has("op") ? payload.get("op").getAsInt() : -1;
		final JsonElement dataElement = payload.get("d");
		final JsonObject data = dataElement != null && dataElement.isJsonObject() ? dataElement.getAsJsonObject() : null;

		switch (op) {
			case 0 -> {
				final String event = payload.has("t") && !payload.get("t").isJsonNull() ? payload.get("t").getAsString() : "";
				if ("READY".equals(event) && data != null) {
					reconnectAttempts = 0;
					sessionId = data.has("session_id") ? data.get("session_id").getAsString() : null;
					resumeGatewayUrl = data.has("resume_gateway_url") ? data.get("resume_gateway_url").getAsString() : null;
					final String applicationId = data.has("application")
						? data.getAsJsonObject("application").get("id").getAsString()
						: null;
					MtrDiscordStats.LOGGER.info(
						"[MTR Discord Stats] Connected to Discord as {}",
						data.has("user") ? data.getAsJsonObject("user").get("username").getAsString() : "unknown"
					);
					if (applicationId != null) {
						readyHandler.accept(applicationId);
					}
				} else if ("RESUMED".equals(event)) {
					reconnectAttempts = 0;
					MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Resumed the Discord session");
				}
				// READY and RESUMED are also passed on. Handler exceptions are logged so one bad
				// event does not stop payload handling.
				if (data != null) {
					try {
						dispatchHandler.accept(event, data);
					} catch (RuntimeException e) {
						MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Error handling gateway event {}", event, e);
					}
				}
			}
			// A heartbeat requested by the server goes through the same ack check, so an
			// unacknowledged earlier beat triggers a reconnect.
			case 1 -> sendHeartbeat();
			case 11 -> heartbeatAcknowledged = true;
			case 7 -> {
				MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Discord asked us to reconnect");
				closeAndReconnect(true);
			}
			case 9 -> {
				// Only a JSON true means resumable; a missing or non-boolean d drops the session.
				final boolean resumable = dataElement != null && dataElement.isJsonPrimitive() && dataElement.getAsBoolean();
				MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Discord invalidated our session (resumable: {})", resumable);
				closeAndReconnect(resumable);
			}
			case 10 -> {
				final long interval = data != null && data.has("heartbeat_interval")
					? data.get("heartbeat_interval").getAsLong()
					: 41_250L;
				// The heartbeat is armed before the identify or resume, which the HELLO requires.
				startHeartbeat(interval);
				/* Resume when a session was kept, otherwise identify afresh. */
				if (sessionId != null) {
					resume();
				} else {
					identify();
				}
			}
			default -> {
				/* Opcodes we neither send nor expect; ignored deliberately. */
			}
		}
	}

	private void closeAndReconnect(boolean keepSession) {
		final WebSocket socket = webSocket;
		webSocket = null;
		if (socket != null) {
			socket.abort();
		}
		scheduleReconnect(keepSession);
	}

	/** WebSocket callbacks, bound to the generation that opened the socket. */
	private final class Listener implements WebSocket.Listener {

		private final int listenerGeneration;

		private Listener(int listenerGeneration) {
			this.listenerGeneration = listenerGeneration;
		}

		private boolean stale() {
			return listenerGeneration != generation;
		}

		@Override
		public void onOpen(WebSocket socket) {
			// Taken here, not only when buildAsync completes, so the reply to a HELLO that arrives
			// first is not dropped by send().
			if (!stale()) {
				webSocket = socket;
			}
			// Flow control: one message is requested at a time, and each onText asks for the next.
			socket.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
			// Requested even for stale sockets, so their remaining frames are drained.
			socket.request(1);
			if (stale()) {
				return null;
			}

			final String complete;
			synchronized (textBuffer) {
				textBuffer.append(data);
				if (!last) {
					return null;
				}
				complete = textBuffer.toString();
				textBuffer.setLength(0);
			}

			/* Hand off to the scheduler so the listener thread stays free to read. */
			return CompletableFuture.runAsync(() -> {
				// Checked again because a reconnect may happen between queueing and running.
				if (!stale()) {
					handlePayload(complete);
				}
			}, scheduler);
		}

		@Override
		public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
			if (stale()) {
				return null;
			}
			MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Discord gateway closed: {} {}", statusCode, reason);
			webSocket = null;
			cancel(heartbeatTask);

			/* Codes that mean reconnecting cannot help. */
			if (statusCode == 4004) {
				MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Discord rejected the bot token. Check botToken in config/mtrdiscordstats.json.");
				// Clearing running stops every reconnect path; start() can open the connection
				// again.
				running.set(false);
				return null;
			}
			if (statusCode == 4013 || statusCode == 4014) {
				MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Discord rejected our intents. This is a bug; please report it.");
				running.set(false);
				return null;
			}

			/* 4007/4009 invalidate the session; everything else is resumable. */
			scheduleReconnect(statusCode != 4007 && statusCode != 4009);
			return null;
		}

		@Override
		public void onError(WebSocket socket, Throwable error) {
			if (stale()) {
				return;
			}
			MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Discord gateway error: {}", error.toString());
			webSocket = null;
			cancel(heartbeatTask);
			scheduleReconnect(true);
		}
	}
}
