package ru.vl.chat.map.track;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

/**
 * Wrapper for GeoPoint with additional attributes.
 */
public class TrackPoint extends GeoPoint {

    /**
     * Altitude is kept as an int scaled by 1E03 (millimetres), so getAltitude returns the scaled
     * value rather than meters; the int holds altitudes up to about 2147 km.
     */
    private final int altitude;
    private final double accuracy;
    private final double speed;
    private final double heading;
    private final long unixtime;

    public TrackPoint(
            final double latitude,
            final double longitude,
            final double altitude,
            final double accuracy,
            final double speed,
            final double heading,
            final long unixtime) {

        super(latitude, longitude);
        // Example: 12.80 m becomes 12800; TrackPointsJsonConverter divides by 1E03 to get 12.8
        // back.
        this.altitude = (int) (1E03 * altitude);
        this.accuracy = accuracy;
        this.speed = speed;
        this.heading = heading;
        this.unixtime = unixtime;
    }

    @Override
    public int getAltitude() {

        return altitude;
    }

    public double getAccuracy() {

        return accuracy;
    }

    public double getSpeed() {

        return speed;
    }

    public double getHeading() {

        return heading;
    }

    public long getUnixtime() {

        return unixtime;
    }
}
