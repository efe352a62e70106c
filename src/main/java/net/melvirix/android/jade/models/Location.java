package net.melvirix.android.jade.models;

/**
 * The part of an android.location.Location kept with the session.
 */
public class Location {
    public double latitude;
    public double longitude;

    public Location() {
    }

    public Location(android.location.Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }
}
