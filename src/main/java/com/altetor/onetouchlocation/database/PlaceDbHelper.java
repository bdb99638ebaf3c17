/*
 * Creates the "places" table in places.db for PlaceDao. Its column order matches the projection
 * PlaceDao reads by index, and a version change wipes the table and creates it again.
 */
package com.altetor.onetouchlocation.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altetor.onetouchlocation.util.LogUtils;

public class PlaceDbHelper extends SQLiteOpenHelper {

    public PlaceDbHelper(Context context) {
        // Schema version 1; a higher number here triggers onUpgrade on existing installs.
        super(context, "places.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        LogUtils.logWarning(PlaceDbHelper.class.getName(), "Creating database places.db");
        database.execSQL("create table places( _id integer primary key autoincrement, extid text, name text, category text, street text, postalCode text, city text, state text, country text, lat real, lng real, distance integer," +
                " source text, foundDate text, new integer, shown integer, formattedPhone integer, searchTerm text );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.logWarning(PlaceDbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Drops all stored places before onCreate builds an empty table with the current schema.
        db.execSQL("DROP TABLE IF EXISTS places");
        onCreate(db);
    }

}
