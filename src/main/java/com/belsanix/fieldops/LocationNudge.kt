package com.belsanix.fieldops

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** A notification while tracking can't run; tapping it asks MainActivity to turn tracking on. */
object LocationNudge {
    private const val CHANNEL = "location_status"
    private const val NOTIFICATION_ID = 3

    fun refresh(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val locationOn = LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java))
        if (granted && locationOn) return manager.cancel(NOTIFICATION_ID)

        val open = PendingIntent.getActivity(
            context, NOTIFICATION_ID,
            Intent(context, MainActivity::class.java).putExtra("enableLocation", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = context.notification(
            CHANNEL, R.string.loc_status_channel, NotificationManager.IMPORTANCE_DEFAULT, R.string.loc_off_title, R.string.loc_off_body
        )
        manager.notify(
            NOTIFICATION_ID, notification.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(open).setAutoCancel(true).build()
        )
    }
}
