// Stand-in for MTR 4's transport modes.
package org.mtr.core.data;

public enum TransportMode {
    TRAIN, BOAT, CABLE_CAR, AIRPLANE
}
