/*
 * Opens, or creates on first use, a version-1 SQLite file holding a single accounts table.
 */
package com.veldevex.meetingclient.channels

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The accounts database of earlier app versions: one serialized account a row.
 */
class LegacyProfilesDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "accounts.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Rows get ascending ids; account holds a blob and when_added an integer.
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, account BLOB, when_added INTEGER)")
    }

    /**
     * With the version fixed at 1 this never runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
