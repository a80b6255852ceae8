/*
 * The origin of a station record, stored as an int id. fromInt gives API for an unknown id such as
 * 0.
 */
package com.sylevel.bmmaps.classes;

public enum SourceType {
    API(1),
    Offline(2),
    Found(3);

    private final int id;

    SourceType(int id) {
        this.id = id;
    }

    public static SourceType fromInt(int i) {
        for (SourceType e : values()) {
            if (i == e.id) {
                return e;
            }
        }
        return API;
    }

    public int toInt() {
        return this.id;
    }
}
