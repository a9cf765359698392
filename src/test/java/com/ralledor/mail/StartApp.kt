package com.ralledor.mail

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The app's start here (not a test: surefire's default pattern leaves it out). Runs the launcher
 * MainActivity in Robolectric with the stand-ins of stubs/, lets the splash run, follows where it
 * leads, prints that screen's name and saves it as target/screen.png (drawn with Robolectric's native
 * graphics when -Dstart.graphics=NATIVE, blank otherwise). README: "Start the app".
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Stubs.start()
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Started: MainActivity (splash)")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val next = shadowOf(splash).nextStartedActivity ?: error("the splash opened nothing")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(cls, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        println("Reached: ${cls.simpleName}")
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${out.absolutePath}")
    }
}
