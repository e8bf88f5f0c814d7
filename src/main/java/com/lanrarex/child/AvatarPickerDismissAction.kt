/*
 * Dismisses the avatar picker dialog held in the shared reference; does nothing while it is null.
 */
package com.lanrarex.child

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AvatarPickerDismissAction(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
) : () -> Unit {
    override fun invoke() {
        dialogRef.element?.dismiss()
    }
}
