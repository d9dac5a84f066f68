// Stand-in for MTR 4's core: one simulator per dimension.
package org.mtr.core;

import org.mtr.core.simulation.Simulator;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public final class Main {
    private final ObjectArrayList<Simulator> simulators = new ObjectArrayList<>();
}
