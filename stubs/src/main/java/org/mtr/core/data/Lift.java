// Stand-in for MTR 4's lift: the floors it serves.
package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Lift {
    private final ObjectArrayList<String> floors = new ObjectArrayList<>();

    public int getFloorCount() {
        return floors.size();
    }
}
