// Stand-in for MTR 4's route (a line): its flags, kind and the platforms it stops at.
package org.mtr.core.data;

import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class Route {
    private boolean hidden;
    private CircularState circularState = CircularState.NONE;
    private RouteType routeType = RouteType.NORMAL;
    private TransportMode transportMode = TransportMode.TRAIN;
    /** Names of the platforms the route stops at, in order. */
    private ObjectArrayList<String> routePlatforms;

    public boolean getHidden() {
        return hidden;
    }

    public CircularState getCircularState() {
        return circularState;
    }

    public RouteType getRouteType() {
        return routeType;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public ObjectArrayList<String> getRoutePlatforms() {
        return routePlatforms;
    }

    public enum CircularState {
        NONE, CLOCKWISE, ANTICLOCKWISE
    }
}
