/*
 * Renders one frame of the activity: the decor view, already laid out by setup() at the size set
 * in @Config, is drawn into an ARGB bitmap of exactly its size, and NATIVE graphics mode fills
 * that bitmap with real pixels.
 */
package com.cysalia.only

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here: builds MainActivity through its lifecycle to
 * resumed, as Android would, on a phone-sized screen, and saves a PNG of its window.
 * Not a test: `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/app.png")
        // PNG is lossless, so the quality 100 is ignored, and the path is relative to the working
        // directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to ${file.absolutePath}")
    }
}
