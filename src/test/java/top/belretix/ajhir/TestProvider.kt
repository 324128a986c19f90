/*
 * Serves test content for share intents from companion maps that all instances share, so tests
 * fill files or rows before any URI is resolved. A query for a known file name returns a single
 * row holding that name. Any other query returns every stored row. getType and openFile look up
 * the same name key.
 */
package top.belretix.ajhir

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Content provider for tests: rows for any query, and files by the last path segment. */
class TestProvider : ContentProvider() {
    companion object {
        val rows = mutableListOf<Array<Any?>>()
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            if (files.containsKey(uri.lastPathSegment)) addRow(arrayOf(uri.lastPathSegment)) else rows.forEach { addRow(it) }
        }

    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Copies the bytes into a temp file opened read-only. getValue throws for an unknown name,
        // and the not-null assertion throws for a URI with no path segment.
        val file = File.createTempFile("provided", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
