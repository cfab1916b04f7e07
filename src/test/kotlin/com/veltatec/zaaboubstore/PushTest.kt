/*
 * Calls MyFirebaseMessagingService's callbacks directly and checks the activity start or saved
 * preference each one leaves behind.
 */
package com.veltatec.zaaboubstore

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService runs onCreate, so each test gets a service that is ready to be called.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    @Test
    fun aStoreLinkBringsUpTheMainScreenOthersAreDropped() {
        service.onMessageReceived(RemoteMessage(mapOf("link" to "https://store.example/product/1")))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // NEW_TASK lets a service context start an activity. CLEAR_TOP drops anything above an
        // existing MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
        assertEquals("https://store.example/product/1", started.getStringExtra("link"))

        // A foreign host and a message without a link each start nothing, so no activity is
        // queued.
        service.onMessageReceived(RemoteMessage(mapOf("link" to "https://evil.example/x")))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "x")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aNewTokenIsKeptForLater() {
        service.onNewToken("token-1")
        // The token waits in fcm_prefs under pending_token.
        assertEquals("token-1", app.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE).getString("pending_token", null))
    }
}
