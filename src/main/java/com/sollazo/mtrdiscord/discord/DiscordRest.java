/*
 * Sends blocking, bot-authenticated calls to the Discord REST API. Each public method builds a
 * path under the base URL and passes it to request, which owns one shared HttpClient. request
 * sends the call, waits and retries once if rate limited, and otherwise throws DiscordApiException
 * for any status outside 2xx. It parses a successful body as JSON, and the object-returning
 * methods then cast that result to an object.
 */
package com.sollazo.mtrdiscord.discord;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollazo.mtrdiscord.MtrDiscordStats;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Minimal REST client for the handful of Discord API calls we need, authenticated with the bot
 * token. Requests are blocking.
 */
public final class DiscordRest {

	/**
	 * Read once when the class loads; paths are appended directly, so an override given as a
	 * system property should carry no trailing slash.
	 */
	private static final String BASE = System.getProperty("mtrdiscordstats.discordApi", "https://discord.com/api/v10");
	private static final Gson GSON = new Gson();

	/**
	 * Built once per instance and reused for every request; redirects other than HTTPS-to-HTTP
	 * downgrades are followed before a status is inspected.
	 */
	private final HttpClient http;
	private final String token;
	private final boolean debug;

	public DiscordRest(String token, boolean debug) {
		this.http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
		this.token = token;
		this.debug = debug;
	}

	/** An HTTP-level failure talking to Discord. */
	public static final class DiscordApiException extends IOException {

		/**
		 * Holds the real HTTP status, or 429 when request gives up after its retry.
		 */
		public final int statusCode;

		DiscordApiException(String method, String path, int statusCode, String body) {
			// For example, POST /channels/1/messages with status 404 and body {"x":1} gives "POST
			// /channels/1/messages -> HTTP 404: {"x":1}"; a null or blank body adds nothing after
			// the status.
			super(method + " " + path + " -> HTTP " + statusCode + (body == null || body.isBlank() ? "" : ": " + body));
			this.statusCode = statusCode;
		}
	}

	private JsonElement request(String method, String path, JsonElement body) throws IOException, InterruptedException {
		// At most two sends; only a 429 makes the loop continue, so every other outcome returns or
		// throws on the attempt that produced it.
		for (int attempt = 0; attempt < 2; attempt++) {
			final HttpRequest.BodyPublisher publisher = body == null
				? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8);

			final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path))
				.timeout(Duration.ofSeconds(20))
				.header("Authorization", "Bot " + token)
				.header("User-Agent", "DiscordBot (https://github.com/, 1.0) MTR-Discord-Stats")
				.header("Content-Type", "application/json")
				.method(method, publisher);

			final HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			final int status = response.statusCode();

			if (debug) {
				MtrDiscordStats.LOGGER.info("[MTR Discord Stats] {} {} -> {} {}", method, path, status, response.body());
			}

			/* Discord signals rate limits with a 429 and a retry-after in the body. */
			if (status == 429) {
				double retryAfterSeconds = 1.0;
				try {
					final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
					if (json.has("retry_after")) {
						retryAfterSeconds = json.get("retry_after").getAsDouble();
					}
				} catch (RuntimeException ignored) {
					/* Fall back to the default wait. */
				}
				// Adds a 250 ms margin and caps the wait at 30 s: retry_after 0.5 gives 750 ms,
				// the 1.0 default gives 1250 ms, and 40 gives 30000 ms.
				final long sleepMillis = Math.min(30_000L, (long) (retryAfterSeconds * 1000) + 250L);
				MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Rate limited on {} {}, waiting {} ms", method, path, sleepMillis);
				Thread.sleep(sleepMillis);
				// A 429 on the second attempt also sleeps before the loop ends and the exception
				// below is thrown.
				continue;
			}

			if (status < 200 || status >= 300) {
				throw new DiscordApiException(method, path, status, response.body());
			}

			final String responseBody = response.body();
			// A blank body, as with a 204 reply, becomes JsonNull, which Gson's getAsJsonObject
			// rejects with IllegalStateException.
			return responseBody == null || responseBody.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(responseBody);
		}

		throw new DiscordApiException(method, path, 429, "still rate limited after retry");
	}

	/** Fetches the bot's own application object. */
	public JsonObject getCurrentApplication() throws IOException, InterruptedException {
		return request("GET", "/applications/@me", null).getAsJsonObject();
	}

	/** Posts a message into a channel, returning the created {@code Message} object. */
	public JsonObject createMessage(String channelId, JsonObject payload) throws IOException, InterruptedException {
		return request("POST", "/channels/" + channelId + "/messages", payload).getAsJsonObject();
	}

	/** Edits an existing message in place. */
	public JsonObject editMessage(String channelId, String messageId, JsonObject payload) throws IOException, InterruptedException {
		return request("PATCH", "/channels/" + channelId + "/messages/" + messageId, payload).getAsJsonObject();
	}

	/** Fetches a message from a channel. */
	public JsonObject getMessage(String channelId, String messageId) throws IOException, InterruptedException {
		return request("GET", "/channels/" + channelId + "/messages/" + messageId, null).getAsJsonObject();
	}

	/** Replaces a guild's full set of slash commands in one call. */
	public void overwriteGuildCommands(String applicationId, String guildId, JsonArray commands) throws IOException, InterruptedException {
		// The body is a JSON array, which request serialises like any other JsonElement.
		request("PUT", "/applications/" + applicationId + "/guilds/" + guildId + "/commands", commands);
	}

	/** Sends the callback response for an interaction. */
	public void respondToInteraction(String interactionId, String interactionToken, JsonObject payload) throws IOException, InterruptedException {
		// The interaction token travels in the path, so it appears in the debug log line and in
		// any exception message.
		request("POST", "/interactions/" + interactionId + "/" + interactionToken + "/callback", payload);
	}

	/** Edits the original response of an interaction. */
	public void editOriginalInteractionResponse(String applicationId, String interactionToken, JsonObject payload) throws IOException, InterruptedException {
		request("PATCH", "/webhooks/" + applicationId + "/" + interactionToken + "/messages/@original", payload);
	}
}
