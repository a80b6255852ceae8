/*
 * An enum of mark conditions, each with display text and a numeric id. It converts from one-letter
 * API codes, from stored ids and from display text, and falls back to Other when nothing matches.
 * Because toString returns the text, fromString(c.toString()) gives back c.
 */
package com.sylevel.bmmaps.classes;

public enum Condition {
    Good("GOOD", 1),
    Not_Found("MARK NOT FOUND", 2),
    Poor("POOR", 3),
    Mounmented("MONUMENTED", 4),
    First_Observed("FIRST OBSERVED", 5),
    Destroyed("DESTROYED", 6),
    Other("SEE DESCRIPTION", 7);

    private final String text;
    private final int id;

    Condition(String text, int id) {
        this.text = text;
        this.id = id;
    }

    /**
     * Each letter maps to exactly one constant. X, Y and Z all give Destroyed, and S gives
     * Mounmented. An unlisted letter or an empty string stays Other. s must not be null, since
     * contentEquals is called on it.
     */
    public static Condition fromAPIPart(String s) {
        Condition result = Other;

        if (s.contentEquals("G")) {
            result = Good;
        } else if (s.contentEquals("N")) {
            result = Not_Found;
        } else if (s.contentEquals("P")) {
            result = Poor;
        } else if (s.contentEquals("O")) {
            result = Other;
        } else if (s.contentEquals("S")) {
            result = Mounmented;
        } else if (s.contentEquals("X")) {
            result = Destroyed;
        } else if (s.contentEquals("Y")) {
            result = Destroyed;
        } else if (s.contentEquals("Z")) {
            result = Destroyed;
        }
        return result;
    }

    /**
     * The search is linear over the ids, so 6 gives Destroyed and 0 or 8 give Other.
     */
    public static Condition fromInt(int i) {
        for (Condition e : values()) {
            if (i == e.id) {
                return e;
            }
        }
        return Other;
    }

    /**
     * The match ignores case, so "mark not found" gives Not_Found. Null and unmatched text give
     * Other.
     */
    public static Condition fromString(String s) {
        if (s != null) {
            for (Condition e : values()) {
                if (s.equalsIgnoreCase(e.text)) {
                    return e;
                }
            }
        }
        return Other;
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
