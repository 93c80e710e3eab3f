/*
 * A source made from one target: kind 0 produces the value of a call, kind 1 runs an action and
 * produces unit, and kind 2 runs another source and then produces Activity.RESULT_OK.
 */
package unnamed

import android.app.Activity

class SimpleSource(val kind: Int, val target: Any) : TaskSource {
    /**
     * Calls and actions are called with null; what they throw is the failure.
     */
    override fun run(onValue: (Any?) -> Unit, onError: (Throwable) -> Unit) {
        when (kind) {
            0 -> runCatching { (target as UnaryFunction).call(null) }.fold(onValue, onError)
            1 -> runCatching { (target as UnaryFunction).call(null) }.fold({ onValue(Unit) }, onError)
            else -> (target as TaskSource).run({ onValue(Activity.RESULT_OK) }, onError)
        }
    }
}
