package com.belsanix.fieldops

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** A notification on [channel], which is made first, with these string resources. */
fun Context.notification(channel: String, channelName: Int, importance: Int, title: Int, text: Int): Notification.Builder {
    getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(channel, getString(channelName), importance))
    return Notification.Builder(this, channel).setContentTitle(getString(title)).setContentText(getString(text))
}
