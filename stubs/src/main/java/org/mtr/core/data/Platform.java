// Stand-in for MTR 4's platform: the routes that serve it and its dwell time.
package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Platform {
    /** Names of the routes that stop here. */
    public final ObjectArrayList<String> routes = new ObjectArrayList<>();
    private long dwellTime;

    /** Dwell time in milliseconds. */
    public long getDwellTime() {
        return dwellTime;
    }
}
