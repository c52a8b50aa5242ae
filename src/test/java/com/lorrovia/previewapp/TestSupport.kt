/*
 * Shared helpers for the Robolectric tests: the current application, a reset of static singletons,
 * startup of the local forms server, a wait that drives the main looper, and a walk of a view
 * tree. Tests call resetSingletons first, then start the server and build activities. They use
 * waitFor so that background work, and the main-thread work it posts, can finish before they
 * assert.
 */
package com.lorrovia.previewapp

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.lorrovia.previewapp.db.DbHelper
import com.lorrovia.previewapp.db.FormInformationDAO
import com.lorrovia.sdk.ubform.Lorrovia
import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.nio.file.Path
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FormsServer

val app get() = RuntimeEnvironment.getApplication()

/**
 * Statics outlive a test while its SQLite connections are closed: the app's and the SDK's
 * singletons start again on this test's databases.
 */
fun resetSingletons() {
    // Clears DbHelper's private static instance by reflection, so the next DbHelper.getInstance
    // builds a helper on this test's database.
    DbHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // Builds the DAO through its private constructor on the new helper's writable database.
    val dao = FormInformationDAO::class.java.getDeclaredConstructor(SQLiteDatabase::class.java)
        .apply { isAccessible = true }.newInstance(DbHelper.getInstance(app).writableDatabase)
    // FormInformationDAO used as a value is its companion object. Setting SingletonHolder's
    // instance field on it makes later getInstance calls return this DAO.
    SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(FormInformationDAO, dao)
    // Drops the SDK's static dispatcher left by an earlier test.
    Lorrovia.dispatcher = null
}

/** The stand-in forms server on the port of the SDK's address setting. */
fun startFormsServer(data: Path = Path.of("stubs/data")): HttpServer =
    FormsServer.start(URI(app.getString(R.string.lorrovia_server_url)).port, data.toAbsolutePath())

/** Runs the main looper until the condition holds, for at most five seconds. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is checked before each pass. A condition that is already true returns at once
    // without idling. One that is still false after 5000 ms fails with the IllegalStateException
    // thrown by check.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition not met in time" }
        Thread.sleep(10)
        // Idling runs the tasks posted to the main looper since the last pass, so work handed from
        // background threads to the main thread can complete.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Descendants of view, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
