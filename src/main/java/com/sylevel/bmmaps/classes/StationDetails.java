/*
 * Display text for a station, together with hidden and found flags. Secondary text falls back to
 * the primary text when it is not set.
 */
package com.sylevel.bmmaps.classes;

import android.util.SparseArray;

public class StationDetails {

    public boolean hidden;
    public boolean found;

    private String primaryText;
    private String secondaryText;

    // currently unused
    SparseArray<String> hintsById = new SparseArray<>();

    public StationDetails() {
    }

    public String getPrimaryText() {
        return this.primaryText;
    }

    /**
     * A null or empty secondary text gives the primary text. So a secondary of "" with a primary
     * of "X" gives "X", and both null gives null.
     */
    public String getSecondaryText() {
        if (this.secondaryText != null && !this.secondaryText.isEmpty()) {
            return this.secondaryText;
        } else {
            return this.primaryText;
        }
        /*
            Prefer secondary text, fall back on primary if it's not there.
         */
    }

    public void setPrimaryText(String text) {
        this.primaryText = text;
    }

    /**
     * The setter is package-private, so only classes in this package can set the secondary text.
     */
    void setSecondaryText(String text) {
        this.secondaryText = text;
    }

}
