/*
 * Gathers network and server statistics from MTR's simulation for every enabled Stat. The bridge
 * resolves reflection handles once into static fields, then reads the current simulator list and
 * keeps the simulators whose dimension matches the configuration. It fills one shared
 * NetworkStats.Builder: server values first on the caller's thread, then one task per simulator
 * that adds that dimension's counts while holding the builder's lock. Averages are held as running
 * sums plus a sample count or weight, and the last task to finish divides them in finish and
 * completes the future.
 */
package com.sollazo.mtrdiscord.mtr;

import com.sollazo.mtrdiscord.MtrDiscordStats;
import com.sollazo.mtrdiscord.config.ModConfig;
import com.sollazo.mtrdiscord.stats.NetworkStats;
import com.sollazo.mtrdiscord.stats.ServerSnapshot;
import com.sollazo.mtrdiscord.stats.Stat;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mtr.core.data.Depot;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Station;
import org.mtr.core.data.Vehicle;
import org.mtr.core.data.VehicleExtraData;
import org.mtr.core.data.VehicleRidingEntity;
import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Reads statistics out of MTR 4's in-memory simulation state.
 * <p>
 * The simulators, the vehicles of each siding and the vehicle speed are not
 * publicly reachable, so their fields are looked up by reflection, once.
 * <p>
 * If the vehicle speed field cannot be found the speed statistics simply read
 * zero, and the rest of the statistics are unaffected.
 */
public final class MtrBridge {
    /**
     * Applied with orTimeout, so the returned future fails with a TimeoutException if not every
     * simulator task has finished within this many seconds; the queued tasks are not cancelled by
     * this.
     */
    private static final long COLLECT_TIMEOUT_SECONDS = 5;
    /** MTR measures speed in metres per millisecond. */
    private static final double METERS_PER_MS_TO_KMH = 3600.0;

    /**
     * Guards the one-time lookup; read and written only inside the synchronized simulators method.
     */
    private static boolean resolved;
    private static Field mainField;
    private static Field simulatorsField;
    private static Field sidingVehiclesField;
    /**
     * Stays null if the speed lookup failed, and is set to null after a failed read, which turns
     * the speed statistics off for every later vehicle.
     */
    private static Field vehicleSpeedField;
    /**
     * Holds the toString of the last lookup or read exception; collect appends it to its not-ready
     * message.
     */
    private static String failure;

    private MtrBridge() {
    }

    /**
     * Synchronized so the one-time lookup runs once even when collect is called from several
     * threads; after that it only reads the simulator list from the static main object, returning
     * null whenever it cannot.
     */
    private static synchronized List<Simulator> simulators() {
        if (!resolved) {
            // Marked before trying, so the lookup is attempted at most once per run, whether or
            // not it succeeds.
            resolved = true;
            try {
                Class<?> init = Class.forName("org.mtr.mod.Init");
                // Read later with get(null) because it is a static field; setAccessible lets a
                // non-public field be read.
                mainField = init.getDeclaredField("main");
                mainField.setAccessible(true);

                Class<?> main = Class.forName("org.mtr.core.Main");
                simulatorsField = main.getDeclaredField("simulators");
                simulatorsField.setAccessible(true);

                // Looked up on the compiled-in Siding class, unlike the two lookups above, which
                // go by class name.
                sidingVehiclesField = Siding.class.getDeclaredField("vehicles");
                sidingVehiclesField.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                failure = e.toString();
                MtrDiscordStats.LOGGER.error(
                    "[MTR Discord Stats] Could not hook into MTR's internals."
                        + " This build targets MTR 4.0.x; a different MTR version may have renamed things.",
                    e
                );
                // Only this first call returns null here. If the failure came after
                // simulatorsField was set, as in the siding lookup, later calls pass the null
                // check below and collections run without vehicle statistics, and the speed lookup
                // is never tried.
                return null;
            }

            // A separate try block, so a failure here neither returns null nor sets failure, and
            // failureReason stays null.
            try {
                Class<?> schema = Class.forName("org.mtr.core.generated.data.VehicleSchema");
                vehicleSpeedField = schema.getDeclaredField("speed");
                vehicleSpeedField.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                MtrDiscordStats.LOGGER.warn(
                    "[MTR Discord Stats] Train speed is unavailable on this MTR version;"
                        + " the speed statistics will read 0. Everything else is unaffected."
                );
            }
        }

        // Null here means the lookup failed at or before the simulators field, so every call
        // returns null without touching MTR.
        if (simulatorsField == null) {
            return null;
        }

        try {
            // Static field, so the receiver is null; a null value is reported by collect as not
            // ready.
            Object main = mainField.get(null);
            if (main == null) {
                return null;
            }

            // Only the raw List type is checked at runtime, so a field of another type throws
            // ClassCastException here, while wrong element types would only show when elements are
            // used.
            @SuppressWarnings("unchecked")
            List<Simulator> sims = (List<Simulator>) simulatorsField.get(main);
            return sims;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // The read failure is recorded but not cached; the next call tries the read again.
            failure = e.toString();
            MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Failed to read MTR simulators", e);
            return null;
        }
    }

