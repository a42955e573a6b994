/*
 * Hosts a web portal inside a WebView and wraps it in a native header, a bottom tab bar, a splash
 * overlay and an offline panel. onCreate binds the views, restores the saved branding and server
 * host, and sets up cookies and the WebView. It then loads a deep link or the dashboard URL built
 * from useHttps and hostDomain. The WebViewClient callbacks drive the shared state: onPageStarted
 * syncs the protocol flag and header, onReceivedError and onPageFinished switch the offline panel
 * through mainFrameLoadFailed, and onPageFinished injects a script that sends the page's brand
 * colours back through the AstroNative bridge to applyTenantBranding. Branding and the host share
 * one SharedPreferences file, written by applyTenantBranding and the server dialog and read at
 * startup, while uploads, downloads, printing and external links are handed to system activities
 * and services.
 */
package com.valnotra.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single activity in which most methods touch the lateinit views, so bindViews must run before
 * anything that reads them.
 */
class MainActivity : AppCompatActivity() {

    // Network & WebView Views
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var offlineLayout: View
    private lateinit var splashOverlay: RelativeLayout

    // Top Executive Header Bar Views
    private lateinit var topExecutiveBar: LinearLayout
    private lateinit var tvHeaderTitle: TextView
    private lateinit var tvHeaderSubtitle: TextView
    private lateinit var btnProtocolBadge: TextView
    private lateinit var btnPrintPage: TextView
    private lateinit var btnReloadTop: TextView
    private lateinit var btnRetry: Button
    private lateinit var btnSwitchHttp: Button

    // Bottom Adaptive Navigation Tab Views
    private lateinit var bottomNavBar: LinearLayout
    private lateinit var navDashboard: LinearLayout
    private lateinit var navCustomers: LinearLayout
    private lateinit var navCredits: LinearLayout
    private lateinit var navPayments: LinearLayout
    private lateinit var navRoutes: LinearLayout

    private lateinit var tvIconDashboard: TextView
    private lateinit var tvLabelDashboard: TextView
    private lateinit var tvIconCustomers: TextView
    private lateinit var tvLabelCustomers: TextView
    private lateinit var tvIconCredits: TextView
    private lateinit var tvLabelCredits: TextView
    private lateinit var tvIconPayments: TextView
    private lateinit var tvLabelPayments: TextView
    private lateinit var tvIconRoutes: TextView
    private lateinit var tvLabelRoutes: TextView

    // State & SaaS Dynamic Server Parameters
    private var hostDomain: String = "www.creditportal.example"
    /**
     * Follows the scheme of the page that is loading. onPageStarted overwrites it from each
     * started URL, so a redirect from https to http flips it to false even without a badge tap.
     */
    private var useHttps: Boolean = true
    private var hasAttemptedHttpFallback: Boolean = false
    /**
     * Becomes true when the splash fade begins. From then on hideSplashOverlay schedules nothing
     * more.
     */
    private var isFirstLoadComplete: Boolean = false
    /**
     * Set by onReceivedError for a main-frame failure and cleared at each onPageStarted.
     * onPageFinished reads it to decide whether the offline panel stays up.
     */
    private var mainFrameLoadFailed: Boolean = false
    /**
     * Together with splashMinDurationMs, this keeps the splash on screen for at least that long
     * after activity creation.
     */
    private var splashStartTime: Long = 0L
    private val splashMinDurationMs: Long = 3000L // Forzar visibilidad de 3 segundos

    // Multi-Tenant Dynamic Branding Configuration State
    private var activePrimaryColor: Int = Color.parseColor("#2563EB")
    /**
     * The colours and the theme flag below change only in applyTenantBranding. The tab highlighter
     * and the bar painters read them.
     */
    private var activeSecondaryColor: Int = Color.parseColor("#1D4ED8")
    private var isCurrentDarkTheme: Boolean = false
    private var currentTenantName: String = "Astro-Credit"

    private fun getCurrentBaseUrl(): String {
        val proto = if (useHttps) "https://" else "http://"
        return "$proto$hostDomain"
    }

