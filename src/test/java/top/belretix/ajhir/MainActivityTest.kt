package top.belretix.ajhir

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val base = "https://app.example"

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = "error $code"
    }

    private fun pageFinished(activity: MainActivity, url: String) {
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, url)
        idle()
    }

    @Test
    fun startLoadsBaseUrlAndHidesSplashOncePageFinishes() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val shadow = shadowOf(webView)
        println("MainActivity loaded " + shadow.lastLoadedUrl)
        assertEquals(base, shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("AjhirNative"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(2, channels.size)
        assertTrue(channels.all { it.name.isNotBlank() })
        val permissionPrompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf("android.permission.POST_NOTIFICATIONS"), permissionPrompt.requestedPermissions)

        pageFinished(activity, "$base/")
        pageFinished(activity, shadow.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(null, shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun deepLinksOfTheBaseHostOpenAndOthersFallBackToBase() {
        val controller = launch(view("$base/@name"))
        val shadow = shadowOf(controller.get().webView)
        assertEquals("$base/@name", shadow.lastLoadedUrl)

        controller.newIntent(view("$base/join/x"))
        assertEquals("$base/join/x", shadow.lastLoadedUrl)

        assertEquals(base, shadowOf(launch(view("https://other.example/@name")).get().webView).lastLoadedUrl)
        assertEquals(base, shadowOf(launch(view("ftp://app.example/@name")).get().webView).lastLoadedUrl)
    }

    @Test
    fun sameOriginLinksStayAndForeignLinksGoOut() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$base/chat/1")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/page")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/page", started.dataString)
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("noapp://open/x")))
    }

    @Test
    fun liveShellPurgesThenReloadsOncePerInstall() {
        val activity = launch().get()
        val shadow = shadowOf(activity.webView)
        val splash = activity.findViewById<View>(R.id.splash)
        shadow.webViewClient.onPageFinished(activity.webView, "$base/")
        assertTrue(ScriptLog.of(activity.webView).any { it.contains("serviceWorker.getRegistrations") })
        idle()
        assertTrue(shadow.lastLoadedUrl.startsWith("$base/?_wv="))
        assertTrue(shadow.wasClearCacheCalled())
        assertEquals(View.VISIBLE, splash.visibility)
        pageFinished(activity, shadow.lastLoadedUrl)
        assertEquals(View.GONE, splash.visibility)

        val second = launch().get()
        pageFinished(second, "$base/")
        assertEquals(base, shadowOf(second.webView).lastLoadedUrl)
        assertEquals(View.GONE, second.findViewById<View>(R.id.splash).visibility)
    }

    @Test
    fun restoredInstanceKeepsWebViewStateAndSkipsLiveShell() {
        val first = launch(view("$base/@name"))
        shadowOf(first.get().webView).pushEntryToHistory("$base/@name")
        val state = Bundle()
        first.saveInstanceState(state)

        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        val shadow = shadowOf(restored.webView)
        assertEquals("$base/@name", restored.webView.url)
        pageFinished(restored, "$base/@name")
        assertFalse(ScriptLog.of(restored.webView).any { it.contains("serviceWorker") })
        assertEquals("$base/@name", shadow.lastLoadedUrl)
    }

    @Test
    fun mainFrameLoadErrorShowsPersianMessageAndRetryReloads() {
        val activity = launch().get()
        val webView = activity.webView
        shadowOf(webView).webViewClient.onReceivedError(webView, request(base), error(WebViewClient.ERROR_HOST_LOOKUP))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(AjhirErrorMessages.toPersian(error(WebViewClient.ERROR_HOST_LOOKUP)), message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        pageFinished(activity, "$base/")
        pageFinished(activity, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
    }

    @Test
    fun errorMessagesTellTheErrorKindsApart() {
        val messages = listOf(
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
            WebViewClient.ERROR_UNKNOWN
        ).map { AjhirErrorMessages.toPersian(error(it)) }
        assertEquals(4, messages.toSet().size)
        assertEquals(AjhirErrorMessages.toPersian(error(WebViewClient.ERROR_CONNECT)), messages[0])
        assertEquals(AjhirErrorMessages.toPersian(null), messages[3])
    }

    @Test
    fun backGoesToPageThenWebViewThenFinishes() {
        val activity = launch().get()
        val shadow = shadowOf(activity.webView)
        fun back(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(shadow.lastEvaluatedJavascript.contains("__ajhirHandleBack"))
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        back("true")
        assertEquals(0, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadow.setCanGoBack(true)
        back("false")
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadow.setCanGoBack(false)
        back("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsChosenUrisToThePage() {
        val activity = launch().get()
        var chosen: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { chosen = it }
        assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, null))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val result = Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(a, b), chosen)
    }
}