    /** Why MTR could not be hooked into or read, or null if nothing failed. */
    public static String failureReason() {
        return failure;
    }

    /** Normalize MC dimensions so {@code minecraft:overworld} matches {@code minecraft/overworld}. */
    private static String normalizeDimension(String dimension) {
        // Example: " Minecraft:Overworld " becomes "minecraft/overworld".
        return dimension == null ? "" : dimension.trim().replace(':', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Collects a full snapshot of the network. May be called from any thread;
     * work is posted to each simulator's own thread. Times out after
     * {@value #COLLECT_TIMEOUT_SECONDS} seconds if a simulator stalls.
     */
    public static CompletableFuture<NetworkStats> collect(ModConfig config, ServerSnapshot server) {
        List<Simulator> sims = simulators();
        // An empty simulator list is treated like a failed lookup: the future fails at once
        // instead of completing with zero counts.
        if (sims == null || sims.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                "MTR is not ready yet" + (failure == null ? "" : " (" + failure + ")")
            ));
        }

        // An empty dimension list selects every simulator; otherwise a simulator is kept when any
        // configured name equals its dimension after both are normalized.
        List<Simulator> targets = sims.stream()
            .filter(candidate -> config.dimensions.isEmpty() || config.dimensions.stream()
                .anyMatch(configured -> normalizeDimension(configured).equals(normalizeDimension(candidate.dimension))))
            .toList();
        // The message lists the simulator dimensions as MTR reports them, unnormalized, to help
        // correct the configuration.
        if (targets.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                "No MTR simulator matches the configured dimensions " + config.dimensions
                    + ". Available: " + sims.stream().map(s -> s.dimension).toList()
            ));
        }

        NetworkStats.Builder builder = new NetworkStats.Builder();
        // Written on the calling thread before any simulator task is posted; the count passed is
        // the number of matched simulators, not of all simulators.
        addServerStats(builder, config, server, targets.size());
        // Done for every enabled stat, whether or not any simulator later contributes to it.
        for (Stat stat : Stat.values()) {
            if (config.isStatEnabled(stat)) {
                builder.touch(stat);
            }
        }

        CompletableFuture<NetworkStats> result = new CompletableFuture<>();
        // Counts outstanding simulator tasks; with three matched dimensions, the third decrement
        // reaches zero and finishes the result.
        AtomicInteger remaining = new AtomicInteger(targets.size());

        for (Simulator simulator : targets) {
            simulator.run(() -> {
                try {
                    // Tasks for different dimensions run on their own threads and can overlap, so
                    // every write to the shared builder happens under its lock.
                    synchronized (builder) {
                        accumulate(builder, simulator, config);
                    }
                } catch (Exception e) {
                    MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Error reading simulator '{}'", simulator.dimension, e);
                } finally {
                    // Only the task that brings the count to zero runs finish, so averages are
                    // divided once, after every simulator has added its sums.
                    if (remaining.decrementAndGet() == 0) {
                        synchronized (builder) {
                            finish(builder, config);
                            result.complete(builder.build());
                        }
                    }
                }
            });
        }

