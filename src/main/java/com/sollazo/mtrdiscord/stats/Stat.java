/*
 * Defines every displayable statistic as an enum constant carrying a config key, a placeholder
 * name, an emoji, a label, a value format, a default-enabled flag and a group. Callers resolve a
 * constant from its config key with byConfigKey, build its heading with displayName, and turn a
 * raw double into text with formatValue. formatValue chooses a branch from the constant's Format,
 * and the LENGTH and DURATION branches delegate to the static formatLength and formatDuration
 * helpers. Every formatted number goes through Locale.US, so grouping commas and decimal points do
 * not depend on the server's default locale. All fields are final and no mutable state is shared.
 */
package com.sollazo.mtrdiscord.stats;

import java.util.Locale;

/**
 * Every statistic the mod can display.
 *
 * <p>Each stat owns its config key, placeholder name, display label, emoji,
 * formatting and its group.
 */
public enum Stat {

    // --- Trains -------------------------------------------------------
    TRAINS_RUNNING("trainsRunning", "trains_running", "\uD83D\uDE86", "Trains running", Format.COUNT, true, Group.TRAINS),
    /**
     * Only four constants pass true for enabledByDefault: TRAINS_RUNNING, STATIONS, LINES and
     * TRACK_LENGTH. This one and every other stat start disabled.
     */
    TRAINS_MOVING("trainsMoving", "trains_moving", "\uD83D\uDCA8", "Trains moving", Format.COUNT, false, Group.TRAINS),
    TRAINS_DWELLING("trainsDwelling", "trains_dwelling", "\uD83D\uDED1", "Trains at platforms", Format.COUNT, false, Group.TRAINS),
    TRAINS_TOTAL("trainsTotal", "trains_total", "\uD83D\uDE83", "Trains total", Format.COUNT, false, Group.TRAINS),
    /**
     * The emoji string here is the same escape sequence that DEPOTS uses, so emoji is not unique
     * and cannot identify a stat; byConfigKey matches on configKey instead.
     */
    TRAINS_AT_DEPOT("trainsAtDepot", "trains_at_depot", "\uD83C\uDFED", "Trains at depot", Format.COUNT, false, Group.TRAINS),
    TRAINS_MANUAL("trainsManual", "trains_manual", "\uD83D\uDD79\uFE0F", "Manually driven trains", Format.COUNT, false, Group.TRAINS),
    TRAIN_CARS("trainCars", "train_cars", "\uD83D\uDE8B", "Train cars", Format.COUNT, false, Group.TRAINS),
    /**
     * LENGTH values are block counts routed through formatLength, so 1500 renders as "1.5 km".
     */
    TRAIN_LENGTH("trainLength", "train_length", "\uD83D\uDCD0", "Combined train length", Format.LENGTH, false, Group.TRAINS),
    PASSENGERS("passengers", "passengers", "\uD83E\uDDCD", "Passengers riding", Format.COUNT, false, Group.TRAINS),
    /**
     * SPEED rounds to a whole number with grouping, so 87.6 becomes "88 km/h".
     */
    AVERAGE_TRAIN_SPEED("averageTrainSpeed", "average_train_speed", "\u26A1", "Average train speed", Format.SPEED, false, Group.TRAINS),
    TOP_TRAIN_SPEED("topTrainSpeed", "top_train_speed", "\uD83C\uDFC1", "Fastest train", Format.SPEED, false, Group.TRAINS),

    // --- Stations -----------------------------------------------------
    STATIONS("stations", "stations", "\uD83C\uDFE2", "Stations", Format.COUNT, true, Group.STATIONS),
    STATION_EXITS("stationExits", "station_exits", "\uD83D\uDEAA", "Station exits", Format.COUNT, false, Group.STATIONS),
    INTERCHANGE_STATIONS("interchangeStations", "interchange_stations", "\uD83D\uDD04", "Interchange stations", Format.COUNT, false, Group.STATIONS),

