package top.belretix.ajhir

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONObject

/** کد یک‌بارمصرف پیامک را با SMS Retriever API (بدون مجوز پیامک) می‌گیرد و به صفحه می‌دهد. */
class SmsOtpHelper(
    private val activity: Activity,
    private val webView: WebView
) {
    private var receiver: BroadcastReceiver? = null

    fun start() {
        SmsRetriever.getClient(activity).startSmsRetriever()
        if (receiver != null) return
        val smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras ?: return
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                if (status.statusCode != CommonStatusCodes.SUCCESS) return
                val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                // The code is the first run of 4 to 8 digits in the message.
                val code = Regex("\\d+").findAll(message).map { it.value }.firstOrNull { it.length in 4..8 }
                    ?: return
                webView.post {
                    webView.evaluateJavascript(
                        "window.__ajhirSmsOtp&&window.__ajhirSmsOtp(${JSONObject.quote(code)})",
                        null
                    )
                }
            }
        }
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(smsReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(smsReceiver, filter)
        }
        receiver = smsReceiver
    }

    fun stop() {
        val smsReceiver = receiver ?: return
        receiver = null
        activity.unregisterReceiver(smsReceiver)
    }
}
