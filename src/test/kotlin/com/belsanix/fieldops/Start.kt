package com.belsanix.fieldops

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import server.FieldOpsServer
import java.io.File
import java.nio.file.Paths

/** The start command (see README): opens FieldOps against the stand-in server and shows its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = FieldOpsServer(Paths.get("stubs/files"))
        app.getSharedPreferences("settings", 0).edit().putString("server", server.url()).commit()
        val activity = launch().get()
        idleUntil { ShadowDialog.getLatestDialog() != null } // the update check
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("FieldOps ${BuildConfig.VERSION_NAME}, server ${server.url()}")
        println("page loaded: ${shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl}")
        println("offline panel shown: ${activity.findViewById<View>(R.id.offline).visibility == View.VISIBLE}")
        dialog?.let { println("dialog: " + listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { id -> it.findViewById<TextView>(id).text }) }

        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        screen.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/screen.png")
    }
}
