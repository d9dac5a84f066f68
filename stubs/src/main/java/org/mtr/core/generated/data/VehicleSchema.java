// Stand-in for MTR 4's generated vehicle data: the speed field, read by reflection, in metres per millisecond.
package org.mtr.core.generated.data;

public abstract class VehicleSchema {
    protected double speed;
}
