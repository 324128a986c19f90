/*
 * Records every script a WebView evaluates and lets tests wait for the page's answer to a native
 * request. The shadow appends each script to its list before handing it to the stock shadow. of()
 * reaches that list through Shadow.extract, and answer() repeatedly idles the main looper and
 * looks for the latest resolve call for the request.
 */
package top.belretix.ajhir

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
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

        /** The payload the page got through __ajhirNativeResolve for this request, waiting for background work. */
        fun answer(webView: WebView, requestId: String): JSONObject {
            val call = "window.__ajhirNativeResolve(${JSONObject.quote(requestId)},"
            // Polls up to 500 times with 10 ms sleeps, so roughly five seconds, because background
            // work may post its script late.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                of(webView).lastOrNull { it.contains(call) }?.let {
                    // Keeps the text after the quoted id and comma and drops the closing
                    // parenthesis, so window.__ajhirNativeResolve("r1",{"a":1}) yields {"a":1}.
                    return JSONObject(it.substringAfter(call).removeSuffix(")"))
                }
                Thread.sleep(10)
            }
            throw AssertionError("no answer for $requestId")
        }
    }
}