    private fun getDashboardUrl(): String = "${getCurrentBaseUrl()}/dashboard"

    // Solo http(s) hacia el servidor configurado (o localhost) cuenta como portal propio
    private fun isPortalUrl(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) return false
        return uri.host.equals(Uri.parse(getCurrentBaseUrl()).host, true) || uri.host.equals("localhost", true)
    }

    // File System Upload Handling
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the camera file created in onShowFileChooser. It is the last-resort result
     * when the chooser returns no data, and it is cleared after every result.
     */
    private var cameraPhotoUri: Uri? = null

    // ActivityResultLauncher modern para selección de archivos (Cámara/Docs/Galería)
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A single pick arrives as dataString and a multi-selection as clipData. A camera
            // capture written to EXTRA_OUTPUT usually returns neither, so cameraPhotoUri is tried
            // last. With RESULT_OK but none of the three, null is passed, the same as a cancel.
            // Both fields are then cleared so a later result cannot reach an old callback.
            val data = result.data
            var results: Array<Uri>? = null
            val dataString = data?.dataString
            val clipData = data?.clipData
            if (dataString != null) {
                results = arrayOf(Uri.parse(dataString))
            } else if (clipData != null) {
                results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
            } else if (cameraPhotoUri != null) {
                results = arrayOf(cameraPhotoUri!!)
            }
            fileUploadCallback?.onReceiveValue(results)
        } else {
            fileUploadCallback?.onReceiveValue(null)
        }
        fileUploadCallback = null
        cameraPhotoUri = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Recorded before any load, so the minimum splash time counts from creation.
        splashStartTime = System.currentTimeMillis()

        // Order matters here. applyTenantBranding, called inside loadPersistedBranding, writes to
        // bound views and reads webView.url, and setupCookies passes webView, so views are bound
        // first. The saved host is also restored before any URL is built.
        bindViews()
        loadPersistedBranding()
        requestAppPermissions()
        setupCookies()
        setupWebView()
        setupListeners()

        updateProtocolBadge()

        // A deep link is used only when isPortalUrl accepts it. Any other launch URI falls back to
        // the dashboard of the configured host.
        val deepLinkUrl = intent?.data?.toString()
        val targetUrl = if (deepLinkUrl != null && isPortalUrl(deepLinkUrl)) {
            deepLinkUrl
        } else {
            getDashboardUrl()
        }

        // Without a network nothing loads. The splash still waits out its minimum time before the
        // offline panel shows through.
        if (isNetworkAvailable()) {
            webView.loadUrl(targetUrl)
        } else {
            // Sin red: ocultar el splash tras el tiempo mínimo y mostrar el panel de Offline
            hideSplashOverlay()
            showOfflineView()
        }

        // Temporizador extendido de seguridad: forzar ocultamiento del Splash a los 3 segundos netos
        Handler(Looper.getMainLooper()).postDelayed({
            hideSplashOverlay()
        }, splashMinDurationMs)
    }

    private fun bindViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        offlineLayout = findViewById(R.id.offlineLayout)
        splashOverlay = findViewById(R.id.splashOverlay)

        topExecutiveBar = findViewById(R.id.topExecutiveBar)
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle)
        tvHeaderSubtitle = findViewById(R.id.tvHeaderSubtitle)
        btnProtocolBadge = findViewById(R.id.btnProtocolBadge)
        btnPrintPage = findViewById(R.id.btnPrintPage)
        btnReloadTop = findViewById(R.id.btnReloadTop)
        btnRetry = findViewById(R.id.btnRetry)
        btnSwitchHttp = findViewById(R.id.btnSwitchHttp)

        bottomNavBar = findViewById(R.id.bottomNavBar)
        navDashboard = findViewById(R.id.navDashboard)
        navCustomers = findViewById(R.id.navCustomers)
        navCredits = findViewById(R.id.navCredits)
        navPayments = findViewById(R.id.navPayments)
        navRoutes = findViewById(R.id.navRoutes)

        tvIconDashboard = findViewById(R.id.tvIconDashboard)
        tvLabelDashboard = findViewById(R.id.tvLabelDashboard)
        tvIconCustomers = findViewById(R.id.tvIconCustomers)
        tvLabelCustomers = findViewById(R.id.tvLabelCustomers)
        tvIconCredits = findViewById(R.id.tvIconCredits)
        tvLabelCredits = findViewById(R.id.tvLabelCredits)
        tvIconPayments = findViewById(R.id.tvIconPayments)
        tvLabelPayments = findViewById(R.id.tvLabelPayments)
        tvIconRoutes = findViewById(R.id.tvIconRoutes)
        tvLabelRoutes = findViewById(R.id.tvLabelRoutes)
    }

    private fun loadPersistedBranding() {
        // Same preferences file that applyTenantBranding and the server dialog write. Stored
        // values replace the defaults, and custom_host replaces hostDomain only when one was
        // saved.
        val prefs = getSharedPreferences("astro_tenant_branding", Activity.MODE_PRIVATE)
        val primary = prefs.getString("brand_primary", "#2563EB") ?: "#2563EB"
        val secondary = prefs.getString("brand_secondary", "#1D4ED8") ?: "#1D4ED8"
        val theme = prefs.getString("brand_theme", "light") ?: "light"
        val tenantName = prefs.getString("tenant_name", "Astro-Credit") ?: "Astro-Credit"
        hostDomain = prefs.getString("custom_host", hostDomain) ?: hostDomain
        // Applying the stored values also writes them back to preferences after cleaning.
        applyTenantBranding(primary, secondary, theme, tenantName)
    }

    private fun applyTenantBranding(primaryHex: String, secondaryHex: String, themeMode: String, tenantName: String) {
        try {
            // Sanitizar inputs (Prevenir crasheos por CSS malformado)
            val cleanPrimary = primaryHex.trim().takeIf { it.startsWith("#") && (it.length == 7 || it.length == 9) } ?: "#2563EB"
            // Each colour must begin with # and be 7 or 9 characters long, so #abc falls back to
            // the default. Hex digits are not checked at this step, so #GGGGGG passes here and
            // fails in parseCssColor.
            val cleanSecondary = secondaryHex.trim().takeIf { it.startsWith("#") && (it.length == 7 || it.length == 9) } ?: "#1D4ED8"

            // parseCssColor moves a CSS trailing alpha to the front, so #11223380 becomes
            // #80112233, while 7-character values pass unchanged. If a parse throws, the catch
            // ends the method at that point: a primary colour already assigned stays, but nothing
            // is saved or repainted.
            activePrimaryColor = parseCssColor(cleanPrimary)
            activeSecondaryColor = parseCssColor(cleanSecondary)
            // Any theme string other than dark, compared without regard to case, counts as light.
            isCurrentDarkTheme = themeMode.equals("dark", true)

            // Blank names and names containing http are ignored. The previous name then stays both
            // on screen and in what is saved below.
            if (tenantName.isNotBlank() && !tenantName.contains("http", true)) {
                currentTenantName = tenantName
                tvHeaderTitle.text = currentTenantName
            }

            val prefs = getSharedPreferences("astro_tenant_branding", Activity.MODE_PRIVATE)
            prefs.edit().apply {
                putString("brand_primary", cleanPrimary)
                putString("brand_secondary", cleanSecondary)
                // themeMode is saved exactly as received and compared without regard to case when
                // it is read back.
                putString("brand_theme", themeMode)
                putString("tenant_name", currentTenantName)
                apply()
            }

            // The dark theme uses a fixed bar colour, and the light theme uses the tenant's
            // primary colour.
            window.statusBarColor = if (isCurrentDarkTheme) Color.parseColor("#060A14") else activePrimaryColor
            // A light bar needs dark icons, which isColorLight decides. The dark theme always gets
            // light icons.
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
                !isCurrentDarkTheme && isColorLight(window.statusBarColor)

            val topGradient = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                if (isCurrentDarkTheme) intArrayOf(Color.parseColor("#0B1325"), Color.parseColor("#152238"))
                else intArrayOf(activePrimaryColor, activeSecondaryColor)
            ).apply { cornerRadius = 0f }
            topExecutiveBar.background = topGradient

            progressBar.progressTintList = ColorStateList.valueOf(activePrimaryColor)
            swipeRefresh.setColorSchemeColors(activePrimaryColor, activeSecondaryColor)
            swipeRefresh.setProgressBackgroundColorSchemeColor(if (isCurrentDarkTheme) Color.parseColor("#0F1A30") else Color.WHITE)

            val navBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(if (isCurrentDarkTheme) Color.parseColor("#080D1A") else Color.WHITE)
                setStroke(1, if (isCurrentDarkTheme) Color.parseColor("#1E2D4A") else Color.parseColor("#E2E8F0"))
            }
            bottomNavBar.background = navBg

            // Highlights the current tab again so its label and pill take the new primary colour.
            // An empty URL matches no tab.
            updateBottomNavHighlight(webView.url ?: "")

        } catch (e: Exception) {
            // Prevención de crasheos si el servidor envía cadenas basura
        }
    }

    // CSS pone el alfa al final (#RRGGBBAA); Android lo lee al principio (#AARRGGBB)
    private fun parseCssColor(hex: String): Int =
        Color.parseColor(if (hex.length == 9) "#${hex.substring(7)}${hex.substring(1, 7)}" else hex)

    /**
     * Perceived brightness with weights 0.299, 0.587 and 0.114. White gives darkness 0, which
     * counts as light. Pure blue 0,0,255 gives 1 - 0.114 = 0.886, which is dark. Pure green
     * 0,255,0 gives 0.413, which is light.
     */
    private fun isColorLight(color: Int): Boolean {
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness < 0.5
    }

    private fun setupCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, which is why this needs the bound
        // webView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false

            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false

            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // Appends an app marker to the default user agent. Downloads reuse whatever user agent
            // the WebView reports, so they carry it too.
            userAgentString += " ValnoTraAndroid/3.0 (Enterprise SaaS; DynamicBranding; ExampleCloud)"
        }

        // Bridge exposed to page JavaScript as window.AstroNative. Its methods are called on a
        // WebView background thread, so each one posts its work to the UI thread before touching
        // views.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun printCurrentPage() {
                runOnUiThread { triggerNativePrint() }
            }

            @JavascriptInterface
            fun showToast(msg: String) {
                runOnUiThread { Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show() }
            }

            @JavascriptInterface
            fun onBrandingUpdated(primary: String, secondary: String, themeMode: String, tenantName: String) {
                // Called by the script injected in onPageFinished with values read from the page's
                // CSS. The values are not trusted here; applyTenantBranding validates them.
                runOnUiThread { applyTenantBranding(primary, secondary, themeMode, tenantName) }
            }
        }, "AstroNative")

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false lets the WebView load the URL itself. Every scheme or host
                // matched below is handed to another app instead.
                val url = request?.url?.toString() ?: return false

                // WhatsApp
                if (url.startsWith("whatsapp://") || url.contains("wa.me/") || url.contains("api.whatsapp.com")) {
                    // launchExternalIntent always returns true, so a matched link is never loaded
                    // in the WebView, even when no app handles it. The message argument appears
                    // only in that failure case.
                    return launchExternalIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "WhatsApp no está instalado")
                }

                // Teléfono
                if (url.startsWith("tel:")) {
                    return launchExternalIntent(Intent(Intent.ACTION_DIAL, Uri.parse(url)), "No se pudo abrir el marcador telefónico")
                }

                // Correo
                if (url.startsWith("mailto:")) {
                    return launchExternalIntent(Intent(Intent.ACTION_SENDTO, Uri.parse(url)), "No se encontró aplicación de correo")
                }

                // GPS Geolocalización de Clientes (Google Maps, Waze, Geo)
                if (url.startsWith("geo:") || url.contains("maps.google.com") || url.contains("google.com/maps")) {
                    // Matching uses contains, so a URL holding these host fragments anywhere, even
                    // in a query string, is sent out.
                    return launchExternalIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Abriendo Google Maps...")
                }

                if (url.startsWith("waze://") || url.contains("waze.com")) {
                    return launchExternalIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Abriendo Waze...")
                }

                // Everything not matched above, including other sites, loads inside the WebView.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                // Cleared at the start of every navigation so an earlier failure does not keep the
                // offline panel up.
                mainFrameLoadFailed = false
                url?.let {
                    // Derives the flag from the URL that is actually loading, so the badge stays
                    // correct after redirects and manual toggles.
                    useHttps = it.startsWith("https://", true)
                    updateProtocolBadge()
                    updateHeaderUrl(it)
                    updateBottomNavVisibility(it)
                    updateBottomNavHighlight(it)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Any certificate error cancels the request, and the user is never offered a way
                // to proceed.
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource failures are ignored. Only a failed main document switches to the
                // offline panel.
                if (request?.isForMainFrame == true) {
                    mainFrameLoadFailed = true
                    hideSplashOverlay()
                    showOfflineView()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE

                // Writes the cookie store to persistent storage after each page load.
                CookieManager.getInstance().flush()
                // When this finish follows a main-frame error, the offline panel set by
                // onReceivedError stays visible.
                if (!mainFrameLoadFailed) hideOfflineView()
                hideSplashOverlay() // Cierre orgánico al cargar la URL con éxito

                // Runs after every page. It replaces window.print with the native print bridge,
                // then reads --brand-primary and --brand-secondary from the root element. The
                // theme comes from data-theme or local storage. The tenant comes from the second
                // part of a title like Clients | Tenant, or else from a commercial-name element.
                // The bridge is called only when a primary colour is found, and script errors are
                // swallowed.
                view?.evaluateJavascript("""
                    (function() {
                        window.print = function() { 
                            if(window.AstroNative && window.AstroNative.printCurrentPage) { 
                                window.AstroNative.printCurrentPage(); 
                            } 
                        };
                        try {
                            const cs = getComputedStyle(document.documentElement);
                            const primary = cs.getPropertyValue('--brand-primary').trim();
                            const secondary = cs.getPropertyValue('--brand-secondary').trim();
                            const theme = document.documentElement.getAttribute('data-theme') || localStorage.getItem('astro_theme_mode') || 'light';
                            const titleParts = document.title.split('|');
                            const tenant = titleParts.length > 1 ? titleParts[1].trim() : (document.querySelector('.company-commercial-name')?.innerText || '');
                            if (primary && window.AstroNative && window.AstroNative.onBrandingUpdated) {
                                window.AstroNative.onBrandingUpdated(primary, secondary, theme, tenant);
                            }
                        } catch(e) {}
                    })();
                """.trimIndent(), null)

                // The header shows the part before the first pipe, so the title Clients | Tenant
                // shows Clients. Titles that are blank or contain http leave the header unchanged.
                val pageTitle = view?.title
                if (!pageTitle.isNullOrBlank() && !pageTitle.contains("http", true)) {
                    val cleanTitle = if (pageTitle.contains("|")) pageTitle.split("|")[0].trim() else pageTitle
                    tvHeaderTitle.text = cleanTitle
                }

                // Repeats the updates from onPageStarted with the URL as finished.
                if (url != null) {
                    updateHeaderUrl(url)
                    updateBottomNavVisibility(url)
                    updateBottomNavHighlight(url)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar hides at 100, and onPageFinished also hides it.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants location only to portal origins. Passing false for retain means the
                // decision is not remembered, so the WebView asks again later.
                callback?.invoke(origin, isPortalUrl(origin), false)
            }

            // A callback still pending is completed with null before the new one is stored, so no
            // request is left unanswered.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera option is offered only if a temp JPEG can be created, in the app's
                // external pictures folder or else the cache directory. Any failure leaves only
                // the file picker.
                val photoFile = try {
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: cacheDir
                    File.createTempFile("ASTRO_${timeStamp}_", ".jpg", storageDir)
                } catch (ex: Exception) { null }

                val intents = ArrayList<Intent>()
                if (photoFile != null) {
                    // The URI authority is the package name plus .fileprovider. The write grant
                    // lets the camera app write into this file.
                    val photoUri = FileProvider.getUriForFile(this@MainActivity, "${applicationContext.packageName}.fileprovider", photoFile)
                    cameraPhotoUri = photoUri
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intents.add(takePictureIntent)
                }

                // A generic picker, narrowed by EXTRA_MIME_TYPES to images and PDFs.
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                    putExtra(Intent.EXTRA_TITLE, "Fotografiar Cédula / Seleccionar Archivo")
                    if (intents.isNotEmpty()) {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                    }
                }

                // Returning true tells the WebView the chooser is showing. The result arrives in
                // fileChooserLauncher.
                fileChooserLauncher.launch(chooserIntent)
                return true
            }
        }

        // Downloads go through the system DownloadManager into the public Downloads folder.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                // Copies the WebView's cookies and user agent onto the request so the download
                // carries the same session as the page.
                val cookies = CookieManager.getInstance().getCookie(url)
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimetype)
                    addRequestHeader("User-Agent", userAgent)
                    if (!cookies.isNullOrEmpty()) addRequestHeader("Cookie", cookies)
                    setDescription("Descargando documento de $currentTenantName...")
                    setTitle(fileName)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this, "Descargando: $fileName", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure while building or queuing the request falls back to opening the URL
                // in another app.
                launchExternalIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No se pudo descargar el archivo")
            }
        }
    }

    private fun setupListeners() {
        // Pull-to-refresh reloads only when a network is present. Otherwise the spinner is stopped
        // here, since onPageFinished will not run.
        swipeRefresh.setOnRefreshListener {
            if (isNetworkAvailable()) {
                webView.reload()
            } else {
                swipeRefresh.isRefreshing = false
                showOfflineView()
            }
        }

        btnProtocolBadge.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            useHttps = !useHttps
            updateProtocolBadge()

            val currentUrl = webView.url ?: getDashboardUrl()
            val newUrl = if (useHttps) {
                currentUrl.replaceFirst("http://", "https://", ignoreCase = true)
            } else {
                currentUrl.replaceFirst("https://", "http://", ignoreCase = true)
            }
            Toast.makeText(this, if (useHttps) "Conexión Segura HTTPS activa" else "Modo de compatibilidad HTTP activo", Toast.LENGTH_SHORT).show()
            webView.loadUrl(newUrl)
        }

        // A long press opens the host editor. Returning true consumes the press, so the tap
        // handler does not also fire.
        btnProtocolBadge.setOnLongClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            showServerConfigDialog()
            true
        }

        btnPrintPage.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            triggerNativePrint()
        }

        btnReloadTop.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (isNetworkAvailable()) {
                progressBar.visibility = View.VISIBLE
                webView.reload()
            } else {
                showOfflineView()
            }
        }

        // Retry always goes back to HTTPS and the dashboard, not to the page that failed.
        btnRetry.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (isNetworkAvailable()) {
                useHttps = true
                hasAttemptedHttpFallback = false
                updateProtocolBadge()
                hideOfflineView()
                webView.loadUrl(getDashboardUrl())
            } else {
                Toast.makeText(this, "Aún no se detecta conexión a internet", Toast.LENGTH_SHORT).show()
            }
        }

        // Forces plain HTTP for the dashboard whatever the current scheme is.
        btnSwitchHttp.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            if (isNetworkAvailable()) {
                useHttps = false
                hasAttemptedHttpFallback = true
                updateProtocolBadge()
                hideOfflineView()
                webView.loadUrl("http://$hostDomain/dashboard")
            } else {
                Toast.makeText(this, "Aún no se detecta conexión a internet", Toast.LENGTH_SHORT).show()
            }
        }

        // Each tab loads its path under the current base URL through navigateToPath.
        navDashboard.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            navigateToPath("/dashboard")
        }

        navCustomers.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            navigateToPath("/customers")
        }

        navCredits.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            navigateToPath("/credits")
        }

        navPayments.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            navigateToPath("/payments")
        }

        navRoutes.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            navigateToPath("/routes")
        }
    }

    private fun showServerConfigDialog() {
        val editText = EditText(this).apply {
            setText(hostDomain)
            setSelection(text.length)
            hint = "ej: www.creditportal.example o 192.168.1.100/astro-credit"
        }

        // The text field starts with the current host and the cursor at its end.
        AlertDialog.Builder(this)
            .setTitle("Configurar Dominio / Servidor")
            .setMessage("Ingrese la dirección IP o dominio del servidor de Astro-Credit:")
            .setView(editText)
            .setPositiveButton("Guardar y Conectar") { _, _ ->
                val newDomain = editText.text.toString().trim()
                    .removePrefix("https://")
                    .removePrefix("http://")
                    .trimEnd('/')

                if (newDomain.isNotBlank()) {
                    hostDomain = newDomain
                    val prefs = getSharedPreferences("astro_tenant_branding", Activity.MODE_PRIVATE)
                    prefs.edit().putString("custom_host", hostDomain).apply()

                    Toast.makeText(this, "Servidor configurado: $hostDomain", Toast.LENGTH_SHORT).show()
                    webView.loadUrl(getDashboardUrl())
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun navigateToPath(path: String) {
        // Without a network the offline panel is shown and nothing loads.
        if (!isNetworkAvailable()) {
            showOfflineView()
            return
        }
        hideOfflineView()
        val targetUrl = "${getCurrentBaseUrl()}$path"
        // The tab is highlighted before loading, and onPageStarted and onPageFinished highlight
        // again from the real URL.
        updateBottomNavHighlight(targetUrl)
        webView.loadUrl(targetUrl)
    }

    private fun updateBottomNavHighlight(url: String) {
        val lowercaseUrl = url.lowercase()
        val inactiveTextColor = if (isCurrentDarkTheme) Color.parseColor("#94A3B8") else Color.parseColor("#64748B")
        val activeTextColor = activePrimaryColor

        // These are plain substring tests, so several tabs can light up at once. A URL with
        // /dashboard/payments highlights both Dashboard and Payments, and an unmatched URL
        // highlights none.
        val isDash = lowercaseUrl.contains("/dashboard")
        val isCust = lowercaseUrl.contains("/customers")
        val isCred = lowercaseUrl.contains("/credits")
        val isPayments = lowercaseUrl.contains("/payments")
        val isRoutes = lowercaseUrl.contains("/routes")

        setTabVisualState(navDashboard, tvIconDashboard, tvLabelDashboard, isDash, activeTextColor, inactiveTextColor)
        setTabVisualState(navCustomers, tvIconCustomers, tvLabelCustomers, isCust, activeTextColor, inactiveTextColor)
        setTabVisualState(navCredits, tvIconCredits, tvLabelCredits, isCred, activeTextColor, inactiveTextColor)
        setTabVisualState(navPayments, tvIconPayments, tvLabelPayments, isPayments, activeTextColor, inactiveTextColor)
        setTabVisualState(navRoutes, tvIconRoutes, tvLabelRoutes, isRoutes, activeTextColor, inactiveTextColor)
    }

    private fun setTabVisualState(container: LinearLayout, iconView: TextView, labelView: TextView, isActive: Boolean, activeColor: Int, inactiveColor: Int) {
        if (isActive) {
            labelView.setTextColor(activeColor)
            labelView.typeface = Typeface.DEFAULT_BOLD
            iconView.alpha = 1.0f

            val surfacePill = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 20f
                // The pill fill is the active colour at alpha 45 of 255 in the dark theme and 25
                // in the light theme.
                setColor(ColorUtils.setAlphaComponent(activeColor, if (isCurrentDarkTheme) 45 else 25))
            }
            container.background = surfacePill
        } else {
            labelView.setTextColor(inactiveColor)
            labelView.typeface = Typeface.DEFAULT
            iconView.alpha = 0.85f
            // Removing the background clears any pill left from an earlier highlight.
            container.background = null
        }
    }

    private fun updateProtocolBadge() {
        if (useHttps) {
            btnProtocolBadge.text = "🔒 HTTPS"
            btnProtocolBadge.setTextColor(Color.parseColor("#38BDF8"))
        } else {
            btnProtocolBadge.text = "🌐 HTTP"
            btnProtocolBadge.setTextColor(Color.parseColor("#FBBF24"))
        }
    }

    private fun updateHeaderUrl(url: String) {
        val displayUrl = url.removePrefix("https://").removePrefix("http://")
        tvHeaderSubtitle.text = displayUrl
    }

    private fun updateBottomNavVisibility(url: String) {
        val lower = url.lowercase()
        // The tab bar is hidden on any URL containing /login or /register-company.
        val isAuthScreen = lower.contains("/login") || lower.contains("/register-company")
        bottomNavBar.visibility = if (isAuthScreen) View.GONE else View.VISIBLE
    }

    private fun triggerNativePrint() {
        try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            // The job name joins the tenant name and the current milliseconds, so each job gets
            // its own name.
            val jobName = "${currentTenantName}_Comprobante_${System.currentTimeMillis()}"
            // Prints whatever page the WebView shows. Any exception, including a missing print
            // service, is reported with a toast.
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
        } catch (e: Exception) {
            Toast.makeText(this, "Servicio de impresión no disponible", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchExternalIntent(intent: Intent, errorMsg: String): Boolean {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        }
        // Always true, so shouldOverrideUrlLoading treats the URL as handled whether or not an
        // activity started.
        return true
    }

    /**
     * Fades the splash once, no earlier than splashMinDurationMs after splashStartTime.
     * forceImmediate skips the wait.
     */
    private fun hideSplashOverlay(forceImmediate: Boolean = false) {
        if (!isFirstLoadComplete) {
            if (splashOverlay.visibility == View.VISIBLE) {
                // Nothing is scheduled if the splash is already gone or the fade has begun.
                val elapsed = System.currentTimeMillis() - splashStartTime
                // Cálculo estricto del tiempo restante para completar los 3 segundos
                val delayRemaining = if (forceImmediate) 0L else (splashMinDurationMs - elapsed).coerceAtLeast(0L)

                // Example: a call at 1200 ms gets a delay of 3000 - 1200 = 1800 ms, while a call
                // at 4000 ms is clamped to 0. The runnable checks visibility again and that the
                // activity is still alive, since either may change during the wait.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (splashOverlay.visibility == View.VISIBLE && !isFinishing && !isDestroyed) {
                        // Set when the fade begins, so later calls schedule nothing.
                        isFirstLoadComplete = true
                        splashOverlay.animate()
                            .alpha(0f)
                            .setDuration(400)
                            .withEndAction {
                                splashOverlay.visibility = View.GONE
                                // Alpha is restored after hiding so the view is fully opaque if it
                                // is shown again.
                                splashOverlay.alpha = 1f
                            }
                            .start()
                    }
                }, delayRemaining)
            }
        }
    }

    /**
     * The WebView and the offline panel are switched together, one visible and the other gone.
     */
    private fun showOfflineView() {
        offlineLayout.visibility = View.VISIBLE
        webView.visibility = View.GONE
    }

    private fun hideOfflineView() {
        offlineLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Counts any active network that advertises internet capability. Whether the server can be
     * reached is not checked.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun requestAppPermissions() {
        // Camera and location are requested at startup. The storage write permission is added only
        // on API 28 and below.
        val perms = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // Only permissions not yet granted are requested, and nothing is requested when all are
        // held.
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 101)
        }
    }

    override fun onPause() {
        super.onPause()
        // Writes the cookie store to persistent storage whenever the activity leaves the
        // foreground.
        CookieManager.getInstance().flush()
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
