/*
 * An enum of stability grades A to D plus None, each with a letter and an id. None's text is
 * empty, so fromString("") matches None directly. Null and unmatched text also give None.
 */
package com.sylevel.bmmaps.classes;

public enum Stability {
    Stab_A("A", 1),
    Stab_B("B", 2),
    Stab_C("C", 3),
    Stab_D("D", 4),
    None("", 0);

    private final String text;
    private final int id;

    Stability(String text, int id) {
        this.text = text;
        this.id = id;
    }

    /**
     * The API letter is read just as fromString reads it, so "b" gives Stab_B.
     */
    public static Stability fromAPIPart(String input) {
        return Stability.fromString(input);
    }

    public static Stability fromInt(int i) {
        for (Stability e : values()) {
            if (i == e.id) {
                return e;
            }
        }
        return None;
    }

    public static Stability fromString(String s) {
        if (s != null) {
            for (Stability e : values()) {
                if (s.equalsIgnoreCase(e.text)) {
                    return e;
                }
            }
        }
        return None;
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
