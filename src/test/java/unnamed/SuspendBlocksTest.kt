/*
 * Checks two suspend blocks directly through their frames. Recorder is a completion that keeps
 * every result passed to it.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.ArrayList

class SuspendBlocksTest {
    private class Recorder : CoroutineFrame(null) {
        val results = ArrayList<Any?>()

        override fun invokeSuspend(result: Any?): Any? {
            results.add(result)
            return result
        }
    }

    @Test
    fun nullCheckedListCollectorReturnsItsValueWhenNoItemsAreLeft() {
        val value = Any()
        // With no items left, invoke returns its argument unchanged.
        assertSame(value, NullCheckedListCollector(emptyList<Any?>(), ArrayList<Any?>(), null).invoke(value, null))
    }

    @Test
    fun nullCheckedListCollectorSavesTheWalkOnNullItemsAndFailsOnOthers() {
        val output = ArrayList<Any?>()
        // create gives a fresh block with "value" pending. The first two steps throw on the null
        // item and move state to 1 and then 2, the second also adding one PendingSuspend to
        // output, and a third step throws IllegalArgumentException.
        val block = NullCheckedListCollector(listOf(null, "x"), output, null).create(null, "value") as NullCheckedListCollector
        assertThrows(NullPointerException::class.java) { block.invokeSuspend(Unit) }
        assertEquals(1, block.state)
        assertEquals("value", block.pending)
        assertThrows(NullPointerException::class.java) { block.invokeSuspend(true) }
        assertEquals(2, block.state)
        assertTrue(output.single() is PendingSuspend)
        assertThrows(IllegalArgumentException::class.java) { block.invokeSuspend(Unit) }
    }

    @Test
    fun pendingSuspendFailsItsFirstStepAndFinishesAtLabelOne() {
        // call runs the first step at once, and that step throws. resumeWith instead hands the
        // throw to the completion as a failure value, which Results.checkFailure rethrows, and
        // leaves label at 1. The next resume finishes with Unit.
        assertThrows(NullPointerException::class.java) { PendingSuspend(1, null).call(Recorder()) }
        val completion = Recorder()
        val block = PendingSuspend(1, completion)
        // resuming passes what the step threw on to the completion as a failure value
        block.resumeWith(Unit)
        assertThrows(NullPointerException::class.java) { Results.checkFailure(completion.results.single()) }
        assertEquals(1, block.label)
        block.resumeWith(Unit)
        assertSame(Unit, completion.results[1])
    }
}
