/*
 * Stand-in for the engine's binary messenger, which is not served from Maven Central. It loops
 * back: a message sent on a channel goes to the entry registered under that name, and the entry's
 * reply is handed back to the sender; with no entry the reply is null. An entry registered with a
 * task queue runs on that queue's own background thread, one thread per queue object.
 */
package io.flutter.embedding.engine

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import unnamed.ChannelMessenger
import unnamed.DispatchEntry
import unnamed.PlatformHelper
import unnamed.ReplyAdapter

class LoopbackMessenger : ChannelMessenger {
    private val entries = ConcurrentHashMap<String, Pair<DispatchEntry, Executor?>>()
    private val queues = Collections.synchronizedMap(IdentityHashMap<PlatformHelper, Executor>())

    override fun send(channel: String, message: ByteArray, reply: ReplyAdapter?) {
        val registered = entries[channel]
        if (registered == null) {
            reply?.onReply(null)
            return
        }
        val (entry, queue) = registered
        val delivery = Runnable { entry.onMessage(message) { answer -> reply?.onReply(answer) } }
        if (queue == null) {
            delivery.run()
        } else {
            queue.execute(delivery)
        }
    }

    override fun setHandler(channel: String, entry: DispatchEntry?) {
        register(channel, entry, null)
    }

    override fun setHandlerOnQueue(channel: String, entry: DispatchEntry?, queue: PlatformHelper) {
        register(channel, entry, queues.computeIfAbsent(queue) {
            Executors.newSingleThreadExecutor { task -> Thread(task).apply { isDaemon = true } }
        })
    }

    private fun register(channel: String, entry: DispatchEntry?, queue: Executor?) {
        if (entry == null) {
            entries.remove(channel)
        } else {
            entries[channel] = Pair(entry, queue)
        }
    }
}
