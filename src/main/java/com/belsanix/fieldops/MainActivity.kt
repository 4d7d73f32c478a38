/*
 * Wraps a server-hosted web app in a WebView and gives the page the native features it cannot
 * reach on its own. onCreate sets up cookies and settings, a WebViewClient that keeps same-host
 * links inside the app and injects layout scripts after each load, and a WebChromeClient that
 * routes file inputs, geolocation and camera requests through activity-result launchers. Fields
 * such as fileCallback, cameraOutput and pendingGeoCallback hold the page's pending answer until
 * the matching launcher returns. On every finished load the session cookie is copied to shared
 * preferences for the tracking service. Update checks and downloads run on plain threads and
 * switch back to the UI thread before touching any view.
 */
package com.belsanix.fieldops

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.belsanix.fieldops.databinding.ActivityMainBinding
import java.io.File

/**
 * Hosts the field-ops web app in a WebView. The native shell handles photo and file
 * uploads, location tracking, app updates and the offline screen.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate and used by nearly every other method, so none of them may run before
     * onCreate has set it.
     */
    private lateinit var ui: ActivityMainBinding

    /**
     * Evaluated on first access, which happens only after the activity exists, so `this` is a
     * usable Context for Server.url.
     */
    private val startUrl by lazy { "${Server.url(this)}/employee" }
    /**
     * Compared by exact string equality in navigation, camera-permission and APK-download checks,
     * so a subdomain of the server counts as a foreign host.
     */
    private val host by lazy { Uri.parse(startUrl).host }

    /**
     * The page's pending file-input callback; each path that takes it out of this field answers
     * it, either with URIs or with null.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Injected after every page load: known table wrappers overflow into the page
    // instead of scrolling on their own, so tables flow down like normal content.
    companion object {
        /**
         * The style element carries a fixed id, so running the script again on the same document
         * returns early and adds no second copy.
         */
        private const val UNWRAP_TABLES = """
            (function () {
              var ID = 'fieldops-unwrap';
              if (document.getElementById(ID)) return;
              var s = document.createElement('style');
              s.id = ID;
              s.textContent =
                '.dt-scroll, .sn-tablewrap, .rq-scroll { overflow: visible !important; }';
              (document.head || document.documentElement).appendChild(s);
            })();
        """
        /**
         * Sets the viewport width to BASE at once, then refits after 400 ms and 1500 ms as content
         * arrives: a scrollWidth of 1820 gives width=1820, while 900 keeps 1400. It has no id
         * guard, so each injection reapplies it.
         */
        private const val WIDE_VIEWPORT = """
            (function () {
              var BASE = 1400;
              function meta() {
                var m = document.querySelector('meta[name=viewport]');
                if (!m) {
                  m = document.createElement('meta');
                  m.setAttribute('name', 'viewport');
                  (document.head || document.documentElement).appendChild(m);
                }
                return m;
              }
              function apply(w) {
                meta().setAttribute('content', 'width=' + Math.round(w) + ', initial-scale=1');
              }
              function fit() {
                /* scrollWidth grows with whatever the page actually contains,
                   so a table wider than the base width widens the viewport
                   rather than keeping its own scrollbar. */
                var w = Math.max(BASE, document.documentElement.scrollWidth || 0);
                apply(w);
              }
              apply(BASE);
              setTimeout(fit, 400);
              setTimeout(fit, 1500);
            })();
        """

        /** Desk pages (other than cable and employee ones) get the wide viewport. */
        private fun isDeskPage(url: String): Boolean {
            // Query and fragment are cut first, so "/employee?from=/desk" leaves "/employee" and
            // returns false. The checks are substring matches anywhere in the path:
            // "/desk/reports" is true and "/desk/cable/list" is false.
            val path = url.substringBefore('?').substringBefore('#')
            return "/desk" in path && "/desk/cable" !in path && "/employee" !in path
        }
    }

    /**
     * FileProvider URI that the camera writes into; openChooser sets it only when a camera app
     * resolves, and filePicker reads it and then clears it.
     */
    private var cameraOutput: Uri? = null

    /** Hands whatever the user picked (camera or gallery) back to the page. */
    private val filePicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = fileCallback ?: return@registerForActivityResult
            // Cleared before answering so nothing else, such as the null answer in
            // onShowFileChooser, can invoke the same callback a second time.
            fileCallback = null
            val results: Array<Uri>? =
                if (result.resultCode != RESULT_OK) {
                    null
                } else {
                    // A gallery pick returns its URI in data; a camera capture that uses
                    // EXTRA_OUTPUT usually returns no data, so the prepared output URI is used
                    // instead. A cancel or any non-OK result answers null.
                    val data: Uri? = result.data?.data
                    when {
                        data != null -> arrayOf(data)
                        cameraOutput != null -> arrayOf(cameraOutput!!)
                        else -> null
                    }
                }
            cb.onReceiveValue(results)
            // Reset so a later gallery-only pick never picks up a stale capture URI.
            cameraOutput = null
        }

    private val askCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Whether or not it was granted, still offer the picker — the gallery needs
            // no permission at all.
            openChooser(withCamera = granted)
        }

    // --- Location for the page's own geolocation requests -------------------------
    private var pendingGeoOrigin: String? = null
    /**
     * Held only while the system location dialog is open; askLocation answers it and clears both
     * fields.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    /**
     * Passing retain=false means the WebView does not remember the answer, so the next request
     * from the page comes back through onGeolocationPermissionsShowPrompt and checks the app
     * permission again.
     */
    private val askLocation =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingGeoCallback?.invoke(pendingGeoOrigin, granted, /*retain*/ false)
            pendingGeoCallback = null
            pendingGeoOrigin = null
        }

    // --- Location for the background tracking service -----------------------------
    private val askLocationForTracking =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startTrackingIfAllowed()
            // Runs whether or not location was granted, so the notification request follows the
            // location answer instead of competing with it.
            askNotificationsIfMissing()
        }

    /**
     * The result is ignored; a denial only leaves notifications off.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best effort */ }

    /**
     * An instance field, so it resets only when the activity is recreated.
     */
    private var bgPromptedThisRun = false

    /**
     * Time in milliseconds of the back press that last showed the exit toast.
     */
    private var lastBackPress = 0L

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityMainBinding.inflate(layoutInflater)
        setContentView(ui.root)

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, which is why the view is passed in.
            setAcceptThirdPartyCookies(ui.web, true)
        }

        ui.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Appends the app token to the WebView's default agent rather than replacing it.
            userAgentString = "$userAgentString BelsaNixFieldOps/1.1.4"
            // Fixes text scaling at 100 percent, so the system font-size setting does not enlarge
            // page text.
            textZoom = 100
        }

        ui.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                // Returning false lets the WebView load the URL itself. Returning true cancels the
                // in-app load after handing the link to another app. If no app can open it, the
                // exception is swallowed and the page stays where it was.
                return if (uri.host == host) {
                    false // stay in the app
                } else {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: Exception) {
                    }
                    true
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Every finished load stops the pull-to-refresh spinner, refreshes the stored
                // cookie and injects the table script. Only desk pages also get the wide viewport.
                ui.swipe.isRefreshing = false
                // Write the cookies to disk right away.
                CookieManager.getInstance().flush()
                saveCookieForService()
                view.evaluateJavascript(UNWRAP_TABLES, null)
                if (isDeskPage(url)) view.evaluateJavascript(WIDE_VIEWPORT, null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed images or scripts are ignored; only a failed top-level document swaps in
                // the offline screen.
                if (request.isForMainFrame) showOffline(true)
            }
        }

        ui.web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                ui.progress.progress = newProgress
                // The bar shows only for 1 to 99, so both 0 and 100 hide it.
                ui.progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            // <input type=file> on the site lands here.
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Any earlier request still waiting is answered with null before it is replaced,
                // so the WebView is not left holding an unanswered callback.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback

                // True when the page's file input carries the capture attribute.
                val wantsCamera = params.isCaptureEnabled
                if (wantsCamera && ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    askCamera.launch(Manifest.permission.CAMERA)
                } else {
                    openChooser(wantsCamera)
                }
                // Returning true tells the WebView the app will answer the callback itself,
                // through filePicker or the null path in openChooser.
                return true
            }

            // The page asks for its position; answer with the app's own location
            // permission, requesting it first if needed.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Only fine location is checked and requested.
                val granted = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    callback.invoke(origin, true, false)
                } else {
                    pendingGeoOrigin = origin
                    pendingGeoCallback = callback
                    askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }

            // Camera/mic permission requests surfaced by WebRTC or getUserMedia: the camera
            // alone, for the app's own server, while the app holds it.
            override fun onPermissionRequest(request: PermissionRequest) {
                // Example: a request for video and audio from the app's host, with CAMERA granted,
                // grants only video. An audio-only request, or any request from another host,
                // filters down to empty and is denied. The answer is posted to the UI thread.
                val camera = request.origin.host == host && ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                val allowed = request.resources.filter { camera && it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                runOnUiThread { if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray()) }
            }
        }

        // APK links on the app's own server are downloaded here and handed to the system
        // installer; any other download is opened outside the app.
        ui.web.setDownloadListener { url, _, _, _, _ ->
            if (url.contains(".apk", ignoreCase = true) && Uri.parse(url).host == host) {
                // The APK is fetched on a background thread; the result is handled back on the UI
                // thread, where install starts or a failure toast is shown.
                Toast.makeText(
                    this, R.string.update_downloading,
                    Toast.LENGTH_SHORT
                ).show()
                Thread {
                    val file = Updates.download(this, url)
                    runOnUiThread {
                        if (file != null) Updates.install(this, file)
                        else Toast.makeText(
                            this, R.string.update_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }.start()
            } else {
                // Anything else goes to the system, as a browser would.
                try {
                    // This throws when no app handles the URL; the exception is swallowed and
                    // nothing happens.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {
                }
            }
        }

        // The spinner this starts is stopped by onPageFinished or by showOffline.
        ui.swipe.setOnRefreshListener { ui.web.reload() }
        ui.retry.setOnClickListener {
            showOffline(false)
            // Loads startUrl instead of reloading, so a retry always starts again from the entry
            // page.
            ui.web.loadUrl(startUrl)
        }

        // Walks WebView history first. Otherwise a press at 0 ms shows the toast, a press at 1500
        // ms exits, and one at 2500 ms would show the toast again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (ui.web.canGoBack()) {
                    ui.web.goBack()
                } else {
                    // A second back press within two seconds exits.
                    val now = System.currentTimeMillis()
                    if (now - lastBackPress < 2000) {
                        // Disabling this callback makes the dispatcher fall through to the default
                        // handling, which closes the activity, instead of calling this method
                        // again. It is re-enabled in case the activity survives.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    } else {
                        lastBackPress = now
                        Toast.makeText(this@MainActivity, R.string.exit_confirm, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        // restoreState returns null when nothing could be restored, so both a fresh start and a
        // failed restore load startUrl.
        if (savedInstanceState == null || ui.web.restoreState(savedInstanceState) == null) ui.web.loadUrl(startUrl)

        // Schedule background update checks and start location tracking.
        UpdateWorker.schedule(this)
        // When location is not granted, this launches the location request, and notifications are
        // asked later from askLocationForTracking.
        startTrackingIfAllowed()
        // Android takes one permission request at a time: a location request asks next when answered.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) askNotificationsIfMissing()

        maybeOfferUpdate()
    }

    private fun askNotificationsIfMissing() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * When a check is due, looks for a newer version and asks the user before
     * downloading it. Stays silent when there's nothing new or the version was skipped.
     */
    private fun maybeOfferUpdate() {
        // markChecked runs only after check returns a result, so a failed check leaves the app due
        // and it tries again on the next launch.
        if (!Updates.dueForCheck(this)) return
        Thread {
            val found = Updates.check(this) ?: return@Thread
            Updates.markChecked(this)
            // A skipped version still counts as checked, so the user is not asked again until the
            // next check is due.
            if (Updates.isSkipped(this, found.versionCode)) return@Thread
            runOnUiThread {
                // The thread may finish after the user has left; no dialog is built for an
                // activity that is finishing or destroyed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Blank release notes fall back to the generic dialog body.
                val notes = found.notes.ifBlank { getString(R.string.update_dialog_body) }
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.update_dialog_title, found.versionName))
                    .setMessage(notes)
                    .setPositiveButton(R.string.update_now) { _, _ -> runUpdate(found) }
                    .setNegativeButton(R.string.update_later, null)
                    .setNeutralButton(R.string.update_skip) { _, _ ->
                        Updates.skip(this, found.versionCode)
                    }
                    .show()
            }
        }.start()
    }

    /**
     * Same download-then-install flow as the download listener, but it also skips the UI work if
     * the activity has gone.
     */
    private fun runUpdate(found: Updates.Available) {
        Toast.makeText(
            this, R.string.update_downloading, Toast.LENGTH_SHORT
        ).show()
        Thread {
            val file = Updates.download(this, found.url)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (file == null) {
                    Toast.makeText(
                        this, R.string.update_failed, Toast.LENGTH_LONG
                    ).show()
                } else {
                    Updates.install(this, file)
                }
            }
        }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this latest intent rather than the one that first
        // launched the activity.
        setIntent(intent)
        if (intent.getBooleanExtra("enableLocation", false)) startTrackingIfAllowed()
    }

    override fun onResume() {
        super.onResume()
        // The user may have just come back from granting the permission.
        LocationNudge.refresh(this)
        // Runs on each resume, so a permission granted in Settings takes effect as soon as the
        // user returns. On API 29 and later, background location is checked separately and may
        // show the settings dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            LocationService.start(this)
            // Background location is separate from foreground location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) offerBackgroundLocation()
        }
    }

    /**
     * Without fine location this only launches the request; askLocationForTracking calls back here
     * once it is granted.
     */
    private fun startTrackingIfAllowed() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (fine) {
            LocationService.start(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) offerBackgroundLocation()
        } else {
            askLocationForTracking.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /** Points the user to the app's settings page to allow background location. */
    private fun offerBackgroundLocation() {
        // Only ever ask once per run. onResume fires on every return to the app.
        if (bgPromptedThisRun) return
        // Set before the dialog shows, so repeated resumes while it is open do not stack a second
        // copy.
        bgPromptedThisRun = true

        AlertDialog.Builder(this)
            .setTitle(R.string.bg_loc_title)
            .setMessage(R.string.bg_loc_body)
            .setPositiveButton(R.string.bg_loc_open) { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                } catch (e: Exception) {
                    // Shown when no settings screen can be opened; the toast text asks the user to
                    // allow it manually.
                    Toast.makeText(
                        this, R.string.bg_loc_manual, Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /**
     * The gallery intent limits picks to openable images. The camera is offered as an extra
     * chooser entry only when requested and when some app can take the capture.
     */
    private fun openChooser(withCamera: Boolean) {
        val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        val extra = if (withCamera) {
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (capture.resolveActivity(packageManager) != null) {
                // The camera needs somewhere to write the full-size photo.
                val dir = File(cacheDir, "captures").apply { mkdirs() }
                // The file name is stamped with the current time in milliseconds, and mkdirs does
                // nothing if the folder already exists.
                val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
                // getUriForFile throws unless a FileProvider with this authority is declared and
                // its paths cover cache/captures.
                cameraOutput = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput)
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                capture
            } else null
        } else null

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, gallery)
            if (extra != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(extra))
        }

        // If the chooser cannot launch, the page's callback is answered with null so its file
        // input still works next time.
        try {
            filePicker.launch(chooser)
        } catch (e: Exception) {
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    private fun showOffline(show: Boolean) {
        // The offline view and the WebView's swipe container are swapped so only one is visible at
        // a time.
        ui.offline.visibility = if (show) View.VISIBLE else View.GONE
        ui.swipe.visibility = if (show) View.GONE else View.VISIBLE
        ui.swipe.isRefreshing = false
    }

    /** Copies the site's cookie header into the store the tracking service reads. */
    private fun saveCookieForService() {
        // getCookie gives the Cookie header string for startUrl, or null when there is none; any
        // exception is treated as null too.
        val header = try {
            CookieManager.getInstance().getCookie(startUrl)
        } catch (_: Exception) {
            null
        }
        // Never overwrite a stored cookie with nothing.
        if (!header.isNullOrBlank()) {
            // apply writes asynchronously. The "tracking" file and the "cookie" key are the names
            // the tracking side must read.
            getSharedPreferences("tracking", Context.MODE_PRIVATE)
                .edit().putString("cookie", header).apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the back/forward list in the bundle so onCreate can restore it through
        // restoreState.
        ui.web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // CookieManager writes lazily; persist the session before going to the background.
        CookieManager.getInstance().flush()
    }
}
