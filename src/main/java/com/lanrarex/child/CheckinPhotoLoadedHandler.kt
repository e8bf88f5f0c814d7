/*
 * Shows a loaded check-in photo and hides the status text; on a null bitmap the status text stays
 * visible with a failure message.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

internal class CheckinPhotoLoadedHandler(
    private val statusTv: TextView,
    private val iv: ImageView,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (bmp != null) {
            statusTv.visibility = View.GONE
            iv.setImageBitmap(bmp)
            iv.visibility = View.VISIBLE
        } else {
            statusTv.text = "加载照片失败，请稍后重试"
        }
    }
}
