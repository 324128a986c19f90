package top.belretix.ajhir

import android.webkit.WebResourceError
import android.webkit.WebViewClient

/** پیام فارسی برای خطای لود صفحه در WebView. */
object AjhirErrorMessages {

    fun toPersian(error: WebResourceError?): String =
        when (error?.errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP,
            WebViewClient.ERROR_CONNECT -> "اتصال به اینترنت برقرار نیست. اتصال خود را بررسی کنید."
            WebViewClient.ERROR_TIMEOUT -> "زمان اتصال به سرور به پایان رسید."
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "برقراری اتصال امن با سرور ناموفق بود."
            else -> "بارگذاری صفحه با خطا روبه‌رو شد."
        }
}
