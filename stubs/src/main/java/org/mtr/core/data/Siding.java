// Stand-in for MTR 4's siding: whether it is driven manually, and its vehicles in a private set.
package org.mtr.core.data;

import java.util.Set;

public class Siding {
    private boolean manual;
    private Set<Vehicle> vehicles;

    public boolean getIsManual() {
        return manual;
    }
}
