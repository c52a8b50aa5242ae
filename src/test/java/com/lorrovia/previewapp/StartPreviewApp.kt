/*
 * Renders the launcher activity under Robolectric with native graphics on a fixed 360x640 dp xhdpi
 * screen and saves its screenshot as a PNG. The forms server is started first, so it is already
 * listening when setup runs the activity's lifecycle, and it is stopped last.
 */
package com.lorrovia.previewapp

import android.graphics.Bitmap
import com.lorrovia.sdk.ubform.Lorrovia
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the stand-in forms server with stubs/data, then MainActivity, the launcher,
 * through its lifecycle; its screen is written to target/preview-app.png.
 * Run: mvn test -Dtest=StartPreviewApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartPreviewApp {
    @Test
    fun start() {
        val server = startFormsServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The screenshot is forced non-null, so a null bitmap fails the test with a
        // NullPointerException. PNG is lossless, so Android ignores the quality of 100.
        // FileOutputStream throws if the target folder does not exist.
        FileOutputStream("target/preview-app.png").use { Lorrovia.takeScreenshot(activity)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop(0)
    }
}
