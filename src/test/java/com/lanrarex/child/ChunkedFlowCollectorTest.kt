/*
 * Checks a collector that hands out windows of `size` consecutive values from an iterator, with
 * each new window starting `step` values after the previous one. Trailing shorter windows come out
 * only when partial output is enabled. The collector is driven through a sequence builder, and the
 * helper copies each window before the next is produced. Because of that copy, a collector that
 * refills one buffer must give the same windows as one that allocates a new list each time.
 */
package com.lanrarex.child

import app.flow.ChunkedFlowCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ChunkedFlowCollectorTest {

    private fun windows(n: Int, size: Int, step: Int, partial: Boolean, reuse: Boolean = false): List<List<Int>> {
        // The constructor takes reuse before partial, the reverse of this helper's parameter
        // order.
        val collector = ChunkedFlowCollector(size, step, (1..n).iterator(), reuse, partial)
        // Copy each window before asking for the next, as a consumer of a reused buffer must.
        return sequence { with(collector) { collect() } }.map { it.toList() }.toList()
    }

    @Test
    fun disjointWindowsSkipTheGap() {
        assertEquals(listOf(listOf(1, 2, 3), listOf(4, 5, 6)), windows(8, 3, 3, partial = false))
        assertEquals(listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8)), windows(8, 3, 3, partial = true))
        // With 9 values, size 2 and step 4, windows start at 1, 5 and 9, so the last window is
        // just the lone 9.
        assertEquals(listOf(listOf(1, 2), listOf(5, 6), listOf(9)), windows(9, 2, 4, partial = true))
        assertEquals(listOf(listOf(1, 2), listOf(5, 6)), windows(9, 2, 4, partial = false))
        // The element left after the last gap is skipped, so nothing partial remains.
        assertEquals(listOf(listOf(1, 2), listOf(4, 5), listOf(7, 8)), windows(9, 2, 3, partial = true))
    }

    @Test
    fun overlappingWindowsSlideByTheStep() {
        // With 5 values, size 4 and step 2, only 1..4 is full; 3..5 and 5 are partial and are
        // dropped here.
        assertEquals(listOf(listOf(1, 2, 3, 4)), windows(5, 4, 2, partial = false))
        assertEquals(listOf(listOf(1, 2, 3, 4), listOf(3, 4, 5), listOf(5)), windows(5, 4, 2, partial = true))
        assertEquals(listOf(listOf(1, 2, 3), listOf(2, 3, 4), listOf(3, 4, 5), listOf(4, 5), listOf(5)),
            windows(5, 3, 1, partial = true))
        // Fewer values than one window, with partial output off, gives nothing at all.
        assertEquals(emptyList<List<Int>>(), windows(2, 3, 1, partial = false))
    }

    @Test
    fun reusedBufferGivesTheSameWindowsToACopyingConsumer() {
        for ((size, step) in listOf(3 to 3, 2 to 4, 4 to 2, 3 to 1)) {
            assertEquals("size $size step $step", windows(11, size, step, true), windows(11, size, step, true, reuse = true))
        }
        val collector = ChunkedFlowCollector(2, 2, (1..6).iterator(), true, false)
        val handed = sequence { with(collector) { collect() } }.toList()
        // Without the copy, every element the sequence yields is the one shared buffer.
        assertSame(handed[0], handed[1])
    }
}
