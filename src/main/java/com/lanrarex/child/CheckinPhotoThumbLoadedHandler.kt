/*
 * Check-in log thumbnail callback: sets the bitmap only if it loaded and the view's tag still
 * equals this log's photo URL.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.widget.ImageView

internal class CheckinPhotoThumbLoadedHandler(
    private val iv: ImageView,
    private val log: CheckinLog,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (bmp != null && iv.tag == log.photoUrl) iv.setImageBitmap(bmp)
    }
}
