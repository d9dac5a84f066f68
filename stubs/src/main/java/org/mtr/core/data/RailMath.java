// Stand-in for MTR 4's rail geometry: only the length, in blocks.
package org.mtr.core.data;

public class RailMath {
    private double length;

    public double getLength() {
        return length;
    }
}
