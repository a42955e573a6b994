package com.valnotra.app

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start (not a test): `mvn -q test-compile exec:exec [-Durl=URL]` launches the app from its
 * manifest in Robolectric, its host here, online, lets the splash pass and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch(System.getProperty("start.url")?.ifBlank { null }).get()
        passSplash()
        println("URL cargada:  ${activity.web.lastLoadedUrl}")
        println("Título:       ${activity.text(R.id.tvHeaderTitle)}")
        println("Subtítulo:    ${activity.text(R.id.tvHeaderSubtitle)}")
        println("Protocolo:    ${activity.text(R.id.btnProtocolBadge)}")
        println("Sin conexión: ${activity.shows(R.id.offlineLayout)}")
        println("Splash:       ${activity.shows(R.id.splashOverlay)}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.url", args.firstOrNull() ?: "")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
