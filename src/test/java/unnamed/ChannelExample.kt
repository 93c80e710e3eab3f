/*
 * Example: a ChannelBridge on the loopback messenger stand-in answers a method call. Run with
 * mvn -q -B test -Dtest=ChannelExample
 */
package unnamed

import io.flutter.embedding.engine.LoopbackMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        val bridge = ChannelBridge(LoopbackMessenger(), "greeter")
        bridge.setMethodCallHandler(object : CallHandler {
            override fun onMethodCall(call: DispatchEntry, result: CallResult) {
                result.success("Hello, ${call.arguments}!")
            }
        })
        bridge.invokeMethod("greet", "world", object : CallResult {
            override fun success(result: Any?) = println("reply: $result")
            override fun error(code: String, message: String?, details: Any?) = println("error: $code $message")
            override fun notImplemented() = println("not implemented")
        })
    }
}