        return result.orTimeout(COLLECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private static void addServerStats(NetworkStats.Builder builder, ModConfig config, ServerSnapshot server, int dimensions) {
        if (config.isStatEnabled(Stat.PLAYERS_ONLINE)) builder.set(Stat.PLAYERS_ONLINE, server.playersOnline());
        if (config.isStatEnabled(Stat.SERVER_TPS)) builder.set(Stat.SERVER_TPS, server.tps());
        if (config.isStatEnabled(Stat.SERVER_MSPT)) builder.set(Stat.SERVER_MSPT, server.averageTickTimeMillis());
        if (config.isStatEnabled(Stat.SERVER_UPTIME)) builder.set(Stat.SERVER_UPTIME, server.uptimeSeconds());
        if (config.isStatEnabled(Stat.MEMORY_USED)) builder.set(Stat.MEMORY_USED, ServerSnapshot.usedMemoryMegabytes());
        if (config.isStatEnabled(Stat.DIMENSIONS_TRACKED)) builder.set(Stat.DIMENSIONS_TRACKED, dimensions);
    }

    /**
     * Runs on the simulator's thread with the builder locked; counters use add, so several
     * dimensions sum together.
     */
    private static void accumulate(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        accumulateStations(builder, simulator, config);
        accumulateRoutes(builder, simulator, config);
        accumulateDepots(builder, simulator, config);
        accumulatePlatforms(builder, simulator, config);
        accumulateSidings(builder, simulator, config);
        accumulateRails(builder, simulator, config);
        accumulateLifts(builder, simulator, config);
        accumulateVehicles(builder, simulator, config);

        if (config.isStatEnabled(Stat.MTR_CLIENTS)) builder.add(Stat.MTR_CLIENTS, simulator.clients.size());
        // Set rather than added: with several simulators the hour from whichever task ran last
        // remains.
        if (config.isStatEnabled(Stat.IN_GAME_HOUR)) builder.set(Stat.IN_GAME_HOUR, simulator.getHour());
    }

    /**
     * STATIONS comes from the collection size alone; the per-station loop runs only when exits or
     * interchanges are wanted.
     */
    private static void accumulateStations(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        boolean needsExits = config.isStatEnabled(Stat.STATION_EXITS);
        boolean needsInterchanges = config.isStatEnabled(Stat.INTERCHANGE_STATIONS);

        if (config.isStatEnabled(Stat.STATIONS)) {
            builder.add(Stat.STATIONS, simulator.stations.size());
        }
        if (!needsExits && !needsInterchanges) {
            return;
        }

        for (Station station : simulator.stations) {
            if (needsExits) {
                ObjectArrayList<?> exits = station.getExits();
                // A null exits list counts as zero exits.
                builder.add(Stat.STATION_EXITS, exits == null ? 0 : exits.size());
            }
            // A station counts once as an interchange if it has any connected station, however
            // many.
            if (needsInterchanges && !station.connectedStations.isEmpty()) {
                builder.add(Stat.INTERCHANGE_STATIONS, 1);
            }
        }
    }

    private static void accumulateRoutes(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        // Skips the whole route pass when none of the route statistics are enabled.
        boolean any = config.isAnyStatEnabled(Stat.LINES, Stat.ROUTES_TOTAL, Stat.HIDDEN_ROUTES,
            Stat.CIRCULAR_LINES, Stat.ROUTE_STOPS, Stat.LONGEST_LINE_STOPS, Stat.LINES_TRAIN,
            Stat.LINES_BOAT, Stat.LINES_CABLE_CAR, Stat.LINES_AIRPLANE, Stat.LINES_NORMAL,
            Stat.LINES_LIGHT_RAIL, Stat.LINES_HIGH_SPEED);
        if (!any) {
            return;
        }

        if (config.isStatEnabled(Stat.ROUTES_TOTAL)) {
            builder.add(Stat.ROUTES_TOTAL, simulator.routes.size());
        }

        for (Route route : simulator.routes) {
            boolean hidden = route.getHidden();

            if (hidden) {
                if (config.isStatEnabled(Stat.HIDDEN_ROUTES)) {
                    builder.add(Stat.HIDDEN_ROUTES, 1);
                }
                // Hidden routes are left out of every statistic below.
                continue;
            }

            if (config.isStatEnabled(Stat.LINES)) {
                builder.add(Stat.LINES, 1);
            }
            // Any circular state other than NONE counts.
            if (config.isStatEnabled(Stat.CIRCULAR_LINES) && route.getCircularState() != Route.CircularState.NONE) {
                builder.add(Stat.CIRCULAR_LINES, 1);
            }

            // Stops are the route's platform entries; a null list counts as zero.
            int stops = route.getRoutePlatforms() == null ? 0 : route.getRoutePlatforms().size();
            if (config.isStatEnabled(Stat.ROUTE_STOPS)) {
                builder.add(Stat.ROUTE_STOPS, stops);
            }
            if (config.isStatEnabled(Stat.LONGEST_LINE_STOPS)) {
                // Passed to max rather than add, unlike ROUTE_STOPS above.
                builder.max(Stat.LONGEST_LINE_STOPS, stops);
            }

            // Each visible route counts toward exactly one transport-mode line statistic.
            Stat transport = switch (route.getTransportMode()) {
                case TRAIN -> Stat.LINES_TRAIN;
                case BOAT -> Stat.LINES_BOAT;
                case CABLE_CAR -> Stat.LINES_CABLE_CAR;
                case AIRPLANE -> Stat.LINES_AIRPLANE;
            };
            if (config.isStatEnabled(transport)) {
                builder.add(transport, 1);
            }

            // Route types other than light rail and high speed fall into LINES_NORMAL.
            Stat routeType = switch (route.getRouteType()) {
                case LIGHT_RAIL -> Stat.LINES_LIGHT_RAIL;
                case HIGH_SPEED -> Stat.LINES_HIGH_SPEED;
                default -> Stat.LINES_NORMAL;
            };
            if (config.isStatEnabled(routeType)) {
                builder.add(routeType, 1);
            }
        }
    }

    private static void accumulateDepots(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        if (config.isStatEnabled(Stat.DEPOTS)) {
            builder.add(Stat.DEPOTS, simulator.depots.size());
        }
        // Per-depot checks run only when a status or real-time statistic is enabled.
        if (!config.isAnyStatEnabled(Stat.DEPOTS_GENERATED, Stat.DEPOTS_FAILED,
                Stat.DEPOTS_NOT_GENERATED, Stat.DEPOTS_REAL_TIME)) {
            return;
        }
        for (Depot depot : simulator.depots) {
            // SUCCESSFUL and NONE have their own statistics; every other status counts as failed.
            Depot.GeneratedStatus status = depot.getLastGeneratedStatus();
            if (status == Depot.GeneratedStatus.SUCCESSFUL) {
                if (config.isStatEnabled(Stat.DEPOTS_GENERATED)) {
                    builder.add(Stat.DEPOTS_GENERATED, 1);
                }
            } else if (status == Depot.GeneratedStatus.NONE) {
                if (config.isStatEnabled(Stat.DEPOTS_NOT_GENERATED)) {
                    builder.add(Stat.DEPOTS_NOT_GENERATED, 1);
                }
            } else if (config.isStatEnabled(Stat.DEPOTS_FAILED)) {
                builder.add(Stat.DEPOTS_FAILED, 1);
            }

            // Counted independently of the generation status above.
            if (config.isStatEnabled(Stat.DEPOTS_REAL_TIME) && depot.getUseRealTime()) {
                builder.add(Stat.DEPOTS_REAL_TIME, 1);
            }
        }
    }

    private static void accumulatePlatforms(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        if (config.isStatEnabled(Stat.PLATFORMS)) {
            builder.add(Stat.PLATFORMS, simulator.platforms.size());
        }
        boolean needsServed = config.isStatEnabled(Stat.PLATFORMS_SERVED);
        boolean needsDwell = config.isStatEnabled(Stat.AVERAGE_DWELL_TIME);
        if (!needsServed && !needsDwell) {
            return;
        }

        for (Platform platform : simulator.platforms) {
            // A platform counts as served when at least one route is listed on it.
            if (needsServed && !platform.routes.isEmpty()) {
                builder.add(Stat.PLATFORMS_SERVED, 1);
            }
            if (needsDwell) {
                // Dwell time divided by 1000 is summed here and finish divides by dwellSamples;
                // for example, 10000 and 20000 give 10 + 20 = 30, then 15.
                builder.add(Stat.AVERAGE_DWELL_TIME, platform.getDwellTime() / 1000.0);
                // Incremented for every platform, served or not, so each platform weighs equally
                // in the average.
                builder.dwellSamples++;
            }
        }
    }

    private static void accumulateSidings(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        if (config.isStatEnabled(Stat.SIDINGS)) {
            builder.add(Stat.SIDINGS, simulator.sidings.size());
        }
        if (config.isStatEnabled(Stat.SIDINGS_MANUAL)) {
            for (Siding siding : simulator.sidings) {
                if (siding.getIsManual()) {
                    builder.add(Stat.SIDINGS_MANUAL, 1);
                }
            }
        }
    }

    private static void accumulateRails(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        // Skips the rail pass entirely when no rail statistic is enabled.
        boolean any = config.isAnyStatEnabled(Stat.TRACK_LENGTH, Stat.MAIN_LINE_TRACK_LENGTH,
            Stat.PLATFORM_TRACK_LENGTH, Stat.SIDING_TRACK_LENGTH, Stat.TRACK_LENGTH_TRAIN,
            Stat.TRACK_LENGTH_BOAT, Stat.TRACK_LENGTH_CABLE_CAR, Stat.TRACK_LENGTH_AIRPLANE,
            Stat.RAILS, Stat.MAX_SPEED_LIMIT, Stat.AVERAGE_SPEED_LIMIT, Stat.SIGNAL_COLORS);
        if (!any) {
            return;
        }

        if (config.isStatEnabled(Stat.RAILS)) {
            builder.add(Stat.RAILS, simulator.rails.size());
        }

        boolean needsSignals = config.isStatEnabled(Stat.SIGNAL_COLORS);
        // A set, so a colour used on several rails counts once; it is built per simulator, so a
        // colour present in two dimensions is added twice.
        Set<Integer> signalColors = needsSignals ? new HashSet<>() : null;

        for (Rail rail : simulator.rails) {
            // This length feeds every track-length sum and the speed-limit weight below.
            double length = rail.railMath.getLength();
            boolean platformRail = rail.isPlatform();
            boolean sidingRail = rail.isSiding();

            if (config.isStatEnabled(Stat.TRACK_LENGTH)) {
                builder.add(Stat.TRACK_LENGTH, length);
            }
            // Platform is checked before siding, so a rail flagged as both adds only to
            // PLATFORM_TRACK_LENGTH; rails that are neither count as main line.
            if (platformRail) {
                if (config.isStatEnabled(Stat.PLATFORM_TRACK_LENGTH)) {
                    builder.add(Stat.PLATFORM_TRACK_LENGTH, length);
                }
            } else if (sidingRail) {
                if (config.isStatEnabled(Stat.SIDING_TRACK_LENGTH)) {
                    builder.add(Stat.SIDING_TRACK_LENGTH, length);
                }
            } else {
                if (config.isStatEnabled(Stat.MAIN_LINE_TRACK_LENGTH)) {
                    builder.add(Stat.MAIN_LINE_TRACK_LENGTH, length);
                }
            }

            Stat transport = switch (rail.getTransportMode()) {
                case TRAIN -> Stat.TRACK_LENGTH_TRAIN;
                case BOAT -> Stat.TRACK_LENGTH_BOAT;
                case CABLE_CAR -> Stat.TRACK_LENGTH_CABLE_CAR;
                case AIRPLANE -> Stat.TRACK_LENGTH_AIRPLANE;
            };
            if (config.isStatEnabled(transport)) {
                builder.add(transport, length);
            }

            if (config.isStatEnabled(Stat.MAX_SPEED_LIMIT) || config.isStatEnabled(Stat.AVERAGE_SPEED_LIMIT)) {
                // Rails whose limit is zero or below are left out of both the maximum and the
                // average.
                long speedLimit = rail.getSpeedLimitKilometersPerHour(true);
                if (speedLimit > 0) {
                    if (config.isStatEnabled(Stat.MAX_SPEED_LIMIT)) {
                        builder.max(Stat.MAX_SPEED_LIMIT, speedLimit);
                    }
                    if (config.isStatEnabled(Stat.AVERAGE_SPEED_LIMIT)) {
                        // Weighted by length: limit times length is summed and finish divides by
                        // the summed length; for example, lengths 100 at 80 and 300 at 160 give
                        // (8000 + 48000) / 400 = 140.
                        builder.add(Stat.AVERAGE_SPEED_LIMIT, speedLimit * length);
                        builder.speedLimitWeight += length;
                    }
                }
            }

            if (needsSignals) {
                rail.getSignalColors().forEach(signalColors::add);
            }
        }

        // Added once per simulator, after all its rails are seen.
        if (needsSignals) {
            builder.add(Stat.SIGNAL_COLORS, signalColors.size());
        }
    }

    private static void accumulateLifts(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        if (config.isStatEnabled(Stat.LIFTS)) {
            builder.add(Stat.LIFTS, simulator.lifts.size());
        }
        if (config.isStatEnabled(Stat.LIFT_FLOORS)) {
            // Sums the floor count of every lift.
            simulator.lifts.forEach(lift -> builder.add(Stat.LIFT_FLOORS, lift.getFloorCount()));
        }
    }

    private static void accumulateVehicles(NetworkStats.Builder builder, Simulator simulator, ModConfig config) {
        // Skips reading siding vehicles when no vehicle statistic is enabled.
        boolean any = config.isAnyStatEnabled(Stat.TRAINS_RUNNING, Stat.TRAINS_MOVING, Stat.TRAINS_DWELLING,
            Stat.TRAINS_TOTAL, Stat.TRAINS_AT_DEPOT, Stat.TRAINS_MANUAL, Stat.TRAIN_CARS,
            Stat.TRAIN_LENGTH, Stat.PASSENGERS, Stat.AVERAGE_TRAIN_SPEED, Stat.TOP_TRAIN_SPEED);
        if (!any) {
            return;
        }
        // Null when the siding lookup failed; vehicles then add nothing.
        if (sidingVehiclesField == null) {
            return;
        }

        for (Siding siding : simulator.sidings) {
            Set<?> vehicles;
            try {
                // Read as a Set of unknown element type; each element is cast to Vehicle below.
                vehicles = (Set<?>) sidingVehiclesField.get(siding);
            } catch (ReflectiveOperationException e) {
                MtrDiscordStats.LOGGER.error("[MTR Discord Stats] Failed to read siding vehicles", e);
                // A read failure ends the vehicle pass for this simulator, so sidings not yet
                // visited add nothing.
                return;
            }
            if (vehicles == null) {
                continue;
            }

            for (Object object : vehicles) {
                accumulateVehicle(builder, (Vehicle) object, config);
            }
        }
    }

    private static void accumulateVehicle(NetworkStats.Builder builder, Vehicle vehicle, ModConfig config) {
        // Every vehicle on every siding counts here, on a route or not.
        if (config.isStatEnabled(Stat.TRAINS_TOTAL)) {
            builder.add(Stat.TRAINS_TOTAL, 1);
        }

        boolean onRoute = vehicle.getIsOnRoute();
        boolean moving = vehicle.isMoving();
        // Each on-route vehicle adds to exactly one of TRAINS_MOVING and TRAINS_DWELLING, so when
        // all three are enabled those two sum to TRAINS_RUNNING.
        if (onRoute) {
            if (config.isStatEnabled(Stat.TRAINS_RUNNING)) {
                builder.add(Stat.TRAINS_RUNNING, 1);
            }
            if (moving) {
                if (config.isStatEnabled(Stat.TRAINS_MOVING)) {
                    builder.add(Stat.TRAINS_MOVING, 1);
                }
            } else if (config.isStatEnabled(Stat.TRAINS_DWELLING)) {
                // On a route but not moving.
                builder.add(Stat.TRAINS_DWELLING, 1);
            }
        }

        // Checked for every vehicle, independent of its route state.
        if (config.isStatEnabled(Stat.TRAINS_AT_DEPOT) && vehicle.closeToDepot()) {
            builder.add(Stat.TRAINS_AT_DEPOT, 1);
        }

        VehicleExtraData extra = vehicle.vehicleExtraData;
        // Without extra data, the manual, car, length and passenger statistics skip this vehicle.
        if (extra != null) {
            if (config.isStatEnabled(Stat.TRAINS_MANUAL) && extra.getIsCurrentlyManual()) {
                builder.add(Stat.TRAINS_MANUAL, 1);
            }
            if (config.isStatEnabled(Stat.TRAIN_CARS)) {
                builder.add(Stat.TRAIN_CARS, extra.immutableVehicleCars.size());
            }
            if (config.isStatEnabled(Stat.TRAIN_LENGTH)) {
                builder.add(Stat.TRAIN_LENGTH, extra.getTotalVehicleLength());
            }

            if (config.isStatEnabled(Stat.PASSENGERS)) {
                extra.iterateRidingEntities((VehicleRidingEntity ridingEntity) -> {
                    // Only riding entities that report being on the vehicle are counted.
                    if (ridingEntity.isOnVehicle()) {
                        builder.add(Stat.PASSENGERS, 1);
                    }
                });
            }
        }

        // The speed field is read only while its handle is available and one of the two speed
        // statistics is wanted.
        if (vehicleSpeedField == null || !config.isAnyStatEnabled(Stat.AVERAGE_TRAIN_SPEED, Stat.TOP_TRAIN_SPEED)) {
            return;
        }
        try {
            // Example: 0.02 metres per millisecond is 20 m/s, and 0.02 times 3600 gives 72 km/h.
            double kilometersPerHour = vehicleSpeedField.getDouble(vehicle) * METERS_PER_MS_TO_KMH;
            // The top speed considers every vehicle, including ones off route, while the average
            // below samples on-route vehicles only.
            if (config.isStatEnabled(Stat.TOP_TRAIN_SPEED)) {
                builder.max(Stat.TOP_TRAIN_SPEED, kilometersPerHour);
            }
            if (config.isStatEnabled(Stat.AVERAGE_TRAIN_SPEED) && onRoute) {
                builder.add(Stat.AVERAGE_TRAIN_SPEED, kilometersPerHour);
                builder.speedSamples++;
            }
        } catch (ReflectiveOperationException e) {
            // Clearing the handle stops speed reads for every later vehicle in this collection and
            // in later ones.
            vehicleSpeedField = null;
        }
    }

    /**
     * Runs once under the builder's lock; a zero sample count or a non-positive weight yields 0
     * instead of a division.
     */
    private static void finish(NetworkStats.Builder builder, ModConfig config) {
        if (config.isStatEnabled(Stat.AVERAGE_TRAIN_SPEED)) {
            // Example: two on-route vehicles at 60 and 90 sum to 150, which becomes 75.
            builder.set(Stat.AVERAGE_TRAIN_SPEED,
                builder.speedSamples == 0 ? 0 : builder.get(Stat.AVERAGE_TRAIN_SPEED) / builder.speedSamples);
        }
        if (config.isStatEnabled(Stat.AVERAGE_SPEED_LIMIT)) {
            builder.set(Stat.AVERAGE_SPEED_LIMIT,
                builder.speedLimitWeight <= 0 ? 0 : builder.get(Stat.AVERAGE_SPEED_LIMIT) / builder.speedLimitWeight);
        }
        if (config.isStatEnabled(Stat.AVERAGE_DWELL_TIME)) {
            builder.set(Stat.AVERAGE_DWELL_TIME,
                builder.dwellSamples == 0 ? 0 : builder.get(Stat.AVERAGE_DWELL_TIME) / builder.dwellSamples);
        }
    }

}
