package top.belretix.ajhir

import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** اشتراک‌گذاری در انتظار تا صفحهٔ وب آن را بردارد. */
object ShareInbox {

    private var pending: ShareIntentReader.Payload? = null

    @Synchronized
    fun set(payload: ShareIntentReader.Payload) {
        pending = payload
    }

    @Synchronized
    fun peek(): ShareIntentReader.Payload? = pending

    @Synchronized
    fun consume(): ShareIntentReader.Payload? = pending.also { pending = null }

    /** The JSON that the page gets; each file's bytes are read from the reader's cache. */
    fun toJson(payload: ShareIntentReader.Payload): String {
        val files = JSONArray()
        for (file in payload.files) {
            files.put(
                JSONObject()
                    .put("name", file.name)
                    .put("mimeType", file.mimeType)
                    .put("size", file.size)
                    .put("base64", Base64.encodeToString(File(file.path).readBytes(), Base64.NO_WRAP))
            )
        }
        return JSONObject()
            .put("text", payload.text ?: "")
            .put("subject", payload.subject ?: "")
            .put("files", files)
            .toString()
    }
}
