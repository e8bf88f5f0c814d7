/*
 * Given to saveChildAvatar by the camera preview handler; dismisses the referenced dialog, if any.
 */
package com.lanrarex.child

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AvatarCameraDismissAction(
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
) : () -> Unit {
    override fun invoke() {
        dialogRef.element?.dismiss()
    }
}
