// Stand-in for MTR 4's vehicle (a train): its state and its extra data.
package org.mtr.core.data;

import org.mtr.core.generated.data.VehicleSchema;

public class Vehicle extends VehicleSchema {
    public final VehicleExtraData vehicleExtraData = new VehicleExtraData();
    private boolean onRoute;
    private boolean moving;
    private boolean closeToDepot;

    public boolean getIsOnRoute() {
        return onRoute;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean closeToDepot() {
        return closeToDepot;
    }
}
