// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here serves:
// a plain service whose two callbacks the app overrides; nothing delivers messages on this machine.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    /**
     * No binder, unlike Firebase's service, whose onBind returns one.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
