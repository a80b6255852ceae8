package com.sylevel.bmmaps.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sylevel.bmmaps.classes.Logger;

import java.util.Locale;

/**
 * Provides a collection of helper methods for geographic manipulations
 */
public class GeoMath {

    /**
     * Converts a decimal degree value to a hemisphere-prefixed DMS string.
     */
    public static String formatCoordinate(double value, boolean isLatitude, boolean secondsFloor) {

        // convert to [0] degrees [1] minutes [2] seconds
        // use abs() on first value since negative values can break formatting
        double[] coords = GeoMath.decimalToDms(value);
        // A negative value means south or west; the sign is dropped from the digits and carried by
        // the hemisphere letter instead. The value is tested, as the degree field is 0 above -1.
        boolean isNegative = (value < 0);

        int degrees = (int)Math.abs(coords[0]);
        int minutes = (int)coords[1];
        // Ceiling can push 59.2 seconds up to 60, which the two carry steps below fold into the
        // next minute and degree.
        int seconds = (int)(secondsFloor ? Math.floor(coords[2]) : Math.ceil(coords[2]));

        // correct for rounding to prevent values like 60 seconds
        if (seconds == 60) {
            seconds = 0;
            minutes += 1;
        }

        if (minutes == 60) {
            minutes = 0;
            degrees += 1;
        }

        // Latitude pads degrees to two digits and longitude to three, so -74.5 gives "S743000" and
        // 122.25 gives "E1221500".
        if (isLatitude) {
            // compute representation and format without sign
            return String.format(
                    Locale.US,
                    "%1s%2$02d%3$02d%4$02d",
                    isNegative ? "S" : "N",
                    degrees,
                    minutes,
                    seconds);
        }
        else {
            // compute representation and format without sign
            return String.format(
                    Locale.US,
                    "%1s%2$03d%3$02d%4$02d",
                    isNegative ? "W" : "E",
                    degrees,
                    minutes,
                    seconds);
        }
    }

    /**
     * Parses a set of DMS components to a decimal value.
     * @param degComponent Degree component
     * @param minComponent Minute component
     * @param secComponent Second component
     * @return Double value for the given set of components
     * @throws NumberFormatException Passed values could not be converted to a decimal degree
     */
    public static double parseDms(String degComponent, String minComponent, String secComponent)
            throws NumberFormatException
    {
        try {
            // replace spaces with 0s and parse
            int degrees = Integer.parseInt(degComponent.trim());
            int minutes = Integer.parseInt(minComponent.trim());
            // Spaces inside the seconds field are read as zeros, so a padded field like " 1.5"
            // parses as 1.5; any parse failure surfaces as a bare NumberFormatException.
            double seconds = Double.parseDouble(secComponent.replaceAll(" ", "0").trim());

            return dmsToDecimal(degrees, minutes, seconds);
        }
        catch (Exception ex) {
            throw new NumberFormatException();
        }
    }

    /**
     * Converts numeric decimal location to degrees, minutes and seconds.
     * @param value Decimal value to convert
     * @return 3-element array of Double containing degree, minute and second parts
     */
    public static double[] decimalToDms(double value) throws NumberFormatException {
        double[] fields = new double[3];
        double degrees, minutes, seconds;
        double sec;

        // extract degrees first
        // use floor for negative values to account for negative zero degrees at high latitude
        // (i.e. make sure the value of -74 and a half is set to -75 for processing below)
        degrees = Math.floor(value);
        // Floor goes one too far for negatives, so -74.5 floors to -75 and is brought back to -74,
        // leaving 0.5 degrees (1800 seconds) as the remainder. A whole value such as -1 stays.
        if (degrees < 0 && degrees != value)
            degrees += 1;

        // convert remaining value to seconds
        sec = Math.abs(value - degrees) * 3600;

        // extract whole minutes
        minutes = Math.floor(sec / 60);
        // and keep the remaining seconds
        seconds = sec - minutes * 60;

        // check for rounding errors
        if (Math.rint(seconds) == 60) {
            seconds = 0;
            minutes += 1;
        }
        if (Math.rint(minutes) == 60) {
            minutes = 0;
            // correct for increasing away from 0 degrees; the value gives the side, as degrees
            // may be 0
            if (value < 0)
                degrees -= 1;
            else
                degrees += 1;
        }

        fields[0] = degrees;
        fields[1] = minutes;
        fields[2] = seconds;

        return fields;
    }

    /**
     * Returns latitude of given tile given the zoom level
     * @param tileY Y-axis tile index
     * @param zoom Current zoom level
     * @return Double value representing the latitude for the top side of the given tile
     */
    public static double tileLatitude(double tileY, double zoom) {
        // Inverse Web Mercator: at zoom 1, tileY 0 gives about 85.05 degrees and tileY 1 gives 0.
        double n = Math.PI - ((2.0 * Math.PI * tileY) / Math.pow(2.0, zoom));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Returns longitude of given tile
     * @param tileX X-axis tile index
     * @param zoom Current zoom level
     * @return Double value representing the longitude for the left side of the given tile
     */
    public static double tileLongitude(double tileX, double zoom) {
        // Longitude is linear in x: at zoom 2, tileX 1 gives -90 and tileX 4 gives 180.
        return tileX / Math.pow(2.0, zoom) * 360.0 -180.0;
    }

    /**
     * Returns the latitude/longitude bounds of a given Google Maps tile
     * @param x X-axis tile index
     * @param y Y-axis tile index
     * @param zoom Zoom level of the map
     * @return LatLngBounds GoogleMaps object describing the given rectangle
     */
    public static LatLngBounds tileBounds(int x, int y, int zoom) {
        LatLngBounds bounds = null;

        double top = GeoMath.tileLatitude(y, zoom);
        double left = GeoMath.tileLongitude(x, zoom);

        double bot = GeoMath.tileLatitude(y + 1, zoom);
        double right = GeoMath.tileLongitude(x + 1, zoom);

        LatLng topRight = new LatLng(top, right);
        LatLng botLeft = new LatLng(bot, left);

        // If the bounds constructor throws, the error is logged and an empty bounds at 0,0 is
        // returned, so callers never receive null.
        try {
            bounds = new LatLngBounds(botLeft, topRight);
        }
        catch (Throwable ex) {
            Logger.errorWithCause("GeoMath", "Tile2BoundingBox()", "", ex);
            bounds = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
        }

        return bounds;
    }

    /**
     * Converts degrees/minutes/seconds representation of a coordinate in to decimal
     * @param degrees Degrees component of location
     * @param minutes Minutes component of location
     * @param seconds Seconds component of location
     * @return Decimal value
     */
    public static double dmsToDecimal(int degrees, int minutes, double seconds)
            throws NumberFormatException
    {
        double result;

        // convert minutes from seconds
        result = minutes / 60.0;
        result += seconds / 3600.0;

        // apply to degrees
        if (degrees < 0)
            result = degrees - result;
        else
            result = degrees + result;

        return result;
    }
}
