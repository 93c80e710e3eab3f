/*
 * Checks ChannelBridge's messaging role under Robolectric. Method calls and messages go through a
 * LoopbackMessenger between bridges that share a channel name, and answers come back through
 * CallResult or ReplyReceiver callbacks that complete futures. Each check waits at most five
 * seconds for its callback, so a lost answer fails with a timeout instead of hanging. The handler
 * test puts two bridges on one PlatformHelper queue and compares the thread ids their handlers
 * report, and the log test reads Robolectric's ShadowLog.
 */
package unnamed

import io.flutter.embedding.engine.LoopbackMessenger
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelBridgeChannelTest {
    /** Writes each answer as text into a future. */
    private class Answer : CallResult {
        /**
         * Whichever of the three callbacks fires first completes the future. CompletableFuture
         * ignores later completions, so only the first answer counts.
         */
        val text = CompletableFuture<String>()
        override fun success(result: Any?) { text.complete("success $result") }
        override fun error(code: String, message: String?, details: Any?) { text.complete("error $code $message $details") }
        override fun notImplemented() { text.complete("notImplemented") }
        /**
         * A TimeoutException here means no callback came within five seconds.
         */
        fun get(): String = text.get(5, TimeUnit.SECONDS)
    }

    /**
     * Sends one call and blocks until its answer text is ready, so each assertion sees a finished
     * round trip.
     */
    private fun invoke(bridge: ChannelBridge, method: String, arguments: Any?): String =
        Answer().also { bridge.invokeMethod(method, arguments, it) }.get()

    @Test
    fun invokeMethod() {
        val messenger = LoopbackMessenger()
        // The handler is registered on this bridge but called through a second bridge with the
        // same name on the same messenger, so the call travels over the messenger rather than as a
        // direct method call.
        ChannelBridge(messenger, "calc").setMethodCallHandler(object : CallHandler {
            override fun onMethodCall(call: DispatchEntry, result: CallResult) {
                val numbers = call.arguments as List<*>
                // For "sum" with [2, 3] the answer is success 5. Any other method answers an error
                // whose message is the method name and whose details are the list, giving "error
                // bad div [1]".
                if (call.method == "sum") result.success(numbers.sumOf { it as Int }) else result.error("bad", call.method, numbers)
            }
        })
        val bridge = ChannelBridge(messenger, "calc")
        assertEquals("success 5", invoke(bridge, "sum", listOf(2, 3)))
        assertEquals("error bad div [1]", invoke(bridge, "div", listOf(1)))
        // A channel name with no handler registered answers notImplemented.
        assertEquals("notImplemented", invoke(ChannelBridge(messenger, "none"), "sum", listOf(1)))
    }

    @Test
    fun sendMessage() {
        val bridge = ChannelBridge(LoopbackMessenger(), "echo")
        bridge.setMessageHandler(object : IncomingHandler {
            // Replies with the message followed by "!", so "hi" comes back as "hi!".
            override fun onMessage(message: Any?, reply: ReplyReceiver) = reply.reply("$message!")
        })
        val received = CompletableFuture<Any?>()
        bridge.sendMessage("hi", object : ReplyReceiver {
            override fun reply(reply: Any?) { received.complete(reply) }
        })
        assertEquals("hi!", received.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun handlersOnTaskQueue() {
        val messenger = LoopbackMessenger()
        val queue = PlatformHelper()
        // Both bridges share one PlatformHelper queue and the default codec.
        val calls = ChannelBridge(messenger, "calls", DefaultCodec.instance, queue)
        val messages = ChannelBridge(messenger, "messages", DefaultCodec.instance, queue)
        calls.setMethodCallHandler(object : CallHandler {
            override fun onMethodCall(call: DispatchEntry, result: CallResult) = result.success(Thread.currentThread().id)
        })
        messages.setMessageHandler(object : IncomingHandler {
            override fun onMessage(message: Any?, reply: ReplyReceiver) = reply.reply(Thread.currentThread().id)
        })
        val messageThread = CompletableFuture<Any?>()
        val receiver = object : ReplyReceiver {
            override fun reply(reply: Any?) { messageThread.complete(reply) }
        }
        messages.sendMessage("which thread", receiver)
        val callThread = invoke(calls, "which thread", null)
        // The call handler reports a thread other than the test thread. The next check shows that
        // the message handler reported the same thread id, since both run on the shared queue.
        assertNotEquals("success ${Thread.currentThread().id}", callThread)
        assertEquals(callThread, "success ${messageThread.get(5, TimeUnit.SECONDS)}")

        // Once the handlers are removed, a call answers notImplemented and a message gets a null
        // reply.
        calls.setMethodCallHandler(null)
        messages.setMessageHandler(null)
        assertEquals("notImplemented", invoke(calls, "which thread", null))
        val none = CompletableFuture<Any?>()
        messages.sendMessage("which thread", object : ReplyReceiver {
            override fun reply(reply: Any?) { none.complete(reply) }
        })
        assertEquals(null, none.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun log() {
        val bridge = ChannelBridge()
        bridge.log("%d items", 3)
        // While spans is unset, log writes nothing under the FlutterJNI tag. Once spans holds a
        // Diagnostics, the format is applied to its arguments, so "%d items" with 3 logs "3
        // items".
        assertTrue(ShadowLog.getLogsForTag("FlutterJNI").isEmpty())
        bridge.spans = Diagnostics()
        bridge.log("%d items", 3)
        assertEquals(listOf("3 items"), ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
    }
}
