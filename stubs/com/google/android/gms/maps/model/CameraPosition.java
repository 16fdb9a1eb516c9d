/*
 * Stand-in for Google Play services (not served, and it needs the Play services app on the phone):
 * only the members SGO calls, so that its code runs. Nothing is drawn or sent.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Play services' constructor also takes tilt and bearing.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
