/*
 * Display data for one notification; subtitle and params may be null.
 */
package com.pelreto.wlmydaily.notifications

data class NotificationModel(
    val title: String,
    val subtitle: String?,
    val message: String,
    val params: String?
)
