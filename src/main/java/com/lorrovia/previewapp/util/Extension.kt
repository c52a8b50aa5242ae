/*
 * Small Context and SQLiteDatabase helpers: the shared DbHelper reached through the application
 * context, a short toast, and a transaction wrapper around a block.
 */
package com.lorrovia.previewapp.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import com.lorrovia.previewapp.db.DbHelper

fun Context.getDatabase(): DbHelper = DbHelper.getInstance(applicationContext)

fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

inline fun <T> SQLiteDatabase.transactionTemplate(func: SQLiteDatabase.() -> T): T {
    beginTransaction()
    try {
        val result = func()
        // Reached only if func returns normally; if it throws, the finally block ends the
        // transaction without it being marked successful, so it rolls back.
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
