/*
 * Selects the channel and intent extras that NotificationHelper uses.
 */
package com.pelreto.wlmydaily.notifications

enum class NotificationType {
    NOTIFICATION_TYPE_REMINDER,
    NOTIFICATION_TYPE_PUSH
}
