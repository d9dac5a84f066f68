// Stand-in for MTR 4's vehicle extra data: driving mode, cars, length and the entities riding it.
package org.mtr.core.data;

import java.util.function.Consumer;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class VehicleExtraData {
    /** Names of the cars, front to back. */
    public final ObjectArrayList<String> immutableVehicleCars = new ObjectArrayList<>();
    private final ObjectArrayList<VehicleRidingEntity> ridingEntities = new ObjectArrayList<>();
    private boolean manual;
    private double totalVehicleLength;

    public boolean getIsCurrentlyManual() {
        return manual;
    }

    public double getTotalVehicleLength() {
        return totalVehicleLength;
    }

    public void iterateRidingEntities(final Consumer<VehicleRidingEntity> consumer) {
        ridingEntities.forEach(consumer);
    }
}