    // --- Lines & routes -----------------------------------------------
    LINES("lines", "lines", "\uD83D\uDD00", "Lines", Format.COUNT, true, Group.LINES),
    /**
     * The placeholder "routes" is not the snake_case form of the config key, so the two names
     * cannot be derived from each other.
     */
    ROUTES_TOTAL("routesTotal", "routes", "\uD83D\uDDFA\uFE0F", "Routes (incl. hidden)", Format.COUNT, false, Group.LINES),
    HIDDEN_ROUTES("hiddenRoutes", "hidden_routes", "\uD83D\uDE48", "Hidden routes", Format.COUNT, false, Group.LINES),
    CIRCULAR_LINES("circularLines", "circular_lines", "\uD83D\uDD01", "Circular lines", Format.COUNT, false, Group.LINES),
    ROUTE_STOPS("routeStops", "route_stops", "\uD83D\uDE8F", "Total stops on all lines", Format.COUNT, false, Group.LINES),
    LONGEST_LINE_STOPS("longestLineStops", "longest_line_stops", "\uD83D\uDCCA", "Most stops on one line", Format.COUNT, false, Group.LINES),
    LINES_TRAIN("linesTrain", "lines_train", "\uD83D\uDE84", "Train lines", Format.COUNT, false, Group.LINES),
    LINES_BOAT("linesBoat", "lines_boat", "\u26F4\uFE0F", "Boat lines", Format.COUNT, false, Group.LINES),
    LINES_CABLE_CAR("linesCableCar", "lines_cable_car", "\uD83D\uDEA1", "Cable car lines", Format.COUNT, false, Group.LINES),
    LINES_AIRPLANE("linesAirplane", "lines_airplane", "\u2708\uFE0F", "Airplane lines", Format.COUNT, false, Group.LINES),
    LINES_NORMAL("linesNormal", "lines_normal", "\uD83D\uDE87", "Normal lines", Format.COUNT, false, Group.LINES),
    LINES_LIGHT_RAIL("linesLightRail", "lines_light_rail", "\uD83D\uDE8A", "Light rail lines", Format.COUNT, false, Group.LINES),
    LINES_HIGH_SPEED("linesHighSpeed", "lines_high_speed", "\uD83D\uDE85", "High speed lines", Format.COUNT, false, Group.LINES),

    // --- Depots -------------------------------------------------------
    DEPOTS("depots", "depots", "\uD83C\uDFED", "Depots", Format.COUNT, false, Group.DEPOTS),
    DEPOTS_GENERATED("depotsGenerated", "depots_generated", "\u2705", "Depots generated", Format.COUNT, false, Group.DEPOTS),
    DEPOTS_FAILED("depotsFailed", "depots_failed", "\u26A0\uFE0F", "Depots failed to generate", Format.COUNT, false, Group.DEPOTS),
    DEPOTS_NOT_GENERATED("depotsNotGenerated", "depots_not_generated", "\u2754", "Depots never generated", Format.COUNT, false, Group.DEPOTS),
    DEPOTS_REAL_TIME("depotsRealTime", "depots_real_time", "\u23F1\uFE0F", "Depots on real-time departures", Format.COUNT, false, Group.DEPOTS),

    // --- Platforms & sidings -------------------------------------------
    PLATFORMS("platforms", "platforms", "\uD83D\uDEE4\uFE0F", "Platforms", Format.COUNT, false, Group.PLATFORMS),
    PLATFORMS_SERVED("platformsServed", "platforms_served", "\uD83D\uDE89", "Platforms served by a line", Format.COUNT, false, Group.PLATFORMS),
    /**
     * DURATION values are seconds; formatValue truncates them to a long before formatDuration, so
     * 45.9 shows as "45s".
     */
    AVERAGE_DWELL_TIME("averageDwellTime", "average_dwell_time", "\u23F3", "Average dwell time", Format.DURATION, false, Group.PLATFORMS),
    SIDINGS("sidings", "sidings", "\uD83D\uDD27", "Sidings", Format.COUNT, false, Group.PLATFORMS),
    SIDINGS_MANUAL("sidingsManual", "sidings_manual", "\uD83C\uDFAE", "Manual sidings", Format.COUNT, false, Group.PLATFORMS),

