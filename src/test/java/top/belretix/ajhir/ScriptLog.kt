package top.belretix.ajhir

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Test shadow of WebView that keeps every script the app evaluates, not only the last. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        fun of(webView: WebView): MutableList<String> = Shadow.extract<ScriptLog>(webView).scripts
    }
}
