/*
 * Keeps stations in a local SQLite database of three tables with the same schema (found, cached
 * and offline), each keyed by a unique pid. Public inserts pass through insertStations, and reads
 * pass through queryStations or querySingleStation, which hand their cursor to readStations to
 * rebuild Station objects. Each helper opens the database, does its work (writes inside a
 * transaction) and closes it again, so no connection is held between calls. The bulk insert
 * methods first remove the same pids from lower tables, and cached rows expire by lastacc_date,
 * which inserts set and lookups can refresh.
 */
package com.sylevel.bmmaps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.Orientation;
import com.sylevel.bmmaps.classes.SourceType;
import com.sylevel.bmmaps.classes.Stability;
import com.sylevel.bmmaps.classes.Condition;
import com.sylevel.bmmaps.classes.MarkType;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.classes.StationDetails;
import com.sylevel.bmmaps.classes.DatasheetProcessor;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

public class StationDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "BenchMap.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number rises above the stored one, and onUpgrade
     * only acts when the new version is 2.
     */
    private static final int DATABASE_VERSION = 2;

    //region Constants
    private static final String TABLE_FOUND_STATIONS = "FoundStations";
    /**
     * Rows in this table expire: purgeExpiredCache removes those whose lastacc_date is more than
     * 28 days old.
     */
    private static final String TABLE_CACHED_STATIONS = "CachedStations";
    private static final String TABLE_OFFLINE_STATIONS = "OfflineStations";
    //endregion

    //region Constructor
    public StationDatabase(Context inContext) {
        // The null cursor factory gives the default cursors.
        super(inContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    //endregion

    //region Internal Helpers
    /** Deletes all rows from the given table; returns count removed. */
    private int clearTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // An always-true where clause makes delete remove every row and still return how many it
        // removed.
        int rowsDeleted = db.delete(tableName, "1 = 1", null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return rowsDeleted;
    }

    /** Deletes a single station by PID from the given table. Returns true if a row was deleted. */
    private boolean deleteStation(String code, String table) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The pid is bound as an argument, and since pid is unique in the schema at most one row
        // matches.
        int rowsDeleted = db.delete(table, "pid = ?", new String[]{code});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return (rowsDeleted > 0);
    }

    /** Deletes every station in the list from the given table. Returns count removed. */
    private int deleteStations(ArrayList<Station> stations, String table) {
        int rowsDeleted = 0;
        for (Station station : stations) {
            // Each call opens the database and runs its own transaction, so a list of n stations
            // makes n separate deletes, and only stations that were present add to the count.
            if (deleteStation(station.code, table)) rowsDeleted++;
        }
        return rowsDeleted;
    }

    /** Reads all rows from a cursor into a {@link Station} list, then closes the cursor. */
    private ArrayList<Station> readStations(Cursor query, boolean loadDetails, boolean foundFlag) {
        ArrayList<Station> result = new ArrayList<>();
        // An empty cursor gives an empty list, and the cursor is still closed below.
        if (query.moveToFirst()) {
            do {
                boolean isDestroyed;
                Station s = new Station();

                s.description = query.getString(query.getColumnIndex("station_desig"));
                // Booleans are stored as 1 or 0 by ContentValues, so any positive value counts as
                // destroyed and the station is hidden.
                isDestroyed = (query.getInt(query.getColumnIndex("is_destroyed")) > 0);
                s.hidden = isDestroyed;
                s.orientation = Orientation.fromNumber(query.getInt(query.getColumnIndex("station_order")));
                s.code = query.getString(query.getColumnIndex("pid"));
                s.stability = Stability.fromInt(query.getInt(query.getColumnIndex("station_stability")));
                s.condition = Condition.fromInt(query.getInt(query.getColumnIndex("last_status")));
                s.markType = MarkType.fromInt(query.getInt(query.getColumnIndex("station_type")));
                // loaded_date holds epoch milliseconds, as insertStations writes it from
                // date.getTime().
                s.date = new Date(query.getLong(query.getColumnIndex("loaded_date")));
                s.flagged = foundFlag;
                // The source is derived only from foundFlag: rows from the found table come back
                // flagged as Found, and rows from any other table, the cached one included, come
                // back unflagged as Offline.
                s.source = (foundFlag ? SourceType.Found : SourceType.Offline);
                // sheet_text is only selected when loadDetails is true, so the query and this call
                // must be given the same flag.
                if (loadDetails) {
                    s.details = new StationDetails();
                    String primaryText = query.getString(query.getColumnIndex("sheet_text"));
                    s.details.setPrimaryText(primaryText);
                    DatasheetProcessor processor = new DatasheetProcessor();
                    s.details.found = processor.isDatasheetValid(s.details.getPrimaryText());
                }
                // known location.
                double decLat = query.getDouble(query.getColumnIndex("ll_lat"));
                double decLon = query.getDouble(query.getColumnIndex("ll_lon"));
                s.location = new LatLng(decLat, decLon);
                result.add(s);
            } while (query.moveToNext());
        }
        query.close();
        return result;
    }

    /** Inserts the supplied stations into the given table; returns count inserted. */
    private int insertStations(ArrayList<Station> stations, String table) {
        Logger.enter("BenchMapDatabaseHelper", "insertStation()");
        int result = 0;
        // An empty list opens no database and returns 0.
        if (stations.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (Station stationObj : stations) {
                ContentValues values = new ContentValues();
                values.put("pid", stationObj.code);
                values.put("station_desig", stationObj.description);
                // Each station needs a non-null date and location, because their fields are read
                // here directly.
                values.put("loaded_date", stationObj.date.getTime());
                values.put("ll_lat", stationObj.location.latitude);
                values.put("ll_lon", stationObj.location.longitude);
                values.put("is_destroyed", stationObj.hidden);
                // Every insert stamps the current time as last access, which restarts the 28-day
                // expiry for cached rows.
                values.put("lastacc_date", Calendar.getInstance().getTimeInMillis());
                // Sheet text is written only when it is non-empty. Because a pid conflict replaces
                // the whole row, a re-insert without text leaves sheet_text null rather than
                // keeping the earlier value.
                if (stationObj.details != null
                        && stationObj.details.getPrimaryText() != null
                        && (!stationObj.details.getPrimaryText().isEmpty()))
                    values.put("sheet_text", stationObj.details.getPrimaryText());
                // A null enum leaves its column null, which readStations then reads back through
                // getInt as 0.
                if (stationObj.markType != null) values.put("station_type", stationObj.markType.toInt());
                if (stationObj.orientation != null) values.put("station_order", stationObj.orientation.toInt());
                if (stationObj.stability != null) values.put("station_stability", stationObj.stability.toInt());
                if (stationObj.condition != null) values.put("last_status", stationObj.condition.toInt());
                // insert returns -1 on failure. With the unique pid set to replace on conflict, an
                // existing pid is overwritten rather than rejected, so it still counts as
                // inserted.
                long rowID = db.insert(table, null, values);
                if (rowID > -1) result++;
            }
            // The transaction is committed once for the whole list, after all rows are inserted.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        Logger.exit("BenchMapDatabaseHelper", "insertStation()");
        return result;
    }

    /** Queries all stations from the given table. */
    private ArrayList<Station> queryStations(boolean loadDetails, String table) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> columns = new ArrayList<>();
        columns.add("loaded_date");
        columns.add("station_desig");
        columns.add("is_destroyed");
        columns.add("ll_lat");
        columns.add("ll_lon");
        columns.add("station_order");
        columns.add("station_stability");
        columns.add("last_status");
        columns.add("station_type");
        columns.add("pid");
        if (loadDetails) columns.add("sheet_text");
        // With no selection, grouping or order, this reads every row of the table in no set order.
        Cursor query = db.query(table, columns.toArray(new String[0]), null, null, null, null, null);
        boolean isFound = (table.equals(TABLE_FOUND_STATIONS));
        ArrayList<Station> result = readStations(query, loadDetails, isFound);
        // readStations has already closed the cursor, so only the database is closed here.
        db.close();
        return result;
    }

    /** Looks up a single station from the Found table by PID, optionally refreshing its access date. */
    private Station findFoundStation(String code, boolean loadDetails, boolean touchAccess) {
        return querySingleStation(code, loadDetails, TABLE_FOUND_STATIONS, touchAccess);
    }

    /** Looks up a single station from the given table by PID, optionally refreshing its access date. */
    private Station querySingleStation(String code, boolean loadDetails, String table, boolean touchAccess) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> columns = new ArrayList<>();
        columns.add("loaded_date");
        columns.add("station_desig");
        columns.add("is_destroyed");
        columns.add("ll_lat");
        columns.add("ll_lon");
        columns.add("station_order");
        columns.add("station_stability");
        columns.add("last_status");
        columns.add("pid");
        columns.add("station_type");
        if (loadDetails) columns.add("sheet_text");
        // The same column list as queryStations, restricted to one pid; the query and readStations
        // get the same loadDetails flag.
        Cursor query = db.query(table, columns.toArray(new String[0]), "pid = ?", new String[]{code}, null, null, null);
        boolean isFound = (table.equals(TABLE_FOUND_STATIONS));
        ArrayList<Station> result = readStations(query, loadDetails, isFound);
        // Check for a return.
        Station lookedUpStation = null;
        // The unique pid means at most one row is returned.
        if (result.size() > 0) lookedUpStation = result.get(0);
        // The access date is refreshed only when a row was found and touchAccess is set, and only
        // in this table.
        if ((lookedUpStation != null) && touchAccess) {
            ContentValues values = new ContentValues();
            values.put("lastacc_date", Calendar.getInstance().getTimeInMillis());
            db.update(table, values, "pid = ?", new String[]{code});
        }
        db.close();
        return lookedUpStation;
    }
    //endregion

    //region Public Methods
    public int deleteFoundStations() {
        return clearTable(TABLE_FOUND_STATIONS);
    }

    public int deleteOfflineStations() {
        return clearTable(TABLE_OFFLINE_STATIONS);
    }

    public int purgeExpiredCache() {
        // Go back four weeks
        Calendar expirationDate = Calendar.getInstance();
        // The cutoff is now minus 28 days, so a row last accessed 29 days ago has a smaller
        // timestamp and is deleted, while one accessed 27 days ago stays.
        expirationDate.add(Calendar.DATE, -28);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // lastacc_date and the cutoff are both epoch milliseconds, so a plain numeric comparison
        // selects the expired rows.
        int rowsDeleted = db.delete(TABLE_CACHED_STATIONS,
                "lastacc_date < " + expirationDate.getTimeInMillis(), null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return rowsDeleted;
    }

    public int insertCachedStation(Station stationObj) {
        Logger.enter("BenchMapDatabaseHelper", "insertCachedStation()");
        ArrayList<Station> lst = new ArrayList<>();
        lst.add(stationObj);
        int result = insertStations(lst, TABLE_CACHED_STATIONS);
        Logger.exit("BenchMapDatabaseHelper", "insertCachedStation()");
        return result;
    }

    /**
     * Unlike insertFoundStations, this leaves any copy of the pid in the cached or offline tables
     * in place.
     */
    public int insertFoundStation(Station stationObj) {
        Logger.enter("BenchMapDatabaseHelper", "insertFoundStation()");
        ArrayList<Station> lst = new ArrayList<>();
        lst.add(stationObj);
        int result = insertStations(lst, TABLE_FOUND_STATIONS);
        Logger.exit("BenchMapDatabaseHelper", "insertFoundStation()");
        return result;
    }

    public int insertFoundStations(ArrayList<Station> stations) {
        Logger.enter("BenchMapDatabaseHelper", "insertFoundStations()");
        // The two deletes run left to right as the string is built, first cached and then offline,
        // and both happen before the found insert.
        String logValue = "Stations removed: " + deleteStations(stations, TABLE_CACHED_STATIONS) + " from Cache; " +
                deleteStations(stations, TABLE_OFFLINE_STATIONS) + " from Offline.";
        Logger.info("BenchMapDatabaseHelper", "insertFoundStations()", logValue);
        int rowsInserted = insertStations(stations, TABLE_FOUND_STATIONS);
        Logger.exit("BenchMapDatabaseHelper", "insertFoundStations()");
        return rowsInserted;
    }

    public int insertOfflineStation(Station stationObj) {
        Logger.enter("BenchMapDatabaseHelper", "insertOfflineStation()");
        ArrayList<Station> stations = new ArrayList<>();
        stations.add(stationObj);
        int result = insertStations(stations, TABLE_OFFLINE_STATIONS);
        Logger.exit("BenchMapDatabaseHelper", "insertOfflineStation()");
        return result;
    }

    public int insertOfflineStations(ArrayList<Station> stations) {
        Logger.enter("BenchMapDatabaseHelper", "insertOfflineStations()");
        // Cached copies are removed even for stations that the loop below then skips as already
        // found.
        String logValue = "Stations removed from Cache: " + deleteStations(stations, TABLE_CACHED_STATIONS);
        Logger.info("BenchMapDatabaseHelper", "insertOfflineStations()", logValue);
        int foundCount = 0;
        // Split out any currently found stations
        ArrayList<Station> trimmed = new ArrayList<>();
        for (Station stationObj : stations) {
            // Each check opens the database for one pid without details or access refresh.
            // Stations already in found are only counted, so they are not added to the offline
            // table.
            boolean isFound = (findFoundStation(stationObj.code, false, false) != null);
            if (!isFound)
                trimmed.add(stationObj);
            else
                foundCount++;
        }
        Logger.info("BenchMapDatabaseHelper", "insertOfflineStations()", "Stations already in Found: " + foundCount);
        int result = insertStations(trimmed, TABLE_OFFLINE_STATIONS);
        Logger.exit("BenchMapDatabaseHelper", "insertOfflineStations()");
        return result;
    }

    public ArrayList<Station> getFoundStations(boolean loadDetails) {
        return queryStations(loadDetails, TABLE_FOUND_STATIONS);
    }

    public ArrayList<Station> getOfflineStations(boolean loadDetails) {
        return queryStations(loadDetails, TABLE_OFFLINE_STATIONS);
    }
    //endregion

    //region Overrides
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.enter("BenchMapDatabaseHelper", "onCreate()");
        try {
            // %1$s is replaced by the table name, so all three tables get this schema. The pid
            // clause makes any insert of an existing pid replace that row.
            String baseCommand = "" +
                    "CREATE TABLE %1$s (" +
                    "pid TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                    "station_desig TEXT NOT NULL, " +
                    "loaded_date INTEGER, " +
                    "sheet_text TEXT, " +
                    "is_destroyed BOOLEAN, " +
                    "station_type TEXT, " +
                    "last_status INTEGER, " +
                    "station_stability INTEGER, " +
                    "station_order INTEGER, " +
                    "ll_lat FLOAT NOT NULL, " +
                    "ll_lon FLOAT NOT NULL, " +
                    "lastacc_date INTEGER" +
                    ")";
            String commString;
            // Command for creating the found stations table.
            commString = String.format(baseCommand, TABLE_FOUND_STATIONS);
            db.execSQL(commString);
            // Command for creating the cached stations table.
            commString = String.format(baseCommand, TABLE_CACHED_STATIONS);
            db.execSQL(commString);
            // Command for creating the offline stations table.
            commString = String.format(baseCommand, TABLE_OFFLINE_STATIONS);
            db.execSQL(commString);
        } catch (Throwable t) {
            // Failures are logged and not rethrown, so the helper still reports creation as
            // finished.
            Logger.errorWithCause("BenchMapDatabaseHelper", "onCreate()",
                    "Creating tables.", t);
        }
        Logger.exit("BenchMapDatabaseHelper", "onCreate()");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        Logger.enter("BenchMapDatabaseHelper", "onUpgrade()");
        // Only an upgrade from a version below 2 to version 2 is handled: it drops the three
        // tables and rebuilds them, which discards every stored station. Other version pairs do
        // nothing.
        if ((oldV < 2) && (newV == 2)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOUND_STATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHED_STATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_STATIONS);
            onCreate(db);
        }
        Logger.exit("BenchMapDatabaseHelper", "onUpgrade()");
    }
    //endregion

    //region Misc. Methods
    public Station findStation(String code, boolean loadDetails, boolean touchAccess) {
        // Tables are searched in order found, offline, cached, and the first match wins;
        // touchAccess only updates the table where the station was found. A station found only in
        // the cached table is returned unflagged as Offline, as readStations sets it.
        Station found = querySingleStation(code, loadDetails, TABLE_FOUND_STATIONS, touchAccess);
        if (found == null)
            found = querySingleStation(code, loadDetails, TABLE_OFFLINE_STATIONS, touchAccess);
        if (found == null)
            found = querySingleStation(code, loadDetails, TABLE_CACHED_STATIONS, touchAccess);
        return found;
    }
    //endregion
}
