package com.belsanix.fieldops

import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private fun offered(): AlertDialog? {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?
    }

    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text

    @Test
    fun newerVersionIsOfferedAndSkipHoldsUntilAHigherOne() {
        serve(version(14))
        launch()
        val dialog = offered()!!
        assertEquals("Update to version v14", title(dialog))
        assertEquals("Notes 14", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(BUTTON_NEUTRAL).performClick()
        idle()

        Updates.markChecked(app, 0)
        launch()
        assertTrue(idleUntil { !Updates.dueForCheck(app) })
        assertNull(offered())

        serve(version(15))
        Updates.markChecked(app, 0)
        launch()
        assertEquals("Update to version v15", title(offered()!!))
    }

    @Test
    fun updateNowInstallsTheDownloadOrSaysItFailed() {
        serve(version(14), "app/app.apk" to "APK")
        val activity = launch().get()
        offered()!!.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast())
        val install = started(activity, Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.belsanix.fieldops.fileprovider/updates/update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("APK", File(app.cacheDir, "updates/update.apk").readText())

        serve(version(14)) // without the APK
        Updates.markChecked(app, 0)
        launch()
        offered()!!.getButton(BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_failed) })
    }

    @Test
    fun checkGivesOnlyANewerReadableVersion() {
        serve(version(13))
        assertNull(Updates.check(app))
        serve("app/version.json" to "{")
        assertNull(Updates.check(app))
    }

    @Test
    fun workerPostsTheUpdateNotification() {
        serve(version(14))
        launch()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(idleUntil { notifications.allNotifications.any { it.channelId == "updates" } })
        val posted = notifications.allNotifications.first { it.channelId == "updates" }
        assertEquals(app.getString(R.string.update_title), posted.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }
}
