// Stand-in for MTR 4's station: its exits and the stations it connects to.
package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Station {
    public final ObjectArrayList<String> connectedStations = new ObjectArrayList<>();
    private ObjectArrayList<String> exits;

    public ObjectArrayList<String> getExits() {
        return exits;
    }
}
