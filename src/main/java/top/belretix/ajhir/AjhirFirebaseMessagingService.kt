/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into a local
 * notification, unless MainActivity reports that it is in the foreground. New registration tokens
 * are stored in private shared preferences. onMessageReceived takes the title, body and ids from
 * the data map, falls back to the notification block and then to fixed defaults, and passes them
 * to showPushNotification. That method builds a tap intent and a notification. Both the
 * notification id and the PendingIntent request code come from the tag's hash, so messages with
 * the same tag share one slot. It then asks NotificationBadge to post or update the group summary.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM — اعلان پیام با آیکون statusbar و شمارهٔ badge.
 */
class AjhirFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Overwrites any earlier token under KEY_TOKEN in the PREFS file, so only the most recent
     * token is kept.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // While the app is in front, the message is dropped here and no system notification is
        // posted.
        if (MainActivity.isInForeground()) return

        val data = message.data
        val title = data["title"] ?: message.notification?.title
            ?: getString(R.string.app_name)
        val body = data["body"] ?: message.notification?.body ?: "پیام جدید"
        // conversationId falls back to listId and then to a fixed id, while tag prefers listId.
        // Messages with the same listId but different conversationIds therefore share one
        // notification.
        val conversationId = data["conversationId"] ?: data["listId"] ?: "ajhir-message"
        val tag = data["listId"] ?: conversationId
        // A missing or non-numeric unreadCount becomes null, and the badge count is then computed
        // further down.
        val unreadCount = data["unreadCount"]?.toIntOrNull()

        showPushNotification(title, body, tag, conversationId, unreadCount)
    }

    private fun showPushNotification(
        title: String,
        body: String,
        tag: String,
        conversationId: String,
        unreadCount: Int?
    ) {
        // On Android 13 and later, the notification is skipped without any signal if
        // POST_NOTIFICATIONS is not granted. Earlier versions need no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val open = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the intent through
            // onNewIntent instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, conversationId)
        }
        // The tag hash gives each tag its own PendingIntent. With FLAG_UPDATE_CURRENT, a later
        // message for the same tag replaces the conversation extra of the earlier one.
        val requestCode = tag.hashCode()
        val pending = PendingIntent.getActivity(
            this,
            requestCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Clears the sign bit so the id is never negative, and maps 0 to 1. For example, a hash of
        // -5 (0xFFFFFFFB) becomes 0x7FFFFFFB.
        val notificationId = (tag.hashCode() and 0x7FFFFFFF).let { if (it == 0) 1 else it }
        // A supplied count below 1 is raised to 1. With no count, the value is one more than
        // NotificationBadge.activeMessageCount returns for this id.
        val unread = unreadCount?.coerceAtLeast(1)
            ?: (NotificationBadge.activeMessageCount(this, notificationId) + 1)

        val launcherTitle = getString(R.string.app_name)
        val notification = NotificationCompat.Builder(this, MainActivity.CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pending)
            .setGroup(MainActivity.GROUP_MESSAGES)
            .setNumber(unread)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        NotificationManagerCompat.from(this).notify(notificationId, notification)
        // The summary is given this message's PendingIntent, so it carries the conversation id of
        // the most recent push.
        NotificationBadge.postOrUpdateSummary(this, launcherTitle, pending)
    }

    companion object {
        const val PREFS = "ajhir_fcm"
        const val KEY_TOKEN = "fcm_token"
    }
}
