/*
 * Reads a GPX file into a list of Station records, using one XML pull parser held in a field and
 * shared by the private readers. readFile opens the file and calls readWaypoints, which walks the
 * children of the root element. Each wpt element is passed to readWaypoint, which passes a
 * groundspeak:cache child to readGeocacheData, and that method hands the long description to
 * DatasheetProcessor. Each reader starts on its element's start tag and returns with the parser on
 * that element's end tag, so the caller's next nextTag moves past it. Progress text is posted
 * through the handler, so the dialog is updated on the handler's thread.
 */
package com.sylevel.bmmaps.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * readFile sets the parser, handler and progressDialog fields and the private readers use them.
 * Handler and dialog must not be null, because every read posts at least the final progress
 * update.
 */
public class GpxReader {

    private final String filePath;
    private final Context context;

    private XmlPullParser parser;
    private Handler handler;
    private ProgressDialog progressDialog;

    public GpxReader(String filePath, Context context) {
        this.filePath = filePath;
        this.context = context;
    }

    /**
     * The lambda holds the list itself, so the count shown is the list's size when the posted task
     * runs, not when it was posted.
     */
    private void reportLoadProgress(ArrayList stationList) {
        String s = String.format(context.getString(R.string.stationlist_fileload), stationList.size());
        progressDialog.setMessage(s);
    }

    private void reportLoadProgressFinal(ArrayList stationList) {
        String s = String.format(context.getString(R.string.stationlist_fileload), stationList.size());
        progressDialog.setMessage(s);
    }

    /**
     * Returns at most maxSize stations, for example 3 from a file with 5 wpt elements. A waypoint
     * that has no date of its own gets fileDate as it stands when that waypoint is reached. That
     * is the file's modification time until a time element is parsed, and that time afterwards.
     */
    private ArrayList<Station> readWaypoints(Date fileDate, int maxSize) throws XmlPullParserException, IOException {

        Logger.enter("GPXReader", "readGPXFile()");

        ArrayList<Station> stationList = new ArrayList<>();

        String currentDocTag = "";
        // From the document start this lands on the root's start tag. On the first pass the root
        // falls into the default branch. Its nextText fails there because the root has children,
        // and the flag then keeps the parser on the root's first child.
        int eventType = parser.nextTag();
        String rootTag = parser.getName();

        // When maxSize is 0, nothing is read and an empty list is returned. End tags of nested
        // sections, such as metadata, are stepped over; only the root's end tag ends the loop.
        while ((eventType == XmlPullParser.START_TAG || (eventType == XmlPullParser.END_TAG && !rootTag.equals(parser.getName())))
                && stationList.size() < maxSize) {

            // set when the parser already stands on the next element and must not advance
            boolean skipNextSection = false;

            currentDocTag = parser.getName();
            switch (currentDocTag.toLowerCase(Locale.US)) {
                case "wpt":
                    Station station = readWaypoint();
                    if (station != null) {

                        // set the station date from the file
                        if (station.date == null) {
                            station.date = fileDate;
                        }

                        stationList.add(station);

                        // Updates are posted only at 7, 14, 21 and so on stations, which limits
                        // the number of posts to the handler.
                        if (stationList.size() % 7 == 0) {
                            // fire the progress update thread:
                            handler.post(() -> reportLoadProgress(stationList));
                        }

                        Logger.debug("GPXReader", "readGPXFile()", "Loaded station #" + stationList.size() + ": " + station.code);
                    }
                    break;
                case "time":
                    try {
                        // The pattern needs a numeric zone like "+0000", so a trailing "Z" is
                        // given as "+0000". A time that fails to parse leaves fileDate as it was.
                        String timeStamp = parser.nextText().trim().replaceFirst("Z$", "+0000");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                        java.util.Date shortdate = simpleDateFormat.parse(timeStamp);
                        // The parsed instant is turned into a java.sql.Date so it matches the type
                        // of Station.date.
                        fileDate = new Date(shortdate.getTime());
                    } catch (Exception e) {
                        // couldn't process the date
                    }
                    break;
                default:
                    // nextText works only on an element that holds text alone, and leaves the
                    // parser on its end tag. When it throws, and the parser is not on an end tag,
                    // the parser is taken to stand on the next element already. The flag then
                    // stops the advance, so that element is handled on the next pass.
                    try {
                        parser.nextText();  // skip this element
                    } catch (Exception ex) {
                        if (parser.getEventType() != XmlPullParser.END_TAG) {
                            skipNextSection = true;
                        }
                    }
                    break;
            }

            if (!skipNextSection) {
                eventType = parser.nextTag();
            }
        }

        // This final update is posted even when the loop read nothing, so the dialog always shows
        // the final count.
        handler.post(() -> reportLoadProgressFinal(stationList));

        Logger.exit("GPXReader", "readGPXFile()");

        return stationList;
    }

