// Stand-in for MTR 4's simulator of one dimension: its network, and a thread of its own that runs posted tasks.
package org.mtr.core.simulation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.mtr.core.data.Depot;
import org.mtr.core.data.Lift;
import org.mtr.core.data.Platform;
import org.mtr.core.data.Rail;
import org.mtr.core.data.Route;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Station;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Simulator {
    public String dimension;
    public final ObjectArrayList<Station> stations = new ObjectArrayList<>();
    public final ObjectArrayList<Platform> platforms = new ObjectArrayList<>();
    public final ObjectArrayList<Route> routes = new ObjectArrayList<>();
    public final ObjectArrayList<Depot> depots = new ObjectArrayList<>();
    public final ObjectArrayList<Siding> sidings = new ObjectArrayList<>();
    public final ObjectArrayList<Rail> rails = new ObjectArrayList<>();
    public final ObjectArrayList<Lift> lifts = new ObjectArrayList<>();
    /** Names of the players whose clients are connected. */
    public final ObjectArrayList<String> clients = new ObjectArrayList<>();
    private long hour;

    private final transient ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        final Thread simulatorThread = new Thread(task, "Simulator " + dimension);
        simulatorThread.setDaemon(true);
        return simulatorThread;
    });

    public long getHour() {
        return hour;
    }

    /** Runs the task on this simulator's own thread. */
    public void run(final Runnable task) {
        thread.execute(task);
    }
}
