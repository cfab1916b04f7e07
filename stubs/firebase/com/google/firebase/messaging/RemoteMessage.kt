// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves: a message
// with its data map.
package com.google.firebase.messaging

/**
 * Built from a map, where Firebase's takes a Bundle.
 */
class RemoteMessage(val data: Map<String, String>)
