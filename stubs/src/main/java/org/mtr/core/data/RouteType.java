// Stand-in for MTR 4's route types.
package org.mtr.core.data;

public enum RouteType {
    NORMAL, LIGHT_RAIL, HIGH_SPEED
}
