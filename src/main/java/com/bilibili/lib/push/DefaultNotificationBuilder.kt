/*
 * Turns a push NotificationEntity into a system notification: it wraps MessageReceiver's click
 * broadcast in a PendingIntent, builds the notification on the channel and icon from
 * BPushManagerServiceProvider, and posts it under an id derived from task_id.
 */
package com.bilibili.lib.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.bilibili.lib.push.entity.NotificationEntity
import java.util.Calendar
import java.util.UUID

/**
 * 构建默认的系统通知栏
 */
class DefaultNotificationBuilder : NotificationBuilder {
    override fun build(context: Context, notification: NotificationEntity) {
        val map = notification.toMap()
        // A random request code keeps each click PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // cannot overwrite another notification's extras.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            UUID.randomUUID().hashCode(),
            MessageReceiver.createClickEvent(context, notification.toMap()),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val manager = BPushManagerServiceProvider.get()
        val build = NotificationCompat.Builder(context, manager.getDefaultChannelId())
            .setTicker(notification.title)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSmallIcon(manager.getPushConfig().getNotificationIconResId())
            .setWhen(Calendar.getInstance().timeInMillis)
            .build()
        // Pushes sharing a task_id get the same id, so a later one replaces the earlier
        // notification.
        val id = getNotificationId(map["task_id"] ?: "")
        notify(context, id, build)
    }

    /**
     * Numeric ids are used as is ("123" gives 123), other text falls back to its hashCode, and an
     * empty id gives 0.
     */
    private fun getNotificationId(id: String): Int {
        if (TextUtils.isEmpty(id)) {
            return 0
        }
        try {
            return id.toInt()
        } catch (ignore: Exception) {
            return id.hashCode()
        }
    }

    private fun notify(context: Context, id: Int, notification: Notification) {
        // Without a manager the notification is silently dropped.
        val nm = getNotificationManager(context) ?: return
        nm.notify(id, notification)
    }

    private fun getNotificationManager(context: Context): NotificationManager? {
        val service = context.getSystemService(Context.NOTIFICATION_SERVICE) ?: return null
        return service as NotificationManager
    }
}
