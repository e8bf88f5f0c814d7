/*
 * Avatar bitmap callback: a null bitmap is dropped, and a bitmap is applied only while the view's
 * tag still equals the requested URL.
 */
package com.lanrarex.child

import android.graphics.Bitmap

internal class AvatarViewBitmapCallback(
    private val view: SpeciesThumbView,
    private val avatarUrl: String,
    private val avatarIdx: Int,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        if (bmp != null && view.tag == avatarUrl) view.setAvatar(avatarIdx, bmp)
    }
}