    /**
     * Returns null for a waypoint whose symbol is "reference point" or whose coordinates cannot be
     * read. Otherwise it returns a Station built from the lat and lon attributes and from the name
     * and desc children. Those values may then be replaced by what the geocache datasheet
     * provides. When the same child appears twice, the later one wins.
     */
    private Station readWaypoint() throws XmlPullParserException, IOException {

        Logger.enter("GPXReader", "readGPXFile_processWpt()");

        Station station = new Station();
        boolean foundReferencePoint = false;

        // The name is lowercased so that the loop below ends, whatever the case, at this element's
        // own end tag.
        String parentTag = parser.getName().toLowerCase(Locale.US);

        try {
            // A missing attribute gives null, and parseDouble rejects null with an exception. So a
            // missing coordinate and a malformed one both end up in the catch.
            String latitude = parser.getAttributeValue(null, "lat");
            String longitude = parser.getAttributeValue(null, "lon");
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            station.location = new LatLng(lat, lng);
        } catch (Exception ex) {
            // something went wrong with the coords: dropped like a reference point, and read through
            station = null;
            foundReferencePoint = true;
        }

        // current element's tag nested inside current parent
        String currentTag = "";

        int eventType = parser.nextTag();

        while (eventType == XmlPullParser.START_TAG || (eventType == XmlPullParser.END_TAG && parentTag.equals(parser.getName().toLowerCase(Locale.US)) == false)) {

            boolean skipNextSection = false;

            currentTag = parser.getName().toLowerCase(Locale.US);

            // Once foundReferencePoint is set, station is null. Every later child then fails these
            // guards and is only skipped.
            if (currentTag.equals("sym") && !foundReferencePoint) {
                String symbol = parser.nextText().toLowerCase(Locale.US);
                if (symbol.equals("reference point")) {
                    // reference points are dropped, but the rest of the waypoint is still read through
                    station = null;
                    foundReferencePoint = true;
                }
            } else if (currentTag.equals("name") && !foundReferencePoint) {
                station.code = parser.nextText().trim();
            } else if (currentTag.equals("desc") && !foundReferencePoint) {
                station.description = parser.nextText().trim();
            } else if (currentTag.equals("groundspeak:cache") && !foundReferencePoint) {

                // A field from the datasheet replaces the waypoint's value only when that field is
                // set. Code and description must be non-empty, and orientation, stability and
                // markType must not be None or Unknown. So values taken from name, desc or the
                // coordinates remain when the datasheet lacks them.
                Station stationFromGeocache = readGeocacheData();
                if (stationFromGeocache != null) {
                    if (stationFromGeocache.code != null && !stationFromGeocache.code.isEmpty()) {
                        station.code = stationFromGeocache.code;
                    }
                    if (stationFromGeocache.description != null && !stationFromGeocache.description.isEmpty()) {
                        station.description = stationFromGeocache.description;
                    }
                    if (stationFromGeocache.date != null) {
                        station.date = stationFromGeocache.date;
                    }
                    if (stationFromGeocache.details != null) {
                        station.details = stationFromGeocache.details;
                    }
                    if (stationFromGeocache.location != null) {
                        station.location = stationFromGeocache.location;
                    }
                    if (stationFromGeocache.orientation != null && stationFromGeocache.orientation != Orientation.None) {
                        station.orientation = stationFromGeocache.orientation;
                    }
                    if (stationFromGeocache.stability != null && stationFromGeocache.stability != Stability.None) {
                        station.stability = stationFromGeocache.stability;
                    }
                    if (stationFromGeocache.condition != null) {
                        station.condition = stationFromGeocache.condition;
                    }
                    if (stationFromGeocache.markType != null && stationFromGeocache.markType != MarkType.Unknown) {
                        station.markType = stationFromGeocache.markType;
                    }
                }
            } else {
                try {
                    parser.nextText();  // skip this element
                } catch (Exception ex) {
                    if (parser.getEventType() != XmlPullParser.END_TAG) {
                        skipNextSection = true;
                    }
                }
            }

            if (!skipNextSection) {
                eventType = parser.nextTag();
            }
        }

        Logger.exit("GPXReader", "readGPXFile_processWpt()");

        return station;
    }

