/*
 * Robolectric tests drive MainActivity through the launch helpers and check what it shows: visible
 * views, the WebView's last loaded URL and reload counts, toasts, started intents, saved
 * preferences and print job names. Page events are simulated by calling the installed
 * WebViewClient and WebChromeClient callbacks directly with a hand-built WebResourceRequest, and
 * page JavaScript calls are simulated by reflecting on the object registered as "AstroNative".
 * Server and branding choices persist in the "astro_tenant_branding" preferences, so a second
 * launch inside the same test reads what the first one saved. RecordingPrintManager keeps job
 * names in a static list that outlives each test.
 */
package com.valnotra.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.net.http.SslError
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

private const val HOST = "https://www.creditportal.example"

/** Robolectric has no print service: this one keeps the names of the jobs that reach PrintManager. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName
        return null
    }

    /**
     * Companion state is shared by every shadow instance and every test in the JVM, so a test that
     * counts jobs must clear it first.
     */
    companion object {
        val jobs = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Minimal main-frame GET request whose only varying part is the URL, for client callbacks that
     * take a WebResourceRequest instead of a string.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * performClick runs the listener the activity attached, the same path a tap takes.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The WebViewClient the activity installed, read through the shadow so its callbacks can be
     * called without a real page load.
     */
    private val MainActivity.client get() = web.webViewClient
    /**
     * The preference file where the app stores custom_host, brand_primary and brand_secondary.
     */
    private val MainActivity.prefs get() = getSharedPreferences("astro_tenant_branding", Activity.MODE_PRIVATE)

    /** Calls the page's `window.AstroNative.<method>(args)`. */
    private fun MainActivity.astroNative(method: String, vararg args: String) {
        // The same object page scripts reach as window.AstroNative.
        val bridge = web.getJavascriptInterface("AstroNative")
        // Takes the first public method with that name whatever its parameters, so args must match
        // that method's String parameters in number and order.
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    @Test
    fun launchLoadsDashboardOnlineAndOfflinePanelOffline() {
        // Right after setup the splash still covers the screen, the dashboard is already loading
        // and the camera permission has been requested; passSplash advances the clock seven
        // seconds, after which the splash is gone.
        val activity = launch().get()
        assertTrue(activity.shows(R.id.splashOverlay))
        assertEquals("$HOST/dashboard", activity.web.lastLoadedUrl)
        assertTrue(android.Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        passSplash()
        assertFalse(activity.shows(R.id.splashOverlay))

        // launch sets connectivity before building, so this activity starts with no internet:
        // offline panel shown, WebView hidden and nothing loaded.
        val offline = launch(online = false).get()
        assertTrue(offline.shows(R.id.offlineLayout))
        assertFalse(offline.shows(R.id.webView))
        assertNull(offline.web.lastLoadedUrl)
    }

    @Test
    fun deepLinkLoadsItsUrlAndOtherHostsAreIgnored() {
        assertEquals("$HOST/credits/7", launch("$HOST/credits/7").get().web.lastLoadedUrl)
        // The real host appears only in the query string; the activity is built directly rather
        // than through manifest resolution, and the app falls back to the dashboard instead of
        // loading it.
        val foreign = Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/credits/7?from=www.creditportal.example"))
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, foreign).setup().get()
        assertEquals("$HOST/dashboard", activity.web.lastLoadedUrl)
    }

    @Test
    fun loadErrorShowsOfflinePanelWhoseButtonsReloadTheDashboard() {
        val activity = launch().get()
        // Started, failed, finished: the offline panel must survive the later onPageFinished.
        activity.client.onPageStarted(activity.webView, "$HOST/credits", null)
        activity.client.onReceivedError(activity.webView, request("$HOST/credits"), null)
        activity.client.onPageFinished(activity.webView, "$HOST/credits")
        assertTrue(activity.shows(R.id.offlineLayout))
        assertFalse(activity.shows(R.id.webView))

        // From the offline panel, the HTTP button loads the dashboard over http, hides the panel
        // and flips the badge.
        activity.click(R.id.btnSwitchHttp)
        assertEquals("http://www.creditportal.example/dashboard", activity.web.lastLoadedUrl)
        assertFalse(activity.shows(R.id.offlineLayout))
        assertEquals("🌐 HTTP", activity.text(R.id.btnProtocolBadge))

        // A second error brings the panel back; Retry then loads the https dashboard, so it also
        // returns from the HTTP switch.
        activity.client.onReceivedError(activity.webView, request("$HOST/credits"), null)
        activity.click(R.id.btnRetry)
        assertEquals("$HOST/dashboard", activity.web.lastLoadedUrl)
        assertTrue(activity.shows(R.id.webView))
    }

    @Test
    fun withoutNetworkTheOfflinePanelStaysAndButtonsOnlyToast() {
        // With no internet both panel buttons only toast; the toast is reset in between so the
        // second assertion proves a fresh toast. A tab and the top reload then load nothing and
        // reload nothing.
        val activity = launch(online = false).get()
        activity.click(R.id.btnRetry)
        assertEquals("Aún no se detecta conexión a internet", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        activity.click(R.id.btnSwitchHttp)
        assertEquals("Aún no se detecta conexión a internet", ShadowToast.getTextOfLatestToast())

        activity.click(R.id.navCredits)
        activity.click(R.id.btnReloadTop)
        assertTrue(activity.shows(R.id.offlineLayout))
        assertNull(activity.web.lastLoadedUrl)
        assertEquals(0, activity.web.reloadInvocations)
    }

    @Test
    fun protocolBadgeTogglesSchemeAndFollowsPageStart() {
        val activity = launch().get()
        // Tapping the badge reloads the current path over http and turns the badge to HTTP in
        // #FBBF24.
        activity.click(R.id.btnProtocolBadge)
        assertEquals("http://www.creditportal.example/dashboard", activity.web.lastLoadedUrl)
        assertEquals("🌐 HTTP", activity.text(R.id.btnProtocolBadge))
        assertEquals(Color.parseColor("#FBBF24"), activity.findViewById<TextView>(R.id.btnProtocolBadge).currentTextColor)

        // A started https page resets the badge to HTTPS in #38BDF8, so the badge follows each
        // page's scheme, not only the toggle.
        activity.client.onPageStarted(activity.webView, "$HOST/payments", null)
        assertEquals("🔒 HTTPS", activity.text(R.id.btnProtocolBadge))
        assertEquals(Color.parseColor("#38BDF8"), activity.findViewById<TextView>(R.id.btnProtocolBadge).currentTextColor)
    }

    /**
     * Long-pressing the badge opens an AlertDialog whose custom frame holds the EditText; idling
     * the main looper runs work posted by the OK button before callers assert.
     */
    private fun MainActivity.saveServer(entry: String) {
        findViewById<View>(R.id.btnProtocolBadge).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(entry)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun serverSettingIsSavedLoadedAndKeptAcrossRestart() {
        val activity = launch().get()
        activity.saveServer(" https://demo.example.com/ ")
        assertEquals("https://demo.example.com/dashboard", activity.web.lastLoadedUrl)
        assertEquals("demo.example.com", activity.prefs.getString("custom_host", null))
        assertEquals("https://demo.example.com/dashboard", launch().get().web.lastLoadedUrl)
    }

    @Test
    fun blankServerEntryChangesNothing() {
        val activity = launch().get()
        // A whitespace-only entry loads nothing new and stores no host.
        activity.saveServer("  ")
        assertEquals("$HOST/dashboard", activity.web.lastLoadedUrl)
        assertNull(activity.prefs.getString("custom_host", null))
    }

    @Test
    fun tabLoadsItsPathAndIsHighlighted() {
        val activity = launch().get()
        // A tab loads its path and marks its label #2563EB in bold while the other labels stay
        // #64748B.
        activity.click(R.id.navCustomers)
        assertEquals("$HOST/customers", activity.web.lastLoadedUrl)
        val label = activity.findViewById<TextView>(R.id.tvLabelCustomers)
        assertEquals(Color.parseColor("#2563EB"), label.currentTextColor)
        assertEquals(Typeface.DEFAULT_BOLD, label.typeface)
        assertEquals(Color.parseColor("#64748B"), activity.findViewById<TextView>(R.id.tvLabelDashboard).currentTextColor)
    }

    @Test
    fun bottomBarIsHiddenOnLoginAndShownAgainAfter() {
        val activity = launch().get()
        // Only the login page hides the bottom bar; the next started page shows it again.
        activity.client.onPageStarted(activity.webView, "$HOST/login", null)
        assertFalse(activity.shows(R.id.bottomNavBar))
        activity.client.onPageStarted(activity.webView, "$HOST/routes", null)
        assertTrue(activity.shows(R.id.bottomNavBar))
    }

    @Test
    fun pageHeaderShowsUrlAndTitleAndEndsProgress() {
        val activity = launch().get()
        // Progress goes straight to the ProgressBar.
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        activity.client.onPageStarted(activity.webView, "$HOST/credits/7", null)
        assertEquals("www.creditportal.example/credits/7", activity.text(R.id.tvHeaderSubtitle))

        // onPageFinished reads the title from the WebView it is given; "Créditos | Financiera Sol"
        // yields the header "Créditos", the part before " | ". Finishing also hides the progress
        // bar, stops the swipe spinner and evaluates script on that page that calls
        // AstroNative.onBrandingUpdated.
        val page = object : WebView(activity) { override fun getTitle() = "Créditos | Financiera Sol" }
        activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        activity.client.onPageFinished(page, "$HOST/credits/7")
        assertEquals("Créditos", activity.text(R.id.tvHeaderTitle))
        assertFalse(activity.shows(R.id.progressBar))
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("AstroNative.onBrandingUpdated"))
    }

    @Test
    fun tenantBrandingIsAppliedAndRestoredOnNextLaunch() {
        val activity = launch().get()
        // Arguments are primary color, secondary color, theme and name; with "dark" the status bar
        // becomes #060A14 and the progress tint takes the primary color. The next launch restores
        // the name, and a selected tab uses the saved primary.
        activity.astroNative("onBrandingUpdated", "#10B981", "#059669", "dark", "Financiera Sol")
        assertEquals("Financiera Sol", activity.text(R.id.tvHeaderTitle))
        assertEquals(Color.parseColor("#060A14"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#10B981"), activity.findViewById<ProgressBar>(R.id.progressBar).progressTintList!!.defaultColor)

        val next = launch().get()
        assertEquals("Financiera Sol", next.text(R.id.tvHeaderTitle))
        next.click(R.id.navRoutes)
        assertEquals(Color.parseColor("#10B981"), next.findViewById<TextView>(R.id.tvLabelRoutes).currentTextColor)
    }

    @Test
    fun colorsThatAreNoColorsFallBackToDefaults() {
        val activity = launch().get()
        // "rgb(16,185,129)" and "#fff" are replaced by the defaults #2563EB and #1D4ED8 before
        // saving; with "light" the status bar takes the default primary, and the name is still
        // applied.
        activity.astroNative("onBrandingUpdated", "rgb(16,185,129)", "#fff", "light", "Financiera Sol")
        assertEquals("#2563EB", activity.prefs.getString("brand_primary", null))
        assertEquals("#1D4ED8", activity.prefs.getString("brand_secondary", null))
        assertEquals(Color.parseColor("#2563EB"), activity.window.statusBarColor)
        assertEquals("Financiera Sol", activity.text(R.id.tvHeaderTitle))
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun printButtonAndPagePrintStartPrintJobs() {
        // The list is static, so jobs from earlier tests would otherwise be counted.
        RecordingPrintManager.jobs.clear()
        val activity = launch().get()
        // The toolbar button and the bridge call each start one job named
        // "Astro-Credit_Comprobante_" followed by digits.
        activity.click(R.id.btnPrintPage)
        activity.astroNative("printCurrentPage")
        assertEquals(2, RecordingPrintManager.jobs.size)
        assertTrue(RecordingPrintManager.jobs.all { it.matches(Regex("Astro-Credit_Comprobante_\\d+")) })
    }

    @Test
    fun pageToastIsShown() {
        // The bridge shows the page's text unchanged.
        launch().get().astroNative("showToast", "Pago registrado")
        assertEquals("Pago registrado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun outsideLinksOpenTheirAppsAndOtherUrlsStay() {
        val activity = launch().get()
        // Each outside link maps to the intent action it should start: wa.me and map links VIEW,
        // tel DIAL, mailto SENDTO.
        val links = mapOf(
            "https://wa.me/573001234567" to Intent.ACTION_VIEW,
            "tel:+573001234567" to Intent.ACTION_DIAL,
            "mailto:cobros@creditportal.example" to Intent.ACTION_SENDTO,
            "geo:4.6,-74.08" to Intent.ACTION_VIEW,
            "waze://?ll=4.6,-74.08" to Intent.ACTION_VIEW
        )
        for ((url, action) in links) {
            // True means the WebView does not load the URL; the started intent carries it
            // unchanged as data. A URL on the app's own host returns false and stays in the
            // WebView.
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(url, started.dataString)
        }
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request("$HOST/customers/3")))
    }

    @Test
    fun outsideLinkWithoutAppToasts() {
        val activity = launch().get()
        // Makes startActivity fail when no app resolves the intent; the app answers with a toast
        // while still claiming the URL.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://wa.me/573001234567")))
        assertEquals("WhatsApp no está instalado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reloadButtonAndSwipeReloadThePage() {
        val activity = launch().get()
        // One reload comes from the button, one from the swipe listener, read from
        // SwipeRefreshLayout's private mListener field because the class offers no getter.
        activity.click(R.id.btnReloadTop)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, activity.web.reloadInvocations)
    }

    @Test
    fun fileChooserHandsPhotoOrPickedFilesBackAndNullOnCancel() {
        val activity = launch().get()
        // Starts as an empty array, not null, so the final assertNull proves cancel handed back
        // null.
        var handed: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { handed = it }
        val chrome = activity.webView.webChromeClient!!

        // The chooser offers a camera intent first, whose output Uri comes from the app's
        // FileProvider authority; an OK result with empty data hands back that photo Uri.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null))
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.valnotra.app.fileprovider", photo.authority)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent())
        assertArrayEquals(arrayOf(photo), handed)

        // Results for later requests are delivered against the first chooser intent; two ClipData
        // items come back as two Uris in order.
        chrome.onShowFileChooser(activity.webView, callback, null)
        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(picked.toTypedArray(), handed)

        // Cancelling hands the callback null.
        chrome.onShowFileChooser(activity.webView, callback, null)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(handed)
    }

    @Test
    fun downloadIsQueuedWithCookiesAndUserAgent() {
        val activity = launch().get()
        val url = "$HOST/payments/9/receipt"
        // The cookie is set for the download URL before the listener fires; exactly one request is
        // queued, carrying that Cookie and the given User-Agent, and the toast names the file from
        // Content-Disposition.
        CookieManager.getInstance().setCookie(url, "sid=abc")
        activity.web.downloadListener.onDownloadStart(url, "UA/1", "attachment; filename=\"recibo.pdf\"", "application/pdf", 10)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        // Queries the DownloadManager for the id of that single queued request.
        val id = activity.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
            .apply { moveToFirst() }.run { getLong(getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val headers = shadowOf(dm.getRequest(id)).requestHeaders
        assertTrue(Pair("Cookie", "sid=abc") in headers && Pair("User-Agent", "UA/1") in headers)
        assertEquals("Descargando: recibo.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksHistoryThenLeavesAndSslGeolocationCookiesAreHandled() {
        // Cookies are switched off before launch, so the last assertion shows the activity turns
        // them back on.
        CookieManager.getInstance().setAcceptCookie(false)
        val activity = launch().get()
        // With history, Back goes back once and the activity stays; without history, Back finishes
        // it.
        activity.web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        var cancelled = false
        // The client cancels the SSL error, even with a null SslError.
        activity.client.onReceivedSslError(activity.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null as SslError?)
        assertTrue(cancelled)

        var granted: List<Any?> = emptyList()
        // Geolocation is granted to the app's own origin without retaining the choice and denied
        // to any other origin.
        activity.webView.webChromeClient!!.onGeolocationPermissionsShowPrompt(HOST) { origin, allow, retain -> granted = listOf(origin, allow, retain) }
        assertEquals(listOf(HOST, true, false), granted)
        activity.webView.webChromeClient!!.onGeolocationPermissionsShowPrompt("https://other.example") { origin, allow, retain -> granted = listOf(origin, allow, retain) }
        assertEquals(listOf("https://other.example", false, false), granted)

        assertTrue(CookieManager.getInstance().acceptCookie())
    }
}
