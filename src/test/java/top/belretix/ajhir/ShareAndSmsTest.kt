/*
 * Drives MainActivity under Robolectric to check two paths. In the first, share intents become a
 * pending-share JSON that the page reads through the bridge. In the second, SMS retriever
 * broadcasts become OTP scripts. Both tests get the JavaScript interface registered as AjhirNative
 * and read the scripts recorded by ScriptLog, idling the main looper first so that posted work has
 * run.
 */
package top.belretix.ajhir

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.File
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShareAndSmsTest {

    /**
     * The cast fails if the object registered under AjhirNative is not an AjhirNativeBridge.
     */
    private fun bridgeOf(controller: ActivityController<MainActivity>) =
        shadowOf(controller.get().webView).getJavascriptInterface("AjhirNative") as AjhirNativeBridge

    private fun scripts(controller: ActivityController<MainActivity>): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return ScriptLog.of(controller.get().webView)
    }

    @Test
    fun sharesAreStoredPeekedAndConsumedOnce() {
        val text = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "salam").putExtra(Intent.EXTRA_SUBJECT, "link")
        val controller = Robolectric.buildActivity(MainActivity::class.java, text).setup()
        val activity = controller.get()
        val bridge = bridgeOf(controller)
        val client = shadowOf(activity.webView).webViewClient
        // The page is reported finished twice, first with a fixed URL and then, after the looper
        // runs, with whatever URL the WebView last loaded. The notification script is checked only
        // after the second report.
        client.onPageFinished(activity.webView, "https://app.example/")
        shadowOf(Looper.getMainLooper()).idle()
        client.onPageFinished(activity.webView, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(scripts(controller).contains("window.__ajhirPendingShare&&window.__ajhirPendingShare()"))
        val json = bridge.peekPendingShare()
        // Peeking leaves the share in place, so two peeks match; consuming returns it once and
        // then an empty string.
        assertEquals(json, bridge.peekPendingShare())
        assertEquals("{\"text\":\"salam\",\"subject\":\"link\",\"files\":[]}", json)
        assertEquals(json, bridge.consumePendingShare())
        assertEquals("", bridge.consumePendingShare())

        // Clears the shared map so entries from other tests don't leak in. The provider serves
        // each file under the authority test.files by its last path segment.
        TestProvider.files.clear()
        TestProvider.files["a.txt"] = "text/plain" to "hello".toByteArray()
        TestProvider.files["b.png"] = "image/png" to byteArrayOf(1, 2, 3, 4)
        Robolectric.setupContentProvider(TestProvider::class.java, "test.files")
        val files = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
            Intent.EXTRA_STREAM,
            arrayListOf(Uri.parse("content://test.files/a.txt"), Uri.parse("content://test.files/b.png"))
        )
        // Clearing the log makes the next check prove that the new intent posted its own
        // notification.
        ScriptLog.of(activity.webView).clear()
        controller.newIntent(files)
        assertTrue(scripts(controller).contains("window.__ajhirPendingShare&&window.__ajhirPendingShare()"))
        assertEquals(bridge.peekPendingShare(), bridge.peekPendingShare())
        val shared = JSONObject(bridge.consumePendingShare()).getJSONArray("files")
        // The files keep the intent's order: index 0 is a.txt, whose bytes come back
        // Base64-encoded, and index 1 is b.png with 4 bytes.
        assertEquals(2, shared.length())
        val png = shared.getJSONObject(1)
        assertEquals("b.png", png.getString("name"))
        assertEquals("image/png", png.getString("mimeType"))
        assertEquals(4, png.getInt("size"))
        assertEquals("hello", String(Base64.decode(shared.getJSONObject(0).getString("base64"), Base64.DEFAULT)))
        assertEquals("", bridge.peekPendingShare())
        // After consuming, nothing is pending and no shared_in directory is left in the cache.
        assertFalse(File(activity.cacheDir, "shared_in").exists())

        // A VIEW intent for a link must not create a pending share.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/@name")))
        assertEquals("", bridge.peekPendingShare())
    }

    /**
     * Sends a successful retriever broadcast to the application, so any receiver registered there
     * gets it.
     */
    private fun smsArrives(message: String) {
        val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
    }

    @Test
    fun smsCodeReachesThePageWhileListening() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = bridgeOf(controller)
        fun codes() = scripts(controller).filter { it.contains("__ajhirSmsOtp") }
        bridge.startSmsOtpListener()
        // Starting twice must still give exactly one script for the first code.
        bridge.startSmsOtpListener()
        smsArrives("Your code is 482913")
        assertEquals(listOf("window.__ajhirSmsOtp&&window.__ajhirSmsOtp(\"482913\")"), codes())
        // A message whose only numbers have 2 and 13 digits adds no script.
        smsArrives("Welcome to the app, call 12 or 0912345678901")
        assertEquals(1, codes().size)
        bridge.stopSmsOtpListener()
        // The count stays at one once listening has stopped.
        smsArrives("Your code is 1234")
        assertEquals(1, codes().size)
    }
}
