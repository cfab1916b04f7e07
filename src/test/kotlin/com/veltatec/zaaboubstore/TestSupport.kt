/*
 * Gives the tests a network that looks online, a launch through the splash, a way to run the main
 * looper while network replies arrive on other threads, and views into MainActivity's drawer and
 * WebView. The drawer readers first measure and lay out the RecyclerView, because view holders
 * exist only for rows that a layout has placed.
 */
package com.veltatec.zaaboubstore

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Gives the active network the internet, as on a device that is online. */
fun online() {
    // The active network's capabilities become a set holding only NET_CAPABILITY_INTERNET.
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Starts the app as the launcher does, runs the splash's delay and returns what it starts. */
fun launchSplash(): Intent {
    online()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), SplashActivity::class.java.name)
    val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    // Two seconds cover the splash's 1500 ms delay, so its start of MainActivity has been
    // recorded.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return shadowOf(splash).nextStartedActivity
}

/** Runs the main looper until [done] holds or [millis] pass, while network calls answer on their threads. */
fun waitFor(millis: Long = 10_000, done: () -> Boolean = { false }) {
    // done is checked after each idle, so a condition met by posted work is seen. With millis 0
    // the loop idles once and returns. The 20 ms sleep lets network threads post their results.
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(20)
    }
}

/** Lays the drawer's list out, as the host would before the rows are seen. */
private fun MainActivity.laidOutNav(): RecyclerView {
    val list = findViewById<RecyclerView>(R.id.navRecyclerView)
    // A fixed, tall size makes the list bind the rows the tests read. A row it doesn't place has
    // no holder, and the !! in navRow or navTitles throws.
    list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 600, 3000)
    return list
}

/**
 * Positions count the eight static rows first, so 8 is the first category.
 */
fun MainActivity.navRow(position: Int): View = laidOutNav().findViewHolderForAdapterPosition(position)!!.itemView

/** The drawer's static entries and its header, as MainActivity lists them. */
val drawerEntries = listOf("الرئيسية", "المتجر", "حسابي", "السلة", "طلباتي", "سياسة الخصوصية",
    "كيف تستخدم التطبيق؟", "التصنيفات")

/**
 * Lays the list out again on each call, so rows added or removed by expanding are read in adapter
 * order.
 */
fun MainActivity.navTitles(): List<String> {
    val list = laidOutNav()
    return (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
    }
}

/** The WebView that the main screen shows: its own, or the one it adopted from the splash. */
val MainActivity.shownWebView get() = findViewById<ViewGroup>(R.id.webview_container).getChildAt(0) as WebView
