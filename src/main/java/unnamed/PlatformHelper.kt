/*
 * Platform helpers for the file-picker result. An instance carries no state and serves only as a
 * token; the companion resolves picked uris, turns a picked file into a result map and maps an
 * external-storage document to its folder path.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.HashMap

class PlatformHelper {
    companion object {
        /**
         * For an image and an index (the JPEG quality) above 0, writes a JPEG copy at that quality
         * to the cache directory and returns its file uri; otherwise returns uri itself.
         */
        fun resolveUri(activity: Activity?, uri: Uri, index: Int): Uri {
            if (index <= 0) {
                return uri
            }
            val resolver = activity!!.contentResolver
            if (resolver.getType(uri)?.startsWith("image/") != true) {
                return uri
            }
            val bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) } ?: return uri
            val copy = File.createTempFile("IMG_", ".jpg", activity.cacheDir)
            copy.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, index, it) }
            return Uri.fromFile(copy)
        }

        /**
         * Adds a map with name, size, path, identifier and, with withData, bytes for a file the
         * resolver can open, and nothing for one it can't. The path is the uri string when there
         * are settings, else the path of a copy in the cache directory. readWrite plays no part
         * in reading the file.
         */
        fun addPickedFile(activity: Activity?, uri: Uri, withData: Boolean, list: ArrayList<Any?>, hasSettings: Boolean, readWrite: Boolean) {
            val resolver = activity!!.contentResolver
            val input = try {
                resolver.openInputStream(uri)
            } catch (e: FileNotFoundException) {
                null
            } ?: return
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "file"
            val copy = if (hasSettings) null else File(activity.cacheDir, name)
            val data = if (withData) ByteArrayOutputStream() else null
            var size = 0L
            input.use { source ->
                copy?.outputStream().use { sink ->
                    val buffer = ByteArray(8192)
                    var count = source.read(buffer)
                    while (count >= 0) {
                        sink?.write(buffer, 0, count)
                        data?.write(buffer, 0, count)
                        size += count
                        count = source.read(buffer)
                    }
                }
            }
            val file = HashMap<String, Any?>()
            file["name"] = name
            file["size"] = size
            file["path"] = copy?.path ?: uri.toString()
            file["identifier"] = uri.toString()
            if (data != null) {
                file["bytes"] = data.toByteArray()
            }
            list.add(file)
        }

        /**
         * Maps an external-storage document with the id "primary:Sub" to the folder Sub under the
         * external storage directory; any other document gives null.
         */
        fun getDirectoryPath(activity: Activity?, documentUri: Uri): String? {
            if (documentUri.authority != "com.android.externalstorage.documents") {
                return null
            }
            val parts = DocumentsContract.getDocumentId(documentUri).split(":", limit = 2)
            if (parts.size < 2 || parts[0] != "primary") {
                return null
            }
            return File(Environment.getExternalStorageDirectory(), parts[1]).path
        }
    }
}
