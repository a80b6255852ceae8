/*
 * An enum of mark kinds, each with a one-letter text and an id. Note that SurveyMark has id 1 and
 * Intersection has id 2, which is not their declaration order. Lookups by id or by text fall back
 * to Unknown.
 */
package com.sylevel.bmmaps.classes;

public enum MarkType {
    Unknown("X", 0),
    Intersection("L", 2),
    SurveyMark("G", 1);

    private final String text;
    private final int id;

    MarkType(String text, int id) {
        this.text = text;
        this.id = id;
    }

    /**
     * Only the first character is read: "4…" gives Intersection and any other character gives
     * SurveyMark, so this never returns Unknown. An empty input throws.
     */
    public static MarkType fromAPIOrderPart(String input) {
        return input.substring(0, 1).equals("4") ? Intersection : SurveyMark;
    }

    /**
     * A code made only of digits, such as "1234", gives Intersection. "AB1234" gives SurveyMark.
     * An empty code counts as all digits, and only null gives Unknown.
     */
    public static MarkType fromDatasheetCode(String code) {
        MarkType type = Unknown;
        if (code != null) {
            boolean isAllNumeric = true;
            for (char ch : code.toCharArray()) {
                if (!Character.isDigit(ch)) {
                    isAllNumeric = false;
                }
            }
            type = isAllNumeric ? Intersection : SurveyMark;
        }
        return type;
    }

    public static MarkType fromInt(int i) {

        for (MarkType e : values()) {
            if (i == e.id) {
                return e;
            }
        }

        return Unknown;
    }

    public static MarkType fromString(String s) {
        if (s != null) {
            for (MarkType e : values()) {
                if (s.equalsIgnoreCase(e.text)) {
                    return e;
                }
            }
        }
        return Unknown;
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
