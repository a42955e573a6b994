package com.valnotra.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Puts the device on or off the internet, as Android's ConnectivityManager reports it. */
fun setOnline(online: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Launches the app the way Android does, from its manifest: the launcher intent, or a VIEW intent
 * for [url], resolved through the package manager to the activity that the manifest names.
 */
fun launch(url: String? = null, online: Boolean = true): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    setOnline(online)
    val intent = if (url == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    val info = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)?.activityInfo
        ?: error("Ninguna actividad del manifiesto abre $intent")
    intent.setClassName(info.packageName, info.name)
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.name) as Class<MainActivity>, intent).setup()
}

/** Lets the splash's minimum time and its fade pass on the main looper's clock. */
fun passSplash() = ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS)

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
val MainActivity.web: ShadowWebView get() = shadowOf(webView)
fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
