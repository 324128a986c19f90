/*
 * Keeps the WebView from serving an outdated copy of the site. Settings use LOAD_NO_CACHE, and
 * after a page load a script unregisters service workers and deletes every Cache Storage entry.
 * The first time this runs on an install, a SharedPreferences flag is set and, after 280 ms, the
 * HTTP cache is cleared and the page is reloaded from a URL with a fresh _wv timestamp. The caller
 * keeps its own per-session flag through alreadyReloaded and onMarkReloaded, and once it is
 * marked, later calls return false straight away.
 */
package top.belretix.ajhir

import android.content.Context
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * کش shell/JS وبات در WebView غیرفعال می‌شود تا هر بار آخرین build سایت لود شود.
 */
object AndroidWebLiveShell {

    private const val PREFS = "ajhir_webview_live"
    private const val KEY_SW_MIGRATED = "sw_unregistered_v1"

    fun applyNoCacheSettings(settings: WebSettings) {
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    fun clearHttpCache(webView: WebView) {
        webView.clearCache(true)
    }

    /**
     * بعد از هر لود صفحه صدا بزن. SW قدیمی را پاک کن و یک‌بار URL را cache-bust کن.
     */
    fun purgeStaleShellThenReload(
        webView: WebView,
        pageUrl: String?,
        fallbackBaseUrl: String,
        alreadyReloaded: Boolean,
        onMarkReloaded: () -> Unit
    ): Boolean {
        if (alreadyReloaded) return false
        // The flag is marked before any work, so the paths below that return false also count as
        // done.
        onMarkReloaded()

        val purgeJs = """
            (async function(){
              try {
                if ('serviceWorker' in navigator) {
                  var regs = await navigator.serviceWorker.getRegistrations();
                  for (var i = 0; i < regs.length; i++) { await regs[i].unregister(); }
                }
                if (window.caches && caches.keys) {
                  var keys = await caches.keys();
                  for (var j = 0; j < keys.length; j++) { await caches.delete(keys[j]); }
                }
              } catch (e) {}
            })();
            return true;
        """.trimIndent()
        // The purge script is async and is not awaited. The 280 ms delay below gives it a head
        // start but does not wait for it to finish.
        webView.evaluateJavascript("(function(){$purgeJs})()", null)

        val prefs = webView.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the one-time reload has happened on this install, only the script runs and false is
        // returned.
        if (prefs.getBoolean(KEY_SW_MIGRATED, false)) return false

        // URLs that do not start with http, such as about:blank, fall back to the base URL.
        val base = pageUrl?.takeIf { it.startsWith("http") } ?: fallbackBaseUrl
        val target = cacheBustUrl(base)
        webView.postDelayed({
            clearHttpCache(webView)
            prefs.edit().putBoolean(KEY_SW_MIGRATED, true).apply()
            webView.loadUrl(target)
        }, 280L)
        // true tells the caller that a reload is pending, so it should skip its usual
        // page-finished work.
        return true
    }

    fun cacheBustUrl(url: String): String {
        val parsed = Uri.parse(url)
        val builder = parsed.buildUpon().clearQuery()
        for (name in parsed.queryParameterNames) {
            if (name == "_wv") continue
            for (v in parsed.getQueryParameters(name)) {
                builder.appendQueryParameter(name, v)
            }
        }
        builder.appendQueryParameter("_wv", System.currentTimeMillis().toString())
        return builder.build().toString()
    }
}
