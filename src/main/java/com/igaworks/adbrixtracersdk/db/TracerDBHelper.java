/*
 * Opens adbrix_tracer.db at version 1 and creates its three tables the first time it is opened.
 * The table names are package constants shared with the DAOs.
 */
package com.igaworks.adbrixtracersdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: what waits to be sent again.
 */
class TracerDBHelper extends SQLiteOpenHelper {
    static final String ACTIVITY_INFO = "activity_info";
    static final String PROMOTION_IMPRESSION = "promotion_impression";
    static final String RETRY_CONVERSION = "retry_conversion";

    TracerDBHelper(Context context) {
        // Passing the application context means a helper never holds a shorter-lived context.
        super(context.getApplicationContext(), "adbrix_tracer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE info column is what makes ActivityInfoDAO's ignore-on-conflict insert drop
        // duplicate activities.
        db.execSQL("CREATE TABLE " + ACTIVITY_INFO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, info TEXT UNIQUE)");
        db.execSQL("CREATE TABLE " + PROMOTION_IMPRESSION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " campaign_key INTEGER, resource_key INTEGER, space_key TEXT, created_at TEXT)");
        // conversion_key as the primary key allows one row per key, which the
        // insert-then-increment step in ConversionDAOForRetryCompletion relies on.
        db.execSQL("CREATE TABLE " + RETRY_CONVERSION + " (conversion_key INTEGER PRIMARY KEY, retry_count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
