/*
 * A mutable station record whose public fields are filled in by readers and compared by code. The
 * constructor sets default enum values so that callers need no null checks. getDisplayCode
 * combines orientation, condition and mark type, according to the app's marker settings, into a
 * short code for each marker.
 */
package com.sylevel.bmmaps.classes;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.R;

import java.sql.Date;
import java.util.Comparator;
import java.util.Objects;

public class Station {

    public String code;
    public String description;
    public StationDetails details;
    public Float elevation;
    public LatLng location;

    public Date date;

    // the orientation:
    // horizontal, vertical, both, none
    public Orientation orientation;

    public Stability stability;
    public Condition condition;

    public MarkType markType;

    // how we've modified this station for display
    public boolean hidden;

    // user has flagged this station
    public boolean flagged;

    // how we got this station record:
    // api, offline, found
    public SourceType source;

    // currently-active map marker
    public com.google.android.gms.maps.model.Marker marker;

    /**
     * details starts non-null, and each enum field starts on its fallback constant rather than
     * null.
     */
    public Station() {
        this.details = new StationDetails();

        this.markType = MarkType.Unknown;
        this.orientation = Orientation.None;
        this.stability = Stability.None;
        this.condition = Condition.Other;
    }

    /**
     * Returns "" when context is null. A hidden or destroyed station gives "DD", and a flagged
     * station gives "FF" when the dark-green setting is on. Otherwise the result is a colour part,
     * then ":", then a symbol part. For example, colour Order with symbol Type, for a horizontal
     * survey mark, gives "H:G". A setting value not listed in a switch adds nothing, which gives
     * results such as ":".
     */
    public String getDisplayCode(Context context) {
        String displayCode = "";
        if (context != null) {
            if (hidden || condition == Condition.Destroyed) {
                displayCode = "DD";
           } else {
                if (AppSettings.isMarkerFoundDarkGreen(context) && flagged) {
                    displayCode = "FF";
                } else {
                    AppSettings.MarkerColor c = AppSettings.getMapMarkerColor(context);
                    switch (c) {
                        case Green:
                            displayCode += "G";
                            break;
                        case Order:
                            displayCode += orientation.toString();
                            break;
                        case Status:
                            displayCode += condition.toString();
                            break;
                    }

                    displayCode += ":";

                    AppSettings.MarkerSymbol s = AppSettings.getMapMarkerSymbol(context);
                    switch (s) {
                        case Order:
                            displayCode += orientation.toString();
                            break;
                        case Type:
                            displayCode += markType.toString();
                            break;
                    }
                }
            }
        }
        return displayCode;
    }

    /**
     * Resources.ID_NULL is 0, so a caller can test for "no icon" against 0.
     */
    public int getIconResource() {
        if (markType == MarkType.Intersection) {
            return R.drawable.type_int;
        }
        if (markType == MarkType.SurveyMark) {
            return R.drawable.type_bm;
        }
        // No icon, used for Unknown.
        return Resources.ID_NULL;
    }

    /**
     * This fixed placeholder station sets details to null, unlike the constructor's default.
     */
    private static final Station unknownStation = new Station() {
        {
            description = "UNKNOWN STATION";
            details = null;
            hidden = false;
            flagged = false;
            location = new LatLng(37.000000d, -100.00000d);
            orientation = Orientation.None;
            code = "AA0000";
            stability = Stability.None;
            condition = Condition.Other;
            markType = MarkType.Unknown;
        }
    };

    /**
     * The class check means the anonymous subclass unknownStation never equals a plain Station,
     * even when the codes match.
     */
    @Override
    public boolean equals(Object other){
        if (other == null) return false;
        if (other.getClass() != this.getClass()) return false;

        Station s = (Station)other;
        // Throws NullPointerException when this station's code is null. hashCode matches it.
        return this.code.equals(s.code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    /**
     * Sorts by code in plain string order, so "AB10" comes before "AB9". A null code throws.
     */
    public static class CodeComparator implements Comparator<Station> {

        @Override
        public int compare(Station station1, Station station2) {
            return station1.code.compareTo(station2.code);
        }
    }
}
