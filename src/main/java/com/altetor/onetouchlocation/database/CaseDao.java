/*
 * Keeps found cases in the SQLite table "cases" and reads them back as Case objects. The helper
 * creates or upgrades the table, and open() must run before any other call because every query
 * uses the db field it sets. toValues turns a Case into a row and readCase turns a cursor row back
 * into a Case by column position. insert, listCases and findNearby all share that mapping, and
 * findSameCase builds on findNearby to spot a case already stored near the same spot.
 */
package com.altetor.onetouchlocation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.altetor.onetouchlocation.model.Case;
import com.altetor.onetouchlocation.util.GeoMath;
import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class CaseDao {
    /**
     * Null until open() runs; close() closes the helper but leaves this reference set.
     */
    private SQLiteDatabase     db;
    private CaseDbHelper       helper;
    private static final String tag = CaseDao.class.getSimpleName();

    /**
     * Projection used by every query; readCase reads by position, so index 9 must stay lat, 13
     * foundDate and 21 myLng, and adding or moving a name here shifts every read after it.
     */
    private String[] columns = { "_id", "agid",
            "kvmap",
            "severity",
            "street", "postalCode", "city", "state",
            "country", "lat", "lng", "distance", "message",                         "foundDate", "new", "shown",
            "tspLocationUpdate", "tspStart", "tspLastUpdate",
            "extid",
            "myLat", "myLng"
    };

    /**
     * Only builds the helper; no database file is opened or created until open().
     */
    public CaseDao(Context context) {
        this.helper = new CaseDbHelper(context);
    }

    public void close() {
        this.helper.close();
    }

    public int deleteAll() {
        // Passing "1" instead of null makes every row match, so SQLiteDatabase.delete returns the
        // number of rows removed.
        return this.db.delete("cases", "1", null);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db, "cases");
    }

    public void open() {
        // On first call the helper creates the table, or upgrades it when the stored version
        // differs.
        this.db = this.helper.getWritableDatabase();
    }

    /**
     * Inserts the row, then reads it back only to learn its generated _id, which is copied into
     * the caller's object; that same object is returned, with its other fields left as they were
     * passed in.
     */
    public Case insert(Case casez) {
        ContentValues values = toValues(casez);
        long insertId = this.db.insert("cases", null, values);

        Cursor cursor = this.db.query("cases", this.columns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Case newCase = readCase(cursor);
        cursor.close();
        casez.setId(newCase.getId());
        return casez;
    }

    /**
     * Matches on the primary key, so at most one row changes; an unknown id changes nothing and is
     * only logged.
     */
    public void updateShown(long id, boolean shown) {
        ContentValues values = new ContentValues();
        values.put("shown", shown ? 1 : 0);
        int affectedRows = this.db.update("cases", values, "_id=" + id, null);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "updateCaseSetShown Updated " + affectedRows + " rows with id " + id);
    }

    /**
     * Builds the row for insert; the five address columns are always written as null, and each
     * date column is null whenever NetUtils returns no string for it.
     */
    private ContentValues toValues(Case casez) {
        ContentValues values = new ContentValues();

        values.put("agid", casez.getAgid());
        // Stored as the object's toString text; readCase turns it back with NetUtils.toJsonObject.
        values.put("kvmap", casez.getKvMap().toString());
        values.put("severity", casez.getSeverity());


        values.putNull("street");
        values.putNull("postalCode");
        values.putNull("city");
        values.putNull("state");
        values.putNull("country");

        values.put("lat", casez.getLat());
        values.put("lng", casez.getLng());
        values.put("distance", casez.getDistance());
        values.put("message", casez.getMessage());

        String dateString = NetUtils.formatIso8601Date(casez.getFoundDate());
        if (dateString != null)
            values.put("foundDate", dateString);
        else
            values.putNull("foundDate");

        values.put("new", casez.isNew() ? 1 : 0);
        values.put("shown", casez.isShown() ? 1 : 0);

        dateString = NetUtils.formatIso8601Date(casez.getLocationUpdate());
        if (dateString != null)
            values.put("tspLocationUpdate", dateString);
        else
            values.putNull("tspLocationUpdate");

        dateString = NetUtils.formatIso8601Date(casez.getStart());
        if (dateString != null)
            values.put("tspStart", dateString);
        else
            values.putNull("tspStart");

        dateString = NetUtils.formatIso8601Date(casez.getLastUpdate());
        if (dateString != null)
            values.put("tspLastUpdate", dateString);
        else
            values.putNull("tspLastUpdate");

        values.put("extid", casez.getExtId());
        values.put("myLat", casez.getMyLat());
        values.put("myLng", casez.getMyLng());
        return values;
    }

    /**
     * Both flags true lists every row, one flag filters on shown = 1 or shown = 0, and both false
     * returns an empty list without querying.
     */
    public List<Case> listCases(boolean orderByDateAsc, boolean showSelected, boolean showUnselected) {
        List<Case> cases = new ArrayList<Case>();
        String selection;
        if (showSelected && showUnselected)
            selection = null;
        else if (showSelected)
            selection = "shown = 1";
        else if (showUnselected)
            selection = "shown = 0";
        else
            return cases;

        // foundDate is stored as formatted text, so the sort compares those strings.
        Cursor cursor = this.db.query("cases", this.columns, selection, null, null, null, "foundDate" + (orderByDateAsc ? " asc" : " desc"));

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Case casez = readCase(cursor);
            cases.add(casez);
            cursor.moveToNext();
        }
        cursor.close();
        return cases;
    }

    /**
     * Walks the nearby cases nearest first and returns the first one that isSameCase accepts, or
     * null when none does.
     */
    public Case findSameCase(Case cFound, int radiusMeters) {
        List<Case> nearbyCases = findNearby(cFound.getLat(), cFound.getLng(), radiusMeters);
        LogUtils.logDebug(tag, "Case at same location of lat=" + cFound.getLat() + " lng=" + cFound.getLng() + " found " + nearbyCases.size() + " times in DB");
        for (Case otherCase : nearbyCases) {
            LogUtils.logDebug(tag, "Already found Case: " + otherCase);
            if (cFound.isSameCase(otherCase)) {
                LogUtils.logDebug(tag, "Found sameCase for " + cFound + " already cFound=" + otherCase);
                return otherCase;
            }
        }

        return null;
    }

    public List<Case> findNearby(double lat, double lng, int distanceMeters) {
        List<Case> nearbyCases = new ArrayList<>();
        // Example: at lat 60, cos 60° = 0.5 and lngratiosq = 0.25, so a 1 degree longitude gap
        // adds 0.25 to the order key, the same as a 0.5 degree latitude gap.
        double lngratiosq = Math.pow(Math.cos(Math.toRadians(lat)), 2);
        // PointF x holds latitude and y holds longitude, and both are cast to float.
        PointF center = new PointF((float) lat, (float) lng);
        PointF topLeft = GeoMath.destinationPoint(center, distanceMeters, 0);
        PointF bottomRight = GeoMath.destinationPoint(center, distanceMeters, 90);
        PointF bottomLeft = GeoMath.destinationPoint(center, distanceMeters, 180);
        PointF topRight = GeoMath.destinationPoint(center, distanceMeters, 270);

        // bounding box from the points at bearings 0, 90, 180 and 270 degrees
        String selection = "lat > " + bottomLeft.x + " AND lat < " + topLeft.x + " AND lng < " +
                bottomRight.y + " AND lng > " + topRight.y;

        // order by squared distance, longitude difference scaled by cos^2(lat)
        String order = "((" + lat + " - lat ) * (" + lat + " - lat) + (" + lng + " - lng) * (" + lng + " - lng) * " + lngratiosq + ")";
        // The WHERE keeps rows inside the box, and the ORDER BY puts the smallest squared distance
        // first.
        Cursor cursor = db.query("cases", columns, selection, null, null, null, order);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Case casez = readCase(cursor);
            nearbyCases.add(casez);
            cursor.moveToNext();
        }
        cursor.close();

        return nearbyCases;
    }

    /**
     * Same as updateShown, but for the "new" flag.
     */
    public void updateNew(long id, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("new", isNew ? 1 : 0);
        int affectedRows = this.db.update("cases", values, "_id=" + id, null);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "updateCaseSetNewUpdated " + affectedRows + " rows with id " + id);
    }

    /**
     * Expects the cursor on a row fetched with the columns projection.
     */
    private Case readCase(Cursor cursor) {
        Case casez = new Case();
        casez.setId(cursor.getLong(0));

        casez.setAgid(cursor.getInt(1));
        casez.setKvMap(NetUtils.toJsonObject(cursor.getString(2)));
        casez.setSeverity(cursor.getInt(3));

        // Indexes 4 to 8, the address columns, are not read; toValues always writes them as null.
        casez.setLat(cursor.getDouble(9));
        casez.setLng(cursor.getDouble(10));

        casez.setDistance(cursor.getInt(11));
        casez.setMessage(cursor.getString(12));
        casez.setFoundDate(NetUtils.parseIso8601Date(cursor.getString(13)));
        // Flags are stored as 1 or 0; any other value reads as false.
        casez.setNew(cursor.getInt(14) == 1);
        casez.setShown(cursor.getInt(15) == 1);

        casez.setLocationUpdate(NetUtils.parseIso8601Date(cursor.getString(16)));
        casez.setStart(NetUtils.parseIso8601Date(cursor.getString(17)));
        casez.setLastUpdate(NetUtils.parseIso8601Date(cursor.getString(18)));

        casez.setExtId(cursor.getString(19));
        casez.setMyLat(cursor.getDouble(20));
        casez.setMyLng(cursor.getDouble(21));

        return casez;
    }
}
