package top.belretix.ajhir

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("AjhirNative") as AjhirNativeBridge
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun answer(requestId: String) = ScriptLog.answer(activity.webView, requestId)

    /** Answers the last system permission prompt through the activity, as the system does. */
    private fun answerPrompt(granted: Boolean): Array<String> {
        val prompt = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*prompt.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(prompt.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity,
            "dispatchActivityResult",
            ClassParameter.from(String::class.java, "@android:requestPermissions:"),
            ClassParameter.from(Int::class.javaPrimitiveType, prompt.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK),
            ClassParameter.from(Intent::class.java, data),
            ClassParameter.from(String::class.java, "test")
        )
        return prompt.requestedPermissions
    }

    init {
        answerPrompt(granted = false) // the start's notification prompt
    }

    private fun serve(path: String, body: ByteArray): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}$path"
    }

    @Test
    fun queriesTellPlatformAndPermissions() {
        assertEquals("android", bridge.getPlatform())
        val queries = listOf(
            bridge::hasNotificationPermission,
            bridge::hasContactsPermission,
            bridge::hasMicrophonePermission,
            bridge::hasCameraPermission,
            bridge::hasLocationPermission
        )
        assertTrue(queries.none { it() })
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        assertTrue(queries.all { it() })
    }

    @Test
    fun notificationAndLocationRequestsAnswerTheUsersChoice() {
        bridge.requestNotificationPermission("n1")
        answerPrompt(granted = false)
        assertEquals("{\"ok\":false,\"permission\":\"denied\"}", answer("n1").toString())
        bridge.requestNotificationPermission("n2")
        answerPrompt(granted = true)
        assertEquals("{\"ok\":true,\"permission\":\"granted\"}", answer("n2").toString())

        bridge.requestLocationPermission("l1")
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            answerPrompt(granted = false)
        )
        assertFalse(answer("l1").getBoolean("ok"))
        bridge.requestLocationPermission("l2")
        answerPrompt(granted = true)
        assertTrue(answer("l2").getBoolean("ok"))
    }

    @Test
    fun mediaRequestAsksForCameraOnlyWithVideo() {
        bridge.requestMediaPermissions("m1", "{\"video\":false}")
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), answerPrompt(granted = false))
        assertEquals("denied", answer("m1").getString("permission"))

        bridge.requestMediaPermissions("m2", null)
        assertArrayEquals(
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            answerPrompt(granted = true)
        )
        assertTrue(answer("m2").getBoolean("ok"))
    }

    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://app.example")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pageCameraAndGeolocationPromptsFollowTheUsersChoice() {
        val chrome = shadowOf(activity.webView).webChromeClient
        val wanted = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val refused = PageRequest(wanted)
        chrome.onPermissionRequest(refused)
        answerPrompt(granted = false)
        assertTrue(refused.denied)
        val allowed = PageRequest(wanted)
        chrome.onPermissionRequest(allowed)
        answerPrompt(granted = true)
        assertArrayEquals(wanted, allowed.granted)

        var geo: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", GeolocationPermissions.Callback { _, allow, _ -> geo = allow })
        answerPrompt(granted = true)
        assertEquals(true, geo)
    }

    @Test
    fun contactsAreDedupedByDigitsAndShortNumbersDropped() {
        TestProvider.rows.clear()
        TestProvider.rows += arrayOf<Any?>("Ali", "+98 912 000 1111")
        TestProvider.rows += arrayOf<Any?>("Ali 2", "+989120001111")
        TestProvider.rows += arrayOf<Any?>("Desk", "1234567")
        TestProvider.rows += arrayOf<Any?>("Sara", "(021) 555-12")
        Robolectric.setupContentProvider(TestProvider::class.java, "com.android.contacts")

        bridge.requestContacts("c1")
        answerPrompt(granted = false)
        val refused = answer("c1")
        assertFalse(refused.getBoolean("ok"))
        assertEquals("PERMISSION_DENIED", refused.getString("error"))

        bridge.requestContacts("c2")
        answerPrompt(granted = true)
        val contacts = answer("c2")
        assertTrue(contacts.getBoolean("ok"))
        assertEquals(
            "[{\"name\":\"Ali\",\"phone\":\"+98 912 000 1111\"},{\"name\":\"Sara\",\"phone\":\"(021) 555-12\"}]",
            contacts.getJSONArray("contacts").toString()
        )
    }

    @Test
    fun secureScreenSetsFlagAndTellsPageOfScreenshots() {
        TestProvider.rows.clear()
        TestProvider.rows += arrayOf<Any?>("Screenshot_20261216.png", "Pictures/Screenshots/")
        Robolectric.setupContentProvider(TestProvider::class.java, MediaStore.AUTHORITY)
        bridge.setSecureScreen(true)
        assertTrue(bridge.isSecureScreen())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        activity.contentResolver.notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ScriptLog.of(activity.webView).any { it.contains("window.__ajhirSecretScreenshot()") })

        bridge.setSecureScreen(false)
        assertFalse(bridge.isSecureScreen())
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun biometricAnswersUnavailableOrThePromptsResult() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        assertFalse(bridge.hasBiometric())
        bridge.authenticateBiometric("b1")
        assertEquals("BIOMETRIC_UNAVAILABLE", answer("b1").getString("error"))

        biometrics.setCanAuthenticate(true)
        assertTrue(bridge.hasBiometric())
        bridge.authenticateBiometric("b2")
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(answer("b2").getBoolean("ok"))

        bridge.authenticateBiometric("b3")
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "canceled")
        assertEquals("{\"ok\":false,\"error\":\"canceled\"}", answer("b3").toString())
    }

    private fun insertedPath(): String {
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        return values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
    }

    @Test
    fun galleryPutsImagesInPicturesAndVideosInMovies() {
        val url = serve("/media", byteArrayOf(1, 2, 3))
        bridge.saveToGallery("g1", JSONObject().put("url", url).put("fileName", "photo.jpg").toString())
        assertTrue(answer("g1").getBoolean("ok"))
        assertEquals(Environment.DIRECTORY_PICTURES, insertedPath())

        bridge.saveToGallery("g2", JSONObject().put("url", url).put("mimeType", "").put("fileName", "clip.MP4").toString())
        assertTrue(answer("g2").getBoolean("ok"))
        assertEquals(Environment.DIRECTORY_MOVIES, insertedPath())

        bridge.saveToGallery("g3", "{\"url\":\"  \"}")
        assertEquals("INVALID_URL", answer("g3").getString("error"))
        bridge.saveToGallery("g4", "not json")
        assertFalse(answer("g4").getBoolean("ok"))
    }

    @Test
    fun openDocumentSavesToDownloadsAndOffersAChooser() {
        val url = serve("/doc.pdf", "%PDF".toByteArray())
        bridge.openDocument("d1", JSONObject().put("url", url).toString())
        assertTrue(answer("d1").getBoolean("ok"))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, insertedPath())
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        val missing = url.replace("/doc.pdf", "/missing.pdf")
        bridge.openDocument("d2", JSONObject().put("url", missing).toString())
        assertEquals("{\"ok\":false,\"error\":\"DOWNLOAD_FAILED\"}", answer("d2").toString())
    }
}
