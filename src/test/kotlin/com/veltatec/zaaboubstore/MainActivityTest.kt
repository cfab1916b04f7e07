/*
 * Drives MainActivity under Robolectric and checks, through shadows of the WebView, its clients
 * and the activity, what the user and the page end up with. Every test builds a fresh activity
 * with start(). Without online() the activity comes up on its offline page, so tests that load
 * pages call online() first. Clicks and drawer moves post work to the main looper, which
 * clickDialogButton and settle run before any assertion. Toasts, dialogs and started activities
 * are then read back from Robolectric's records.
 */
package com.veltatec.zaaboubstore

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is
     * returned so a test can later deliver newIntent to the same instance.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the drawer's animation to its end, with the frames that the host would draw. */
    private fun DrawerLayout.settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // computeScroll moves the drawer one animation step. Twenty steps of 50 ms cover a second
        // of frames, enough for an open or close to finish before isDrawerOpen is read.
        computeScroll()
    }

    /**
     * Needs an AlertDialog to be the latest dialog, or the cast throws. which is one of
     * DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    private fun clickDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // One pass of the main looper, so whatever the click posted (an activity start, a
        // dismissal) has run before the caller asserts.
        waitFor(0)
    }

    @Test
    fun pageBridgeAnswersTheManifestsVersion() {
        val main = start().get()
        // The activity is expected to register an object under the JavaScript name Android; the
        // shadow hands back that object.
        val bridge = shadowOf(main.shownWebView).getJavascriptInterface("Android")
        // The bridge is only known as Any here, so getAppInfo is called by reflection and its
        // String answer is parsed as JSON.
        val info = JSONObject(bridge.javaClass.getMethod("getAppInfo").apply { isAccessible = true }.invoke(bridge) as String)
        @Suppress("DEPRECATION")
        val manifest = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(manifest.versionCode, info.getInt("versionCode"))
        assertEquals(manifest.versionName, info.getString("versionName"))
        assertEquals("android", info.getString("platform"))
        assertEquals("com.veltatec.zaaboubstore", info.getString("packageName"))
        // File access must be off, and mixed content never allowed, so an HTTPS page cannot pull
        // in plain HTTP resources.
        assertFalse(main.shownWebView.settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.shownWebView.settings.mixedContentMode)
    }

    @Test
    fun drawerEntriesLoadTheirPagesAndClose() {
        online()
        val main = start().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // No server runs here, so the drawer holds exactly the static entries and its header.
        assertEquals(drawerEntries, main.navTitles())
        // Paths are in row order, and the empty path belongs to row 0, the home row. For example,
        // position 4 is "/my-account/orders" and must land on the www host with that path.
        val pages = listOf("", "/shop", "/my-account", "/cart", "/my-account/orders", "/privacy-policy", "/apphelp/")
        // Each round opens the drawer from its end edge with the menu button, taps a row and
        // expects the drawer closed and the row's page loaded.
        pages.forEachIndexed { position, path ->
            main.findViewById<View>(R.id.menu_button).performClick()
            drawer.settle()
            assertTrue(drawer.isDrawerOpen(GravityCompat.END))
            main.navRow(position).performClick()
            drawer.settle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.END))
            assertEquals("https://www.store.example$path", main.shownWebView.url)
        }
    }

    @Test
    fun linkPolicy() {
        val main = start().get()
        val client = shadowOf(main.shownWebView).webViewClient
        // false means the WebView loads the link itself: a store host stays in the page.
        assertFalse(client.shouldOverrideUrlLoading(main.shownWebView, "https://store.example/cart"))

        // A host outside the store is refused: true stops the load, and a toast says so.
        assertTrue(client.shouldOverrideUrlLoading(main.shownWebView, "https://evil.example/x"))
        assertEquals("رابط غير مسموح لأسباب أمنية", ShadowToast.getTextOfLatestToast())
        // Instagram, mail and sms links leave the page. The first two are sent to a given app
        // package, and sms keeps its scheme and number in the started intent's data.
        assertTrue(client.shouldOverrideUrlLoading(main.shownWebView, "https://www.instagram.com/store"))
        assertEquals("com.instagram.android", shadowOf(main).nextStartedActivity.`package`)
        client.shouldOverrideUrlLoading(main.shownWebView, "mailto:help@store.example")
        assertEquals("com.google.android.gm", shadowOf(main).nextStartedActivity.`package`)
        client.shouldOverrideUrlLoading(main.shownWebView, "sms:0550000000")
        assertEquals("sms:0550000000", shadowOf(main).nextStartedActivity.dataString)

        // Without the app, the link opens in the browser.
        val browser = ComponentName("org.browser", "org.browser.Main")
        // A browser answering https VIEW intents is registered, and checkActivities(true) makes
        // startActivity throw when nothing matches. The recorded start must then be a plain VIEW
        // with no package and the link as data.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        shadowOf(app).checkActivities(true)
        client.shouldOverrideUrlLoading(main.shownWebView, "https://youtu.be/abc")
        val opened = shadowOf(main).nextStartedActivity
        assertNull(opened.`package`)
        assertEquals("https://youtu.be/abc", opened.dataString)
    }

    @Test
    fun incomingLinksOpenStorePagesOnly() {
        online()
        // A link extra on the first intent picks the first page in place of home.
        val controller = start(Intent().putExtra("link", "https://store.example/product/1"))
        val main = controller.get()
        assertEquals("https://store.example/product/1", main.shownWebView.url)

        // newIntent reaches the same activity. A link for the www host loads too, and so does a
        // VIEW intent's data URI.
        controller.newIntent(Intent().putExtra("link", "https://www.store.example/cart"))
        assertEquals("https://www.store.example/cart", main.shownWebView.url)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/product/2")))
        assertEquals("https://store.example/product/2", main.shownWebView.url)
        // A foreign host is ignored, so the page stays on product 2.
        controller.newIntent(Intent().putExtra("link", "https://evil.example/x"))
        assertEquals("https://store.example/product/2", main.shownWebView.url)
    }

    @Test
    fun offlinePageAndRetry() {
        // Not online, so the activity starts with the WebView gone and the retry button shown.
        val main = start().get()
        val retry = main.findViewById<View>(R.id.btn_retry)
        assertEquals(View.GONE, main.shownWebView.visibility)
        assertTrue(retry.isShown)

        // Retrying while still offline keeps the offline page and only shows a toast.
        retry.performClick()
        assertEquals("لا يزال لا يوجد اتصال بالإنترنت", ShadowToast.getTextOfLatestToast())
        assertTrue(retry.isShown)

        // Once online, retry hides the offline page, shows the WebView and loads home.
        online()
        retry.performClick()
        assertFalse(retry.isShown)
        assertEquals(View.VISIBLE, main.shownWebView.visibility)
        assertEquals("https://www.store.example", main.shownWebView.url)

        // A load error while online is told with a toast.
        @Suppress("DEPRECATION")
        shadowOf(main.shownWebView).webViewClient.onReceivedError(main.shownWebView, -2, "", "https://www.store.example")
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. While online it brings a server-error
        // toast, and the offline page stays hidden.
        assertEquals("خطأ في الاتصال بالسيرفر. يرجى المحاولة مرة أخرى.", ShadowToast.getTextOfLatestToast())
        assertFalse(retry.isShown)
    }

    @Test
    fun backClosesTheDrawerThenGoesBackThenLeaves() {
        val main = start().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // First back with the drawer open only closes the drawer.
        drawer.openDrawer(GravityCompat.END)
        drawer.settle()
        main.onBackPressedDispatcher.onBackPressed()
        drawer.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))

        // With WebView history, back calls goBack exactly once and the activity stays.
        shadowOf(main.shownWebView).setCanGoBack(true)
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main.shownWebView).goBackInvocations)
        assertFalse(main.isFinishing)

        // With no history left, back finishes the activity.
        shadowOf(main.shownWebView).setCanGoBack(false)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val main = start().get()
        val client = shadowOf(main.shownWebView).webViewClient
        val bar = main.findViewById<View>(R.id.progress_bar)
        // Calling the client directly loads nothing. It shows only that a page start shows the bar
        // and a page finish hides it.
        client.onPageStarted(main.shownWebView, "https://www.store.example/shop", null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(main.shownWebView, "https://www.store.example/shop")
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun photoUploadAsksForTheCameraThenHandsThePictureToThePage() {
        val main = start().get()
        val chrome = shadowOf(main.shownWebView).webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        // Every delivery to the page's callback is recorded, null included.
        val callback = ValueCallback<Array<Uri>> { received.add(it) }

        // Without the camera permission the chooser answers false and shows a dialog whose
        // positive button opens this app's details in Settings.
        assertFalse(chrome.onShowFileChooser(main.shownWebView, callback, null))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission it answers true and offers a choice: positive for the camera,
        // negative for the gallery.
        assertTrue(chrome.onShowFileChooser(main.shownWebView, callback, null))
        assertEquals("🖼️ المعرض", (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(DialogInterface.BUTTON_NEGATIVE).text)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val camera = shadowOf(main).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // A 4×4 bitmap in the data extra is what ACTION_IMAGE_CAPTURE returns when no output URI
        // is given. receiveResult hands it to the activity's result handler.
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // The page must get exactly one URI, that of a non-empty .jpg the activity wrote into its
        // cache folder.
        val file = File(received.single()!!.single().path!!)
        assertEquals(main.cacheDir, file.parentFile)
        assertTrue(file.name.endsWith(".jpg") && file.length() > 0)

        // A cancelled capture must still answer the callback with null. WebView expects that
        // before the file input can open a chooser again.
        chrome.onShowFileChooser(main.shownWebView, callback, null)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertNull(received.last())
    }

    @Test
    fun videoGoesFullScreenAndBack() {
        val main = start().get()
        val chrome = shadowOf(main.shownWebView).webChromeClient
        val container = main.findViewById<ViewGroup>(R.id.webview_container)
        val video = View(main)
        var hidden = false
        // Showing a custom view puts it in the WebView's container and hides the WebView. Hiding
        // it removes the view, shows the WebView again and calls onCustomViewHidden.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(container, video.parent)
        assertEquals(View.GONE, main.shownWebView.visibility)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, main.shownWebView.visibility)
        assertTrue(hidden)
    }

    @Test
    fun notificationsAreAskedForAndTheirSettingsOffered() {
        val main = start().get()
        // Starting asks for POST_NOTIFICATIONS. With notifications enabled, no dialog follows.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertNull(ShadowDialog.getLatestDialog())

        // With notifications off, a second activity shows a dialog whose positive button opens
        // this package's notification settings.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val off = start().get()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(off).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
