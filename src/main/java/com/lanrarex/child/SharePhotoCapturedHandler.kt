/*
 * Share-photo capture handler: keeps the data URL in the shared reference, shows the preview and
 * relabels the camera button.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class SharePhotoCapturedHandler(
    private val capturedPhotoData: Ref.ObjectRef<String?>,
    private val previewIv: ImageView,
    private val btnCamera: Button,
    private val btnUpload: Button,
) : (Bitmap, String) -> Unit {
    override fun invoke(bmp: Bitmap, dataUrl: String) {
        capturedPhotoData.element = dataUrl
        previewIv.setImageBitmap(bmp)
        previewIv.visibility = View.VISIBLE
        btnCamera.text = "🔄 重新拍一张"
        // Enables upload and restores full opacity now that a photo is held.
        btnUpload.isEnabled = true
        btnUpload.alpha = 1f
    }
}
