/*
 * Runs a Discord status bot that keeps a channel message and the bot's presence in step with live
 * transit network stats. `start` connects the gateway and schedules `update`, which calls
 * `collectNow` and then hands the stats to `publish` on the HTTP pool; `publish` sets the presence
 * and edits or reposts the embed. The status message id is kept in `statusMessageId` and persisted
 * to `stateFile` together with the channel id, so a restart edits the same message. When the
 * gateway reports ready, a single guild slash command is registered, and matching
 * `INTERACTION_CREATE` events get a deferred reply that is later edited with fresh stats. State
 * shared between the scheduler, gateway and HTTP threads is held in volatile fields, and `stop`
 * tears everything down.
 */
package com.sollazo.mtrdiscord.discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollazo.mtrdiscord.MtrDiscordStats;
import com.sollazo.mtrdiscord.StatsFormatter;
import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.mtr.MtrBridge;
import com.sollazo.mtrdiscord.stats.NetworkStats;
import com.sollazo.mtrdiscord.stats.ServerSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The live Discord presence: connects the bot to the gateway, keeps a status message
 * updated in a channel and sets the bot's own status line to the live network stats.
 */
public final class StatusBot {

    /**
     * Pretty printing is used only for the state file written by `writeStatusMessageId`.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final ModConfig config;
    private final Path stateFile;
    private final Supplier<ServerSnapshot> serverSnapshotSupplier;

    /**
     * Two daemon threads run both the periodic updates and the gateway's own tasks, since this
     * pool is handed to `DiscordGateway`, and being daemon threads they never keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "MTR-Discord-Stats");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Blocking REST calls run on this cached pool so they never hold up the two scheduler threads.
     */
    private final ExecutorService httpExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MTR-Discord-Stats-HTTP");
        thread.setDaemon(true);
        return thread;
    });

    private final DiscordRest rest;
    private final DiscordGateway gateway;

    /**
     * These fields are volatile because the scheduler, gateway and HTTP threads read and write
     * them; a null `statusMessageId` means no known message, so the next embed is posted fresh.
     */
    private volatile ScheduledFuture<?> updateTask;
    private volatile String applicationId;
    private volatile String statusMessageId;
    private volatile NetworkStats lastStats;
    private volatile boolean stopped;

    public StatusBot(ModConfig config, Path stateFile, Supplier<ServerSnapshot> serverSnapshotSupplier) {
        this.config = config;
        this.stateFile = stateFile;
        this.serverSnapshotSupplier = serverSnapshotSupplier;
        this.rest = new DiscordRest(config.botToken, config.debugLogging);
        this.gateway = new DiscordGateway(config.botToken, config.debugLogging, scheduler, this::onGatewayEvent, this::onReady);
        // The id is restored only when the saved channel matches the configured one.
        this.statusMessageId = readStatusMessageId();
    }

    public void start() {
        MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Starting the Discord status bot (update interval: {}s)", config.updateIntervalSeconds);
        gateway.start();
        // The first update runs 10 seconds after start and then repeats at a fixed rate, so an
        // interval of 30 gives runs at 10, 40, 70 s. `updateIntervalSeconds` must be positive, or
        // `scheduleAtFixedRate` throws.
        updateTask = scheduler.scheduleAtFixedRate(this::update, 10, config.updateIntervalSeconds, TimeUnit.SECONDS);
    }

    public void stop() {
        // The flag is set first, so any `update` that begins after this point returns without
        // collecting.
        stopped = true;
        ScheduledFuture<?> task = updateTask;
        if (task != null) {
            // Passing false lets an update that is already running finish rather than being
            // interrupted.
            task.cancel(false);
        }
        gateway.stop();
        scheduler.shutdown();
        httpExecutor.shutdown();
        try {
            // Each pool gets up to 5 seconds to drain before being forced down, so `stop` can
            // block for about 10 seconds.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            if (!httpExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                httpExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // If interrupted while waiting, both pools are forced down and the interrupt flag is
            // restored for the caller.
            scheduler.shutdownNow();
            httpExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Discord status bot stopped");
    }

    public boolean isConnected() {
        return gateway.isConnected();
    }

    public NetworkStats lastStats() {
        return lastStats;
    }

    /**
     * Collects fresh stats, remembers them as the last result and returns them. Used by
     * both the periodic update and the slash command.
     */
    public CompletableFuture<NetworkStats> collectNow() {
        // The supplier is read on the calling thread, and `lastStats` changes only when collection
        // completes normally.
        return MtrBridge.collect(config, serverSnapshotSupplier.get()).thenApply(stats -> {
            this.lastStats = stats;
            return stats;
        });
    }

    private void update() {
        if (stopped) {
            return;
        }
        // `exceptionally` is chained after the async publish, so it absorbs failures from both
        // collection and publishing and logs them only at debug level.
        collectNow().thenAcceptAsync(this::publish, httpExecutor).exceptionally(error -> {
            MtrDiscordStats.LOGGER.debug("[MTR Discord Stats] Skipping this update: {}", error.getMessage());
            return null;
        });
    }

    private void publish(NetworkStats stats) {
        // A blank template skips the presence update entirely.
        if (config.presence.enabled && !config.presence.template.isBlank()) {
            gateway.setPresence(StatsFormatter.presenceText(config, stats), config.activityTypeId());
        }
        if (config.embed.enabled && !config.statusChannelId.isEmpty()) {
            try {
                publishEmbed(stats);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (IOException exception) {
                MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Could not update the status message: {}", exception.getMessage());
            }
        }
    }

    private void publishEmbed(NetworkStats stats) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        embeds.add(StatsFormatter.buildEmbed(config, stats));
        payload.add("embeds", embeds);
        // The empty content clears any text already on an edited message, so only the embed
        // remains.
        payload.addProperty("content", "");

        // In repost mode every update posts a new message, and that message's id is never stored.
        if (config.embed.repostInsteadOfEdit) {
            rest.createMessage(config.statusChannelId, payload);
            return;
        }
        if (statusMessageId != null) {
            try {
                rest.editMessage(config.statusChannelId, statusMessageId, payload);
                return;
            } catch (DiscordRest.DiscordApiException exception) {
                // Any status other than 404 or 403 propagates to `publish`, which logs it and
                // keeps the stored id for the next attempt.
                if (exception.statusCode != 404 && exception.statusCode != 403) {
                    throw exception;
                }
                // The message (or our access to it) is gone - fall through and post a new one.
                MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Status message is gone, posting a new one");
                statusMessageId = null;
            }
        }
        // If the response lacks an id, `statusMessageId` stays null, and the next update posts yet
        // another message.
        JsonObject created = rest.createMessage(config.statusChannelId, payload);
        if (created.has("id")) {
            statusMessageId = created.get("id").getAsString();
            writeStatusMessageId(statusMessageId);
        }
    }

    private void onReady(String applicationId) {
        // The id is stored before anything else because `respondToStatsCommand` needs it to edit
        // deferred replies.
        this.applicationId = applicationId;
        if (!config.slashCommand.enabled) {
            return;
        }
        if (config.guildId.isEmpty()) {
            MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] slashCommand is enabled but guildId is empty, so /{} cannot be registered.", config.slashCommand.name);
            return;
        }
        // Registration runs on the HTTP pool, and the overwrite call sends a one-element array, so
        // this command is the only one the request lists for the guild.
        httpExecutor.execute(() -> {
            try {
                JsonObject command = new JsonObject();
                command.addProperty("name", config.slashCommand.name);
                command.addProperty("description", config.slashCommand.description);
                command.addProperty("type", 1); // CHAT_INPUT
                JsonArray commands = new JsonArray();
                commands.add(command);
                rest.overwriteGuildCommands(applicationId, config.guildId, commands);
                MtrDiscordStats.LOGGER.info("[MTR Discord Stats] Registered /{} in guild {}", config.slashCommand.name, config.guildId);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (IOException exception) {
                MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Could not register the slash command. Make sure the bot was invited with the "
                        + "applications.commands scope and that guildId is correct.", exception);
            }
        });
    }

    private void onGatewayEvent(String event, JsonObject data) {
        // Events are discarded in turn unless the event name, the interaction type and the
        // configured command name all match.
        if (!"INTERACTION_CREATE".equals(event)) {
            return;
        }
        // Interaction type 2 = APPLICATION_COMMAND.
        if (!data.has("type") || data.get("type").getAsInt() != 2) {
            return;
        }
        JsonObject commandData = data.has("data") ? data.getAsJsonObject("data") : null;
        if (commandData == null || !commandData.has("name")
                || !config.slashCommand.name.equals(commandData.get("name").getAsString())) {
            return;
        }
        String interactionId = data.get("id").getAsString();
        String interactionToken = data.get("token").getAsString();
        // The reply is handed to the HTTP pool because it blocks on REST calls and on up to six
        // seconds of stat collection, which would stall the gateway callback.
        httpExecutor.execute(() -> respondToStatsCommand(interactionId, interactionToken));
    }

    private void respondToStatsCommand(String interactionId, String interactionToken) {
        // For example, with `ephemeral` true the defer data becomes {"flags":64}, and otherwise it
        // stays an empty object.
        int flags = config.slashCommand.ephemeral ? 64 : 0; // 64 = EPHEMERAL
        try {
            // Acknowledge with a deferred reply first, then edit it with the data.
            JsonObject deferData = new JsonObject();
            if (flags != 0) {
                deferData.addProperty("flags", flags);
            }
            JsonObject defer = new JsonObject();
            defer.addProperty("type", 5); // DEFERRED_CHANNEL_MESSAGE_WITH_SOURCE
            defer.add("data", deferData);
            // If the acknowledgement fails, the method returns without trying the edit, since
            // there is no deferred reply to edit.
            rest.respondToInteraction(interactionId, interactionToken, defer);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return;
        } catch (IOException exception) {
            MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Could not acknowledge the slash command: {}", exception.getMessage());
            return;
        }

        JsonObject followUp;
        try {
            // A timeout after 6 seconds, or a failed collection, falls to the generic catch below
            // and turns into a plain text reply.
            NetworkStats stats = collectNow().get(6, TimeUnit.SECONDS);
            followUp = new JsonObject();
            JsonArray embeds = new JsonArray();
            embeds.add(StatsFormatter.buildEmbed(config, stats));
            followUp.add("embeds", embeds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception exception) {
            followUp = new JsonObject();
            followUp.addProperty("content", "Could not read the transit network right now. MTR may still be loading, or no world is loaded yet.");
            MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Slash command could not collect stats: {}", exception.toString());
        }

        try {
            // The deferred reply is addressed by the application id from `onReady` and by the
            // interaction token, not by the interaction id.
            rest.editOriginalInteractionResponse(applicationId, interactionToken, followUp);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (IOException exception) {
            MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Could not send the slash command reply: {}", exception.getMessage());
        }
    }

    private String readStatusMessageId() {
        // A missing file, missing keys, a channel mismatch or any read or parse error all yield
        // null, which leads to a new message being posted.
        if (!Files.isRegularFile(stateFile)) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(stateFile, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("statusMessageId") || !json.has("statusChannelId")) {
                return null;
            }
            // Only reuse the message if it belongs to the channel we are pointed at now.
            if (!config.statusChannelId.equals(json.get("statusChannelId").getAsString())) {
                return null;
            }
            return json.get("statusMessageId").getAsString();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private void writeStatusMessageId(String messageId) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("statusChannelId", config.statusChannelId);
            json.addProperty("statusMessageId", messageId);
            Path parent = stateFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The file is overwritten whole with the single current channel and message pair.
            Files.writeString(stateFile, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            MtrDiscordStats.LOGGER.warn("[MTR Discord Stats] Could not save {}: {}", stateFile, exception.getMessage());
        }
    }
}
