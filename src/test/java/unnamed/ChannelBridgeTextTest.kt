/*
 * Checks three more ChannelBridge roles under Robolectric. The first builds a spannable from the
 * text in channel, the span attributes in spans, the URL in updateManager and the language in
 * language. The second keeps results and errors as a ResultCallback, and the third locates the
 * Flutter library file.
 */
package unnamed

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelBridgeTextTest {
    @Test
    fun buildSpannableSpansAttributesAndTheWholeText() {
        val bridge = ChannelBridge()
        bridge.channel = "Hello"
        bridge.spans = listOf(SpanAttribute(0, 2, SpanAttribute.Type.SPELL_OUT), LocaleSpanAttribute(2, 5, "fr"))
        bridge.updateManager = "u"
        bridge.language = "en"
        val text = bridge.buildSpannable()!!
        val tts = text.getSpans(0, 5, TtsSpan::class.java).single()
        // The SPELL_OUT attribute becomes a TtsSpan of type verbatim over its range 0 to 2.
        assertEquals("android.type.verbatim", tts.type)
        assertEquals(listOf(0, 2), listOf(text.getSpanStart(tts), text.getSpanEnd(tts)))
        val locales = text.getSpans(0, 5, LocaleSpan::class.java).associate { it.locale!!.toLanguageTag() to listOf(text.getSpanStart(it), text.getSpanEnd(it)) }
        // The attribute's locale "fr" covers 2 to 5, and the bridge language "en" covers the whole
        // text from 0 to 5, as the URL span does.
        assertEquals(mapOf("fr" to listOf(2, 5), "en" to listOf(0, 5)), locales)
        val url = text.getSpans(0, 5, URLSpan::class.java).single()
        assertEquals(listOf("u", 0, 5), listOf(url.url, text.getSpanStart(url), text.getSpanEnd(url)))

        bridge.spans = null
        bridge.updateManager = ""
        bridge.language = ""
        // With no attributes and an empty URL and language, the text carries no spans. With null
        // text the result is null.
        assertEquals(0, bridge.buildSpannable()!!.getSpans(0, 5, Any::class.java).size)
        bridge.channel = null
        assertNull(bridge.buildSpannable())
    }

    @Test
    fun successKeepsTheLatestResultAndErrorRecordsTheSqliteError() {
        val bridge = ChannelBridge()
        val callback: ResultCallback = bridge
        callback.success(1)
        callback.success(2)
        // Each success overwrites the last: after 1 and then 2, updateManager holds 2.
        assertEquals(2, bridge.updateManager)
        callback.error("details", "message")
        // error takes details first and then the message. It stores "sqlite_error" in channel, the
        // message in language and the details in spans.
        assertEquals(listOf("sqlite_error", "message", "details"), listOf(bridge.channel, bridge.language, bridge.spans))
    }

    @Test
    fun getFlutterLibraryFileNeedsTheLibraryLocatingRole() {
        val context = RuntimeEnvironment.getApplication()
        val file = ChannelBridge(6).getFlutterLibraryFile(context)
        // A bridge built with 6 returns libflutter.so inside the app's "lib" directory and creates
        // that directory. A bridge built with 0 throws ClassCastException instead.
        assertEquals(File(context.getDir("lib", 0), "libflutter.so"), file)
        assertTrue(file.parentFile!!.isDirectory)
        assertThrows(ClassCastException::class.java) { ChannelBridge(0).getFlutterLibraryFile(context) }
    }
}
