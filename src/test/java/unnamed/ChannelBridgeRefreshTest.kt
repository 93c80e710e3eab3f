/*
 * Checks ChannelBridge's publishing and refreshing roles without Android. Publish feeds listeners
 * and a buffer, and refresh loads an EventStore's file and publishes an EntryRecord to the store's
 * listeners. Bridges are assembled by hand: an AsyncMutex in channel, a CompletableResult in
 * language, the store in updateManager and a list of span items in spans. Span items receive a
 * CoroutineFrame. Held returns COROUTINE_SUSPENDED and keeps that frame, so the test decides when
 * the runner goes on; this lets it check lock waiting, resumption through Caller, and lock release
 * after a failure.
 */
package unnamed

import java.io.File
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ChannelBridgeRefreshTest {
    @get:Rule
    val folder = TemporaryFolder()


    /** Listener and span item: records what it is called with. */
    class Recorder(val got: MutableList<Any?> = ArrayList()) : UnaryFunction {
        // Returning Unit rather than the suspension marker lets the caller go straight on to the
        // next item.
        override fun call(argument: Any?): Any? {
            got.add(argument)
            return Unit
        }
    }

    /** Span item that suspends and keeps the frame to resume. */
    class Held : UnaryFunction {
        var frame: CoroutineFrame? = null
        override fun call(argument: Any?): Any? {
            frame = argument as CoroutineFrame
            return COROUTINE_SUSPENDED
        }
    }

    class Caller : CoroutineCaller {
        var result: Any? = null
        override fun resumeWith(result: Any?) {
            this.result = result
        }
    }

    private fun listen(bridge: ChannelBridge): Recorder {
        val listener = Recorder()
        @Suppress("UNCHECKED_CAST")
        (bridge.updateManager as MutableSet<Any?>).add(listener)
        return listener
    }

    private fun store(text: String?): EventStore {
        // Every store uses the same "data" file. A null text leaves that file absent.
        val file = File(folder.root, "data")
        if (text != null) file.writeText(text)
        return EventStore(file)
    }

    private fun bridge(store: EventStore, spans: List<Any?>?): ChannelBridge {
        val bridge = ChannelBridge()
        bridge.channel = AsyncMutex()
        bridge.language = CompletableResult()
        bridge.updateManager = store
        bridge.spans = spans
        return bridge
    }

    @Test
    fun publishKeepsLatestAndNotifiesInOrder() {
        // A bridge built with 0 publishes, and its language holds a BoundedDeque.
        val bridge = ChannelBridge(0)
        val listener = listen(bridge)
        bridge.publish("a")
        bridge.publish("b")
        assertEquals(listOf("a", "b"), listener.got)
        val buffer = bridge.language as BoundedDeque
        // After two publishes the buffer holds only "b", the latest value, while the listener got
        // both values in order.
        assertEquals("b", buffer.removeFirst())
        assertTrue(buffer.isEmpty())
    }

    @Test
    fun refreshWithoutSpansLoadsAndPublishes() {
        // Null and empty spans both take the direct load.
        for (spans in listOf(null, emptyList<Any?>())) {
            val store = store("data")
            // The record carries the runner's counter. With the counter at 3 and the file reading
            // "data", the listener gets EntryRecord("data", "data".hashCode(), 3).
            store.serialRunner().state.counter.set(3)
            val listener = listen(store.events)
            assertEquals(Unit, bridge(store, spans).refresh(Caller()))
            assertEquals(listOf(EntryRecord("data", "data".hashCode(), 3)), listener.got)
        }
    }

    @Test
    fun refreshWithSpansCallsItemsOnRunnerThenPublishes() {
        val store = store("data")
        val log = listen(store.events).got
        assertEquals(Unit, bridge(store, listOf(Recorder(log), Recorder(log))).refresh(Caller()))
        assertEquals(3, log.size)
        // Both items receive the same frame and run before the record is published, which makes
        // the record the third entry.
        assertTrue(log[0] is CoroutineFrame && log[1] === log[0])
        assertEquals(EntryRecord("data", "data".hashCode(), 0), log[2])
    }

    @Test
    fun directLoadWaitsForBusyRunnerAndBothResume() {
        val store = store("data")
        val listener = listen(store.events)
        val held = Held()
        val first = Caller()
        val second = Caller()
        // The first refresh suspends inside the held item while holding the runner. The second,
        // with no spans, loads directly but must wait for the runner, so it suspends too.
        assertSame(COROUTINE_SUSPENDED, bridge(store, listOf(held)).refresh(first))
        assertSame(COROUTINE_SUSPENDED, bridge(store, null).refresh(second))
        // The file is rewritten before resuming, so both waiting refreshes read "new" and publish
        // the same record twice.
        store.file.writeText("new")
        held.frame!!.resumeWith(Unit)
        assertEquals(Unit, first.result)
        assertEquals(Unit, second.result)
        val record = EntryRecord("new", "new".hashCode(), 0)
        assertEquals(listOf(record, record), listener.got)
        // the runner's lock was released: a direct load no longer waits
        assertEquals(Unit, bridge(store, null).refresh(Caller()))
    }

    @Test
    fun refreshIfActiveRefreshesOnceThenReturnsAtOnce() {
        val store = store(null)
        val listener = listen(store.events)
        val bridge = bridge(store, null)
        assertEquals(Unit, bridge.refreshIfActive(Caller()))
        assertEquals(listOf(EntryRecord(null, 0, 0)), listener.got)
        // After a completed refresh the CompletableResult's state is Unit, and that makes the next
        // refreshIfActive return without loading.
        assertSame(Unit, JobStates.stateUpdater.get(bridge.language as CompletableResult))
        assertEquals(Unit, bridge.refreshIfActive(Caller()))
        assertEquals(1, listener.got.size)
    }

    @Test
    fun contendedRefreshIfActiveOnlyUnlocksAndResumes() {
        val store = store("data")
        val listener = listen(store.events)
        val held = Held()
        val bridge = bridge(store, listOf(held))
        val first = Caller()
        val second = Caller()
        assertSame(COROUTINE_SUSPENDED, bridge.refreshIfActive(first))
        // The second call waits on the bridge's lock. When the first finishes, the second only
        // unlocks and resumes with Unit, so one record is published and the mutex can then be
        // locked at once.
        assertSame(COROUTINE_SUSPENDED, bridge.refreshIfActive(second))
        assertNull(second.result)
        held.frame!!.resumeWith(Unit)
        assertEquals(Unit, first.result)
        assertEquals(Unit, second.result)
        assertEquals(1, listener.got.size)
        assertEquals(Unit, (bridge.channel as AsyncMutex).lock(Caller()))
    }

    @Test
    fun failedRefreshReleasesBothLocksAndLeavesResultIncomplete() {
        val store = store("data")
        val listener = listen(store.events)
        val failing = object : UnaryFunction {
            override fun call(argument: Any?): Any? = throw IllegalStateException("boom")
        }
        val bridge = bridge(store, listOf(failing))
        // The item's exception leaves refreshIfActive and nothing is published. The result stays
        // incomplete and the locks are freed, so a later call without spans refreshes and
        // publishes.
        assertEquals("boom", assertThrows(IllegalStateException::class.java) { bridge.refreshIfActive(Caller()) }.message)
        assertTrue(listener.got.isEmpty())
        bridge.spans = null
        assertEquals(Unit, bridge.refreshIfActive(Caller()))
        assertEquals(1, listener.got.size)
    }
}