    // --- Track --------------------------------------------------------
    TRACK_LENGTH("trackLength", "track_length", "\uD83D\uDCCF", "Total track", Format.LENGTH, true, Group.TRACK),
    MAIN_LINE_TRACK_LENGTH("mainLineTrackLength", "main_line_track_length", "\uD83D\uDEE3\uFE0F", "Main line track", Format.LENGTH, false, Group.TRACK),
    PLATFORM_TRACK_LENGTH("platformTrackLength", "platform_track_length", "\uD83D\uDE89", "Platform track", Format.LENGTH, false, Group.TRACK),
    SIDING_TRACK_LENGTH("sidingTrackLength", "siding_track_length", "\uD83D\uDD27", "Siding track", Format.LENGTH, false, Group.TRACK),
    TRACK_LENGTH_TRAIN("trackLengthTrain", "track_length_train", "\uD83D\uDE84", "Train track", Format.LENGTH, false, Group.TRACK),
    TRACK_LENGTH_BOAT("trackLengthBoat", "track_length_boat", "\u26F4\uFE0F", "Boat routes", Format.LENGTH, false, Group.TRACK),
    TRACK_LENGTH_CABLE_CAR("trackLengthCableCar", "track_length_cable_car", "\uD83D\uDEA1", "Cable car track", Format.LENGTH, false, Group.TRACK),
    TRACK_LENGTH_AIRPLANE("trackLengthAirplane", "track_length_airplane", "\u2708\uFE0F", "Flight paths", Format.LENGTH, false, Group.TRACK),
    RAILS("rails", "rails", "\uD83E\uDDF1", "Rail segments", Format.COUNT, false, Group.TRACK),
    MAX_SPEED_LIMIT("maxSpeedLimit", "max_speed_limit", "\uD83D\uDE80", "Highest speed limit", Format.SPEED, false, Group.TRACK),
    AVERAGE_SPEED_LIMIT("averageSpeedLimit", "average_speed_limit", "\uD83D\uDCC8", "Average speed limit", Format.SPEED, false, Group.TRACK),
    SIGNAL_COLORS("signalColors", "signal_colors", "\uD83D\uDEA6", "Signal colours in use", Format.COUNT, false, Group.TRACK),

    // --- Lifts --------------------------------------------------------
    LIFTS("lifts", "lifts", "\uD83D\uDED7", "Lifts", Format.COUNT, false, Group.LIFTS),
    LIFT_FLOORS("liftFloors", "lift_floors", "\uD83C\uDFEC", "Lift floors", Format.COUNT, false, Group.LIFTS),

    // --- Server -------------------------------------------------------
    PLAYERS_ONLINE("playersOnline", "players", "\uD83D\uDC64", "Players online", Format.COUNT, false, Group.SERVER),
    MTR_CLIENTS("mtrClients", "mtr_clients", "\uD83D\uDCE1", "MTR clients connected", Format.COUNT, false, Group.SERVER),
    /**
     * HOUR truncates and zero-pads to two digits, so 7.9 renders as "07:00".
     */
    IN_GAME_HOUR("inGameHour", "in_game_hour", "\uD83D\uDD50", "In-game time", Format.HOUR, false, Group.SERVER),
    /**
     * The placeholders "tps" and "mspt" on these two lines, like "uptime" and "dimensions", drop
     * the words their config keys carry. DECIMAL keeps one fractional digit, so 19.96 shows as
     * "20.0".
     */
    SERVER_TPS("serverTps", "tps", "\uD83D\uDC9A", "Server TPS", Format.DECIMAL, false, Group.SERVER),
    SERVER_MSPT("serverMspt", "mspt", "\u23F2\uFE0F", "Tick time", Format.MILLIS, false, Group.SERVER),
    SERVER_UPTIME("serverUptime", "uptime", "\u23F0", "Server uptime", Format.DURATION, false, Group.SERVER),
    /**
     * MEGABYTES rounds half up before grouping, so 1234.5 renders as "1,235 MB".
     */
    MEMORY_USED("memoryUsed", "memory_used", "\uD83D\uDCBE", "Memory used", Format.MEGABYTES, false, Group.SERVER),
    DIMENSIONS_TRACKED("dimensionsTracked", "dimensions", "\uD83C\uDF0D", "Dimensions tracked", Format.COUNT, false, Group.SERVER);

    /** Group a stat belongs to, with its display label. */
    public enum Group {
        TRAINS("Trains"),
        STATIONS("Stations"),
        LINES("Lines"),
        DEPOTS("Depots"),
        /**
         * This is the only group whose label differs from its constant's name in more than letter
         * case.
         */
        PLATFORMS("Platforms & sidings"),
        TRACK("Track"),
        LIFTS("Lifts"),
        SERVER("Server");

        public final String label;

        Group(final String label) {
            this.label = label;
        }
    }

    /** How the raw value is formatted for display. */
    public enum Format {
        /**
         * formatValue handles every constant listed here; COUNT shares the default branch.
         */
        COUNT, LENGTH, SPEED, DURATION, HOUR, DECIMAL, MILLIS, MEGABYTES
    }

