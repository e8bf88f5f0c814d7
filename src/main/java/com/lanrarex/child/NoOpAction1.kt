/*
 * A singleton no-argument function whose invocation does nothing at all.
 */
package com.lanrarex.child

object NoOpAction1 : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
