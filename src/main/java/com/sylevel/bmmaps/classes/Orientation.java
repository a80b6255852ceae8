/*
 * An enum of whether a mark is horizontal, vertical, both or neither. It can be built from an API
 * field, an id or a one-letter text.
 */
package com.sylevel.bmmaps.classes;

public enum Orientation {
    Horiz("H", 1),
    Vert("V", 2),
    Both("B", 3),
    None("X", 0);

    private final String text;
    private final int id;

    Orientation(String text, int id) {
        this.text = text;
        this.id = id;
    }

    /**
     * Reads characters 0 and 2, where "." means absent. For example, "1.2" gives Both, "1.." gives
     * Horiz, "..2" gives Vert and "..." gives None. The input must have at least 3 characters.
     */
    public static Orientation fromAPIPart(String input) {
        Orientation o = None;
        String h = input.substring(0, 1);
        String v = input.substring(2, 3);

        if (!h.equals(".") && !v.equals(".")) {
            o = Both;
        } else if (!h.equals(".")) {
            o = Horiz;
        } else if (!v.equals(".")) {
            o = Vert;
        }

        return o;
    }

    /**
     * Unlike the other lookups, this one and fromString return null rather than None when nothing
     * matches. Station's merge code checks for null for that reason.
     */
    public static Orientation fromNumber(int i) {
        for (Orientation e : values()) {
            if (i == e.id) {
                return e;
            }
        }
        return null;
    }

    public static Orientation fromString(String s) {
        if (s != null) {
            for (Orientation e : values()) {
                if (s.equalsIgnoreCase(e.text)) {
                    return e;
                }
            }
        }
        return null;
    }

    String getText() {
        return this.text;
    }

    public int toInt() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.getText();
    }

}
