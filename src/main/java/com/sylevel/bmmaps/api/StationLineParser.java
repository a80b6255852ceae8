package com.sylevel.bmmaps.api;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.util.GeoMath;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.Orientation;
import com.sylevel.bmmaps.classes.SourceType;
import com.sylevel.bmmaps.classes.Stability;
import com.sylevel.bmmaps.classes.Condition;
import com.sylevel.bmmaps.classes.MarkType;
import com.sylevel.bmmaps.classes.Station;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parses a plain-text station list response into a
 * collection of {@link Station} objects stamped with a given {@link SourceType}.
 */
public final class StationLineParser {

    /**
     * The tag and the method names in log calls are kept as they are, so existing log filters keep
     * matching.
     */
    private static final String LOG_TAG = "benchmarkApiProcess";

    /**
     * Converts one delimited station line into a {@link Station}.
     * Returns {@code null} if the line cannot be translated.
     */
    private static Station parseLine(String rawStationLine) {
        // Returns null for any line that fails: the outer catch turns an index or substring error
        // into a logged null.
        Logger.enter(LOG_TAG, "ConvertFromHTMLLine()");
        Station result = null;
        try {
            // The split takes a literal pipe. Lines start with '|', so parts[0] is empty and the
            // PID lands in parts[2].
            // The limit of -1 keeps trailing empty fields, such as an empty description.
            String[] parts = rawStationLine.split("\\|", -1);
            if (parts.length > 8) {
                Station station = new Station();

                station.description = trimOrEmpty(parts.length > 11 ? parts[11] : null);
                station.code = requirePid(parts[2]);

                // Orientation from item 5
                station.orientation = Orientation.fromAPIPart(parts[5]);

                // MarkType from order part
                station.markType = MarkType.fromAPIOrderPart(parts[5]);

                // Condition from item 10
                station.condition = Condition.fromAPIPart(parts[10]);
                // Destroyed marks are hidden, and the database stores this flag as is_destroyed.
                station.hidden = (station.condition == Condition.Destroyed);

                // Stability: first character of item 9
                station.stability = Stability.fromAPIPart(parts[9].substring(0, 1));

                // -------- Latitude --------
                boolean convertError = false;
                // The latitude field is one hemisphere letter, two degree digits, two minute
                // digits, then eight characters of seconds.
                String latHemi = parts[7].substring(0, 1).toUpperCase(Locale.US);
                String latDegText = parts[7].substring(1, 3);
                String latMinText = parts[7].substring(3, 5);
                String latSecText = parts[7].substring(5, 13);
                // Dots after the first three characters become zeros, so padding dots still parse.
                // For example, "12.34..." becomes "12.34000", which parses as 12.34 seconds.
                latSecText = latSecText.substring(0, 3) + latSecText.substring(3).replace('.', '0');

                int latDeg = 0;
                int latMin = 0;
                float latSec = 0.0f;
                try {
                    latDeg = Integer.parseInt(latDegText);
                    latMin = Integer.parseInt(latMinText);
                    latSec = Float.parseFloat(latSecText);
                } catch (NumberFormatException e) {
                    // A bad number only sets the flag, so the longitude is still parsed and logged
                    // before the line is dropped.
                    convertError = true;
                    Logger.errorWithCause(LOG_TAG, "ConvertFromHTMLLine()", "Converting Latitude Location. Latitude Location was: " + parts[7], e);
                }
                // The southern sign is put on the whole value below, so that it holds at zero degrees.

                // -------- Longitude --------
                String lonHemi = parts[8].substring(0, 1).toUpperCase(Locale.US);
                // Longitude has three degree digits, so every offset is one higher than in the
                // latitude field.
                String lonDegText = parts[8].substring(1, 4);
                String lonMinText = parts[8].substring(4, 6);
                String lonSecText = parts[8].substring(6, 14);
                lonSecText = lonSecText.substring(0, 3) + lonSecText.substring(3).replace('.', '0');

                int lonDeg = 0;
                int lonMin = 0;
                float lonSec = 0.0f;
                try {
                    lonDeg = Integer.parseInt(lonDegText);
                    lonMin = Integer.parseInt(lonMinText);
                    lonSec = Float.parseFloat(lonSecText);
                } catch (NumberFormatException e) {
                    convertError = true;
                    Logger.errorWithCause(LOG_TAG, "ConvertFromHTMLLine()", "Converting Longitude Location. Longitude Location was: " + parts[8], e);
                }
                // A western longitude is made negative on the whole value below, as the latitude is.

                // With a conversion error, result stays null and the station is discarded.
                if (!convertError) {
                    try {
                        double lat = GeoMath.dmsToDecimal(latDeg, latMin, latSec) * (latHemi.contains("S") ? -1 : 1);
                        double lon = GeoMath.dmsToDecimal(lonDeg, lonMin, lonSec) * (lonHemi.contains("W") ? -1 : 1);
                        station.location = new LatLng(lat, lon);
                        result = station;
                    } catch (Exception e) {
                        Logger.errorWithCause(LOG_TAG, "ConvertFromHTMLLine()", "Converting location to a LatLng.", e);
                        // The rethrow reaches the outer catch, which logs the line again and
                        // returns null.
                        throw e;
                    }
                }
            } else {
                Logger.debug(LOG_TAG, "ConvertFromHTMLLine()", "Could not locate all items in given station line.");
            }
        } catch (Exception e) {
            Logger.errorWithCause(LOG_TAG, "ConvertFromHTMLLine()", "Translating line: " + rawStationLine, e);
        }
        Logger.exit(LOG_TAG, "ConvertFromHTMLLine()");
        return result;
    }

    /**
     * Parses the raw response into a collection of {@link Station} objects.
     *
     * @param rawResponse the plain-text response body
     * @param source      the {@link SourceType} to stamp on every returned station
     */
    public static ArrayList<Station> parseResponse(String rawResponse, SourceType source) {
        Logger.enter(LOG_TAG, "ConvertFromResponse()");
        ArrayList<Station> stationSet = new ArrayList<>();

        if (rawResponse != null) {
            String[] stationLines = rawResponse.split("\n");
            Logger.debug(LOG_TAG, "ConvertFromResponse()", "Decoding " + stationLines.length + " lines.");
            for (String rawLine : stationLines) {
                String line = rawLine.trim();
                // Only lines made of '|', one to four dots, '|', two capital letters with four
                // digits, then '|' are parsed. Headers and other text are skipped silently.
                if (line.matches("^\\|[\\.]{1,4}\\|[A-Z]{2}[0-9]{4}\\|.*$")) {
                    Station station = parseLine(line);
                    if (station != null) {
                        // The source is stamped here rather than in parseLine, so every station
                        // from one response carries the same source.
                        station.source = source;
                        stationSet.add(station);
                    }
                }
            }
            Logger.debug(LOG_TAG, "ConvertFromResponse()", "Decoded " + stationSet.size() + " useable stations.");
        }

        Logger.exit(LOG_TAG, "ConvertFromResponse()");
        return stationSet;
    }

    /** Trims whitespace from a string, returning an empty string for null input. */
    private static String trimOrEmpty(String s) {
        return (s == null ? "" : s).trim();
    }

    /**
     * Returns the trimmed PID.
     * The PID is a required field; a null PID is a parsing failure.
     */
    private static String requirePid(String s) throws Exception {
        if (s == null) {
            throw new Exception("PID was null.");
        }
        return s.trim();
    }
}
