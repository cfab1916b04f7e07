/*
 * Checks the in-app rating request that MainActivity triggers, and the rules AppReviewManager
 * keeps on its own. The state lives in app_review_prefs, and outcomes are read from the AppReview
 * log tag.
 */
package com.veltatec.zaaboubstore

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReviewTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_review_prefs", Context.MODE_PRIVATE)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Each call builds a new MainActivity, which counts one open. Idling 4 s lets any rating
     * request posted with a delay run.
     */
    private fun open() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    private fun lastReviewLog() = ShadowLog.getLogsForTag("AppReview").last().msg

    /**
     * True once the success line is anywhere in the tag's log, so it stays true until
     * ShadowLog.clear().
     */
    private fun asked() = ShadowLog.getLogsForTag("AppReview").any { it.msg == "تم طلب التقييم بنجاح" }

    /**
     * commit writes at once, so the next open reads the moved install date.
     */
    private fun installedDaysAgo(days: Int) =
        prefs.edit().putLong("install_date", System.currentTimeMillis() - days * day).commit()

    @Test
    fun mainScreenAsksFromTheThirdOpenTwoDaysAfterInstallOnce() {
        // Opens 1 and 2, two days after install, fall short on the open count.
        installedDaysAgo(2)
        open()
        open()
        assertFalse(asked())
        // Open 3 meets the count, but the install is only one day old, so there is still no
        // request.
        installedDaysAgo(1)
        open()
        assertFalse(asked())

        // Open 4, two days after install, passes both rules and asks.
        installedDaysAgo(2)
        open()
        assertTrue(asked())
        assertTrue(prefs.getBoolean("already_reviewed", false))
        // Play's review answers here that the Play Store is missing, and the app logs it.
        assertTrue(lastReviewLog().startsWith("خطأ في الحصول على ReviewInfo: -1"))

        // The log is cleared so a fifth request would show. already_reviewed keeps that open from
        // asking.
        ShadowLog.clear()
        open()
        assertFalse(asked())
    }

    @Test
    fun reviewManagerKeepsItsOwnRules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // markAsReviewed blocks any later request, and the status text shows the flag as true.
        AppReviewManager.markAsReviewed(activity)
        assertTrue(AppReviewManager.getReviewStatus(activity).contains("true"))
        AppReviewManager.requestReview(activity)
        assertEquals("شروط عرض التقييم لم تتحقق", lastReviewLog())

        // After resetReviewData the status reports nothing asked yet, and a request passes.
        AppReviewManager.resetReviewData(activity)
        assertTrue(AppReviewManager.getReviewStatus(activity).contains("لم يتم طلب التقييم بعد"))
        AppReviewManager.requestReview(activity)
        assertEquals("تم طلب نافذة التقييم بنجاح", lastReviewLog())

        // Six days since last_review_time is too soon, while eight days is enough.
        prefs.edit().putLong("last_review_time", System.currentTimeMillis() - 6 * day).commit()
        assertTrue(AppReviewManager.getReviewStatus(activity).contains("6 أيام"))
        AppReviewManager.requestReview(activity)
        assertEquals("شروط عرض التقييم لم تتحقق", lastReviewLog())
        prefs.edit().putLong("last_review_time", System.currentTimeMillis() - 8 * day).commit()
        AppReviewManager.requestReview(activity)
        assertEquals("تم طلب نافذة التقييم بنجاح", lastReviewLog())
    }
}
