// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which no registry here serves: only
// the members that the app calls. The token is made here once per process and kept.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val kept: String = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(kept)

    companion object {
        private val instance = FirebaseMessaging()

        // Needs no FirebaseApp here; Firebase's getInstance throws when none is initialized.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
