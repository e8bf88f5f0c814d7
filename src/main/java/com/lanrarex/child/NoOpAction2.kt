/*
 * A stateless singleton action that, when invoked, performs no work.
 */
package com.lanrarex.child

object NoOpAction2 : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
