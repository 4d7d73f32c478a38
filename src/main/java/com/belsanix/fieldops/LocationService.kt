package com.belsanix.fieldops

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Foreground service that sends each position to the field-ops server with the site's cookie. */
class LocationService : Service(), LocationListener {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = notification(
            CHANNEL, R.string.loc_channel, NotificationManager.IMPORTANCE_LOW, R.string.loc_title, R.string.loc_body
        ).setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        val locations = getSystemService(LocationManager::class.java)
        // The passive provider would repeat the others' positions.
        for (provider in locations.getProviders(true) - LocationManager.PASSIVE_PROVIDER) {
            locations.requestLocationUpdates(provider, 10_000L, 10f, this, mainLooper)
        }
    }

    override fun onLocationChanged(location: Location) {
        val cookie = getSharedPreferences("tracking", Context.MODE_PRIVATE).getString("cookie", null)
        val body = JSONObject()
            .put("lat", location.latitude).put("lng", location.longitude)
            .put("accuracy", location.accuracy.toDouble()).put("time", location.time)
        Thread {
            // A failed send is dropped; tracking goes on.
            try {
                val http = URL(Server.url(this) + "/api/location").openConnection() as HttpURLConnection
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json")
                if (cookie != null) http.setRequestProperty("Cookie", cookie)
                http.outputStream.use { it.write(body.toString().toByteArray()) }
                http.responseCode
                http.disconnect()
            } catch (_: Exception) {
            }
        }.start()
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "location"
        private const val NOTIFICATION_ID = 2

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
        }
    }
}
