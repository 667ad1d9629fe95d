// Stand-in for Firebase messaging's RemoteMessage, which needs Google Play services: the values a
// push carries, its data map and its notification's title and body.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {

    class Notification(val title: String?, val body: String?)
}