    /**
     * Expects the parser on the start tag of groundspeak:cache and leaves it on that element's end
     * tag. Returns the station parsed from the long description. If there are several long
     * descriptions the last one wins, and if there is none it returns null.
     */
    private Station readGeocacheData() throws XmlPullParserException, IOException {

        Logger.enter("GPXReader", "readGPXFile_processWptGc()");

        Station station = null;

        // the parser should be on the opening tag for the geocache
        String parentTag = parser.getName().toLowerCase(Locale.US);
        int eventType = parser.nextTag();

        // current tag nested within parent
        String currentTag;

        while (eventType == XmlPullParser.START_TAG || (eventType == XmlPullParser.END_TAG && parentTag.equals(parser.getName().toLowerCase(Locale.US)) == false)) {

            boolean skipNextSection = false;

            currentTag = parser.getName().toLowerCase(Locale.US);

            if (currentTag.equals("groundspeak:long_description")) {
                String xLongDesc = parser.nextText();

                station = DatasheetProcessor.processMarker(context, xLongDesc);
            } else {
                try {
                    parser.nextText();  // skip this element
                } catch (Exception ex) {
                    if (parser.getEventType() != XmlPullParser.END_TAG)
                        skipNextSection = true;
                }
            }

            if (!skipNextSection) {
                eventType = parser.nextTag();
            }
        }

        Logger.exit("GPXReader", "readGPXFile_processWptGc()");

        return station;
    }

    /**
     * maxStationsToReturn caps the size of the returned list. A value of 0 gives an empty list.
     */
    public ArrayList<Station> readFile(Handler handler, ProgressDialog progressDialog, int maxStationsToReturn) throws XmlPullParserException, IOException {

        Logger.enter("GPXReader", "ReadFile()");

        this.progressDialog = progressDialog;
        this.handler = handler;

        // Get our factory and PullParser
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        // With namespaces off, getName returns the prefixed name. That is why the readers match
        // strings such as "groundspeak:cache" with the prefix included.
        xmlPullParserFactory.setNamespaceAware(false);

        Date fileDate = null;
        FileReader fileReader = null;

        // Only an XmlPullParserException is caught and logged here. A missing file makes
        // FileReader throw FileNotFoundException, which is an IOException and leaves readFile.
        try {
            parser = xmlPullParserFactory.newPullParser();
            File file = new File(filePath);
            fileDate = new Date(file.lastModified());
            fileReader = new FileReader(file);
            parser.setInput(fileReader);
        } catch (XmlPullParserException xe) {
            Logger.errorWithCause("GPXReader", "ReadFile()", "Reading XML Document.", xe);
        }

        ArrayList<Station> stationList;
        try {
            stationList = readWaypoints(fileDate, maxStationsToReturn);
        } finally {
            if (fileReader != null) fileReader.close();
        }

        Logger.exit("GPXReader", "ReadFile()");

        return stationList;
    }

}
