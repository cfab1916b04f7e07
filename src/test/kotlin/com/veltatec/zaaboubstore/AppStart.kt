/*
 * Runs the launch path against a local StoreServer and prints what MainActivity ends up showing.
 * The finally block shuts the server, so port 443 is free even when a step throws.
 */
package com.veltatec.zaaboubstore

import com.veltatec.zaaboubstore.stubs.StoreServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README: mvn -B test -Dtest=AppStart), not part of the default test run: the
 * launcher's intent, online, with the store stand-in serving; prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = StoreServer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", BuildConfig.VERSION_CODE,
            "https://store.example/app.apk")
        server.start()
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java, launchSplash()).setup().get()
            // More rows than the static entries means categories arrived. Otherwise waitFor gives
            // up after 10 s and only the static rows print.
            waitFor { main.navTitles().size > drawerEntries.size }
            println("Drawer:")
            main.navTitles().forEach { println("  $it") }
            println("Page: ${main.shownWebView.url}")
        } finally {
            server.shutdown()
        }
    }
}
