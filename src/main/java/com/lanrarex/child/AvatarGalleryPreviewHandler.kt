/*
 * Gallery counterpart of the camera handler: the bitmap and data URL arrive already prepared, so
 * it only updates the preview and saves.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AvatarGalleryPreviewHandler(
    private val previewAvatar: SpeciesThumbView,
    private val child: ChildInfo,
    private val activity: MainActivity,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
) : (Bitmap, String) -> Unit {
    override fun invoke(bmp: Bitmap, dataUrl: String) {
        // Resetting the tag stops an older URL load from overwriting this preview.
        previewAvatar.tag = ""
        previewAvatar.setAvatar(child.avatarIdx, bmp)
        activity.saveChildAvatar(null, dataUrl, AvatarGalleryDismissAction(dialogRef))
    }
}
