/*
 * Reads, inserts and deletes saved form records in the form_info table, converting between rows
 * and FormInformationModel. Each operation runs its SQL inside transactionTemplate, on the
 * database given to the singleton holder, and uses the block's result. Only insert signals
 * observers, so watchers hear about new forms but not removals.
 */
package com.lorrovia.previewapp.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.lorrovia.previewapp.SingletonHolder
import com.lorrovia.previewapp.util.transactionTemplate
import java.util.Observable

class FormInformationDAO private constructor(val db: SQLiteDatabase) : Observable() {

    companion object: SingletonHolder<FormInformationDAO, SQLiteDatabase>(::FormInformationDAO)

    /**
     * Returns the new row id, or -1 when a row with the same formId already exists, because
     * CONFLICT_IGNORE keeps the stored row and drops the new one.
     */
    fun insert(formInformation: FormInformationModel): Long {
        val id = db.transactionTemplate {
            val contentValues = ContentValues().apply {
                put(FormInformationTable.COLUMN_ID, formInformation.formId)
                put(FormInformationTable.COLUMN_NAME, formInformation.name)
                put(FormInformationTable.COLUMN_ENV, formInformation.env)
                put(FormInformationTable.COLUMN_TYPE, formInformation.type)
                put(FormInformationTable.COLUMN_LEGACY, formInformation.isLegacy)
            }
            return@transactionTemplate insertWithOnConflict(
                FormInformationTable.TABLE_NAME,
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_IGNORE
            )
        }
        /**
         * setChanged is needed first, or notifyObservers does nothing. Observers are told even
         * when the insert was ignored.
         */
        setChanged()
        notifyObservers()
        return id
    }

    /**
     * Builds a list of every stored form. No order is requested, so rows come in whatever order
     * SQLite returns, and an empty table yields an empty list.
     */
    fun getForms() = ArrayList<FormInformationModel>().apply {
        db.transactionTemplate {
            val cursor = query(
                FormInformationTable.TABLE_NAME,
                arrayOf(
                    FormInformationTable.COLUMN_ID,
                    FormInformationTable.COLUMN_NAME,
                    FormInformationTable.COLUMN_TYPE,
                    FormInformationTable.COLUMN_ENV,
                    FormInformationTable.COLUMN_LEGACY
                ),
                null,
                null,
                null,
                null,
                null
            )
            cursor?.use {
                while (cursor.moveToNext()) {
                    // Columns are looked up by name, so the projection order need not match the
                    // constructor's argument order.
                    val type = cursor.getString(cursor.getColumnIndex(FormInformationTable.COLUMN_TYPE))
                    val name = cursor.getString(cursor.getColumnIndex(FormInformationTable.COLUMN_NAME))
                    val formId = cursor.getString(cursor.getColumnIndex(FormInformationTable.COLUMN_ID))
                    val env = cursor.getString(cursor.getColumnIndex(FormInformationTable.COLUMN_ENV))
                    // Any non-zero stored value counts as legacy.
                    val isLegacy =
                        cursor.getInt(cursor.getColumnIndex(FormInformationTable.COLUMN_LEGACY)) != 0
                    val form = FormInformationModel(type, name, formId, env, isLegacy)
                    add(form)
                }
            }
        }
    }

    /**
     * Returns the number of rows removed: 1 if the id was stored, otherwise 0, since the id column
     * is the primary key.
     */
    fun delete(id: String) = db.transactionTemplate {
        return@transactionTemplate delete(
            FormInformationTable.TABLE_NAME,
            "${FormInformationTable.COLUMN_ID} = ?",
            arrayOf(id))
    }

}
