/*
 * Opens the app's single SQLite database through one shared helper. It hands table creation and
 * upgrade to FormInformationTable and can empty every table listed in TABLES_LIST.
 */
package com.lorrovia.previewapp.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lorrovia.previewapp.util.transactionTemplate

class DbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private var instance: DbHelper? = null

        /**
         * Synchronized, so concurrent first calls build only one helper. It keeps the application
         * context, so no shorter-lived context is held by the singleton.
         */
        @Synchronized
        fun getInstance(context: Context) = instance ?: DbHelper(context.applicationContext).also { instance = it }

        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "lorroviaPreview.db"
        private val TABLES_LIST = arrayOf(
            FormInformationTable.TABLE_NAME
        )
    }

    override fun onCreate(db: SQLiteDatabase) {
        FormInformationTable.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        FormInformationTable.onUpgrade(db)
    }

    fun clearDb() {
        readableDatabase.transactionTemplate {
            TABLES_LIST.forEach { delete(it, null, null) }
        }
    }

}
