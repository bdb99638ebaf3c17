/*
 * Creates the "cases" table in cases.db for CaseDao. Its column order matches the projection that
 * CaseDao reads by position, and a version change drops the table and creates it again.
 */
package com.altetor.onetouchlocation.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altetor.onetouchlocation.util.LogUtils;

public class CaseDbHelper extends SQLiteOpenHelper {

    public CaseDbHelper(Context context) {
        // Schema version 1; raising it makes the helper call onUpgrade on the next open.
        super(context, "cases.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        LogUtils.logWarning(CaseDbHelper.class.getName(), "Creating database cases.db");
        database.execSQL("create table cases( _id integer primary key autoincrement, agid integer, kvmap text, severity text, street text, postalCode text, city text, state text, country text, lat real, lng real, distance integer, message text, foundDate text, new integer, shown integer, " +
                "tspLocationUpdate text, tspStart text, tspLastUpdate text, extid text, myLat real, myLng real );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.logWarning(CaseDbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Every stored case is lost here before onCreate rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS cases");
        onCreate(db);
    }

}
