package com.belsanix.fieldops

import android.content.Context

/** Where the field-ops server is: one setting, which runs and tests point at this machine. */
object Server {
    fun url(context: Context): String =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("server", null) ?: "http://203.0.113.10"
}
