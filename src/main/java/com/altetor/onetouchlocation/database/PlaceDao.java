/*
 * Keeps Venue records in the SQLite table "places" and reads them back. The helper creates the
 * table, and open() must run before any query because every query uses db. toValues and readPlace
 * map between a Venue and a row, with dates stored as text in one fixed pattern. insert,
 * listPlaces and listByExtid all go through readPlace.
 */
package com.altetor.onetouchlocation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.altetor.onetouchlocation.model.Venue;
import com.altetor.onetouchlocation.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PlaceDao {
    private SQLiteDatabase      db;
    private PlaceDbHelper       helper;
    private static final String tag        = PlaceDao.class.getSimpleName();
    /**
     * The pattern is fixed width, so sorting foundDate as text follows time order for four-digit
     * years; the same instance both writes and parses dates.
     */
    private SimpleDateFormat    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * readPlace reads these columns by index, so this order must match it.
     */
    private String[] columns = { "_id", "extid", "name", "category", "street", "postalCode", "city", "state", "country", "lat", "lng", "distance", "source", "foundDate", "new", "shown", "formattedPhone", "searchTerm" };

    public PlaceDao(Context context) {
        this.helper = new PlaceDbHelper(context);
    }

    public void close() {
        this.helper.close();
    }

    public int deleteAll() {
        return this.db.delete("places", "1", null);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db, "places");
    }

    public void open() {
        this.db = this.helper.getWritableDatabase();
    }

    /**
     * Inserts the row, reads it back for its generated _id, copies that id into v and returns v
     * itself.
     */
    public Venue insert(Venue v) {
        ContentValues values = toValues(v);
        long insertId = this.db.insert("places", null, values);

        Cursor cursor = this.db.query("places", this.columns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Venue newPlace = readPlace(cursor);
        cursor.close();
        v.setId(newPlace.getId());
        return v;
    }

    public void updateShown(long id, boolean shown) {
        ContentValues values = new ContentValues();
        values.put("shown", shown ? 1 : 0);
        int affectedRows = this.db.update("places", values, "_id=" + id, null);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "Updated " + affectedRows + " rows with id " + id);
    }

    private ContentValues toValues(Venue v) {
        ContentValues values = new ContentValues();

        values.put("extid", v.getExtId());
        values.put("name", v.getName());
        values.put("category", v.getCategory());
        values.put("street", v.getStreet());
        values.put("postalCode", v.getPostalCode());
        values.put("city", v.getCity());
        values.put("state", v.getState());
        values.put("country", v.getCountry());
        values.put("lat", v.getLat());
        values.put("lng", v.getLng());
        values.put("distance", v.getDistance());
        values.put("source", v.getSource());
        // A missing date is stored as SQL NULL, and readPlace turns NULL back into a null date.
        if (v.getDate() != null) values.put("foundDate", dateFormat.format(v.getDate()));
        else values.putNull("foundDate");
        values.put("new", v.isNew() ? 1 : 0);
        values.put("shown", v.isShown() ? 1 : 0);
        values.put("formattedPhone", v.getPhone());
        values.put("searchTerm", v.getSearchTerm());
        return values;
    }

    private Venue readPlace(Cursor cursor) {
        Venue v = new Venue();
        v.setId(cursor.getLong(0));

        v.setExtId(cursor.getString(1));
        v.setName(cursor.getString(2));
        v.setCategory(cursor.getString(3));
        v.setStreet(cursor.getString(4));
        v.setPostalCode(cursor.getString(5));
        v.setCity(cursor.getString(6));
        v.setState(cursor.getString(7));
        v.setCountry(cursor.getString(8));
        v.setLat(cursor.getDouble(9));
        v.setLng(cursor.getDouble(10));
        v.setDistance(cursor.getInt(11));
        v.setSource(cursor.getString(12));
        // Text that does not fit the pattern prints a stack trace and leaves the date unset, and
        // the rest of the row is still read.
        if (cursor.getString(13) != null) try {
            v.setDate(dateFormat.parse(cursor.getString(13)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        else v.setDate(null);
        v.setNew(cursor.getInt(14) == 1);
        v.setShown(cursor.getInt(15) == 1);
        v.setPhone(cursor.getString(16));
        v.setSearchTerm(cursor.getString(17));

        return v;
    }

    /**
     * Same filter rules as listCases in CaseDao: both flags return all rows, one flag filters on
     * shown, and neither flag returns an empty list.
     */
    public List<Venue> listPlaces(boolean orderByDateAsc, boolean showSelected, boolean showUnselected) {
        List<Venue> places = new ArrayList<Venue>();
        String selection;
        if (showSelected && showUnselected) selection = null;
        else if (showSelected) selection = "shown = 1";
        else if (showUnselected) selection = "shown = 0";
        else return places;

        Cursor cursor = this.db.query("places", this.columns, selection, null, null, null, "foundDate" + (orderByDateAsc ? " asc" : " desc"));

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Venue v = readPlace(cursor);
            places.add(v);
            cursor.moveToNext();
        }
        cursor.close();
        return places;
    }

    public List<Venue> listByExtid(String id) {
        List<Venue> places = new ArrayList<Venue>();
        // The id is bound as a query argument instead of being joined into the SQL text.
        String selection = "extid = ?";

        // Newest rows first; no match gives an empty list.
        Cursor cursor = this.db.query("places", this.columns, selection, new String[] { id }, null, null, "foundDate desc");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Venue v = readPlace(cursor);
            places.add(v);
            cursor.moveToNext();
        }
        cursor.close();
        return places;
    }

    /**
     * Sets the "new" flag on the row with this _id and logs how many rows changed, zero if the id
     * is absent.
     */
    public void updateNew(long id, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("new", isNew ? 1 : 0);
        int affectedRows = this.db.update("places", values, "_id=" + id, null);
        if (LogUtils.isLoggingEnabled()) LogUtils.logDebug(tag, "Updated " + affectedRows + " rows with id " + id);
    }
}
