/*
 * View, dialog, toast, camera and request helpers shared by the screen tests.
 */
package com.lanrarex.child

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Collects the text of visible TextViews depth first; an invisible group hides its whole subtree.
 * Buttons and EditTexts are TextViews, so their text is included.
 */
internal fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Searches pre-order and returns the first match, so a matching parent wins over its children.
 */
internal fun <T : View> find(v: View, type: Class<T>, match: (T) -> Boolean): T? {
    if (type.isInstance(v) && match(type.cast(v)!!)) return type.cast(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type, match)?.let { return it }
    return null
}

internal fun dialogWith(text: String): Dialog {
    var found: Dialog? = null
    ServerTest.waitFor {
        // lastOrNull takes the most recently shown matching dialog; the match is a substring of
        // any visible text.
        found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> text in t } }
        found != null
    }
    // The !! is reached only after waitFor succeeded, since waitFor throws when it times out.
    return found!!
}

/**
 * Only the latest toast is checked, so a matching toast followed by another one is missed.
 */
internal fun waitToast(text: String) = ServerTest.waitFor { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

internal fun childPost(path: String, body: JSONObject): JSONObject {
    val conn = URL(ServerTest.server.baseUrl() + path).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    // Sends the child token the app stored, as a Bearer token.
    conn.setRequestProperty("Authorization", "Bearer " + ServerPrefs.getChildToken(ServerTest.context()))
    conn.outputStream.use { it.write(body.toString().toByteArray()) }
    // For status 400 and above it reads the error stream, so error replies come back as JSON
    // instead of as an IOException.
    return JSONObject((if (conn.responseCode < 400) conn.inputStream else conn.errorStream).readBytes().toString(Charsets.UTF_8))
}

/** Answers the camera as a camera app does: writes a photo through the content address the capture intent gives and returns RESULT_OK. */
internal fun takePhoto(a: Activity) {
    // Takes the next activity started for a result; the asserts fail unless it is an image capture
    // with an output address.
    val req = shadowOf(a).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
    val uri = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(90, 160, 220)) }
    a.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Returns no data intent, since the photo is already at the address the capture intent gave.
    shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
}
