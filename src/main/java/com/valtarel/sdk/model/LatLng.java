/*
 * Holds one latitude and longitude pair, fixed at construction and read only through getters;
 * neither value is range-checked.
 */
package com.valtarel.sdk.model;

/**
 * One location fix: latitude and longitude.
 */
public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
