/*
 * Handles push messages and token changes. A message whose data carries a link containing
 * store.example opens MainActivity with that link as an extra; any other message is only logged. A
 * new token is saved locally as pending_token in fcm_prefs.
 */
package com.veltatec.zaaboubstore

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("FCM", "وصل إشعار جديد: ${remoteMessage.data}")

        val link = remoteMessage.data["link"]
        if (link != null && link.contains("store.example")) {
            val intent = Intent(this, MainActivity::class.java).apply {
                // A service has no activity task, so NEW_TASK is needed to start an activity from
                // it; CLEAR_TOP drops activities above an existing MainActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("link", link)
            }
            startActivity(intent)
        } else {
            Log.w("FCM", "تم تجاهل رابط غير موثوق: $link")
        }
    }

    override fun onNewToken(token: String) {
        Log.d("FCM", "توكن جديد: $token")
        getSharedPreferences("fcm_prefs", MODE_PRIVATE)
            .edit()
            .putString("pending_token", token)
            .apply()
        Log.d("FCM", "تم حفظ التوكن محلياً")
    }
}
