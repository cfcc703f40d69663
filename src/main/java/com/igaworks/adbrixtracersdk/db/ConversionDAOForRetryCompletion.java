/*
 * Keeps conversion keys in table retry_conversion together with a failure count. getDAO makes a
 * new object on every call; these objects share only the database file, because each method opens
 * a fresh helper and closes it before returning.
 */
package com.igaworks.adbrixtracersdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Conversion keys whose CPE completion failed, kept to be sent again, with how often they
 * failed.
 */
public class ConversionDAOForRetryCompletion {
    private final Context context;

    private ConversionDAOForRetryCompletion(Context context) {
        this.context = context;
    }

    public static ConversionDAOForRetryCompletion getDAO(Context context) {
        return new ConversionDAOForRetryCompletion(context);
    }

    /**
     * The insert with count 0 is ignored when the key already exists, and the update then adds
     * one. The first failure of key 8 gives the row (8, 1); the second gives (8, 2).
     */
    public void updateOrInsertConversionForRetry(int conversionKey) {
        TracerDBHelper helper = new TracerDBHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("conversion_key", conversionKey);
        values.put("retry_count", 0);
        db.insertWithOnConflict(TracerDBHelper.RETRY_CONVERSION, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.execSQL("UPDATE " + TracerDBHelper.RETRY_CONVERSION + " SET retry_count = retry_count + 1 WHERE conversion_key = ?",
                new Object[] { conversionKey });
        helper.close();
    }

    /**
     * Returns the keys in ascending order; the counts are not read.
     */
    public ArrayList<Integer> getRetryConversions() {
        ArrayList<Integer> keys = new ArrayList<Integer>();
        TracerDBHelper helper = new TracerDBHelper(context);
        Cursor cursor = helper.getReadableDatabase().query(TracerDBHelper.RETRY_CONVERSION,
                new String[] { "conversion_key" }, null, null, null, null, "conversion_key");
        while (cursor.moveToNext()) {
            keys.add(cursor.getInt(0));
        }
        cursor.close();
        helper.close();
        return keys;
    }

    /**
     * Deleting a key that is not stored changes nothing.
     */
    public void removeRetryConversion(int conversionKey) {
        TracerDBHelper helper = new TracerDBHelper(context);
        helper.getWritableDatabase().delete(TracerDBHelper.RETRY_CONVERSION, "conversion_key = ?",
                new String[] { String.valueOf(conversionKey) });
        helper.close();
    }
}
