/*
 * Exercises StationDatabase's cached, offline and found station tables. It covers moving a PID
 * between them by inserting, looking stations up with findStation, deleting found stations, and
 * purging cache rows whose last access is too old. Each test opens the database on the Robolectric
 * application.
 */
package com.sylevel.bmmaps.database;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.classes.Condition;
import com.sylevel.bmmaps.classes.MarkType;
import com.sylevel.bmmaps.classes.Orientation;
import com.sylevel.bmmaps.classes.SourceType;
import com.sylevel.bmmaps.classes.Stability;
import com.sylevel.bmmaps.classes.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StationDatabaseTest {

    /**
     * Fills every field the assertions read back, so a column lost on the way through a table
     * shows up as a mismatch.
     */
    private static Station station(String code) {
        Station s = new Station();
        s.code = code;
        s.description = "MARK " + code;
        s.location = new LatLng(39.1, -77.1);
        s.date = new Date(0);
        s.orientation = Orientation.Vert;
        s.stability = Stability.Stab_C;
        s.condition = Condition.Poor;
        s.markType = MarkType.Intersection;
        return s;
    }

    @Test
    public void stationsAreStoredAndFoundInOneTable() {
        StationDatabase db = new StationDatabase(RuntimeEnvironment.getApplication());
        db.insertCachedStation(station("QX1001"));
        // QX1001 is already cached at this point, so this checks that the offline insert takes it
        // over.
        db.insertOfflineStations(new ArrayList<>(Arrays.asList(station("QX1001"), station("QX1002"))));
        db.insertFoundStations(new ArrayList<>(Arrays.asList(station("QX1002"))));

        // Each PID lands in one table: offline takes it from the cache, found takes it from offline.
        assertEquals(Arrays.asList("QX1001"), codes(db.getOfflineStations(false)));
        assertEquals(Arrays.asList("QX1002"), codes(db.getFoundStations(false)));
        // A station read from the found table comes back flagged, and its enum fields survive the
        // round trip.
        Station found = db.findStation("QX1002", false, false);
        assertEquals(SourceType.Found, found.source);
        assertTrue(found.flagged);
        assertEquals(Orientation.Vert, found.orientation);
        assertEquals(Stability.Stab_C, found.stability);
        assertEquals(Condition.Poor, found.condition);
        assertEquals(MarkType.Intersection, found.markType);
        assertEquals(SourceType.Offline, db.findStation("QX1001", false, false).source);
        assertNull(db.findStation("QX9999", false, false));

        // deleteFoundStations returns how many rows it removed.
        assertEquals(1, db.deleteFoundStations());
        assertTrue(db.getFoundStations(false).isEmpty());
    }

    @Test
    public void cacheOlderThanFourWeeksIsPurged() {
        StationDatabase db = new StationDatabase(RuntimeEnvironment.getApplication());
        db.insertCachedStation(station("QX1003"));
        db.insertCachedStation(station("QX1004"));
        Calendar old = Calendar.getInstance();
        // 29 days back is one day past the four-week limit.
        old.add(Calendar.DATE, -29);
        ContentValues values = new ContentValues();
        values.put("lastacc_date", old.getTimeInMillis());
        // Backdates only QX1003's last access, in epoch milliseconds, directly in the
        // CachedStations table, so exactly one row has expired.
        db.getWritableDatabase().update("CachedStations", values, "pid = ?", new String[]{"QX1003"});

        // The purge reports one row. QX1004, which was not backdated, stays and can still be
        // looked up with its details.
        assertEquals(1, db.purgeExpiredCache());
        assertNull(db.findStation("QX1003", false, false));
        assertFalse(db.findStation("QX1004", true, true).details.found);
    }

    private static ArrayList<String> codes(ArrayList<Station> stations) {
        ArrayList<String> codes = new ArrayList<>();
        for (Station s : stations) codes.add(s.code);
        return codes;
    }
}
