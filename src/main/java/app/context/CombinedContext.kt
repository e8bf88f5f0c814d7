/*
 * Implements a coroutine context as a linked chain in which each node holds one element and the
 * context to its left, with the leftmost end being a single element. Lookups walk from the newest
 * element leftward, while fold visits the leftmost element first, so toString lists elements in
 * insertion order. Equality first counts the elements on both sides, then checks that each element
 * here is found by key in the other, so order doesn't matter. minusKey builds new nodes only down
 * to the removed element and shares the rest of the chain.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public class CombinedContext(
  private val element: CoroutineContext.Element,
  private val left: CoroutineContext,
) : CoroutineContext, Serializable {
  override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(left.fold(initial, operation), element)

  override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
    var cur: CombinedContext = this

    while (true) {
      val element: E? = cur.element[key]

      if (element != null) {
        return element
      }

      val next: CoroutineContext = cur.left

      if (next !is CombinedContext) {
        return next[key]
      }

      cur = next
    }
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true

    if (other !is CombinedContext) return false

    // Counts start at 2 because a chain of n nodes holds n + 1 elements, counting the plain
    // element at its far left; a single node holds two.
    var otherSize: Int = 2

    var cur: CombinedContext = other

    while (true) {
      val next: CoroutineContext = cur.left
      val nested: CombinedContext? = next as? CombinedContext

      if (nested == null) {
        break
      }
      otherSize++
      cur = nested
    }

    cur = this
    var size: Int = 2

    while (true) {
      val next: CoroutineContext = cur.left
      val nested: CombinedContext? = next as? CombinedContext

      if (nested == null) {
        break
      }
      size++
      cur = nested
    }

    if (otherSize != size) return false
    cur = this

    while (true) {
      if (!other.contains(cur.element)) {
        return false
      }

      val next: CoroutineContext = cur.left

      if (next !is CombinedContext) {
        return other.contains(next as CoroutineContext.Element)
      }

      cur = next
    }
  }

  public override fun hashCode(): Int {
    return this.left.hashCode() + this.element.hashCode()
  }

  private fun contains(element: CoroutineContext.Element): Boolean = get(element.key) == element

  public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
    var found: CoroutineContext.Element? = this.element[key]

    if (found != null) {
      return this.left
    }

    var newLeft: CoroutineContext = this.left.minusKey(key)
    // If removing the key from the left leaves EmptyCoroutineContext, the result collapses to the
    // lone element instead of a node with an empty left.
    return if (newLeft === this.left) this else (if (newLeft === EmptyCoroutineContext) this.element else CombinedContext(this.element, newLeft))
  }

  public override fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)

  override fun toString(): String = "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
}
