/*
 * Hosts a web app in a WebView and provides the native services the page asks for: runtime
 * permissions, contacts, notifications, gallery and download saves, biometric unlock, share
 * hand-off and screenshot alerts. Request methods take a requestId, and their outcomes go back to
 * the page through nativeBridge.resolve as a JSON object holding "ok". A prompt first stores its
 * requestId in a pending field and launches an ActivityResult contract. The contract callback then
 * clears that field and resolves. Signals to the page go through evaluateJavascript calls on
 * window hooks, and setupWebView must run before any resolve because it creates nativeBridge.
 */
package top.belretix.ajhir

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    internal lateinit var webView: WebView
    private lateinit var splash: View
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var nativeBridge: AjhirNativeBridge
    private var smsOtpHelper: SmsOtpHelper? = null
    private var pendingContactsRequestId: String? = null
    private var pendingNotifRequestId: String? = null
    private var pendingMediaRequestId: String? = null
    private var pendingLocationRequestId: String? = null
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingBiometricRequestId: String? = null
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Set once the splash starts fading or a main-frame error dialog takes over; only the dialog's
     * retry button clears it again.
     */
    private var splashHidden = false
    /**
     * Holds the looping splash animation so it can be cancelled from the hide path, the error path
     * and onDestroy.
     */
    private var splashAnimator: AnimatorSet? = null
    /**
     * The equality check means the watchers are registered at most once per enable. Enabling sets
     * FLAG_SECURE, which makes the system block screenshots and recordings of this window, and
     * starts the watchers that report capture attempts to the page; disabling reverses both.
     */
    var isSecureScreenEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                startScreenshotWatch()
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                stopScreenshotWatch()
            }
        }
    private var screenshotObserver: ContentObserver? = null
    /**
     * Held as Any? and checked with is before unregistering, so the field never names the API 34
     * callback type directly.
     */
    private var screenCaptureCallback: Any? = null
    /**
     * Wall-clock milliseconds of the last screenshot signal sent to the page; drives the 2500 ms
     * throttle in notifySecretScreenshotAttempt.
     */
    private var lastScreenshotNotifyAt: Long = 0L

    /**
     * Answers the WebView file chooser with the picked URIs. A cancelled picker yields an empty
     * list, so the page gets an empty array. Clearing fileCallback matters because
     * onShowFileChooser answers any callback still held with null.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray())
        fileCallback = null
    }

    // Startup notification permission prompt; the result is not used.
    private val requestStartupPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ -> }

    /**
     * Result of the contacts prompt. A denial resolves ok false with PERMISSION_DENIED and an
     * empty contacts array, the same shape as the success path, so the page reads both alike; a
     * missing parked id ends the callback without resolving.
     */
    private val requestContactsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requestId = pendingContactsRequestId ?: return@registerForActivityResult
            pendingContactsRequestId = null
            if (!granted) {
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", "PERMISSION_DENIED")
                        .put("contacts", JSONArray()),
                )
                return@registerForActivityResult
            }
            deliverContacts(requestId)
        }

    /**
     * Resolves the parked notification request with both a boolean and a "granted" or "denied"
     * string; with no parked id nothing is resolved.
     */
    private val requestNotifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val requestId = pendingNotifRequestId ?: return@registerForActivityResult
            pendingNotifRequestId = null
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", granted)
                    .put("permission", if (granted) "granted" else "denied"),
            )
        }

    /**
     * Two callers share this launcher: requestNativeMediaPermissions parks a bridge requestId, and
     * onPermissionRequest parks a WebView PermissionRequest. One result therefore serves whichever
     * is pending, and each is cleared before it is answered.
     */
    private val requestMediaPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val requestId = pendingMediaRequestId
            if (requestId != null) {
                pendingMediaRequestId = null
                // A permission fails if the result map says false for it; otherwise it passes when
                // granted now, already held, or not asked for. Example: only RECORD_AUDIO was
                // requested and granted, so CAMERA is absent from the map, cameraOk is true
                // through the containsKey branch, and ok is true.
                val cameraOk =
                    grants[Manifest.permission.CAMERA] != false &&
                        (
                            grants[Manifest.permission.CAMERA] == true ||
                                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                                PackageManager.PERMISSION_GRANTED ||
                                !grants.containsKey(Manifest.permission.CAMERA)
                            )
                val micOk =
                    grants[Manifest.permission.RECORD_AUDIO] != false &&
                        (
                            grants[Manifest.permission.RECORD_AUDIO] == true ||
                                ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.RECORD_AUDIO,
                                ) == PackageManager.PERMISSION_GRANTED ||
                                !grants.containsKey(Manifest.permission.RECORD_AUDIO)
                            )
                val ok = cameraOk && micOk
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", ok)
                        .put("permission", if (ok) "granted" else "denied"),
                )
            }
            // The web request is checked again against the live OS grants rather than the map, so
            // a partial grant still lets grantWebPermissionIfAllowed deny it.
            val webReq = pendingWebPermissionRequest
            if (webReq != null) {
                pendingWebPermissionRequest = null
                grantWebPermissionIfAllowed(webReq)
            }
        }

    /**
     * Either precise or approximate location is enough, each accepted from the result map or from
     * a live permission check. A user who grants only approximate location still gets ok true.
     */
    private val requestLocationPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val fine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val coarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val ok = fine || coarse
            val requestId = pendingLocationRequestId
            if (requestId != null) {
                pendingLocationRequestId = null
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", ok)
                        .put("permission", if (ok) "granted" else "denied"),
                )
            }
            // Also answers a pending WebView geolocation prompt with the same verdict; retain is
            // false, so the WebView asks again next time instead of remembering the choice.
            val geoCallback = pendingGeoCallback
            if (geoCallback != null) {
                val origin = pendingGeoOrigin
                pendingGeoCallback = null
                pendingGeoOrigin = null
                if (origin != null) {
                    geoCallback.invoke(origin, ok, false)
                }
            }
        }

    /**
     * Order matters: views are bound before the splash animates, and setupWebView creates
     * nativeBridge and both clients before any page loads. Any share payload is stored before the
     * page finishes loading and checks for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        splash = findViewById(R.id.splash)
        ensureNotificationChannel()
        startSplashAnimation()
        ensureStartupPermissions()
        setupWebView()
        refreshFcmToken()
        ingestShareIntent(intent)
        // A restored instance brings back the saved WebView history instead of loading the start
        // URL. A fresh start first clears the HTTP cache, then loads the base URL or an accepted
        // deep link from the launching intent.
        if (savedInstanceState != null) {
            liveShellReloaded = true
            webView.restoreState(savedInstanceState)
        } else {
            AndroidWebLiveShell.clearHttpCache(webView)
            webView.loadUrl(resolveStartUrl(intent))
        }
        // Back goes to the page first. evaluateJavascript returns the script result JSON-encoded,
        // so a true return arrives as the text true; a quoted "true" is accepted too. Only when
        // the page declines does the WebView go back in history, and with no history the activity
        // finishes.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    webView.evaluateJavascript(
                        "(function(){try{return !!(window.__ajhirHandleBack&&window.__ajhirHandleBack());}catch(e){return false;}})()",
                    ) { handled ->
                        val consumed = handled == "true" || handled == "\"true\""
                        if (consumed) return@evaluateJavascript
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            finish()
                        }
                    }
                }
            },
        )
    }

    /**
     * A new intent delivered to the running activity replaces getIntent so later reads see it. Any
     * share payload is stored and the page is nudged to collect it. The WebView navigates only
     * when the intent maps to something other than the base URL, so a plain relaunch keeps the
     * current page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        ingestShareIntent(intent)
        notifyWebSharePending()
        val deep = resolveStartUrl(intent)
        val base = "https://app.example".trimEnd('/')
        if (deep != base) {
            webView.loadUrl(deep)
        }
    }

    /** Stores an incoming share payload natively so the web app can pick it up. */
    private fun ingestShareIntent(intent: Intent?) {
        val payload = ShareIntentReader.ingest(this, intent) ?: return
        ShareInbox.set(payload)
    }

    /**
     * Nudges the page only while ShareInbox still holds a payload; posting to the WebView runs the
     * script on the UI thread after current work, so callers on other threads can use this too.
     */
    internal fun notifyWebSharePending() {
        if (ShareInbox.peek() == null) return
        webView.post {
            webView.evaluateJavascript(
                "window.__ajhirPendingShare&&window.__ajhirPendingShare()",
                null,
            )
        }
    }

    /**
     * Picks the URL to open for an intent. Missing or foreign data falls back to the base URL: no
     * data, a scheme other than http or https, no host, or a host that differs from the base host
     * ignoring case. Example: an https link on the base host is returned as given, while a link to
     * another host or a custom scheme yields the base URL.
     */
    private fun resolveStartUrl(intent: Intent?): String {
        val base = "https://app.example".trimEnd('/')
        val data = intent?.data ?: return base
        val scheme = data.scheme?.lowercase() ?: return base
        if (scheme != "https" && scheme != "http") return base
        val host = data.host?.lowercase() ?: return base
        val baseHost = runCatching { Uri.parse(base).host?.lowercase() }.getOrNull()
        if (baseHost == null || host != baseHost) return base
        val path = Uri.decode(data.encodedPath ?: data.path.orEmpty())
        val shouldOpen =
            path.startsWith("/@") ||
                path.startsWith("/%40") ||
                path.startsWith("") ||
                path.startsWith("/join/")
        if (!shouldOpen) return base
        return data.toString()
    }

    /**
     * The companion flag set here is what isInForeground reports; resuming also calls
     * NotificationBadge.clearMessages.
     */
    override fun onResume() {
        super.onResume()
        setForeground(true)
        NotificationBadge.clearMessages(this)
    }

    /**
     * The flag is dropped before super.onPause, so it is already false when the pause completes.
     */
    override fun onPause() {
        setForeground(false)
        super.onPause()
    }

    /**
     * Fetches the messaging token asynchronously and caches it under the preferences file and key
     * that AjhirFirebaseMessagingService exposes. Failed tasks, null results and exceptions leave
     * any earlier cached token in place.
     */
    fun refreshFcmToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                val token = task.result ?: return@addOnCompleteListener
                getSharedPreferences(AjhirFirebaseMessagingService.PREFS, MODE_PRIVATE).edit().putString(AjhirFirebaseMessagingService.KEY_TOKEN, token).apply()
            }
        } catch (_: Exception) {}
    }

    /**
     * Reads the cached token synchronously; blank or absent values and read failures all come back
     * as null.
     */
    fun currentFcmToken(): String? =
        try {
            getSharedPreferences(AjhirFirebaseMessagingService.PREFS, MODE_PRIVATE).getString(AjhirFirebaseMessagingService.KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    /**
     * Releases what this activity started: the SMS listener, the splash animator, whose infinite
     * children would otherwise keep running, and both screenshot watchers.
     */
    override fun onDestroy() {
        smsOtpHelper?.stop()
        smsOtpHelper = null
        splashAnimator?.cancel()
        stopScreenshotWatch()
        super.onDestroy()
    }

    /**
     * Does nothing before setupWebView creates the helper or after onDestroy drops it.
     */
    fun startSmsOtpListener() {
        smsOtpHelper?.start()
    }

    fun stopSmsOtpListener() {
        smsOtpHelper?.stop()
    }

    /** Double-layer screenshot notification: API 34+ callback + MediaStore fallback. */
    private fun startScreenshotWatch() {
        // Clearing first keeps a repeated start from registering a second set of watchers.
        stopScreenshotWatch()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // On API 34 and up the system reports captures directly. A registration failure is
                // swallowed and leaves the field null, so stop has nothing to undo.
                val cb = Activity.ScreenCaptureCallback { notifySecretScreenshotAttempt() }
                screenCaptureCallback = cb
                registerScreenCaptureCallback(mainExecutor, cb)
            } catch (_: Exception) {
                screenCaptureCallback = null
            }
        }
        // The MediaStore observer runs on every version: it watches all external images,
        // descendants included, and receives events on the main looper.
        try {
            val observer =
                object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        // Events are ignored while secure mode is off.
                        if (!isSecureScreenEnabled) return
                        if (uri != null && isScreenshotUri(uri)) {
                            notifySecretScreenshotAttempt()
                        }
                    }
                }
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                observer,
            )
            screenshotObserver = observer
        } catch (_: Exception) {
            screenshotObserver = null
        }
    }

    /**
     * Works even when nothing is registered. Unregister errors are swallowed, and both fields
     * always end null.
     */
    private fun stopScreenshotWatch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val cb = screenCaptureCallback
            if (cb is Activity.ScreenCaptureCallback) {
                try {
                    unregisterScreenCaptureCallback(cb)
                } catch (_: Exception) {}
            }
            screenCaptureCallback = null
        }
        val observer = screenshotObserver
        if (observer != null) {
            try {
                contentResolver.unregisterContentObserver(observer)
            } catch (_: Exception) {}
        }
        screenshotObserver = null
    }

    /**
     * Reads the first row of the changed item and calls it a screenshot when its display name
     * contains screenshot or screen_shot, or its relative path contains screenshot. Values are
     * lowercased with Locale.ROOT so the device language cannot change the match. Example:
     * Screenshot_1.png becomes screenshot_1.png and matches. No row, a null cursor or any
     * exception gives false.
     */
    private fun isScreenshotUri(uri: Uri): Boolean {
        return try {
            val projection =
                arrayOf(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH,
                )
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return false
                val name =
                    cursor.getString(0).orEmpty().lowercase(Locale.ROOT)
                val path =
                    cursor.getString(1).orEmpty().lowercase(Locale.ROOT)
                name.contains("screenshot") ||
                    name.contains("screen_shot") ||
                    path.contains("screenshot")
            } ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Throttled to one page signal per 2500 ms, since both watchers can report the same capture.
     * Example: reports at 1000 and 2000 ms send one signal, and a report at 3600 ms sends another
     * because it is 2600 ms after the last one sent.
     */
    private fun notifySecretScreenshotAttempt() {
        val now = System.currentTimeMillis()
        if (now - lastScreenshotNotifyAt < 2500L) return
        lastScreenshotNotifyAt = now
        webView.post {
            webView.evaluateJavascript(
                "(function(){try{window.__ajhirSecretScreenshot&&window.__ajhirSecretScreenshot();}catch(e){}})()",
                null,
            )
        }
    }

    /**
     * WebView history is saved with the activity state so onCreate can restore it instead of
     * reloading the start URL.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Skips the prompt when contacts access is already held. Otherwise it parks the id for
     * requestContactsPermission, and a second call before the answer replaces that id.
     */
    fun requestNativeContacts(requestId: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            deliverContacts(requestId)
            return
        }
        pendingContactsRequestId = requestId
        requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Below API 33 notifications need no runtime permission, so the request resolves granted at
     * once.
     */
    fun requestNativeNotificationPermission(requestId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            nativeBridge.resolve(
                requestId,
                JSONObject().put("ok", true).put("permission", "granted"),
            )
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            nativeBridge.resolve(
                requestId,
                JSONObject().put("ok", true).put("permission", "granted"),
            )
            return
        }
        pendingNotifRequestId = requestId
        requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Asks only for what is missing: audio always, camera only when needVideo is set. Example:
     * audio already held and needVideo false leave the list empty, so the call resolves granted
     * without a prompt.
     */
    fun requestNativeMediaPermissions(requestId: String, needVideo: Boolean) {
        val perms = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            perms.add(Manifest.permission.RECORD_AUDIO)
        }
        if (needVideo &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            perms.add(Manifest.permission.CAMERA)
        }
        if (perms.isEmpty()) {
            nativeBridge.resolve(
                requestId,
                JSONObject().put("ok", true).put("permission", "granted"),
            )
            return
        }
        pendingMediaRequestId = requestId
        requestMediaPermissions.launch(perms.toTypedArray())
    }

    /**
     * Either precision counts, matching the result check in requestLocationPermissions.
     */
    fun hasNativeLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Both precisions are requested together so the system can offer the approximate choice; the
     * parked id is answered in requestLocationPermissions.
     */
    fun requestNativeLocationPermission(requestId: String) {
        if (hasNativeLocationPermission()) {
            nativeBridge.resolve(
                requestId,
                JSONObject().put("ok", true).put("permission", "granted"),
            )
            return
        }
        pendingLocationRequestId = requestId
        requestLocationPermissions.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    /**
     * Posts a message or call notification in two passes. The first posts at once with the app
     * logo as the large icon. If a remote icon URL is given, the second posts again under the same
     * id with the downloaded image, replacing the first. On API 33 and up without notification
     * permission it returns silently.
     */
    fun showMessageNotification(
        title: String,
        body: String,
        tag: String,
        iconUrl: String? = null,
        brandIconUrl: String? = null,
        category: String = "message",
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ensureNotificationChannel()
        // Only the exact category "call" switches to the call channel, group and behaviour; any
        // other value is handled as a message.
        val isCall = category == "call"
        val openIntent =
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Call tags carry a "call:" prefix; tapping opens the conversation.
                putExtra(EXTRA_OPEN_CONVERSATION, tag.removePrefix("call:"))
            }
        // The tag hash is the request code, so notifications for the same tag share one
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras; FLAG_IMMUTABLE stops other
        // apps from filling in the intent.
        val pending =
            PendingIntent.getActivity(
                this,
                tag.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Derives a positive notification id from the tag: masking clears the sign bit, and zero
        // becomes 1. Example: a hash of -5 masks to 2147483643. cancelNotificationByTag must
        // derive it the same way from the full tag, including any call: prefix.
        val notifyId = (tag.hashCode() and 0x7fffffff).takeIf { it != 0 } ?: 1
        val fallbackLarge = appLogoBitmap()
        postSystemNotification(title, body, pending, notifyId, fallbackLarge, isCall)
        // iconUrl wins over brandIconUrl, and blank strings count as absent.
        val remote = iconUrl?.takeIf { it.isNotBlank() } ?: brandIconUrl?.takeIf { it.isNotBlank() }
        if (!remote.isNullOrBlank()) {
            // The download runs on the single background thread that also serves gallery and
            // document saves, so icons wait behind them. The repost hops back to the UI thread,
            // and a failed download keeps the logo version.
            backgroundExecutor.execute {
                val bitmap = downloadNotificationBitmap(remote) ?: return@execute
                runOnUiThread {
                    postSystemNotification(title, body, pending, notifyId, bitmap, isCall)
                }
            }
        }
    }

    /**
     * Must mirror the id formula in showMessageNotification; cancelling an id that is not showing
     * has no effect.
     */
    fun cancelNotificationByTag(tag: String) {
        val notifyId = (tag.hashCode() and 0x7fffffff).takeIf { it != 0 } ?: 1
        NotificationManagerCompat.from(this).cancel(notifyId)
    }

    /**
     * Builds and posts one notification under notifyId. A blank title falls back to the app name,
     * and BigTextStyle shows the body in full when expanded.
     */
    private fun postSystemNotification(
        title: String,
        body: String,
        pending: PendingIntent,
        notifyId: Int,
        largeIcon: Bitmap?,
        isCall: Boolean,
    ) {
        // Channel, category and group all follow isCall, so call and message notifications are
        // kept and grouped apart.
        val channelId = if (isCall) CHANNEL_CALLS else CHANNEL_MESSAGES
        val builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title.ifBlank { getString(R.string.app_name) })
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(if (isCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pending)
                .setGroup(if (isCall) GROUP_CALLS else GROUP_MESSAGES)
                .setColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
        // Call notifications cannot be swiped away and are removed automatically after 60000 ms
        // unless cancelled earlier.
        if (isCall) {
            builder.setOngoing(true)
            builder.setTimeoutAfter(60_000L)
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }
        // Messages get badge decoration before posting and a group summary after the child is
        // posted; calls get neither.
        if (!isCall) {
            NotificationBadge.decorateMessage(builder, this, notifyId)
        }
        NotificationManagerCompat.from(this).notify(notifyId, builder.build())
        if (!isCall) {
            NotificationBadge.postOrUpdateSummary(this, getString(R.string.app_name), pending)
        }
    }

    /**
     * Renders the launcher logo to a square bitmap, or the launcher mipmap when the logo is
     * missing. Any failure yields null, and the notification then goes without a large icon.
     */
    private fun appLogoBitmap(): Bitmap? {
        return try {
            val drawable =
                ContextCompat.getDrawable(this, R.drawable.ic_launcher_logo)
                    ?: ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
                    ?: return null
            // 64 dp converted to pixels, never below 96. Example: density 1.0 gives 64, raised to
            // 96; density 3.0 gives 192.
            val sizePx = (64 * resources.displayMetrics.density).toInt().coerceAtLeast(96)
            drawable.toBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Fetches an image with 6 second connect and read timeouts, following redirects, and returns
     * it scaled to the same square size as appLogoBitmap. Undecodable data or any exception gives
     * null.
     */
    private fun downloadNotificationBitmap(url: String): Bitmap? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "image/*")
            connection.inputStream.use { input ->
                val bitmap = BitmapFactory.decodeStream(input) ?: return null
                val sizePx = (64 * resources.displayMetrics.density).toInt().coerceAtLeast(96)
                // An image already at the exact size is returned as is. Otherwise the original is
                // recycled once a distinct scaled copy exists, since only the copy is returned.
                if (bitmap.width == sizePx && bitmap.height == sizePx) {
                    return@use bitmap
                }
                val scaled =
                    Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)
                if (scaled != bitmap) {
                    bitmap.recycle()
                }
                scaled
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Resolves with the bridge's contact array. A read exception resolves ok false with the
     * exception message, or READ_FAILED when there is none, plus an empty array.
     */
    private fun deliverContacts(requestId: String) {
        try {
            val contacts = nativeBridge.readDeviceContacts()
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", true)
                    .put("contacts", contacts),
            )
        } catch (e: Exception) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("error", e.message ?: "READ_FAILED")
                    .put("contacts", JSONArray()),
            )
        }
    }

    /**
     * Creates the message and call channels on API 26 and up, both at high importance with
     * vibration and badges. Creating a channel that already exists does not reset settings the
     * user changed, so calling this on every notification is harmless.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val messages =
            NotificationChannel(
                CHANNEL_MESSAGES,
                "پیام‌ها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان پیام‌های جدید آژیر گپ"
                enableVibration(true)
                setShowBadge(true)
            }
        val calls =
            NotificationChannel(
                CHANNEL_CALLS,
                "تماس‌ها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان تماس صوتی و تصویری"
                enableVibration(true)
                setShowBadge(true)
            }
        manager.createNotificationChannel(messages)
        manager.createNotificationChannel(calls)
    }

    /**
     * Starts the looping splash animation. The logo fades in over 500 ms and grows from 82 to 100
     * percent over 700 ms. Meanwhile the ring turns once every 2400 ms and pulses between 95 and
     * 108 percent, 1200 ms each way.
     */
    private fun startSplashAnimation() {
        val logo = splash.findViewById<ImageView>(R.id.splash_logo)
        val ring = splash.findViewById<View>(R.id.splash_ring_outer)
        logo.scaleX = 0.82f
        logo.scaleY = 0.82f
        logo.alpha = 0f

        val logoFade = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f).apply {
            duration = 500
        }
        val logoScaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.82f, 1f).apply {
            duration = 700
            interpolator = AccelerateDecelerateInterpolator()
        }
        val logoScaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.82f, 1f).apply {
            duration = 700
            interpolator = AccelerateDecelerateInterpolator()
        }
        val ringRotate = ObjectAnimator.ofFloat(ring, View.ROTATION, 0f, 360f).apply {
            duration = 2400
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        val ringPulseX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.95f, 1.08f).apply {
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val ringPulseY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.95f, 1.08f).apply {
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }

        // The set holds animators that repeat forever, so it never ends by itself. It must be
        // cancelled when the splash hides, on a main-frame error and in onDestroy.
        splashAnimator = AnimatorSet().apply {
            playTogether(logoFade, logoScaleX, logoScaleY, ringRotate, ringPulseX, ringPulseY)
            start()
        }
    }

    /**
     * Prompts for notifications on API 33 and up at most once while these preferences survive. The
     * flag is written before launching, so a denial or dismissal still counts as prompted;
     * requestNativeNotificationPermission can still ask later.
     */
    private fun ensureStartupPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val prefs = getSharedPreferences("ajhir_permissions", MODE_PRIVATE)
        if (prefs.getBoolean("notif_prompted", false)) return
        prefs.edit().putBoolean("notif_prompted", true).apply()
        requestStartupPermissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    /**
     * Configures the WebView and wires both clients. The bridge is created first because it is
     * registered as the JavaScript interface, and every permission callback resolves through it.
     */
    private fun setupWebView() {
        val baseUrl = "https://app.example".trimEnd('/')
        nativeBridge = AjhirNativeBridge(this, webView)
        smsOtpHelper = SmsOtpHelper(this, webView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Cache settings come from AndroidWebLiveShell, which onCreate also uses to clear the
            // HTTP cache on a fresh start.
            AndroidWebLiveShell.applyNoCacheSettings(this)
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            userAgentString = userAgentString + ""
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // Page scripts see the bridge under the name AjhirNative.
        webView.addJavascriptInterface(nativeBridge, "AjhirNative")
        webView.webViewClient =
            object : SetupWebViewClient(baseUrl, this@MainActivity) {
                // Navigation within the base origin stays in the WebView. Any other target goes to
                // an external app through ACTION_VIEW and is never loaded here, even when no app
                // can handle it.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    val target = request?.url ?: return false
                    if (isBaseOrigin(target, baseUrl)) return false
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, target))
                    } catch (_: Exception) {}
                    return true
                }

                // Each finished load tells the page the native side is ready and checks for a
                // pending share, which covers shares stored before the page existed.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    view?.evaluateJavascript(
                        "window.dispatchEvent(new Event('ajhir-native-ready'));window.__ajhirPendingShare&&window.__ajhirPendingShare();",
                        null,
                    )
                }

                // Only a main-frame failure while the splash is still showing opens the retry
                // dialog; subresource errors and errors after the splash is gone fall through. The
                // dialog cannot be cancelled, so retry is the only way out.
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    super.onReceivedError(view, request, error)
                    if (request?.isForMainFrame != true || splashHidden || splash.visibility != View.VISIBLE) {
                        return
                    }
                    // Marking the splash hidden keeps later errors from opening a second dialog;
                    // retry clears it again so the reload can fade the splash out.
                    splashHidden = true
                    splashAnimator?.cancel()
                    val retry = view ?: return
                    AlertDialog.Builder(this@MainActivity, R.style.Theme_Ajhir_AlertDialog)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(AjhirErrorMessages.toPersian(error))
                        .setPositiveButton(R.string.ajhir_retry) { _, _ ->
                            splashHidden = false
                            retry.reload()
                        }
                        .setCancelable(false)
                        .show()
                }
            }
        webView.webChromeClient =
            object : WebChromeClient() {
                // The WebView expects each chooser callback to be answered, so an older callback
                // still waiting gets null before the new one takes its place. Any file type may be
                // picked.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?,
                ): Boolean {
                    fileCallback?.onReceiveValue(null)
                    fileCallback = filePathCallback
                    pickFile.launch("*/*")
                    return true
                }

                // Work moves to the UI thread, where the launcher and the pending field are used.
                // A request for protected media alone is granted without any OS permission.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    runOnUiThread {
                        request ?: return@runOnUiThread
                        val resources = request.resources
                        val protectedOnly =
                            resources.isNotEmpty() &&
                                resources.all { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                        if (protectedOnly) {
                            request.grant(resources)
                            return@runOnUiThread
                        }
                        // Lists the OS permissions that the requested capture resources still
                        // lack. Example: a request for audio and video with only the camera
                        // permission held yields a list holding RECORD_AUDIO.
                        val missing = ArrayList<String>()
                        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.CAMERA,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            missing.add(Manifest.permission.CAMERA)
                        }
                        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.RECORD_AUDIO,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            missing.add(Manifest.permission.RECORD_AUDIO)
                        }
                        if (missing.isEmpty()) {
                            grantWebPermissionIfAllowed(request)
                        } else {
                            // Only one web request can wait. An earlier one still waiting is
                            // denied before being replaced, and the new one is answered in
                            // requestMediaPermissions.
                            pendingWebPermissionRequest?.deny()
                            pendingWebPermissionRequest = request
                            requestMediaPermissions.launch(missing.toTypedArray())
                        }
                    }
                }

                // Blank or missing origins and missing callbacks are ignored. When location is
                // already held, the origin is allowed without being retained; otherwise the origin
                // and callback are parked for requestLocationPermissions.
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?,
                ) {
                    if (origin == null || origin.isBlank() || callback == null) return
                    runOnUiThread {
                        if (hasNativeLocationPermission()) {
                            callback.invoke(origin, true, false)
                            return@runOnUiThread
                        }
                        pendingGeoOrigin = origin
                        pendingGeoCallback = callback
                        requestLocationPermissions.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    }
                }

                // A received page icon triggers the splash fade, using the WebView's current URL,
                // which must be on the base origin.
                override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                    super.onReceivedIcon(view, icon)
                    hideSplashWhenReady(view?.url, baseUrl)
                }
            }
    }

    /**
     * Fades and slightly enlarges the splash over 420 ms, then removes it from layout. A repeat
     * call, a splash already gone, a null URL or a URL off the base origin all do nothing.
     * Trailing slashes are trimmed before parsing.
     */
    internal fun hideSplashWhenReady(url: String?, baseUrl: String) {
        if (splashHidden || splash.visibility != View.VISIBLE) return
        val current = url?.trimEnd('/') ?: return
        if (!isBaseOrigin(Uri.parse(current), baseUrl)) return
        splashHidden = true
        splashAnimator?.cancel()
        splash.animate()
            .alpha(0f)
            .scaleX(1.04f)
            .scaleY(1.04f)
            .setDuration(420)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { splash.visibility = View.GONE }
            .start()
    }

    /**
     * Same origin means equal scheme and host, ignoring case, and an equal port. Uri reports -1
     * when no port is written, so an explicit :443 does not match a base URL written without one.
     */
    private fun isBaseOrigin(uri: Uri, baseUrl: String): Boolean {
        val base = Uri.parse(baseUrl)
        val host = uri.host ?: return false
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    /**
     * Grants only the capture and protected media resources the request named, and only when every
     * OS permission they need is held. If one is missing, or nothing grantable was asked for, the
     * whole request is denied.
     */
    private fun grantWebPermissionIfAllowed(request: PermissionRequest) {
        val resources = request.resources
        val wantVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val wantAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val videoOk =
            !wantVideo ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        val audioOk =
            !wantAudio ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (videoOk && audioOk) {
            val granted =
                resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
                }.toTypedArray()
            if (granted.isNotEmpty()) {
                request.grant(granted)
            } else {
                request.deny()
            }
        } else {
            request.deny()
        }
    }

    /**
     * Downloads a file into the shared image or video collection and resolves ok true, or ok false
     * with a short error code. A blank URL is rejected on the calling thread; everything else runs
     * on the background executor.
     */
    fun saveMediaToGallery(
        requestId: String,
        url: String,
        mimeType: String,
        fileName: String,
    ) {
        if (url.isBlank()) {
            nativeBridge.resolve(
                requestId,
                JSONObject()
                    .put("ok", false)
                    .put("error", "INVALID_URL"),
            )
            return
        }
        backgroundExecutor.execute {
            try {
                val bytes = downloadMediaBytes(url) ?: throw IllegalStateException("DOWNLOAD_FAILED")
                // The file counts as video if its MIME type starts with video/ or its name ends in
                // mp4 or mov, in any case. Example: an empty mimeType with clip.MOV is saved as
                // video/mp4 under Movies.
                val isVideo = mimeType.startsWith("video/") || fileName.endsWith(".mp4", true) || fileName.endsWith(".mov", true)
                val collection =
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val resolvedMime =
                    mimeType.ifBlank {
                        if (isVideo) "video/mp4" else "image/jpeg"
                    }
                val values =
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName.ifBlank { if (isVideo) "video" else "image" })
                        put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val relFolder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                            put(MediaStore.MediaColumns.RELATIVE_PATH, relFolder)
                            // On API 29 and up the row is marked pending while its bytes are
                            // written, and the mark is cleared afterwards so the file then shows
                            // to other apps.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                    }
                // Each stage throws its own code, so the page learns where it stopped:
                // DOWNLOAD_FAILED, INSERT_FAILED or WRITE_FAILED.
                val uri = contentResolver.insert(collection, values) ?: throw IllegalStateException("INSERT_FAILED")
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(bytes)
                    out.flush()
                } ?: throw IllegalStateException("WRITE_FAILED")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                }
                nativeBridge.resolve(
                    requestId,
                    JSONObject().put("ok", true),
                )
            } catch (e: Exception) {
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "GALLERY_SAVE_FAILED"),
                )
            }
        }
    }

    /**
     * Uses the same download and insert steps as saveMediaToGallery but stores into Downloads,
     * then offers the file to other apps through a chooser. A missing type and name default to a
     * PDF.
     */
    fun openDocumentWithApps(
        requestId: String,
        url: String,
        mimeType: String,
        fileName: String,
    ) {
        if (url.isBlank()) {
            nativeBridge.resolve(
                requestId,
                JSONObject().put("ok", false).put("error", "INVALID_URL"),
            )
            return
        }
        backgroundExecutor.execute {
            try {
                val bytes = downloadMediaBytes(url) ?: throw IllegalStateException("DOWNLOAD_FAILED")
                val resolvedMime = mimeType.ifBlank { "application/pdf" }
                val safeName = fileName.ifBlank { "document.pdf" }
                val values =
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                        put(MediaStore.MediaColumns.MIME_TYPE, resolvedMime)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_DOWNLOADS,
                            )
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                    }
                // Before API 29 there is no Downloads collection, so the generic external files
                // collection is used without a relative path.
                val collection =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Files.getContentUri("external")
                    }
                val uri =
                    contentResolver.insert(collection, values)
                        ?: throw IllegalStateException("INSERT_FAILED")
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(bytes)
                    out.flush()
                } ?: throw IllegalStateException("WRITE_FAILED")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                }
                // The chooser starts on the UI thread. The read grant lets the chosen app open the
                // MediaStore item, and ok true means only that the chooser was shown.
                runOnUiThread {
                    try {
                        val open =
                            Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, resolvedMime)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        startActivity(
                            Intent.createChooser(
                                open,
                                getString(R.string.app_name),
                            ),
                        )
                        nativeBridge.resolve(requestId, JSONObject().put("ok", true))
                    } catch (e: Exception) {
                        nativeBridge.resolve(
                            requestId,
                            JSONObject()
                                .put("ok", false)
                                .put("error", e.message ?: "NO_APP"),
                        )
                    }
                }
            } catch (e: Exception) {
                nativeBridge.resolve(
                    requestId,
                    JSONObject()
                        .put("ok", false)
                        .put("error", e.message ?: "OPEN_DOCUMENT_FAILED"),
                )
            }
        }
    }

    /**
     * Reads the whole response into memory with 30 second connect and 60 second read timeouts. The
     * WebView's cookies for the URL are forwarded, so files behind a web session download too. A
     * non-2xx status or any exception yields null.
     */
    private fun downloadMediaBytes(url: String): ByteArray? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "*/*")
            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", cookies)
            }
            if (connection.responseCode !in 200..299) {
                connection.disconnect()
                null
            } else {
                connection.inputStream.use { it.readBytes() }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Weak biometrics are accepted; any answer other than success, such as no hardware or nothing
     * enrolled, counts as unavailable.
     */
    fun hasBiometricHardware(): Boolean {
        val manager = BiometricManager.from(this)
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
        return manager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Shows the system biometric prompt and resolves ok true on success, or ok false with the
     * system error text. Only the latest requestId is tracked. Device credentials are not allowed,
     * so the library requires the negative button text set here; pressing that button ends through
     * onAuthenticationError.
     */
    fun requestBiometricAuth(requestId: String) {
        if (!hasBiometricHardware()) {
            nativeBridge.resolve(
                requestId,
                JSONObject().put("ok", false).put("error", "BIOMETRIC_UNAVAILABLE"),
            )
            return
        }
        pendingBiometricRequestId = requestId
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
        val promptInfo =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle("باز کردن قفل اپ")
                .setNegativeButtonText("انصراف")
                .setAllowedAuthenticators(authenticators)
                .build()
        val prompt =
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult,
                    ) {
                        val id = pendingBiometricRequestId
                        pendingBiometricRequestId = null
                        if (id != null) {
                            nativeBridge.resolve(id, JSONObject().put("ok", true))
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        val id = pendingBiometricRequestId
                        pendingBiometricRequestId = null
                        if (id != null) {
                            nativeBridge.resolve(
                                id,
                                JSONObject().put("ok", false).put("error", errString.toString()),
                            )
                        }
                    }

                    override fun onAuthenticationFailed() {
                        // Allow retry; final error arrives via onAuthenticationError.
                    }
                },
            )
        prompt.authenticate(promptInfo)
    }

    /**
     * Values that other components share: channel and group ids, the extra naming the conversation
     * to open, the foreground flag and the background executor.
     */
    companion object {
        const val CHANNEL_MESSAGES = "ajhir_messages"
        const val CHANNEL_CALLS = ""
        const val GROUP_MESSAGES = "ajhir_messages_group"
        const val GROUP_CALLS = "ajhir_calls_group"
        const val EXTRA_OPEN_CONVERSATION = "open_conversation"

        /**
         * Volatile because onResume and onPause write it on the main thread while isInForeground
         * may read it from other threads.
         */
        @Volatile
        private var inForeground: Boolean = false

        /**
         * One worker thread for every instance, so downloads and saves run one at a time in
         * submission order, and the thread outlives any single activity.
         */
        private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        fun isInForeground(): Boolean = inForeground

        fun setForeground(value: Boolean) {
            inForeground = value
        }
    }

    // Set when the WebView state was restored from a saved instance.
    internal var liveShellReloaded: Boolean = false
}
