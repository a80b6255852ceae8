/*
 * Turns a text datasheet file into Station objects. readFile reads the file line by line and
 * groups consecutive lines that begin with the same two-letter, four-digit PID into one record.
 * Each finished record goes to parseStation, which uses the regexes below to pull out position,
 * elevation, designation, order, recovery condition, stability and mark type. Every station gets
 * the file's last-modified time as its date, and progress is posted through the caller's Handler
 * so the dialog text changes on that handler's thread.
 */
package com.sylevel.bmmaps.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.util.GeoMath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatFileReader {
    private final Context context;
    private final String filePath;

    /**
     * A line belongs to a record only if it starts with one whitespace character followed by the
     * PID; the trimmed match is the PID used to group lines.
     */
    private static final Pattern recordStartPattern = Pattern.compile("^\\s[A-Z]{2}[0-9]{4}", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Groups: 1 is the PID, 2-4 are latitude degrees, minutes and seconds, 5 is N or S, 6-8 are
     * longitude degrees, minutes and seconds, and 9 is W or E. Seconds are a fixed eight-character
     * field that may hold spaces.
     */
    private static final Pattern positionPattern = Pattern.compile("^\\s([A-Z]{2}[0-9]{4})\\*\\s[\\w\\s\\(\\)]{13}POSITION-([\\s0-9]{3})\\s([0-9]{2})\\s([\\s\\.0-9]{8})\\(([NS])\\)\\s([0-9]{3})\\s([0-9]{2})\\s([\\s\\.0-9]{8})\\(([WE])\\)\\s(.*)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * The named datum group counts as group 1 and the optional ORTHO HEIGHT text as group 2, so
     * the elevation after the dash is group 3; it is either a number or two asterisks.
     */
    private static final Pattern datumPattern = Pattern.compile("^\\s[A-Z]{2}[0-9]{4}\\*\\s(?<datum>.{7})(\\s*|\\s*ORTHO\\sHEIGHT\\s)-(\\s*[\\s-][\\d]*[\\.\\s][\\d\\s]*|\\s*\\*\\*)\\s*\\(.*\\)[^\\)]*?\\s(.*)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern historyPattern = Pattern.compile("^\\s[A-Z]{2}[0-9]{4}\\s+HISTORY[\\s\\-]*?(\\d{4}|UNK )([\\d ]{2})([\\d ]{2})\\s+([A-Z\\s]+?)($|\\s{2}.*?$)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern markerPattern = Pattern.compile("^\\s[A-Z]{2}[0-9]{4}(?<type>[_\\+])\\s*(?<token>.*?)\\:(?<value>.*?)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern attributePattern = Pattern.compile("^\\s[A-Z]{2}[0-9]{4}\\s[^\\S\\n]*(?<token>.*?)\\-(?<value>.*?)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    public DatFileReader(String filePath, Context context) {
        this.filePath = filePath;
        this.context = context;
    }

    private void reportParseProgress(int stationCount, ProgressDialog progressDialog) {
        progressDialog.setMessage(String.format(context.getString(R.string.stationlist_fileload), stationCount));
    }

    private void reportLastRecordProgress(int stationCount, ProgressDialog progressDialog) {
        progressDialog.setMessage(String.format(context.getString(R.string.stationlist_fileload), stationCount));
    }

    private void reportCompletedProgress(int stationCount, ProgressDialog progressDialog) {
        progressDialog.setMessage(String.format(context.getString(R.string.stationlist_fileload), stationCount));
    }

    /**
     * Returns null when the record has no POSITION line, and readFile then skips it.
     */
    private static Station parseStation(String rawStationRecord) {
        Station station = null;

        Matcher m = positionPattern.matcher(rawStationRecord);
        if (m.find()) {
            station = new Station();
            station.code = m.group(1);

            // parse location
            double latitude = GeoMath.parseDms(m.group(2), m.group(3), m.group(4));
            double longitude = GeoMath.parseDms(m.group(6), m.group(7), m.group(8));
            // parseDms works on the unsigned fields, so the hemisphere sets the sign afterwards:
            // 38 52 12.34567(N) gives 38 + 52/60 + 12.34567/3600 ≈ 38.870096, and (S) gives
            // -38.870096. A field parseDms cannot read throws NumberFormatException, which neither
            // this method nor readFile catches.
            latitude = (m.group(5).equals("S") ? latitude * -1 : latitude);
            longitude = (m.group(9).equals("W") ? longitude * -1 : longitude);

            station.location = new LatLng(latitude, longitude);

            // try to match elevations
            m = datumPattern.matcher(rawStationRecord);
            // Only the first matching datum line is read; Float.parseFloat ignores the spaces
            // around the field.
            if (m.find()) {
                String elev = m.group(3);

                // The elevation group is "**" when no height is given, and the station then keeps
                // no elevation.
                if (!elev.trim().equals("**")) station.elevation = Float.parseFloat(elev);
            }

            // try to pull out designation and orders
            Matcher attrMatcher = attributePattern.matcher(rawStationRecord);
            while(attrMatcher.find()) {
                // The token is the text before the first dash and is compared case-sensitively in
                // upper case, even though the pattern itself ignores case.
                String token = attrMatcher.group(1).trim();
                String value = attrMatcher.group(2).trim();

                if (token.equals("DESIGNATION")) {
                    station.description = value;
                }
                else if (token.equals("HORZ ORDER")) {
                    // set to both if the other property is already set
                    if (station.orientation != Orientation.Both) {
                        // Starting from None, a HORZ ORDER line gives Horiz and a later VERT ORDER
                        // line turns it into Both; a repeated line leaves the value as it is.
                        if (station.orientation == Orientation.Vert)
                            station.orientation = Orientation.Both;
                        else if (station.orientation == Orientation.None)
                            station.orientation = Orientation.Horiz;
                    }
                }
                else if (token.equals("VERT ORDER")) {
                    // set to both if the other property is already set
                    if (station.orientation != Orientation.Both) {
                        if (station.orientation == Orientation.Horiz)
                            station.orientation = Orientation.Both;
                        else if (station.orientation == Orientation.None)
                            station.orientation = Orientation.Vert;
                    }
                }
            }

            // match last known recovery condition
            m = historyPattern.matcher(rawStationRecord);
            station.condition = Condition.Other;
            // Each HISTORY line overwrites the one before, so the last in file order wins; Other
            // stays only when the record has none.
            while(m.find())
                station.condition = Condition.fromString(m.group(4).trim());

            // try to match stability and mark type
            m = markerPattern.matcher(rawStationRecord);
            station.stability = Stability.None;
            station.markType = MarkType.Unknown;
            while(m.find()) {
                // Only lines with an underscore after the PID are read, and lines with a plus are
                // skipped. The trimmed value needs at least one character for STABILITY and two
                // for MARKER, or substring throws.
                if (m.group(1).equals("_")) {
                    if (m.group(2).equals("STABILITY"))
                        station.stability = Stability.fromString(m.group(3).trim().substring(0, 1));
                    else if (m.group(2).equals("MARKER"))
                        station.markType = MarkType.fromDatasheetCode(m.group(3).trim().substring(0,2));
                }
            }

            StationDetails stationDetails = new StationDetails();
            station.details = stationDetails;
            stationDetails.hidden = true;
            stationDetails.found = true;
            // The raw record, with its lines joined by carriage returns, becomes the station's
            // primary text.
            stationDetails.setPrimaryText(rawStationRecord);
        }

        return station;
    }

    public ArrayList<Station> readFile(Handler handler, ProgressDialog progressDialog, int maxRecords)
            throws IOException
    {
        Logger.enter("DATReader", "ReadFile()");

        ArrayList<Station> results = new ArrayList<>();
        File datFile = new File(filePath);
        Date date = new Date(datFile.lastModified());
        String lastPid = "";

        try (BufferedReader reader = new BufferedReader(new FileReader(datFile))) {
            StringBuilder rawStationRecord = new StringBuilder();
            String line;

            // Reading stops once maxRecords stations have been collected. Lines that do not start
            // with a PID are dropped and never reach a record.
            while((line = reader.readLine()) != null && results.size() < maxRecords) {
                // detect a line that starts a new station record
                Matcher m = recordStartPattern.matcher(line);
                if (m.find()) {
                    String pid = m.group().trim();

                    // continuously concatenate lines until a new PID is read
                    if (!pid.equals(lastPid)) {
                        // parse the record just completed
                        Station s = parseStation(rawStationRecord.toString());
                        if (s != null) {
                            s.date = date;
                            results.add(s);

                            // Progress is posted every seventh station (7, 14, 21, ...). The count
                            // is copied into a local because the lambda needs an effectively final
                            // value.
                            if (results.size() % 7 == 0) {
                                int finalResultCount = results.size();
                                handler.post(()->reportParseProgress(finalResultCount, progressDialog));
                            }
                        }

                        // reset string builder and capture last PID
                        rawStationRecord = new StringBuilder();
                        lastPid = pid;
                    }

                    // keep track of what was just read
                    rawStationRecord.append("\r");
                    rawStationRecord.append(line);
                }
            }

            // parse last station if one is still present
            if (rawStationRecord.length() > 0) {
                Station s = parseStation(rawStationRecord.toString());
                if (s != null) {
                    s.date = date;
                    results.add(s);

                    if (results.size() % 7 == 0) {
                        int finalResultCount = results.size();
                        handler.post(()->reportLastRecordProgress(finalResultCount, progressDialog));
                    }
                }
            }
        }

        int finalResultCount = results.size();
        // A final message with the total is always posted, even when no station was read.
        handler.post(()->reportCompletedProgress(finalResultCount, progressDialog));

        Logger.exit("DATReader", "ReadFile()");

        return results;
    }

}
