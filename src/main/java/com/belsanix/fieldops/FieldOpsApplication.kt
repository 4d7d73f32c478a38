package com.belsanix.fieldops

import android.app.Application
import androidx.work.Configuration

/** Lets WorkManager initialise itself on first use, as no library start-up provider runs here. */
class FieldOpsApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
