/*
 * After a check-in photo is taken, stores its data URL in the shared reference, shows the preview
 * and relabels the buttons for retaking or submitting.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class CheckinPhotoCapturedHandler(
    private val capturedPhotoData: Ref.ObjectRef<String?>,
    private val previewIv: ImageView,
    private val btnCamera: Button,
    private val btnSubmit: Button,
    private val task: TaskItem,
) : (Bitmap, String) -> Unit {
    override fun invoke(bmp: Bitmap, dataUrl: String) {
        // Each retake overwrites the previous data URL.
        capturedPhotoData.element = dataUrl
        previewIv.setImageBitmap(bmp)
        previewIv.visibility = View.VISIBLE
        btnCamera.text = "🔄 重新拍一张"
        // The label carries the task's points, e.g. pts 10 reads "+10".
        btnSubmit.text = "✅ 提交照片并打卡 (+${task.pts})"
    }
}
