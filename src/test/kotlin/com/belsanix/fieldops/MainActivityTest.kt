package com.belsanix.fieldops

import android.Manifest.permission.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.*
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.FieldOpsServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: FieldOpsServer
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.web)
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    private val start get() = server.url() + "/employee"

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun chooser(capture: Boolean, callback: ValueCallback<Array<Uri>>): Intent {
        chrome.onShowFileChooser(web, callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        if (capture && activity.checkSelfPermission(CAMERA) != 0) assertEquals(CAMERA, answerPermission(activity, false))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Before
    fun open() {
        server = serve()
        controller = launch()
        // Location for tracking, then notifications, as asked on start.
        answerPermission(activity, false)
        answerPermission(activity, false)
    }

    @Test
    fun startLoadsTheEmployeePageKeptOnRecreationAndTheOfflinePanelRetries() {
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("$start/jobs")
        controller.recreate()
        assertEquals("$start/jobs", shadowOf(web).lastLoadedUrl)

        val offline = activity.findViewById<View>(R.id.offline)
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "unreachable"
        }
        client.onReceivedError(web, request(start), error)
        assertEquals(View.VISIBLE, offline.visibility)

        web.loadUrl("about:blank")
        activity.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(start, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linksOnTheServerStayAndOthersOpenOutside() {
        assertFalse(client.shouldOverrideUrlLoading(web, request(server.url() + "/desk/jobs")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example.org/")))
        assertEquals("https://maps.example.org/", started(activity, Intent.ACTION_VIEW).dataString)
    }

    @Test
    fun afterEachPageTheCookieIsKeptScriptsRunAndTheSpinnerStops() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        CookieManager.getInstance().setCookie(start, "sid=7")
        swipe.isRefreshing = true
        client.onPageFinished(web, server.url() + "/desk/jobs?x=1")
        assertFalse(swipe.isRefreshing)
        assertTrue("width=" in shadowOf(web).lastEvaluatedJavascript)

        CookieManager.getInstance().removeAllCookies(null)
        for (page in listOf("/desk/cable/3", "/employee")) {
            client.onPageFinished(web, server.url() + page)
            assertTrue(page, "fieldops-unwrap" in shadowOf(web).lastEvaluatedJavascript)
        }
        assertEquals("sid=7", app.getSharedPreferences("tracking", 0).getString("cookie", null))
    }

    @Test
    fun fileUploadOffersGalleryAndCameraAndReturnsThePickOrNull() {
        var picked: Array<Uri>? = null
        var offer = chooser(capture = false) { picked = it }
        val gallery = offer.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        shadowOf(activity).receiveResult(offer, RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        assertArrayEquals(arrayOf(Uri.parse("content://media/7")), picked)

        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        offer = chooser(capture = true) { picked = it } // the camera permission is refused
        assertNull(offer.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(activity).receiveResult(offer, RESULT_CANCELED, null)
        assertNull(picked)

        shadowOf(app).grantPermissions(CAMERA)
        offer = chooser(capture = true) { picked = it }
        val capture = offer.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue("$photo", "$photo".startsWith("content://com.belsanix.fieldops.fileprovider/captures/"))
        shadowOf(activity).receiveResult(offer, RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), picked)
    }

    @Test
    fun pageLocationFollowsTheAppPermissionAndOnlyTheServerGetsTheHeldCamera() {
        var allowed: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt(server.url()) { _, allow, _ -> allowed = allow }
        assertEquals(ACCESS_FINE_LOCATION, answerPermission(activity, true))
        assertEquals(true, allowed)

        var granted = ""
        fun media(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.joinToString() }
            override fun deny() { granted = "denied" }
        }).also { idle() }
        media(server.url())
        assertEquals("denied", granted)
        shadowOf(app).grantPermissions(CAMERA)
        media("https://ads.example.org")
        assertEquals("denied", granted)
        media(server.url())
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted)
    }

    @Test
    fun downloadsGoToTheUpdaterOrOutside() {
        val files = serve("app/new.apk" to "APK").url()
        val downloads = shadowOf(web).downloadListener
        downloads.onDownloadStart("$files/app/new.apk", "", "", "", 3)
        assertEquals(app.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast())
        assertEquals("application/vnd.android.package-archive", started(activity, Intent.ACTION_VIEW).type)

        downloads.onDownloadStart("$files/app/gone.apk", "", "", "", 0)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_failed) })

        for (other in listOf("$files/report.pdf", "https://files.example.org/new.apk")) {
            downloads.onDownloadStart(other, "", "", "", 0)
            assertEquals(other, started(activity, Intent.ACTION_VIEW).dataString)
        }
    }

    @Test
    fun backGoesBackInThePageThenTwicePressedLeaves() {
        val back = activity.onBackPressedDispatcher
        shadowOf(web).setCanGoBack(true)
        back.onBackPressed()
        shadowOf(web).setCanGoBack(false)
        back.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(app.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startAsksForLocationAndNotificationsThenBackgroundLocationOncePerRun() {
        controller = launch()
        assertEquals(ACCESS_FINE_LOCATION, answerPermission(activity, true))
        assertEquals(POST_NOTIFICATIONS, answerPermission(activity, false))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        controller.pause().resume()
        val offers = ShadowDialog.getShownDialogs().filter { it.isShowing }
        (offers.single() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = started(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        assertEquals("package:com.belsanix.fieldops", settings.dataString)

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        shadowOf(app).checkActivities(true) // no Settings app to open
        launch()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.bg_loc_manual), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullToRefreshReloadsAndProgressShowsWhileLoading() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)
    }
}
