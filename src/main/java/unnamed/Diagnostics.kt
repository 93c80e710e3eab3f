/*
 * Throws for broken states and failed requirements. An instance in ChannelBridge.spans turns its
 * log on.
 */
package unnamed

class Diagnostics {
    companion object {
        fun illegalState(message: String): Nothing {
            throw IllegalStateException(message)
        }

        fun fail(): Nothing {
            throw IllegalArgumentException("Failed requirement.")
        }
    }
}
