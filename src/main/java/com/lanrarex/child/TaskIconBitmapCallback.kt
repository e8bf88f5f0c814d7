/*
 * Task icon callback: sets the bitmap only when loading succeeded and the ImageView's tag still
 * equals this task's icon URL.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.widget.ImageView

internal class TaskIconBitmapCallback(
    private val iconIv: ImageView,
    private val task: TaskItem,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (bmp != null && iconIv.tag == task.iconUrl) iconIv.setImageBitmap(bmp)
    }
}
