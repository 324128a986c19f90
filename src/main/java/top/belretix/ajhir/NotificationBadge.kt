package top.belretix.ajhir

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** شمارهٔ badge اعلان‌های پیام و اعلان خلاصهٔ گروه آن‌ها. */
object NotificationBadge {

    private const val SUMMARY_ID = 0x616A6872

    private fun shownMessages(context: Context) =
        context.getSystemService(NotificationManager::class.java).activeNotifications.filter {
            it.id != SUMMARY_ID && it.notification.group == MainActivity.GROUP_MESSAGES
        }

    /** The messages that the shown notification with this id counts now; 0 when none is shown. */
    fun activeMessageCount(context: Context, notificationId: Int): Int =
        shownMessages(context).firstOrNull { it.id == notificationId }
            ?.notification?.number?.coerceAtLeast(1) ?: 0

    fun decorateMessage(builder: NotificationCompat.Builder, context: Context, notifyId: Int) {
        builder
            .setNumber(activeMessageCount(context, notifyId) + 1)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
    }

    fun postOrUpdateSummary(context: Context, title: String, pendingIntent: PendingIntent) {
        val total = shownMessages(context).sumOf { it.notification.number.coerceAtLeast(1) }
        val summary = NotificationCompat.Builder(context, MainActivity.CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup(MainActivity.GROUP_MESSAGES)
            .setGroupSummary(true)
            .setNumber(total)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        NotificationManagerCompat.from(context).notify(SUMMARY_ID, summary)
    }

    /** Removes the message notifications and their summary; call notifications stay. */
    fun clearMessages(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        shownMessages(context).forEach { manager.cancel(it.tag, it.id) }
        manager.cancel(SUMMARY_ID)
    }
}
