/*
 * Checks the hand-off from splash to main screen: the splash's intent starts MainActivity, which
 * shows the very WebView the splash preloaded, already on the home page, and leaves the companion
 * slot empty.
 */
package com.veltatec.zaaboubstore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashHandsItsPreloadedWebViewToTheMainScreen() {
        val next = launchSplash()
        val preloaded = SplashActivity.preloadedWebView!!
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertSame(preloaded, main.shownWebView)
        assertEquals("https://www.store.example", preloaded.url)
        assertNull(SplashActivity.preloadedWebView)
    }
}
