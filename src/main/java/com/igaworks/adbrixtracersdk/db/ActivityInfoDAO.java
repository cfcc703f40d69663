/*
 * Stores activity strings in table activity_info and reads them back oldest first. Each call opens
 * its own helper and closes it before returning.
 */
package com.igaworks.adbrixtracersdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The activities of a referral call that failed, kept to go with the next one.
 */
public class ActivityInfoDAO {

    /**
     * A null list does nothing. Because the info column is UNIQUE and conflicts are ignored,
     * storing the same activity twice keeps one row.
     */
    public static void restoreReferralTrackingInfo(Context context, ArrayList<String> activity_info_list) {
        if (activity_info_list == null)
            return;
        TracerDBHelper helper = new TracerDBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String activity : activity_info_list) {
            ContentValues values = new ContentValues();
            values.put("info", activity);
            db.insertWithOnConflict(TracerDBHelper.ACTIVITY_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        helper.close();
    }

    /**
     * Ordered by _id, so the result follows insertion order. An empty table gives an empty list.
     * Reading leaves the rows in place.
     */
    public static ArrayList<String> getReferralTrackingInfo(Context context) {
        ArrayList<String> activities = new ArrayList<String>();
        TracerDBHelper helper = new TracerDBHelper(context);
        Cursor cursor = helper.getReadableDatabase().query(TracerDBHelper.ACTIVITY_INFO, new String[] { "info" },
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            activities.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();
        return activities;
    }
}
