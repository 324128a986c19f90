package top.belretix.ajhir

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun shown() = manager.activeNotifications.map { it.notification }
    private fun messages() = shown().filter { !it.isGroupSummary }
    private fun summary() = shown().single { it.isGroupSummary }
    private fun largeBitmap() = (messages().single().getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap

    @Test
    fun pageNotificationsPostCountCancelAndTakeTheirIcon() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AjhirNative") as AjhirNativeBridge
        bridge.showNotification("""{"title":"Ali","body":"salam","tag":"chat-1"}""")
        val first = messages().single()
        assertEquals(MainActivity.CHANNEL_MESSAGES, first.channelId)
        assertEquals(1, first.number)
        bridge.showNotification("""{"title":"Ali","body":"khubi?","tag":"chat-1"}""")
        assertEquals(2, messages().single().number)
        assertEquals(2, summary().number)
        assertEquals(MainActivity.GROUP_MESSAGES, summary().group)

        bridge.showNotification("{not json")
        assertEquals(1, messages().size)
        bridge.showNotification("""{"title":"Sara","body":"calling","tag":"call:chat-2","category":"call"}""")
        val call = messages().single { it.category == Notification.CATEGORY_CALL }
        assertEquals(MainActivity.CHANNEL_CALLS, call.channelId)
        bridge.cancelNotification("call:chat-2")
        bridge.cancelNotification("chat-1")
        assertEquals(0, messages().size)

        val icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val png = ByteArrayOutputStream().also { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/icon.png"
            bridge.showNotification(JSONObject().put("title", "Ali").put("tag", "chat-3").put("icon", url).toString())
            // The served 8 px image, once downloaded, is the source of the large icon.
            fun fromServedImage() = generateSequence(largeBitmap()) { shadowOf(it).createdFromBitmap }.any { it.width == 8 }
            assertFalse(fromServedImage())
            var waits = 0
            while (!fromServedImage() && waits++ < 300) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(fromServedImage())
        } finally {
            server.stop(0)
        }
    }

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(AjhirFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
    }

    @Test
    fun pushPostsWhenInBackgroundOpensConversationAndResumeClears() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        push("title" to "Ali", "body" to "salam", "conversationId" to "c1")
        assertEquals(0, shown().size)

        controller.pause()
        push("title" to "Ali", "body" to "salam", "conversationId" to "c1")
        val first = messages().single()
        assertEquals("ajhir_messages", first.channelId)
        assertEquals(1, first.number)
        val open = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("c1", open.getStringExtra("open_conversation"))
        push("title" to "Ali", "body" to "again", "conversationId" to "c1")
        assertEquals(2, messages().single().number)
        push("title" to "List", "body" to "news", "listId" to "l1", "unreadCount" to "5")
        assertEquals(5, messages().single { it.extras.getString(Notification.EXTRA_TITLE) == "List" }.number)
        assertEquals(7, summary().number)

        controller.resume()
        assertEquals(0, shown().size)
    }

    @Test
    fun newTokenReachesThePage() {
        // As FirebaseInitProvider does at process start on a device; the token request then fails here.
        FirebaseApp.initializeApp(app)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val bridge = shadowOf(activity.webView).getJavascriptInterface("AjhirNative") as AjhirNativeBridge
            assertEquals("", bridge.getFcmToken())
            Robolectric.buildService(AjhirFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
            assertEquals("token-1", bridge.getFcmToken())
        } finally {
            FirebaseApp.clearInstancesForTest()
        }
    }
}
