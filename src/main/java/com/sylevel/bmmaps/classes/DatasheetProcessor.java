/*
 * Turns datasheet text into a Station. processMarker first looks for a single-line non-published
 * entry; if one matches, processUnPubSheet builds the station from that line and every later
 * matching line. Otherwise it needs the designation block with degree-minute-second coordinates,
 * and helper parsers fill in order, stability, last history status, mark type and the destroyed
 * flag. All patterns are static and multiline, so ^ and $ anchor on each line rather than on the
 * whole text. stripDatasheetFromText reduces raw text to datasheet-shaped lines, and
 * isDatasheetValid checks only for the designation block.
 */
package com.sylevel.bmmaps.classes;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatasheetProcessor {
    /**
     * Each of these patterns needs a line starting with at most one space and a two-letter,
     * four-digit code; CASE_INSENSITIVE also lets lowercase letters match the code.
     */
    private static final Pattern vertOrderPattern = Pattern.compile("^\\s??[A-Z]{2}[0-9]{4}\\s\\sVERT\\sORDER\\s*?-\\s*?(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern horzOrderPattern = Pattern.compile("^\\s??[A-Z]{2}[0-9]{4}\\s\\sHORZ\\sORDER\\s*?-\\s*?(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern stabilityPattern = Pattern.compile("^\\s??[A-Z]{2}[0-9]{4}_STABILITY:\\s([ABCD]).*?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern markerPattern = Pattern.compile("^\\s??[A-Z]{2}[0-9]{4}_MARKER:\\s(\\w\\w?).*?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 1 is the text between the date field (four digits plus four spaces, or eight digits)
     * and the last whitespace-separated token on the line.
     */
    private static final Pattern historyPattern = Pattern.compile("^\\s??[A-Z]{2}[0-9]{4}\\s\\sHISTORY\\s*?\\-\\s(?:\\d{4}\\s{4}|\\d{8})\\s(.*?)\\s\\S*?\\s?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern destroyedPattern = Pattern.compile("^>[A-Z]{2}[0-9]{4}.*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern retrievalDatePattern = Pattern.compile("^.*?Retrieval\\sDate\\s=\\s(.*?)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * DOTALL lets .*? span lines, from the DESIGNATION line to the first later line whose code is
     * followed by '*'. Groups 4-7 and 9-12 are degrees, minutes, seconds and hemisphere letter;
     * groups 3 and 8 hold the full latitude and longitude text and are not read here.
     */
    private static final Pattern designationPattern = Pattern.compile("^\\s??([A-Z]{2}[0-9]{4})\\s+?DESIGNATION\\s+?\\-\\s+?(.*?)$.*?^\\s??[A-Z]{2}[0-9]{4}\\*.*?\\-\\s+?((\\d{2})\\s(\\d{2})\\s(\\d{2}.[0-9\\s]{5})\\(([NS])\\))\\s+?((\\d{3})\\s(\\d{2})\\s(\\d{2}\\.[0-9\\s]{5})\\(([EW])\\))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * The line starts with a space and '>', then code, description, latitude dd mm ss.s, '/',
     * longitude ddd mm ss.s and fixed-width fields; the last two single-character groups are the
     * two error letters that processUnPubSheet reads.
     */
    private static final Pattern nonPubPattern = Pattern.compile("^\\s>([A-Z]{2}[0-9]{4})\\s(.*?)\\s(\\d\\d)\\s(\\d\\d)\\s(\\d\\d\\.[\\d\\s])\\/(\\d{3})\\s(\\d\\d)\\s(\\d\\d\\.[\\d\\s])\\s[\\d\\s]{6}[\\.\\s][\\d\\s]{2}\\s.\\s.\\s(.)(.)\\s*?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Any one alternative is enough for a line to be kept: coded lines, the retrieval-date line,
     * dash-bounded lines, '>' lines, the Pid/Name/Lat header, or lines containing "--".
     */
    private static final Pattern datasheetLinePattern = Pattern.compile("(^\\s?[A-Z]{2}[0-9]{4}.*$)|(^1.*?Retrieval\\sDate\\s=.*?$)|(^\\s?\\-.*?\\-$)|(^\\s?>[A-Z]{2}[0-9]{4}.*?$)|(^\\s{0,2}Pid.*?Name.*?Lat.*?$)|(\\s{0,2}\\-\\-.*$)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    public static Station processMarker(Context context, String source) {
        Logger.enter("processorDatasheet", "processMarker()");
        Station station = null;

        //Is this a non-published marker?
        Matcher matcher = nonPubPattern.matcher(source);
        // find leaves the matcher on the first non-published line; processUnPubSheet reads that
        // match and then keeps calling find on the same matcher.
        if (matcher.find()) {
            Logger.verbose("processorDatasheet", "processMarker()", "Sheet matched NonPub Regex.");
            station = processUnPubSheet(context, source, matcher);
        } else {
            //Will produce partial station only
            matcher = designationPattern.matcher(source);
            if (matcher.find()) {
                station = new Station();
                StationDetails details = station.details = new StationDetails();
                // The whole source text is kept so it can be shown later, even though only some
                // fields are parsed from it.
                details.setPrimaryText(source);

                //Partial station, so still hidden.
                details.hidden = true;

                details.found = true;

                station.code = matcher.group(1).trim();
                station.description = matcher.group(2).trim();

                //Process location
                double dec_lat = (Integer.parseInt(matcher.group(4)) + ((double)Integer.parseInt(matcher.group(5))) / 60 + Double.parseDouble(matcher.group(6)) / 3600) * (matcher.group(7).equals("S") ? -1 : 1);
                double dec_lng = (Integer.parseInt(matcher.group(9)) + ((double)Integer.parseInt(matcher.group(10))) / 60 + Double.parseDouble(matcher.group(11)) / 3600) * (matcher.group(12).equals("W") ? -1 : 1);
                station.location = new LatLng(dec_lat, dec_lng);

                //Process station order
                station.orientation = parseStationOrder(source);

                //Process stability
                station.stability = parseStability(source);

                //Process last status
                station.condition = parseLastStatus(source);

                //Process station type
                station.markType = parseStationType(source);

                //Finally, process if station is destroyed
                station.hidden = isDestroyed(source, station.condition);

                //If I have a date, process it, otherwise, use the current date.
                Matcher dateMatcher = retrievalDatePattern.matcher(source);
                if (dateMatcher.find()) {
                    if (dateMatcher.groupCount() == 1) {
                        // The format expects a US month abbreviation, a two-digit day, a comma and
                        // a four-digit year.
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                        try {
                            java.util.Date dateRet = formatter.parse(dateMatcher.group(1));
                            station.date = new Date(dateRet.getTime());
                        } catch (Throwable e) {
                            Logger.errorWithCause("processorDatasheet", "processMarker()", "Error parsing date.", e);
                            station.date = new Date(System.currentTimeMillis());
                        }
                    } else {
                        station.date = new Date(System.currentTimeMillis());
                    }
                } else {
                    station.date = new Date(System.currentTimeMillis());
                }
            }
        }

        Logger.exit("processorDatasheet", "processMarker()");
        // Null when neither the non-published pattern nor the designation pattern matches.
        return station;
    }

    private static Station processUnPubSheet(Context context, String source, Matcher matcher) {
        Logger.enter("processorDatasheet", "processUnPubSheet()");
        Station station = new Station();
        station.code = matcher.group(1).trim();
        station.description = matcher.group(2).trim();
        // Non-published lines carry no retrieval date, so the current time is used.
        station.date = new Date(Calendar.getInstance().getTimeInMillis());
        int lat_deg = Integer.parseInt(matcher.group(3));
        int lat_min = Integer.parseInt(matcher.group(4));
        float lat_sec = Float.parseFloat(matcher.group(5));
        int lng_deg = Integer.parseInt(matcher.group(6));
        int lng_min = Integer.parseInt(matcher.group(7));
        float lng_sec = Float.parseFloat(matcher.group(8));
        // No hemisphere is given on this line: latitude is north and longitude is west, as on the
        // published sheets.
        double dec_lat = lat_deg + (lat_min / 60.0) + (lat_sec / 3600);
        double dec_long = -(lng_deg + (lng_min / 60.0) + (lng_sec / 3600));
        station.location = new LatLng(dec_lat, dec_long);

        //Process errors
        StringBuilder errSb = new StringBuilder();
        SparseArray<String> hints = new SparseArray<>();

        String[] stringArray = context.getResources().getStringArray(R.array.datasheetview_nonpuberrorlist);
        // This is a do-while because the caller's find already holds the first match. Each pass
        // reads the current line's letters, then find moves on to the next non-published line.
        do {
            char err1 = matcher.group(9).charAt(0), err2 = matcher.group(10).charAt(0);

            //A-Z matching...
            int index = err1 - 65;
            if (index >= 0 && index <= 25) {
                //Only set it if not already set (prevents overriding repeatedly on same letter)
                if (hints.indexOfKey(err1) < 0) {
                    hints.put(err1, stringArray[index]);
                }
            }
            index = err2 - 65;
            if (index >= 0 && index <= 25) {
                //Only set it if not already set (prevents overriding repeatedly on same letter)
                if (hints.indexOfKey(err2) < 0) {
                    hints.put(err2, stringArray[index]);
                }
            }

        } while (matcher.find());

        //Build the output text
        if(hints.size() > 0)
        {
            // SparseArray keeps its keys sorted, so error lines come out in letter order, not in
            // the order they appear in the text.
            for(int k = 0; k < hints.size(); ++k)
            {
                errSb.append(String.format(context.getString(R.string.datasheetview_errorline), hints.valueAt(k)));
            }
        }
        else
        {
            //No known error codes; use the fallback entry
            errSb.append(String.format(context.getString(R.string.datasheetview_errorline), stringArray[26]));
        }
        // The formatted error lines go into the list template, and that list then goes into the
        // page template with the code and description.
        String errList = String.format(context.getString(R.string.datasheetview_errorlist), errSb.toString());
        String pubPage = String.format(context.getString(R.string.datasheetview_errorpage), station.code, station.description, errList);

        //Set details
        station.details.setPrimaryText(source);
        station.details.setSecondaryText(pubPage);
        station.details.hidden = false;
        station.details.found = true;
        station.details.hintsById = hints;
        Logger.verbose("processorDatasheet", "processUnPubSheet()", "Item set non-pub.");
        Logger.exit("processorDatasheet", "processUnPubSheet()");
        return station;
    }

    public static String stripDatasheetFromText(String sourceText) {
        Logger.enter("processorDatasheet", "stripDatasheetFromText()");

        // Matched lines are joined with "\n"; text with no datasheet lines gives an empty string.
        StringBuilder sb = new StringBuilder();
        Matcher m = datasheetLinePattern.matcher(sourceText);
        while (m.find()) {
            sb.append(m.group(0)).append("\n");
        }

        Logger.exit("processorDatasheet", "stripDatasheetFromText()");
        return sb.toString();
    }

    private static boolean isDestroyed(String sourceText, Condition status) {
        Logger.enter("processorDatasheet", "getIsDestroyed()");

        // A condition already parsed as Destroyed skips the line scan.
        boolean copyStatusResult = status == Condition.Destroyed;

        if (!copyStatusResult) {
            final Matcher matcher = destroyedPattern.matcher(sourceText);
            // The loop stops at the first flagged line. Lines shorter than 78 characters are
            // skipped, because the checks read the characters at indexes 76 and 77.
            while (matcher.find() && !copyStatusResult) {
                String datasheetLine = matcher.group(0);
                if (datasheetLine.length() >= 78) {
                    String datasheet_SPACE = datasheetLine.substring(76, 77);
                    String datasheet_STATUS = datasheetLine.substring(77, 78);
                    if (datasheet_SPACE.contains("X") || datasheet_SPACE.contains("Y") || datasheet_STATUS.contains("X") || datasheet_STATUS.contains("Y") || datasheet_STATUS.contains("Z"))
                        copyStatusResult = true;
                    else
                        copyStatusResult = false;
                }
            }
        }

        Logger.exit("processorDatasheet", "getIsDestroyed()");
        return copyStatusResult;
    }

    private static Condition parseLastStatus(String sourceText) {
        Logger.enter("processorDatasheet", "getLastStatus()");

        String statusString = "";
        Matcher historyMatcher = historyPattern.matcher(sourceText);
        // Every HISTORY line overwrites the previous one, so the last one in the text decides the
        // condition.
        while (historyMatcher.find()) {
            statusString = historyMatcher.group(1).trim();
        }

        // With no HISTORY line, Condition.fromString receives an empty string.
        Condition result = Condition.fromString(statusString);

        Logger.exit("processorDatasheet", "getLastStatus()");
        return result;
    }

    private static Stability parseStability(String sourceText) {
        Logger.enter("processorDatasheet", "getStability()");

        Stability result = Stability.None;
        Matcher matcher = stabilityPattern.matcher(sourceText);
        // Only the first STABILITY line counts; with none, the result stays Stability.None.
        if (matcher.find()) {
            if (matcher.groupCount() == 1) {
                result = Stability.fromString(matcher.group(1));
            }
        }

        Logger.exit("processorDatasheet", "getStability()");
        return result;
    }

    private static Orientation parseStationOrder(String sourceText) {
        Logger.enter("processorDatasheet", "getStationOrder()");

        Orientation result = Orientation.None;

        // Each order line is searched for across the whole text, so their order in the sheet does
        // not matter.
        boolean isVertOrder = vertOrderPattern.matcher(sourceText).find();
        boolean isHorzOrder = horzOrderPattern.matcher(sourceText).find();

        if (isVertOrder && isHorzOrder) {
            result = Orientation.Both;
        } else if (isVertOrder) {
            result = Orientation.Vert;
        } else if (isHorzOrder) {
            result = Orientation.Horiz;
        }

        Logger.exit("processorDatasheet", "getStationOrder()");
        return result;
    }

    private static MarkType parseStationType(String sourceText) {
        Logger.enter("processorDatasheet", "getStationType()");

        MarkType result = MarkType.Unknown;
        Matcher matcher = markerPattern.matcher(sourceText);
        // Only the first MARKER line is used, and its one- or two-character code is mapped by
        // MarkType; with none, the result stays Unknown.
        if (matcher.find()) {
            if (matcher.groupCount() == 1) {
                result = MarkType.fromDatasheetCode(matcher.group(1));
            }
        }

        Logger.exit("processorDatasheet", "getStationType()");
        return result;
    }

    /**
     * Unlike the other methods this needs an instance. It tests only the designation pattern, so
     * text holding only a non-published line returns false here even though processMarker builds a
     * station from it.
     */
    public boolean isDatasheetValid(String source) {
        //Check if we can correctly parse the marker.
        Logger.enter("processorDatasheet", "isDatasheetValid()");
        boolean retVal = false;
        if (source != null && !source.isEmpty()) {
            Matcher matcher = designationPattern.matcher(source);
            if (matcher.find())
                retVal = true;
        }
        Logger.exit("processorDatasheet", "isDatasheetValid()");
        return retVal;
    }

}
