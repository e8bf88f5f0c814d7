/*
 * Splits an iterator into windows of `size` elements, starting a new window every `step`
 * elements, and yields each window into a sequence builder. When step is at least size the
 * windows are disjoint, so one list is filled and the gap between windows is skipped; otherwise a
 * deque slides forward by step after each full window. With reuseBuffer the same mutable list is
 * handed out every time and is cleared or shifted when the sequence resumes, so a consumer must
 * copy it before asking for the next window.
 */
package app.flow

class ChunkedFlowCollector<T>(
    private val size: Int,
    private val step: Int,
    private val source: Iterator<T>,
    private val reuseBuffer: Boolean,
    private val keepPartial: Boolean,
) {
    suspend fun SequenceScope<List<T>>.collect() {
        // Windows don't overlap: fill a list, then skip the gap up to the next window
        if (step >= size) {
            var buffer = ArrayList<T>(kotlin.math.min(size, 1_024))
            var skip = 0
            for (element in source) {
                if (skip > 0) {
                    skip--
                    continue
                }
                buffer.add(element)
                if (buffer.size == size) {
                    yield(buffer)
                    buffer = if (reuseBuffer) buffer.also { it.clear() } else ArrayList(size)
                    skip = step - size
                }
            }
            if (buffer.isNotEmpty() && (keepPartial || buffer.size == size)) {
                yield(buffer)
            }
            return
        }

        // Windows overlap: after each window, slide the buffer forward by step elements
        val window = ArrayDeque<T>(kotlin.math.min(size, 1_024))
        for (element in source) {
            window.addLast(element)
            if (window.size == size) {
                yield(if (reuseBuffer) window else ArrayList(window))
                repeat(step) {
                    if (window.isNotEmpty()) window.removeFirst()
                }
            }
        }
        if (keepPartial) {
            // For example size 4 and step 2 over 1..5 leaves [3,4,5] here, which yields [3,4,5]
            // and then [5].
            while (window.size > step) {
                yield(if (reuseBuffer) window else ArrayList(window))
                repeat(step) {
                    if (window.isNotEmpty()) window.removeFirst()
                }
            }
            if (window.isNotEmpty()) yield(window)
        }
    }
}
