/*
 * Checks how push messages, new tokens and local notifications depend on the
 * "push_notifications_allowed" preference. PushNotificationService is created through Robolectric
 * and fed RemoteMessage objects directly. The bridge's updateUserStatus sets the preference, and
 * posted notifications are read back from the shadow NotificationManager.
 */
package com.pelreto.wlmydaily

import android.app.NotificationManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.pelreto.wlmydaily.notifications.NotificationHelper
import com.pelreto.wlmydaily.notifications.NotificationModel
import com.pelreto.wlmydaily.notifications.NotificationType
import com.pelreto.wlmydaily.notifications.PushNotificationService
import com.pelreto.wlmydaily.util.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * This is a getter, so each use builds and creates a new service instance.
     */
    private val service get() = Robolectric.buildService(PushNotificationService::class.java).create().get()
    private val news = RemoteMessage(mapOf("type" to "news", "message_id" to "m1"), RemoteMessage.Notification("Title", "Body"))

    /**
     * Reads the Firebase instance token through a success listener; it returns "" unless that
     * listener has already run when the function returns.
     */
    private fun deviceToken(): String {
        var token = ""
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }
        return token
    }

    @Test
    fun userStatusAllowsOrDisallowsNotifications() {
        val bridge = startMain().get().bridge
        // Logging in allows notifications, so the news message is posted.
        bridge.updateUserStatus("loggedIn")
        assertTrue(prefs.getBoolean("push_notifications_allowed", false))
        service.onMessageReceived(news)
        assertEquals(1, notifications.allNotifications.size)
        val token = deviceToken()
        // Logging out disallows notifications and changes the device token; the status "away"
        // disallows them as well.
        bridge.updateUserStatus("loggedOut")
        assertFalse(prefs.getBoolean("push_notifications_allowed", true))
        assertNotEquals(token, deviceToken())
        bridge.updateUserStatus("away")
        assertFalse(prefs.getBoolean("push_notifications_allowed", true))
        // Clearing the earlier notification lets the empty check below show that nothing new was
        // posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        service.onMessageReceived(news)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun pushMessagesShowTheirTypeAndNewTokensReachThePage() {
        val controller = startMain()
        val activity = controller.get()
        prefs.put("push_notifications_allowed", true)
        // A data message with no notification payload posts nothing, even while notifications are
        // allowed.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "news"), null))
        assertTrue(notifications.allNotifications.isEmpty())
        service.onMessageReceived(news)
        val notification = notifications.allNotifications.single()
        assertEquals("Title", shadowOf(notification).contentTitle)
        val click = shadowOf(notification.contentIntent).savedIntent
        // The click intent tags the notification as push_notification and carries the message's
        // type and id.
        assertEquals(listOf("push_notification", "news", "m1"), listOf("push", "type", "message_id").map { click.getStringExtra(it) })
        service.onNewToken("new-token")
        idle()
        assertEquals("new-token", prefs.getString("device_token", ""))
        assertTrue(activity.web.lastEvaluatedJavascript.contains("'RefreshDeviceToken', { detail: 'new-token' }"))
        // Once the activity is destroyed, a new token is not stored and the earlier one stays.
        controller.destroy()
        service.onNewToken("later-token")
        idle()
        assertEquals("new-token", prefs.getString("device_token", ""))
    }

    @Test
    fun notificationsShowTheSubtitleBeforeTheMessageAndNothingWhileDisallowed() {
        // Notifications stay hidden while the preference is unset. Once allowed, the text is the
        // message alone when there is no subtitle, or the subtitle, a space and the message when
        // there is one.
        val reminder = NotificationModel("Read", null, "Genesis", null)
        NotificationHelper.showNotification(app, reminder, NotificationType.NOTIFICATION_TYPE_REMINDER)
        assertTrue(notifications.allNotifications.isEmpty())
        prefs.put("push_notifications_allowed", true)
        NotificationHelper.showNotification(app, reminder, NotificationType.NOTIFICATION_TYPE_REMINDER)
        assertEquals("Genesis", shadowOf(notifications.allNotifications.single()).contentText)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        NotificationHelper.showNotification(app, reminder.copy(subtitle = "Day 1"), NotificationType.NOTIFICATION_TYPE_REMINDER)
        assertEquals("Day 1 Genesis", shadowOf(notifications.allNotifications.single()).contentText)
    }
}
