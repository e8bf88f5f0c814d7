/*
 * Shows account avatars: a dialog with a large preview, and an asynchronous loader onto a
 * SpeciesThumbView. The dialog uses a supplied bitmap directly; otherwise it goes through
 * loadAvatar, which first sets the avatar with no bitmap and replaces it once
 * ApiClient.fetchBitmap delivers one.
 */
package com.lanrarex.child

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.widget.LinearLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun Context.showAvatarPreviewDialog(
    api: ApiClient,
    title: String,
    avatarIdx: Int,
    avatarUrl: String,
    bitmap: Bitmap? = null
) {
    val context = this
    val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(
            ResponsiveUi.dp(context, 20),
            ResponsiveUi.dp(context, 18),
            ResponsiveUi.dp(context, 20),
            ResponsiveUi.dp(context, 10)
        )
    }
    body.addView(
        SpeciesThumbView(context).also { preview ->
            preview.layoutParams = LinearLayout.LayoutParams(
                ResponsiveUi.dp(context, 220),
                ResponsiveUi.dp(context, 220)
            )
            // A supplied bitmap skips the network fetch entirely.
            if (bitmap != null) preview.setAvatar(avatarIdx, bitmap)
            else preview.loadAvatar(api, avatarIdx, avatarUrl)
        }
    )
    MaterialAlertDialogBuilder(context)
        .setTitle(if (title.isBlank()) "头像预览" else title)
        .setView(body)
        .setPositiveButton("关闭", null)
        .show()
}

// The tag guards against a late bitmap landing on a view that was rebound to another URL.
fun SpeciesThumbView.loadAvatar(api: ApiClient, avatarIdx: Int, avatarUrl: String) {
    val view = this
    view.tag = avatarUrl
    view.setAvatar(avatarIdx, null)
    // With an empty URL no fetch happens, so the view keeps its no-bitmap avatar; a null bitmap
    // from the fetch leaves it unchanged too.
    if (avatarUrl.isNotEmpty()) {
        api.fetchBitmap(avatarUrl) { bitmap ->
            if (bitmap != null && view.tag == avatarUrl) view.setAvatar(avatarIdx, bitmap)
        }
    }
}
