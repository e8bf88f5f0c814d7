/*
 * Receives the result of an asynchronous image load for a chat bubble and shows the bitmap in the
 * bubble's view. A tap on the image then opens a preview of that same bitmap.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

/** appendMessageBubble 中图片加载的异步回调。 */
internal class ImageBubbleCallback(
    private val iv: ImageView,
    private val controller: ChildChatPaneController,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        // A null bitmap leaves the view and its click handling as they were.
        if (bmp == null) return
        iv.setImageBitmap(bmp)
        iv.setOnClickListener { v -> onImageClick(controller, bmp, v) }
    }

    companion object {
        @JvmStatic
        fun onImageClick(controller: ChildChatPaneController, bmp: Bitmap, v: View) {
            controller.showImagePreviewDialog(bmp)
        }
    }
}
