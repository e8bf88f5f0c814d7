/*
 * A singleton callback with no parameters whose invoke body is empty.
 */
package com.lanrarex.child

object NoOpAction3 : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
