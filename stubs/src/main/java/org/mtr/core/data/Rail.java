// Stand-in for MTR 4's rail segment: its geometry, kind, speed limit and signal colours.
package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Rail {
    public final RailMath railMath = new RailMath();
    private boolean platform;
    private boolean siding;
    private TransportMode transportMode = TransportMode.TRAIN;
    private long speedLimit;
    private final ObjectArrayList<Integer> signalColors = new ObjectArrayList<>();

    public boolean isPlatform() {
        return platform;
    }

    public boolean isSiding() {
        return siding;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    /** The same limit applies in both directions here, so the direction flag is not read. */
    public long getSpeedLimitKilometersPerHour(final boolean reversed) {
        return speedLimit;
    }

    public ObjectArrayList<Integer> getSignalColors() {
        return signalColors;
    }
}
