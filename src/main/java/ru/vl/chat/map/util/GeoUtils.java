/*
 * Geographic math and location plumbing for the map code. It covers spherical destination points,
 * short-range equirectangular distances, conversion of coordinates to web-map tile indices, and
 * carrying a position in Intent extras. GeoPoint inputs are read as microdegree integers divided
 * by 1E06. MAP_LAT and MAP_LON are the extra keys shared by putLocationToIntent and
 * getLocationFromIntent.
 */
package ru.vl.chat.map.util;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import org.jetbrains.annotations.NotNull;

import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;

public class GeoUtils {

    public static final double DEFAULT_LAT = 43.12208;
    public static final double DEFAULT_LON = 131.89765;

    public final static String MAP_LAT = "map_lat";
    public final static String MAP_LON = "map_lon";

    /**
     * Degrees-to-radians factor (about pi/180) and its inverse. EARTH_RADIUS is in meters and
     * scales every angular distance below.
     */
    public final static double DEG2RAD = 0.01745329252;
    public final static double RAD2DEG = 57.29577951308;
    private static final double EARTH_RADIUS = 6378137;

    @NotNull
    public static GeoPoint coordinatesFromCoordinatesAndDistanceAndBearing(
            @NotNull final GeoPoint coordinates, double distance,
            double angle) {

        final GeoPoint retval;

        // A zero or negative distance returns the same instance unchanged.
        if (distance <= 0) {
            retval = coordinates;
        } else {
            // destination point from start point, bearing and distance on a sphere

            final double dR = 1.0 * distance / EARTH_RADIUS;
            // Bearing is in degrees clockwise from north. Example: from 0,0 with bearing 0 and
            // distance 111319 m, dR is about 0.01745, lat2 becomes about 1 degree, and the atan2
            // term is 0.
            angle *= DEG2RAD;

            final double lat1 = coordinates.getLatitudeE6() * DEG2RAD / 1E06;
            final double lon1 = coordinates.getLongitudeE6() * DEG2RAD / 1E06;

            final double lat2 = Math.asin(
                    Math.sin(lat1) * Math.cos(dR) + Math.cos(lat1) * Math.sin(dR) * Math.cos(angle));
            final double lon2 = lon1 + Math
                    .atan2(Math.sin(angle) * Math.sin(dR) * Math.cos(lat1),
                            Math.cos(dR) - Math.sin(lat1) * Math.sin(lat2));

            retval = new GeoPoint(lat2 * RAD2DEG, lon2 * RAD2DEG);
        }

        return retval;
    }

    public static double distanceBetweenLocations(@NotNull final GeoPoint coordinate1, @NotNull final GeoPoint coordinate2) {

        double geodesicSelector = 0;
        double result = 0;
        // The selector is a local fixed at 0, so the equirectangular formula supplies the result.
        switch ((int) geodesicSelector) {
            case 0:
                result = distanceBetweenLocations_Equirectangular(coordinate1, coordinate2);
                break;
            default:
                break;
        }
        return result;
    }

    public static double distanceBetweenLocations_Equirectangular(@NotNull final GeoPoint coordinate1, @NotNull final GeoPoint coordinate2) {

        final double loc1latitude = coordinate1.getLatitudeE6() / 1E06;
        final double loc1longitude = coordinate1.getLongitudeE6() / 1E06;
        final double loc2latitude = coordinate2.getLatitudeE6() / 1E06;

        // The longitude difference is shrunk by the cosine of the mean latitude. For example, 0,0
        // to 0,1 gives x of about 0.01745 rad and d of about 111319 m. The flat approximation
        // suits short hops like those in TrackPointFilter.
        final double x = DEG2RAD * (coordinate2.getLongitudeE6() / 1E06 -
                loc1longitude) * Math.cos(DEG2RAD * (loc1latitude + loc2latitude) / 2);
        final double y = DEG2RAD * (loc2latitude - loc1latitude);
        final double d = EARTH_RADIUS * Math.sqrt(x * x + y * y);

        return d;
    }

    public static long googleYToMBTilesRow(final long y, final byte zoom) {
        // Flips XYZ rows into TMS rows counted from the bottom: zoom 2 with y 0 gives 3. The shift
        // is int arithmetic, so zoom must stay below 31.
        return (1 << zoom) - y - 1;
    }

    public static long latitudeToGoogleY(final double latitude, final byte zoom) {
        final double sin = Math.sin(latitude * Math.PI / 180);
        // Mercator projection: at latitude 0 and zoom 1, y is 0 and the tile row is floor(2 * 0.5)
        // = 1. Latitudes of plus or minus 90 make the log infinite.
        final double y = Math.log((1 + sin) / (1 - sin));
        return (long) Math.floor((1 << zoom) * (.5 - (y / (4 * Math.PI))));
    }

    public static long longitudeToGoogleX(final double longitude, final byte zoom) {
        // Longitude -180 maps to column 0 and longitude 0 maps to 2^(zoom-1), so at zoom 1 the two
        // halves are columns 0 and 1.
        return (long) Math.floor((1 << zoom) * (longitude + 180) / 360);
    }

    public static int distanceBetweenLocation_Equirectangular(double lat1,double lon1, double lat2, double lon2){

        double d = 0;
        // Identical points return 0 without any math. Otherwise the meters are truncated, so
        // 111319.49 becomes 111319.
        if (lat1 == lat2 && lon1 == lon2) {
            return (int)d;
        }
        double x = DEG2RAD * (lon2 - lon1) * Math.cos(DEG2RAD  * (lat1 + lat2) / 2);
        double y = DEG2RAD * (lat2 - lat1);
        d = EARTH_RADIUS * Math.sqrt(x * x + y * y);
        return (int) d;
    }

    /* below is just a shortcut to create a "Location" from lon and lat */
    public static Location newlocation(final double lat, final double lon){
        // Only latitude and longitude are set; GPS_PROVIDER is just the provider label.
        final Location currlocation = new Location(LocationManager.GPS_PROVIDER);
        currlocation.setLatitude(lat);
        currlocation.setLongitude(lon);
        return currlocation;
    }

    public static Location newlocation(final LatLng latLng){
        final Location currlocation = new Location(LocationManager.GPS_PROVIDER);
        currlocation.setLatitude(latLng.latitude);
        currlocation.setLongitude(latLng.longitude);
        return currlocation;
    }

    public static Location getLocationFromIntent(Intent intent) {
        Location location = null;
        // Returns null unless both extras exist. The defaults are used only if a stored extra
        // isn't a double.
        if (intent.hasExtra(MAP_LAT) && intent.hasExtra(MAP_LON)) {
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(intent.getDoubleExtra(MAP_LAT, DEFAULT_LAT));
            location.setLongitude(intent.getDoubleExtra(MAP_LON, DEFAULT_LON));
        }
        return location;
    }

    public static void putLocationToIntent(Location location, Intent intent){
        // A null location leaves the intent unchanged.
        if (location != null) {
            intent.putExtra(MAP_LAT, location.getLatitude());
            intent.putExtra(MAP_LON, location.getLongitude());
        }
    }
}
