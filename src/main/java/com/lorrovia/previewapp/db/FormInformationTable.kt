/*
 * Defines the form_info table's name, columns and schema, and creates or rebuilds the table when
 * DbHelper asks.
 */
package com.lorrovia.previewapp.db

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import com.lorrovia.previewapp.util.transactionTemplate

object FormInformationTable {

    internal val TABLE_NAME = "form_info"
    /**
     * Reuses the standard _id name, but the column holds the form id as text and is the primary
     * key, so each form id is stored once.
     */
    internal val COLUMN_ID = BaseColumns._ID
    internal val COLUMN_NAME = "name"
    internal val COLUMN_ENV = "env"
    internal val COLUMN_TYPE = "type"
    internal val COLUMN_LEGACY = "legacy"

    private val TABLE_CREATE = "CREATE TABLE $TABLE_NAME (" +
            "$COLUMN_ID VARCHAR PRIMARY KEY NOT NULL, " +
            "$COLUMN_ENV VARCHAR, " +
            "$COLUMN_TYPE VARCHAR, " +
            "$COLUMN_NAME VARCHAR, " +
            "$COLUMN_LEGACY INTEGER);"

    internal fun onCreate(db: SQLiteDatabase) {
        db.transactionTemplate {
            execSQL(TABLE_CREATE)
        }
    }

    /**
     * Upgrades from any version by dropping and recreating the table, so stored forms are lost.
     */
    internal fun onUpgrade(db: SQLiteDatabase) {
        db.transactionTemplate {
            execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            execSQL(TABLE_CREATE)
        }
    }
}
