/*
 * Handles a camera shot for the avatar: the raw bitmap is cropped to a square and encoded, shown
 * in the preview, then saved.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AvatarCameraPreviewHandler(
    private val activity: MainActivity,
    private val previewAvatar: SpeciesThumbView,
    private val child: ChildInfo,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
) : (Bitmap, String) -> Unit {
    override fun invoke(rawBmp: Bitmap, rawData: String) {
        val (bmp, dataUrl) = activity.cropSquareAndEncodeAvatar(rawBmp)
        // Replacing the tag makes a pending AvatarViewBitmapCallback for an earlier URL no longer
        // match, so it cannot overwrite this photo.
        previewAvatar.tag = ""
        previewAvatar.setAvatar(child.avatarIdx, bmp)
        // The dialog is closed through the shared reference by the dismiss action.
        activity.saveChildAvatar(null, dataUrl, AvatarCameraDismissAction(dialogRef))
    }
}
