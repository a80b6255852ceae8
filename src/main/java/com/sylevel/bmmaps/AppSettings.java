/*
 * Stores and reads the app's settings in one private SharedPreferences file whose name, keys and
 * most defaults all come from string resources. Each getter looks up its key, falls back to a
 * resource default (parsed to boolean, int or number where needed), and turns stored text into an
 * enum through a case-insensitive text match. Each setter writes through an Editor and calls
 * apply(). getFilterCode joins the saved filter choices into one dash-separated code. The last map
 * camera is kept as three strings, and check and trim times are kept as millisecond longs that
 * come back wrapped in a Calendar.
 */
package com.sylevel.bmmaps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.regex.Pattern;

public class AppSettings {
    /**
     * Matching is case-sensitive, because the class is A-Z. With Matcher.matches() the whole input
     * must be exactly six characters, so AB1234 matches and ab1234 does not.
     */
    final static Pattern stationIdPattern = Pattern.compile("[A-Z]{2}[0-9]{4}");    // PIDs are always 2 letters followed by 4 numbers
    /**
     * Pattern.quote makes the dot literal, and group 1 captures the digits. For example,
     * Image_42.jpg gives "42", while Image_42xjpg does not match.
     */
    public final static Pattern imageFilePattern = Pattern.compile("Image_(\\d+)" + Pattern.quote(".jpg"));

    // offline data map options
    public static String getFilterCode(Context context) {
        // Builds the code from the saved type, order, stability and subsidence flag. With type
        // Horiz ("H-?"), order Order_1, stability Stab_B and subsidence on, the steps give H-1,
        // then H-1-B, then H-1-B-0, then H-1-B-0-B, and finally H-1-B-0-B-S.
        TypeFilter tf = getMapFilterType(context);

        String fCode = tf.toString();
        // Only Horiz and Vert carry the '?' placeholder, which is replaced by the order's
        // one-character text, so order ANY gives "H-0". Every other type ignores the saved order.
        if (tf == TypeFilter.Horiz || tf == TypeFilter.Vert)
            fCode = fCode.replace('?', getMapFilterOrder(context).toString().charAt(0));

        fCode = fCode + "-" + getMapFilterStab(context).toString();
        fCode = fCode + "-0"; // state
        fCode = fCode + "-B"; // has benchmark

        boolean subFilter = AppSettings.isMapFilterShowSubsidence(context);
        // The last field is present either way, as S when sinking stations are wanted or 0
        // otherwise. For example, VertTide with stability ANY and the flag off gives TID-0-0-B-0.
        if (subFilter) {
            fCode = fCode + "-S"; //  include sinking stations
        } else {
            fCode = fCode + "-0"; //  don't care - include them all
        }

        return fCode;
    }

    static TypeFilter getMapFilterType(Context context) {
        // The stored preference is the enum's text, not its name. TypeFilter.fromString returns
        // null for text that matches no constant, and this method passes that null on unchanged.
        String defValue = getStringResource(context, R.string.settings_mapFilterType_default);
        String typeStr = getPreferences(context).getString(getStringResource(context, R.string.settings_mapFilterType), defValue);
        return TypeFilter.fromString(typeStr);
    }

    private static OrderFilter getMapFilterOrder(Context context) {
        String defValue = getStringResource(context, R.string.settings_mapFilterOrder_default);
        // The saved order only affects the result through getFilterCode, and only for the Horiz
        // and Vert types.
        String orderStr = getPreferences(context).getString(getStringResource(context, R.string.settings_mapFilterOrder), defValue);
        return OrderFilter.fromString(orderStr);
    }

    private static StabFilter getMapFilterStab(Context context) {
        String defValue = getStringResource(context, R.string.settings_mapFilterStab_default);
        String stabStr = getPreferences(context).getString(getStringResource(context, R.string.settings_mapFilterStab), defValue);
        return StabFilter.fromString(stabStr);
    }