    /** Key used in the config. */
    public final String configKey;
    /** Placeholder name for this stat. */
    public final String placeholder;
    /**
     * emoji and label are combined by displayName, and label alone is used when emojis are off.
     */
    public final String emoji;
    public final String label;
    /**
     * Selects the branch formatValue takes for this stat's raw value.
     */
    public final Format format;
    /** Whether this stat is enabled by default. */
    public final boolean enabledByDefault;
    /** Group this stat belongs to. */
    public final Group group;

    /**
     * The first four parameters are all Strings, so a constant that swaps emoji and label would
     * still compile; the order must match the constants above.
     */
    Stat(final String configKey, final String placeholder, final String emoji, final String label,
         final Format format, final boolean enabledByDefault, final Group group) {
        this.configKey = configKey;
        this.placeholder = placeholder;
        this.emoji = emoji;
        this.label = label;
        this.format = format;
        this.enabledByDefault = enabledByDefault;
        this.group = group;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose configKey equals
     * the argument exactly, so the match is case-sensitive. An unknown key, or null, finds no
     * match and returns null, so callers must check for null.
     */
    public static Stat byConfigKey(final String key) {
        for (final Stat stat : values()) {
            if (stat.configKey.equals(key)) {
                return stat;
            }
        }
        return null;
    }

    /** Display name, with the leading emoji when {@code useEmojis} is enabled. */
    public String displayName(final boolean useEmojis) {
        // For TRAINS_RUNNING with useEmojis true, this gives its emoji, one space, then "Trains
        // running"; with false it gives only "Trains running".
        return useEmojis ? emoji + " " + label : label;
    }

    /** Formats a raw numeric value for this stat. */
    public String formatValue(final double value) {
        switch (format) {
            case LENGTH:
                return formatLength(value);
            case SPEED:
                // With Locale.US the grouping separator is a comma and the decimal mark is a dot,
                // whatever the JVM default locale.
                return String.format(Locale.US, "%,.0f km/h", value);
            case DURATION:
                return formatDuration((long) value);
            case HOUR:
                return String.format(Locale.US, "%02d:00", (long) value);
            case DECIMAL:
                return String.format(Locale.US, "%.1f", value);
            case MILLIS:
                return String.format(Locale.US, "%.1f ms", value);
            case MEGABYTES:
                // Math.round on a double yields a long, which %d requires; passing the double
                // directly would throw IllegalFormatConversionException.
                return String.format(Locale.US, "%,d MB", Math.round(value));
            case COUNT:
            default:
                // COUNT rounds half up and groups thousands, so 12345.6 becomes "12,346".
                return String.format(Locale.US, "%,d", Math.round(value));
        }
    }

    /** Blocks rendered as {@code m}, or as {@code km} from 1000 upwards. */
    public static String formatLength(final double blocks) {
        // Values from 1000 upwards switch to kilometres with one decimal: 1234 gives "1.2 km",
        // 1234567 gives "1,234.6 km", and 850 stays "850 m".
        if (blocks >= 1000) {
            return String.format(Locale.US, "%,.1f km", blocks / 1000.0);
        }
        return String.format(Locale.US, "%,.0f m", blocks);
    }

    /** Seconds rendered as days, hours and minutes, e.g. {@code 2d 4h 5m}; seconds are shown only under an hour. */
    public static String formatDuration(final long totalSeconds) {
        // Anything below a minute, including negative input, is printed as raw seconds, so 42
        // gives "42s" and -5 gives "-5s".
        if (totalSeconds < 60) {
            return totalSeconds + "s";
        }
        // Worked example for 183900 seconds: days is 2 (172800), the remaining 11100 gives 3
        // hours, 183900 % 3600 is 300, which gives 5 minutes, and seconds is 0.
        final long days = totalSeconds / 86400;
        final long hours = (totalSeconds % 86400) / 3600;
        // Taking % 3600 straight from the total is valid because 86400 is a multiple of 3600.
        final long minutes = (totalSeconds % 3600) / 60;
        final long seconds = totalSeconds % 60;

        final StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        // Hours are printed even when zero once there is at least a day, so 86460 seconds renders
        // as "1d 0h 1m".
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        // Under a day, minutes are always shown, and seconds only when hours is also zero: 125
        // gives "2m 5s", while 3725 gives "1h 2m".
        if (days == 0) {
            sb.append(minutes).append("m");
            if (hours == 0) {
                sb.append(' ').append(seconds).append('s');
            }
        } else {
            // With at least a day, the seconds are dropped, so the 183900 example ends as "2d 3h
            // 5m".
            sb.append(minutes).append("m");
        }
        return sb.toString().trim();
    }
}
