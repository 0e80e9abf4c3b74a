package ru.vl.chat.map.track;

import java.util.List;

/**
 * Converts track points to the JSON format expected by the tracking server.
 */
public class TrackPointsJsonConverter {

    public static String convertToJSONString(final String udid, List<TrackPoint> trackPoints) {

        final StringBuilder json = new StringBuilder();

        // The udid is written with a "b" prefix, as it stands.
        json.append("{\"udid\":\"b")
                .append(udid)
                .append("\",\"sent\":")
                .append(System.currentTimeMillis() / 1000L)
                .append(",\"points\":[");

        // point format:
        // [ version, latitude, longitude, altitude, accuracy, speed, course, unixtime ]
        // [0,43.115047,131.884983,12.80,37,1.18,10.90,1330031236]

        for (int i = 0; i < trackPoints.size(); i++) {

            final TrackPoint trackPoint = trackPoints.get(i);
            json.append("[");
            json.append("0,"); // version
            // E6 integers are turned back into degrees, e.g. 43115047 becomes 43.115047.
            json.append(trackPoint.getLatitudeE6() / 1E06).append(",");
            json.append(trackPoint.getLongitudeE6() / 1E06).append(",");
            // Undoes the 1E03 scaling done in TrackPoint.
            json.append(trackPoint.getAltitude() / 1E03).append(",");
            json.append(trackPoint.getAccuracy()).append(",");
            json.append(trackPoint.getSpeed()).append(",");
            json.append(trackPoint.getHeading()).append(",");
            json.append(trackPoint.getUnixtime());
            json.append("]");

            // Commas go only between points; an empty list gives "points":[].
            if (i < trackPoints.size() - 1) {
                json.append(",");
            }
        }

        json.append("]}");

        return json.toString();
    }
}