    private static boolean isMapFilterShowSubsidence(Context context) {
        String defValue = getStringResource(context, R.string.settings_mapFilterShowSubsidence_default);
        // Boolean defaults live as text resources. Boolean.parseBoolean gives true only for "true"
        // in any letter case, so any other text, including the empty string returned for a null
        // context, gives false.
        boolean showSubs = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_mapFilterShowSubsidence), showSubs);
    }

    public static boolean isMapFilterShowNonPub(Context context) {
        String defValue = getStringResource(context, R.string.settings_mapFilterShowNonPub_default);
        boolean showNonPub = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_mapFilterShowNonPub), showNonPub);
    }

    // map display options
    public static MapType getMapDisplayMapType(Context context) {
        String defValue = getStringResource(context, R.string.settings_mapDisplayMapType_default);
        String typeStr = getPreferences(context).getString(getStringResource(context, R.string.settings_mapDisplayMapType), defValue);
        return MapType.fromString(typeStr);
    }

    static void setMapDisplayMapTypeFromString(Context context, String type) {
        // A null or unmatched string falls back to NORMAL, so "foo" is stored as "g_road".
        // Matching ignores case, so "G_TERRAIN" is stored as "g_terrain".
        MapType mapType = MapType.fromString(type);
        if (mapType == null)
            mapType = MapType.NORMAL;

        setMapDisplayMapType(context, mapType);
    }

    public static void setMapDisplayMapType(Context context, MapType type) {
        Editor ed = getPreferences(context).edit();
        // Writes the enum's text through toString, which is the same form MapType.fromString reads
        // back in getMapDisplayMapType.
        ed.putString(getStringResource(context, R.string.settings_mapDisplayMapType), type.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        ed.apply();
    }

    static boolean isCameraAdvanced(Context context) {
        String defValue = getStringResource(context, R.string.settings_cameraAdvanced_default);
        boolean advColor = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_cameraAdvanced), advColor);
    }

    public static boolean isMarkerFoundDarkGreen(Context context) {
        // A null context returns false before any resource or preference lookup is made.
        if (context == null)
            return false;

        String defValue = getStringResource(context, R.string.settings_mapMarkerFoundDarkGreen_default);
        boolean darkGreen = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_mapMarkerFoundDarkGreen), darkGreen);
    }

    static boolean isDummyDebug(Context context) {
        String defValue = getStringResource(context, R.string.settings_dummyDebug_default);
        boolean isDummy = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_dummyDebug), isDummy);
    }

    public static void setDummyDebug(Context context, boolean value) {
        Editor ed = getPreferences(context).edit();
        ed.putBoolean(getStringResource(context, R.string.settings_dummyDebug), value);
        ed.apply();
    }

    private static String getStringResource(Context context, int stringId) {
        // Returns the empty string for a null context; a boolean default parsed from it becomes
        // false.
        String value = "";
        if (context != null) {
            value = context.getString(stringId);
        }
        return value;
    }

    public static boolean isFoundFileLoaded(Context context) {
        String defValue = getStringResource(context, R.string.settings_foundFileLoaded_default);
        boolean isFoundLoaded = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_foundFileLoaded), isFoundLoaded);
    }

    public static void setFoundFileLoaded(Context context, boolean value) {
        Editor ed = getPreferences(context).edit();
        ed.putBoolean(getStringResource(context, R.string.settings_foundFileLoaded), value);
        ed.apply();
    }

    public static boolean isOfflineFileLoaded(Context context) {
        String defValue = getStringResource(context, R.string.settings_offlineFileLoaded_default);
        boolean isOfflineLoaded = Boolean.parseBoolean(defValue);
        return getPreferences(context).getBoolean(getStringResource(context, R.string.settings_offlineFileLoaded), isOfflineLoaded);
    }

    public static void setOfflineFileLoaded(Context context, boolean value) {
        Editor ed = getPreferences(context).edit();
        ed.putBoolean(getStringResource(context, R.string.settings_offlineFileLoaded), value);
        ed.apply();
    }


    public static MarkerColor getMapMarkerColor(Context context) {
        String defMarkerColor = getStringResource(context, R.string.settings_mapMarkerColor_default);
        String markerColorStr = getPreferences(context).getString(getStringResource(context, R.string.settings_mapMarkerColor), defMarkerColor);
        MarkerColor markerColor = MarkerColor.fromText(markerColorStr);
        // A stored text that matches no constant falls back to Green here, so this getter never
        // returns null.
        return (markerColor != null) ? markerColor : MarkerColor.Green;   // default to Green
    }

    public static MarkerSymbol getMapMarkerSymbol(Context context) {
        String defMarkerSymbol = getStringResource(context, R.string.settings_mapMarkerSymbol_default);
        String markerSymbolStr = getPreferences(context).getString(getStringResource(context, R.string.settings_mapMarkerSymbol), defMarkerSymbol);
        MarkerSymbol markerSymbol = MarkerSymbol.fromText(markerSymbolStr);
        // Same fallback rule as the marker colour, here using MarkerSymbol.Order.
        return (markerSymbol != null) ? markerSymbol : MarkerSymbol.Order;   // default to Order
    }

    // miscellaneous internally used methods
    public static void setPurPre1(Context context, boolean pPre1) {
        Editor ed = getPreferences(context).edit();
        ed.putBoolean(getStringResource(context, R.string.settings_internal_PurPRE1), pPre1);
        ed.apply();
    }

    public static boolean isPurPre1(Context context) {
        // This flag has no resource default, so it reads false until setPurPre1 has stored a
        // value.
        boolean isLoaded = false;
        isLoaded = getPreferences(context).getBoolean(getStringResource(context, R.string.settings_internal_PurPRE1), isLoaded);
        return isLoaded;
    }

    public static String getUrlTsqCheckIn(Context context) {
        String defValue = getStringResource(context, R.string.settings_internal_URLTSQCheckIn_default);
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_URLTSQCheckIn), defValue);
    }

    public static void setOverrideLicense(Context context, boolean value) {
        Editor ed = getPreferences(context).edit();
        ed.putBoolean(getStringResource(context, R.string.settings_internal_ovrLic), value);
        ed.apply();
    }

    static void setLastDbTrim(Context context, Calendar dt) {
        if (dt != null) {
            // Stores epoch milliseconds. A null Calendar leaves the previously saved value
            // untouched.
            long time = dt.getTimeInMillis();
            Editor ed = getPreferences(context).edit();
            ed.putLong(getStringResource(context, R.string.settings_internal_lastDBTrim), time);
            ed.apply();
        }
    }

    static Calendar getLastDbTrim(Context context) {
        // A value that was never saved reads as 0, so the returned Calendar is set to the epoch
        // origin rather than being null.
        Calendar calendar = Calendar.getInstance();
        long time = getPreferences(context).getLong(getStringResource(context, R.string.settings_internal_lastDBTrim), 0);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static void setLicenseKey(Context context, String key) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_LicenseKey), key);
        ed.apply();
    }

    public static String getLicenseKey(Context context) {
        // Has no resource default, so the result is null until setLicenseKey has run.
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_LicenseKey), null);
    }

    public static void setEmailCheckAddr(Context context, String address) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_EmailCheckAddr), address);
        ed.apply();
    }

    public static String getEmailCheckAddr(Context context) {
        // Like the license key, this returns null until a value has been stored.
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_EmailCheckAddr), null);
    }

    public static Calendar getLastLicCheck(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Same scheme as getLastDbTrim: 0 when never saved, and a fresh Calendar each call, so
        // changing the result does not alter the stored value.
        long time = getPreferences(context).getLong(getStringResource(context, R.string.settings_internal_LastLicCheck), 0);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static void setLastLicCheck(Context context, Calendar lastCheck) {
        if (lastCheck != null) {
            long time = lastCheck.getTimeInMillis();
            Editor ed = getPreferences(context).edit();
            ed.putLong(getStringResource(context, R.string.settings_internal_LastLicCheck), time);
            ed.apply();
        }
    }

    public static String getUrlOflStationList(Context context) {
        // The resource default applies only until setUrlOflStationList stores an override under
        // the same key.
        String defValue = getStringResource(context, R.string.settings_internal_URLOflStationList_default);
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_URLOflStationList), defValue);
    }

    public static void setUrlOflStationList(Context context, String url) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_URLOflStationList), url);
        ed.apply();
    }

    public static void setUrlOflDatasheet(Context context, String url) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_URLOflDatasheet), url);
        ed.apply();
    }

    public static String getUrlNgsStationList(Context context) {
        String defValue = getStringResource(context, R.string.settings_internal_URLNGSStationList_default);
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_URLNGSStationList), defValue);
    }

    public static String getUrlNgsDatasheet(Context context) {
        String defValue = getStringResource(context, R.string.settings_internal_URLNGSDatasheet_default);
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_URLNGSDatasheet), defValue);
    }

    public static String getUrlGcPage(Context context) {
        String defValue = getStringResource(context, R.string.settings_internal_URLGCPage_default);
        return getPreferences(context).getString(getStringResource(context, R.string.settings_internal_URLGCPage), defValue);
    }

    public static void setUrlGcPage(Context context, String url) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_URLGCPage), url);
        ed.apply();
    }

    public static Calendar getLastTsqCheckDate(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Reads 0, the epoch origin, until setLastTsqCheckDate has saved a non-null date.
        long time = getPreferences(context).getLong(getStringResource(context, R.string.settings_internal_LastTSQCheckDate), 0);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static void setLastTsqCheckDate(Context context, Calendar lastTsqCheck) {
        if (lastTsqCheck != null) {
            long time = lastTsqCheck.getTimeInMillis();
            Editor ed = getPreferences(context).edit();
            ed.putLong(getStringResource(context, R.string.settings_internal_LastTSQCheckDate), time);
            ed.apply();
        }
    }

    public static void setUrlNgsStationList(Context context, String url) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_URLNGSStationList), url);
        ed.apply();
    }

    public static void setUrlNgsDatasheet(Context context, String url) {
        Editor ed = getPreferences(context).edit();
        ed.putString(getStringResource(context, R.string.settings_internal_URLNGSDatasheet), url);
        ed.apply();
    }

    public static CameraPosition getLastMapPosition(Context context) {
        String defLatValue = getStringResource(context, R.string.settings_internal_lastMapPosition_Lat_default);
        String defLonValue = getStringResource(context, R.string.settings_internal_lastMapPosition_Lon_default);
        String defZoomValue = getStringResource(context, R.string.settings_internal_lastMapPosition_Zoom_default);

        // Double.parseDouble throws NumberFormatException if the stored or default text is not a
        // number. Values written by setLastMapPosition come from Double.toString and parse back to
        // the same doubles.
        Double latitude = Double.parseDouble(getPreferences(context).getString(getStringResource(context, R.string.settings_internal_lastMapPosition_Lat), defLatValue));
        Double longitude = Double.parseDouble(getPreferences(context).getString(getStringResource(context, R.string.settings_internal_lastMapPosition_Lon), defLonValue));
        float zoomLevel = Float.parseFloat(getPreferences(context).getString(getStringResource(context, R.string.settings_internal_lastMapPosition_Zoom), defZoomValue));

        LatLng lastLatLong = new LatLng(latitude, longitude);
        // fromLatLngZoom leaves bearing and tilt at zero, so only the target and zoom survive a
        // save and restore.
        CameraPosition lastMapPosn = CameraPosition.fromLatLngZoom(lastLatLong, zoomLevel);
        return lastMapPosn;
    }

    public static void setLastMapPosition(Context context, CameraPosition cameraPosition) {
        // A null position is ignored. All three keys go into one Editor, so they are applied
        // together and a reader does not see a new latitude with an old zoom.
        if (cameraPosition != null) {
            Editor ed = getPreferences(context).edit();

            final LatLng ll = cameraPosition.target;
            double latitude = ll.latitude;
            double longitude = ll.longitude;
            float zoom = cameraPosition.zoom;

            ed.putString(getStringResource(context, R.string.settings_internal_lastMapPosition_Lat), Double.toString(latitude));
            ed.putString(getStringResource(context, R.string.settings_internal_lastMapPosition_Lon), Double.toString(longitude));
            ed.putString(getStringResource(context, R.string.settings_internal_lastMapPosition_Zoom), Float.toString(zoom));

            ed.apply();
        }
    }

    public static String getUserAgent(Context context) {
        // The name comes from a resource. The version parts are added only if the package lookup
        // succeeds; if anything there throws, they are silently left out.
        String ua = context.getString(R.string.app_name);
        try {
            String pn = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(pn, 0);

            // pi.versionName is the version to be displayed
            ua = ua + " " + pi.versionName;
            // pi.versionCode is the incremental version value
            ua = ua + "/" + pi.versionCode;
        } catch (Throwable t) {
        }

        // OS info
        ua = ua + " (Android " + Build.VERSION.CODENAME;
        ua = ua + " " + Build.VERSION.RELEASE + ";";
        // There is no space after the semicolon. With versionName 2.1, versionCode 21, codename
        // REL, release 13 and SDK 33, the result is "<name> 2.1/21 (Android REL 13;33)".
        ua = ua + Build.VERSION.SDK_INT + ")";

        return ua;
    }

    public static int getTsqHighMsgNum(Context context) {
        String defValue = getStringResource(context, R.string.settings_internal_TSQHighMsgNum_default);
        // The default is parsed from resource text as a base-10 int before the stored int is
        // looked up.
        int hMsgNum = Integer.parseInt(defValue);
        return getPreferences(context).getInt(getStringResource(context, R.string.settings_internal_TSQHighMsgNum), hMsgNum);
    }

    public static void setTsqHighMsgNum(Context context, int hMsgNum) {
        Editor ed = getPreferences(context).edit();
        ed.putInt(getStringResource(context, R.string.settings_internal_TSQHighMsgNum), hMsgNum);
        ed.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences prefs = null;
        if (context != null) {
            // The file name itself is a resource, and every accessor above goes through here, so
            // all settings share one private file. A null context yields null here.
            String settingsClassName = context.getString(R.string.settings_settingsClass);
            prefs = context.getSharedPreferences(settingsClassName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * The text of each constant is both the stored preference value and the leading part of
     * getFilterCode. In Horiz and Vert, '?' marks where the order character goes.
     */
    public enum TypeFilter {
        ANY("X-0"),
        Horiz("H-?"),
        Vert("V-?"),
        VertTide("TID"),
        FBN_CBN("F-C"),
        PAC_SAC("P-S"),
        CORS("COR"),
        Destroyed("D-D");

        private final String text;

        private TypeFilter(final String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }

        static TypeFilter fromString(String s) {
            TypeFilter retType = null;
            if (s != null) {
                for (TypeFilter t : TypeFilter.values()) {
                    // Exact match ignoring case, so "h-?" finds Horiz. Null input or text that
                    // matches no constant returns null.
                    if (s.equalsIgnoreCase(t.text)) {
                        retType = t;
                        break; // found it
                    }
                }
            }
            return retType;
        }
    }

    /**
     * Every text is a single character, which getFilterCode relies on when it takes charAt(0).
     */
    public enum OrderFilter {
        ANY("0"),
        GPS_Only("G"),
        Order_A("A"),
        Order_B("B"),
        Order_1("1"),
        Order_2("2");

        private final String text;

        private OrderFilter(final String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }

        static OrderFilter fromString(String s) {
            OrderFilter retOrder = null;
            if (s != null) {
                for (OrderFilter o : OrderFilter.values()) {
                    // Matches ignoring case, so "a" finds Order_A. "3" or null returns null.
                    if (s.equalsIgnoreCase(o.text)) {
                        retOrder = o;
                        break; // found it
                    }
                }
            }
            return retOrder;
        }
    }

    /**
     * Its text becomes the field after the type part in getFilterCode, for example B in H-1-B.
     */
    public enum StabFilter {
        ANY("0"),
        Stab_A("A"),
        Stab_B("B"),
        Stab_C("C"),
        Stab_D("D");

        private final String text;

        private StabFilter(final String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }

        static StabFilter fromString(String s) {
            StabFilter retStab = null;
            if (s != null) {
                for (StabFilter st : StabFilter.values()) {
                    // Same rule as the other lookups: a case-insensitive match on text, or null
                    // when nothing matches.
                    if (s.equalsIgnoreCase(st.text)) {
                        retStab = st;
                        break; // found it
                    }
                }
            }
            return retStab;
        }
    }

    /**
     * The text is what getMapDisplayMapType stores and reads. Constant names such as NORMAL never
     * reach the preferences.
     */
    public enum MapType {
        NORMAL("g_road"),
        TERRAIN("g_terrain"),
        SATELLITE("g_satellite"),
        USGS_TOPO("usgs_topo"),
        USGS_USTOPO("usgs_ustopo"),
        NOAA_NAUTICAL("noaa_nautical"),
        UNKNOWN("unknwon");

        private final String text;

        private MapType(final String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }

        static MapType fromString(String s) {
            MapType retType = null;
            if (s != null) {
                for (MapType m : MapType.values()) {
                    // Null or unmatched text returns null. Only setMapDisplayMapTypeFromString
                    // turns that null into NORMAL.
                    if (s.equalsIgnoreCase(m.text)) {
                        retType = m;
                        break; // found it
                    }
                }
            }
            return retType;
        }
    }

    /**
     * Its text is stored under the marker symbol key. A missing match is replaced by Order in
     * getMapMarkerSymbol.
     */
    public enum MarkerSymbol {
        Order("Order"),
        Type("Type"),
        None("None");

        private final String text;

        private MarkerSymbol(final String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }

        static MarkerSymbol fromText(String s) {
            MarkerSymbol retStyle = null;
            if (s != null) {
                for (MarkerSymbol m : MarkerSymbol.values()) {
                    if (s.equalsIgnoreCase(m.text)) {
                        retStyle = m;
                        break; // found it
                    }
                }
            }
            return retStyle;
        }
    }

    /**
     * Each colour has both a stored text and a numeric id from 1 to 3. fromText and fromInt are
     * the two ways back to a constant.
     */
    public enum MarkerColor {
        Status("Status", 1),
        Green("Green", 2),
        Order("Order", 3);

        private final String text;
        private final int id;

        MarkerColor(final String theText, final int theId){
            text = theText;
            id = theId;
        }

        public int getId() {
            return id;
        }

        String getText() {
            return text;
        }

        @Override
        public String toString() {
            return getText();
        }

        public static MarkerColor fromInt(int theId) {
            MarkerColor retStyle = null;
            // The range test rejects ids outside 1 to 3 before scanning. Because the ids are
            // exactly 1, 2 and 3, every id in range finds a constant: fromInt(2) gives Green,
            // while 0 or 4 give null.
            if (theId > 0 && theId <= 3) {
                for (MarkerColor m : MarkerColor.values()) {
                    if (theId == m.id) {
                        retStyle = m;
                        break; // found it
                    }
                }
            }
            return retStyle;
        }

        static MarkerColor fromText(String s) {
            MarkerColor retStyle = null;
            if (s != null) {
                for (MarkerColor m : MarkerColor.values()) {
                    // Matching ignores case, so "green" finds Green. Null or unknown text returns
                    // null, which getMapMarkerColor turns into Green.
                    if (s.equalsIgnoreCase(m.text)) {
                        retStyle = m;
                        break; // found it
                    }
                }
            }
            return retStyle;
        }
    }
}
