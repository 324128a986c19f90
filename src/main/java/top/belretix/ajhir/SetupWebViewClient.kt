/*
 * Handles WebView navigation and page-load events for MainActivity. Links whose scheme, host and
 * port match baseUrl stay in the WebView, and any other link is sent to the system with
 * ACTION_VIEW. When a page finishes loading, AndroidWebLiveShell first gets a chance to purge and
 * reload. Only when no reload is pending are the splash hidden and pending shares announced.
 */
package top.belretix.ajhir

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** لینک‌های خارج از origin آدرس پایه با برنامهٔ سیستم باز می‌شوند؛ پس از لود صفحه shell قدیمی پاک می‌شود. */
open class SetupWebViewClient(
    private val baseUrl: String,
    private val activity: MainActivity
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A null request lets the WebView load normally.
        val uri = request?.url ?: return false
        if (isBaseOrigin(uri)) {
            return false
        }
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Ports are compared as parsed, so an explicit :443 does not match a URL with no port, which
     * parses as -1.
     */
    private fun isBaseOrigin(uri: Uri): Boolean {
        val base = Uri.parse(baseUrl)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (!activity.liveShellReloaded) {
            if (AndroidWebLiveShell.purgeStaleShellThenReload(
                    activity.webView,
                    url,
                    baseUrl,
                    activity.liveShellReloaded
                ) { activity.liveShellReloaded = true }
            ) {
                // When a reload is scheduled, hiding the splash and notifying shares wait for the
                // next onPageFinished.
                return
            }
        }
        activity.hideSplashWhenReady(url, baseUrl)
        activity.notifyWebSharePending()
    }
}
