/*
 * Runs MainActivity against a local StoreServer on port 443 to check the drawer's categories, the
 * update offer and the push-token upload. start() makes a server per test with a chosen consumer
 * key or latest version, and @After shuts it. Replies arrive on other threads, so each check uses
 * waitFor. Where nothing should happen, it waits for both startup requests to be answered and then
 * half a second more.
 */
package com.veltatec.zaaboubstore

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.veltatec.zaaboubstore.stubs.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 3, 5 and 8 against the store stand-in (stubs/store). */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    /**
     * Set by start(). A test that never calls it would make stop() throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var server: StoreServer

    private fun start(key: String = "YOUR_CONSUMER_KEY", latestVersion: Int = BuildConfig.VERSION_CODE): MainActivity {
        server = StoreServer(key, "YOUR_CONSUMER_SECRET", latestVersion, "https://store.example/app.apk")
        server.start()
        // online() must run before setup, or the activity starts on its offline page.
        online()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun categoriesAreListedExpandedAndOpened() {
        val main = start()
        waitFor { main.navTitles().size > drawerEntries.size }
        // StoreServer's default data has two top-level categories. They follow the eight static
        // rows, at rows 8 and 9, collapsed.
        assertEquals(drawerEntries + listOf("ملابس", "أحذية"), main.navTitles())

        // Expanding row 8 (id 10) inserts its child (id 11, parent 10) at row 9.
        main.navRow(8).findViewById<View>(R.id.expandIcon).performClick()
        assertEquals(drawerEntries + listOf("ملابس", "رجال", "أحذية"), main.navTitles())
        // Row 9 is now that child, and expanding it inserts the grandchild (id 12) at row 10.
        main.navRow(9).findViewById<View>(R.id.expandIcon).performClick()
        assertEquals(drawerEntries + listOf("ملابس", "رجال", "قمصان", "أحذية"), main.navTitles())
        // Tapping the row itself, not its icon, opens the category page by its slug.
        main.navRow(10).performClick()
        assertEquals("https://store.example/product-category/shirts", main.shownWebView.url)
        // Collapsing row 8 removes its whole subtree, the grandchild included.
        main.navRow(8).findViewById<View>(R.id.expandIcon).performClick()
        assertEquals(drawerEntries + listOf("ملابس", "أحذية"), main.navTitles())
    }

    @Test
    fun anUnknownKeyListsOnlyTheStaticEntries() {
        // A wrong key gets a 401, so the drawer must stay static once both requests are answered.
        val main = start(key = "another key")
        waitFor { server.requestCount == 2 }
        waitFor(500)
        assertEquals(drawerEntries, main.navTitles())
    }

    @Test
    fun aNewerVersionOffersTheUpdate() {
        // A latest_version one above this build's code should bring a dialog. Its positive button
        // opens update_url in a VIEW intent.
        val main = start(latestVersion = BuildConfig.VERSION_CODE + 1)
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(0)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://store.example/app.apk", opened.dataString)
    }

    @Test
    fun theSameVersionOffersNothing() {
        start()
        waitFor { server.requestCount == 2 }
        waitFor(500)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aLoggedInPageSendsTheTokenWithItsNonceAndCookies() {
        val main = start()
        val webView = main.shownWebView
        // The login cookie is set for the bare host, and the save-token request must carry it.
        CookieManager.getInstance().setCookie("https://store.example", "wordpress_logged_in=abc")
        val page = shadowOf(webView)

        page.webViewClient.onPageFinished(webView, "https://www.store.example/my-account")
        // Each page finish evaluates JavaScript. The test answers as evaluateJavascript does, with
        // a JSON string holding a JSON object. The first answer has userId 0, the second 7.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"nonce\\\":\\\"n1\\\",\\\"userId\\\":0}\"")
        page.webViewClient.onPageFinished(webView, "https://www.store.example/my-account")
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"nonce\\\":\\\"n2\\\",\\\"userId\\\":7}\"")
        // Only the second answer must be posted, with nonce n2 and the cookie. The server records
        // any non-empty nonce, so a post for userId 0 would show up too.
        waitFor { server.savedTokens.isNotEmpty() }

        assertEquals(listOf(StoreServer.SavedToken(7, FirebaseMessaging.getInstance().token.result, "n2",
            "wordpress_logged_in=abc")), server.savedTokens)
    }
}
