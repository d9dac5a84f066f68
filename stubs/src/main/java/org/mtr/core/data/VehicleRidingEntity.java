// Stand-in for MTR 4's record of an entity riding a vehicle.
package org.mtr.core.data;

public class VehicleRidingEntity {
    private boolean onVehicle;

    public boolean isOnVehicle() {
        return onVehicle;
    }
}
