/*
 * Stand-in for Google Play services (not served, and it needs the Play services app on the phone):
 * only the members SGO calls, so that its code runs. Nothing is drawn or sent.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Stored as given; Play services clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
