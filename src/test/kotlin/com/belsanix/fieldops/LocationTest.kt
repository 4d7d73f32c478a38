package com.belsanix.fieldops

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private fun nudge() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.firstOrNull { it.channelId == "location_status" }

    @Test
    fun serviceSendsEachPositionWithTheStoredCookie() {
        val server = serve()
        app.getSharedPreferences("tracking", 0).edit().putString("cookie", "sid=42").commit()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        launch()
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.25 })
        assertTrue(idleUntil { server.positions.isNotEmpty() })
        val sent = server.positions.single()
        assertTrue(sent, "\"lat\":52.5" in sent && "\"lng\":13.25" in sent && sent.endsWith("cookie sid=42"))
    }

    @Test
    fun nudgeShowsWhileTrackingCantRun() {
        serve()
        val activity = launch()
        assertEquals(app.getString(R.string.loc_off_title), nudge()!!.extras.getString("android.title"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.pause().resume()
        assertNull(nudge())
        locations.setLocationEnabled(false)
        activity.pause().resume()
        assertNotNull(nudge())
    }

    @Test
    fun nudgeIntentStartsTrackingInTheOpenActivity() {
        serve()
        val activity = launch()
        val intent = shadowOf(nudge()!!.contentIntent).savedIntent
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.newIntent(intent)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
