/*
 * Checks a linked coroutine context in which each node holds one element and the context to its
 * left. Lookup, fold, printing, equality and key removal are all exercised on chains built in
 * insertion order. The chains use small tagged elements whose keys are shared by name.
 */
package com.lanrarex.child

import app.context.CombinedContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {

    /**
     * Every Tag with the same name shares one key, so a later Tag of that name replaces an earlier
     * one in lookups; equality compares both name and value.
     */
    private class Tag(val name: String, val value: Int) :
        AbstractCoroutineContextElement(keys.getOrPut(name) { object : CoroutineContext.Key<Tag> {} }) {
        override fun equals(other: Any?) = other is Tag && other.name == name && other.value == value
        override fun hashCode() = name.hashCode() * 31 + value
        override fun toString() = "$name=$value"

        companion object {
            /**
             * The map is shared by all tests, and the first Tag built with a name creates that
             * name's key.
             */
            val keys = mutableMapOf<String, CoroutineContext.Key<Tag>>()
            fun keyOf(name: String) = keys.getValue(name)
        }
    }

    private val a = Tag("a", 1)
    private val b = Tag("b", 2)
    private val c = Tag("c", 3)

    /** Elements in insertion order, the first one leftmost. */
    private fun chain(first: CoroutineContext.Element, vararg rest: CoroutineContext.Element): CoroutineContext =
        rest.fold(first as CoroutineContext) { left, e -> CombinedContext(e, left) }

    @Test
    fun looksUpFoldsAndPrintsInInsertionOrder() {
        val ctx = chain(a, b, c)
        assertEquals(b, ctx[Tag.keyOf("b")])
        assertEquals(a, ctx[Tag.keyOf("a")])
        assertNull(ctx[object : CoroutineContext.Key<Tag> {}])
        assertEquals(listOf(a, b, c), ctx.fold(listOf<CoroutineContext.Element>()) { acc, e -> acc + e })
        assertEquals("[a=1, b=2, c=3]", ctx.toString())

        // A newer element with the same key hides the older one.
        assertEquals(Tag("a", 9), chain(a, b, Tag("a", 9))[Tag.keyOf("a")])
    }

    @Test
    fun equalityIgnoresOrderButNotSizeOrValues() {
        // The same three elements in a different nesting must compare equal and hash alike.
        assertEquals(chain(a, b, c), chain(c, a, b))
        assertEquals(chain(a, b, c).hashCode(), chain(c, a, b).hashCode())
        assertNotEquals(chain(a, b, c), chain(a, b))
        assertNotEquals(chain(a, b), chain(a, b, c))
        assertNotEquals(chain(a, b), chain(a, Tag("b", 5)))
        assertNotEquals(chain(a, b), chain(a, c))
    }

    @Test
    fun minusKeyRebuildsOnlyUpToTheRemovedElement() {
        val left = chain(a, b)
        val ctx = CombinedContext(c, left)
        // Dropping the outermost element yields the left context itself, not a copy.
        assertSame(left, ctx.minusKey(Tag.keyOf("c")))
        // An absent key leaves the context unchanged, down to the same instance.
        assertSame(ctx, ctx.minusKey(object : CoroutineContext.Key<Tag> {}))
        assertEquals(chain(a, c), ctx.minusKey(Tag.keyOf("b")))
        assertEquals("[b=2, c=3]", ctx.minusKey(Tag.keyOf("a")).toString())
        // Two elements less one is the lone element, not a chain.
        assertSame(b, chain(a, b).minusKey(Tag.keyOf("a")))
    }
}
