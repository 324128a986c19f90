/*
 * Exposes native Android features to the page in a WebView through methods marked
 * @JavascriptInterface. Permission checks, platform, token and secure-screen state are answered
 * synchronously. Calls that need the UI or a user decision are posted to the UI thread and handed
 * to MainActivity together with a requestId. Those answers come back through resolve, which calls
 * window.__ajhirNativeResolve in the page with the same requestId so the page can match replies to
 * calls. Shares are read from ShareInbox, and readDeviceContacts turns the phone contacts provider
 * into a deduplicated JSON list.
 */
package top.belretix.ajhir

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet

class AjhirNativeBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean {
        // Before Android 13, posting notifications needs no runtime permission, so this reports
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread, so each
     * call that reaches MainActivity's UI is wrapped in runOnUiThread.
     */
    @JavascriptInterface
    fun requestNotificationPermission(requestId: String) {
        activity.runOnUiThread { activity.requestNativeNotificationPermission(requestId) }
    }

    @JavascriptInterface
    fun requestContacts(requestId: String) {
        activity.runOnUiThread { activity.requestNativeContacts(requestId) }
    }

    @JavascriptInterface
    fun showNotification(payloadJson: String) {
        // Invalid JSON, or any exception thrown by showMessageNotification, is caught and ignored,
        // so the page gets no error for this call.
        activity.runOnUiThread {
            try {
                val json = JSONObject(payloadJson)
                // optString returns the fallback only when a key is absent, so ifBlank is what
                // maps present-but-empty tag, icon and category values to their defaults.
                activity.showMessageNotification(
                    title = json.optString("title", activity.getString(R.string.app_name)),
                    body = json.optString("body", ""),
                    tag = json.optString("tag", "ajhir-message").ifBlank { "ajhir-message" },
                    iconUrl = json.optString("icon", "").ifBlank { null },
                    brandIconUrl = json.optString("brandIcon", "").ifBlank { null },
                    category = json.optString("category", "message").ifBlank { "message" }
                )
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun cancelNotification(tag: String) {
        activity.runOnUiThread {
            // A blank tag is treated as the same default tag that showNotification uses.
            activity.cancelNotificationByTag(tag.ifBlank { "ajhir-message" })
        }
    }

    @JavascriptInterface
    fun getFcmToken(): String = activity.currentFcmToken() ?: ""

    @JavascriptInterface
    fun refreshFcmToken() {
        activity.runOnUiThread { activity.refreshFcmToken() }
    }

    @JavascriptInterface
    fun requestMediaPermissions(requestId: String, payloadJson: String?) {
        activity.runOnUiThread {
            // Video is requested unless the payload explicitly sets video to false. A null, blank
            // or unparsable payload counts as true.
            val wantVideo = try {
                if (payloadJson.isNullOrBlank()) true else JSONObject(payloadJson).optBoolean("video", true)
            } catch (_: Exception) {
                true
            }
            activity.requestNativeMediaPermissions(requestId, wantVideo)
        }
    }

    @JavascriptInterface
    fun hasMicrophonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasLocationPermission(): Boolean = activity.hasNativeLocationPermission()

    @JavascriptInterface
    fun requestLocationPermission(requestId: String) {
        activity.runOnUiThread { activity.requestNativeLocationPermission(requestId) }
    }

    @JavascriptInterface
    fun setSecureScreen(enabled: Boolean) {
        activity.runOnUiThread { activity.isSecureScreenEnabled = enabled }
    }

    @JavascriptInterface
    fun isSecureScreen(): Boolean = activity.isSecureScreenEnabled

    @JavascriptInterface
    fun hasBiometric(): Boolean = activity.hasBiometricHardware()

    @JavascriptInterface
    fun authenticateBiometric(requestId: String) {
        activity.runOnUiThread { activity.requestBiometricAuth(requestId) }
    }

    @JavascriptInterface
    fun saveToGallery(requestId: String, payloadJson: String) {
        activity.runOnUiThread {
            try {
                val json = JSONObject(payloadJson)
                activity.saveMediaToGallery(
                    requestId = requestId,
                    url = json.optString("url", ""),
                    mimeType = json.optString("mimeType", "image/jpeg"),
                    fileName = json.optString("fileName", "image")
                )
            } catch (e: Exception) {
                // Parse errors, and anything thrown synchronously by saveMediaToGallery, still
                // answer the page's requestId, with ok set to false and the message or a fixed
                // code.
                resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "GALLERY_SAVE_FAILED")
                )
            }
        }
    }

    @JavascriptInterface
    fun openDocument(requestId: String, payloadJson: String) {
        activity.runOnUiThread {
            try {
                val json = JSONObject(payloadJson)
                // Missing fields default to a PDF mime type and file name, while a missing url is
                // passed on as an empty string.
                activity.openDocumentWithApps(
                    requestId = requestId,
                    url = json.optString("url", ""),
                    mimeType = json.optString("mimeType", "application/pdf"),
                    fileName = json.optString("fileName", "document.pdf")
                )
            } catch (e: Exception) {
                resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "OPEN_DOCUMENT_FAILED")
                )
            }
        }
    }

    @JavascriptInterface
    fun startSmsOtpListener() {
        activity.runOnUiThread { activity.startSmsOtpListener() }
    }

    @JavascriptInterface
    fun stopSmsOtpListener() {
        activity.runOnUiThread { activity.stopSmsOtpListener() }
    }

    @JavascriptInterface
    fun peekPendingShare(): String {
        // peek leaves the share in ShareInbox. An empty string means nothing is pending.
        val payload = ShareInbox.peek() ?: return ""
        return ShareInbox.toJson(payload)
    }

    @JavascriptInterface
    fun consumePendingShare(): String {
        // consume removes the payload from ShareInbox, and ShareIntentReader's cache is cleared as
        // well. A page that only wants to look should call peek.
        val payload = ShareInbox.consume() ?: return ""
        val json = ShareInbox.toJson(payload)
        ShareIntentReader.clearCache(activity)
        return json
    }

    fun resolve(requestId: String, payload: JSONObject) {
        // webView.post moves the call to the UI thread, which evaluateJavascript requires.
        // JSONObject.quote escapes requestId into a JS string literal, and the payload's JSON text
        // is a valid JS object literal. The && guard skips the call if the page has not defined
        // the resolver.
        webView.post {
            webView.evaluateJavascript(
                "window.__ajhirNativeResolve&&window.__ajhirNativeResolve(${JSONObject.quote(requestId)},$payload)",
                null
            )
        }
    }

    /**
     * Reads phone rows ordered by display name, skips numbers whose key is shorter than 8
     * characters or already seen, and stops at 2000 entries. For example, "(12) 345-678" gives the
     * key 12345678, which has 8 characters and is kept.
     */
    fun readDeviceContacts(): JSONArray {
        val out = JSONArray()
        val seen = HashSet<String>()
        val resolver = activity.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // A null cursor yields an empty array. READ_CONTACTS must already be granted, because the
        // contacts provider throws SecurityException otherwise.
        val cursor: Cursor? = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        )
        cursor?.use { c ->
            while (c.moveToNext()) {
                // Indexes 0 and 1 follow the order of the projection.
                val name = c.getString(0)?.trim().orEmpty()
                val number = c.getString(1)?.trim().orEmpty()
                if (number.isEmpty()) continue
                val key = number.replace(Regex("[^0-9+]"), "")
                // The length test runs first, so short keys are never recorded. seen.add returns
                // false for a duplicate key, so only the first row in name order is kept.
                if (key.length < 8 || !seen.add(key)) continue
                out.put(
                    JSONObject()
                        .put("name", name)
                        .put("phone", number)
                )
                if (out.length() >= 2000) break
            }
        }
        return out
    }
}
