// Stand-in for MTR 4's depot: how its last generation went and whether it uses real-time departures.
package org.mtr.core.data;

public class Depot {
    private GeneratedStatus lastGeneratedStatus = GeneratedStatus.NONE;
    private boolean useRealTime;

    public GeneratedStatus getLastGeneratedStatus() {
        return lastGeneratedStatus;
    }

    public boolean getUseRealTime() {
        return useRealTime;
    }

    public enum GeneratedStatus {
        NONE, SUCCESSFUL, FAILED
    }
}
