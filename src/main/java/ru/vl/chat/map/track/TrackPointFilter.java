package ru.vl.chat.map.track;

import ru.vl.chat.map.util.GeoUtils;

/**
 * Decides whether a new fix differs enough from the last saved one to be kept.
 */
public class TrackPointFilter {

    // If reached, the point would be saved.
    private static final int DELAY = 60; // secs
    private static final int DISTANCE = 50; // meters
    private static final int ANGLE = 15; // degrees; any integer
    // If not exceeded, the point would be saved.
    private static final int HORIZONTAL_ACCURACY = 1145; // meters
    private static final int SPEED = 3; // km/h; any integer

    /**
     * @return true if trackPoint should be saved, false otherwise
     */
    public static boolean filterTrackPointWithPreviousTrackPoint(
            final TrackPoint trackPoint,
            final TrackPoint prevTrackPoint) {

        // Either point being null yields false. Triggers are checked in order, each only while
        // none has fired, and the accuracy gate is applied last.
        boolean retval = false;

        if (trackPoint != null && prevTrackPoint != null) {

            // IF
            // - We had a pause in movement
            // OR
            // - We had a change in direction
            // OR
            // - We moved at least X meter
            // AND
            // - Accuracy is not worse than 1145 meter
            // THEN
            // save it

            if (!retval &&
                    DELAY /* secs */ <= (trackPoint.getUnixtime() - prevTrackPoint.getUnixtime())) {

                // A point older than the previous one gives a negative gap and never fires here.
                retval = true;
            }

            // Distance is computed only when the time trigger did not fire.
            double distance = 0;
            if (!retval) {
                distance = GeoUtils.distanceBetweenLocations(trackPoint, prevTrackPoint);
            }
            if (!retval && DISTANCE /* meters */ <= distance) {
                retval = true;
            }

            // The turn is taken the short way round, so 359 to 1 degrees is a turn of 2.
            if (!retval && ANGLE /* degrees */ <= 180
                    - Math.abs(180 - Math.abs(trackPoint.getHeading() - prevTrackPoint.getHeading()) % 360)) {
                retval = true;
            }

            // reject
            if (retval && HORIZONTAL_ACCURACY /* meters */ >= trackPoint.getAccuracy()) {
                retval = true;
            } else {
                retval = false;
            }
        }
        return retval;
    }
}
