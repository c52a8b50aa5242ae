/*
 * Tests the app's form store against a fresh database in each test. It covers the DAO's insert,
 * listing and delete, the helper's clear and upgrade, and the parsing of the colon-separated text
 * form of an entry. setUp resets the static singletons before it takes the helper, so the DAO
 * wraps this test's writable database and not a connection from an earlier test that is now
 * closed.
 */
package com.lorrovia.previewapp

import com.lorrovia.previewapp.db.DbHelper
import com.lorrovia.previewapp.db.FormInformationDAO
import com.lorrovia.previewapp.db.FormInformationModel
import com.lorrovia.previewapp.util.getDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var helper: DbHelper
    private lateinit var dao: FormInformationDAO

    @Before
    fun setUp() {
        resetSingletons()
        helper = app.getDatabase()
        dao = FormInformationDAO.getInstance(helper.writableDatabase)
    }

    @Test
    fun daoInsertsListsAndDeletesForms() {
        // A successful insert returns the new row id, which is positive.
        assertTrue(dao.insert(FormInformationModel("campaign", "Spring", "a", "staging", true)) > 0)
        // A second insert with formId "a" returns -1. The duplicate is rejected and does not
        // replace the first row, so form "a" keeps its campaign and staging values when it is
        // checked below.
        assertEquals(-1L, dao.insert(FormInformationModel("passive-feedback", "Other", "a", "production", false)))
        dao.insert(FormInformationModel("passive-feedback", "Visit", "b", "production", false))
        val forms = dao.getForms().associateBy { it.formId }
        assertEquals(listOf("campaign", "Spring", "staging", true), with(forms.getValue("a")) { listOf(type, name, env, isLegacy) })
        assertEquals(setOf("a", "b"), forms.keys)
        // delete returns the number of rows removed: 1 for the first call, then 0 because the row
        // is already gone.
        assertEquals(1, dao.delete("a"))
        assertEquals(0, dao.delete("a"))
        assertEquals(listOf("b"), dao.getForms().map { it.formId })
    }

    @Test
    fun clearDbAndUpgradeEmptyTheTableAndKeepItUsable() {
        dao.insert(FormInformationModel("campaign", "Spring", "a", "staging", true))
        helper.clearDb()
        assertEquals(0, dao.getForms().size)
        dao.insert(FormInformationModel("campaign", "Spring", "a", "staging", true))
        // An upgrade from version 1 to 2 also empties the table, and the next insert shows that
        // the table still exists.
        helper.onUpgrade(helper.writableDatabase, 1, 2)
        assertEquals(0, dao.getForms().size)
        dao.insert(FormInformationModel("campaign", "Spring", "a", "staging", true))
        assertEquals(1, dao.getForms().size)
    }

    @Test
    fun oldFormatTextsNameTheirEnvironmentAndTypeAndNeedAColon() {
        // The text before the colon becomes env and the rest becomes formId. For this input the
        // type is passive-feedback and the legacy flag is set.
        with(FormInformationModel("staging:abc")) {
            assertEquals(listOf("passive-feedback", "abc", "staging", true), listOf(type, formId, env, isLegacy))
        }
        // A text without a colon does not give a default form; the parse throws
        // IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException::class.java) { FormInformationModel("abc") }
    }
}
