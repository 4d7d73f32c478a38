package com.belsanix.fieldops

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.*
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.FieldOpsServer
import java.nio.file.Files

val app get() = RuntimeEnvironment.getApplication()

/** Starts the stand-in server on 127.0.0.1 with these files and points the app's setting at it. */
fun serve(vararg files: Pair<String, String>): FieldOpsServer {
    val dir = Files.createTempDirectory("server")
    for ((name, text) in files) dir.resolve(name).toFile().apply { parentFile.mkdirs() }.writeText(text)
    return FieldOpsServer(dir).also {
        app.getSharedPreferences("settings", 0).edit().putString("server", it.url()).commit()
    }
}

fun version(code: Int) =
    "app/version.json" to """{"versionCode": $code, "versionName": "v$code", "url": "app.apk", "notes": "Notes $code"}"""

/** Opens MainActivity from the manifest's launcher entry, as Android does. */
fun launch(): ActivityController<MainActivity> {
    // WorkManager and FileProvider keep statics, which outlive each test's application.
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val start = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for up to five seconds; returns whether it did. */
fun idleUntil(done: () -> Boolean): Boolean {
    repeat(50) {
        idle()
        if (done()) return true
        Thread.sleep(100)
    }
    return false
}

/** Runs the main looper until the activity starts an intent with this action, and returns it. */
fun started(activity: Activity, action: String): Intent {
    var found: Intent? = null
    idleUntil {
        found = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }
        found != null
    }
    return found!!
}

/** Answers, as Android does, the permission that the activity asked for; returns its name. */
fun answerPermission(activity: Activity, granted: Boolean): String {
    val request = started(activity, ACTION_REQUEST_PERMISSIONS)
    val names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (granted) shadowOf(app).grantPermissions(*names)
    val results = Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (granted) 0 else -1 })
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, results)
    return names.single()
}
