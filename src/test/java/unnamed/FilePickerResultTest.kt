/*
 * Checks the file picker result form of FilePickerResultProcessor under Robolectric, which turns
 * an activity result intent into the answer given to a PickerResult. Plain files are real files in
 * the activity's files directory holding "hello". Documents are content URIs served by
 * ImagesProvider, with their bytes registered on the shadow resolver. run clears code and value
 * before each invocation, so every assertion sees only that call's success value or error code.
 * The tests cover clip data, a single data URI, directory trees, selectedItems extras, image
 * recompression and persisted permissions.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashMap
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePickerResultTest {
    /**
     * Names every document "b.png" and types it image/png. Contents come from streams registered on
     * the resolver, as closing a ParcelFileDescriptor fails under Robolectric on JDK 17 without
     * opening java.io.
     */
    class ImagesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("b.png")) }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var code: String? = null
    private var value: Any? = null

    /**
     * Each file holds "hello", so its reported size is 5.
     */
    private fun file(name: String): Uri = Uri.fromFile(File(activity.filesDir, name).apply { writeText("hello") })

    private fun document(bytes: ByteArray): Uri {
        val uri = Uri.parse("content://unnamed.images/1")
        // The provider answers the name and type, and the resolver answers the content stream of
        // the registered bytes for this URI.
        Robolectric.setupContentProvider(ImagesProvider::class.java, "unnamed.images")
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        return uri
    }

    /**
     * index is passed straight as the processor's int argument; one test passes 50 there and
     * expects images to come back as JPEG copies.
     */
    private fun run(intent: Intent?, settings: HashMap<String, Any>? = null, withData: Boolean = false, mode: String = "any", index: Int = 0) {
        code = null
        value = null
        val result = object : PickerResult {
            override fun success(value: Any?) {
                this@FilePickerResultTest.value = value
            }

            override fun error(code: String, message: String?) {
                this@FilePickerResultTest.code = code
            }
        }
        // The scope is an empty TaskScope and the completion is null; the answer arrives through
        // the PickerResult callbacks.
        FilePickerResultProcessor(intent, result, settings, activity, index, withData, mode, null).invoke(object : TaskScope {}, null)
    }

    @Test
    fun clipDataWithTwoReadableFilesGivesTwoMaps() {
        val a = file("a.txt")
        val b = document("picked".toByteArray())
        run(Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }, withData = true)
        val (first, second) = (value as List<*>).map { it as Map<*, *> }
        // With withData, a file URI's path is a copy named after it in cacheDir, and its
        // identifier stays the original URI.
        assertEquals(listOf("a.txt", 5L, File(activity.cacheDir, "a.txt").path, a.toString()), listOf(first["name"], first["size"], first["path"], first["identifier"]))
        assertEquals(listOf("b.png", 6L, b.toString()), listOf(second["name"], second["size"], second["identifier"]))
        // The document's path leads to a copy holding its bytes, and its size 6 is the length of
        // "picked".
        assertEquals("picked", File(second["path"] as String).readText())
        assertArrayEquals("picked".toByteArray(), second["bytes"] as ByteArray)
    }

    @Test
    fun qualityAboveZeroTurnsImagesIntoJpegCopies() {
        // A 30 by 20 PNG. With index 50 and a settings map, the image comes back under a cacheDir
        // identifier with bytes that still decode at width 30, while the text file keeps its URI.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
        val a = file("a.txt")
        run(Intent().apply { clipData = ClipData.newRawUri("", document(png.toByteArray())).apply { addItem(ClipData.Item(a)) } }, HashMap(), true, index = 50)
        val (image, text) = (value as List<*>).map { it as Map<*, *> }
        assertTrue((image["identifier"] as String).startsWith(Uri.fromFile(activity.cacheDir).toString()))
        assertEquals(30, ImageIO.read((image["bytes"] as ByteArray).inputStream()).width)
        assertEquals(a.toString(), text["identifier"])
    }

    @Test
    fun singleDataUriGivesOneMapOrUnknownPath() {
        val a = file("a.txt")
        run(Intent().setData(a), HashMap())
        // Without withData the map has only name, size, path and identifier, and path is the URI
        // string itself. A file that does not exist gives "unknown_path".
        assertEquals(listOf(mapOf("name" to "a.txt", "size" to 5L, "path" to a.toString(), "identifier" to a.toString())), value)
        run(Intent().setData(Uri.fromFile(File(activity.filesDir, "missing"))))
        assertEquals("unknown_path", code)
    }

    @Test
    fun nullIntentOrNoResultGivesUnknownActivity() {
        // A null intent and an intent with no data, clip data or extras both give
        // "unknown_activity".
        run(null)
        assertEquals("unknown_activity", code)
        run(Intent())
        assertEquals("unknown_activity", code)
    }

    @Test
    fun dirModeGivesTreeUriWithSettingsAndFolderPathWithout() {
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Download")
        // In "dir" mode with a settings map the answer is the tree URI string. Without settings,
        // the external storage tree "primary:Download" resolves to the Download folder, and a tree
        // from another authority gives "unknown_path".
        run(Intent().setData(tree), HashMap(), mode = "dir")
        assertEquals(tree.toString(), value)
        run(Intent().setData(tree), mode = "dir")
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download").path, value)
        run(Intent().setData(DocumentsContract.buildTreeDocumentUri("other.documents", "primary:Download")), mode = "dir")
        assertEquals("unknown_path", code)
    }

    @Test
    fun selectedItemsGiveTheirUrisAndDropTheRest() {
        val a = file("a.txt")
        // A Bundle among selectedItems is not a Uri and is dropped, so only a's URI comes back.
        run(Intent().putParcelableArrayListExtra("selectedItems", arrayListOf<Parcelable>(a, Bundle())), HashMap())
        assertEquals(listOf(a.toString()), (value as List<*>).map { (it as Map<*, *>)["identifier"] })
    }

    @Test
    fun lifetimeGrantPersistsReadOrReadWritePermission() {
        val a = file("a.txt")
        val b = file("b.txt")
        // grant "lifetime" persists read permission, and adding access "readWrite" persists read
        // and write. With autoPersist false nothing is persisted for c.txt, so only a and b
        // appear.
        run(Intent().setData(a), hashMapOf("grant" to "lifetime"))
        run(Intent().setData(b), hashMapOf("grant" to "lifetime", "access" to "readWrite"))
        run(Intent().setData(file("c.txt")), hashMapOf("grant" to "lifetime", "autoPersist" to false))
        val granted = activity.contentResolver.persistedUriPermissions.map { listOf(it.uri, it.isReadPermission, it.isWritePermission) }
        assertEquals(listOf(listOf(a, true, false), listOf(b, true, true)), granted)
    }
}
