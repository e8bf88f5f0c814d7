/*
 * Robolectric tests of QrScanActivity's gallery pick, its camera frames fed through StandInCamera,
 * and its close button. frame paints a 480×640 light bitmap, with a ZXing QR code centred in it
 * when a code is given. pick registers that image as PNG bytes under a content Uri, taps the
 * gallery button and answers the picker. result asserts that the activity is finishing with the
 * expected code and returns its result intent.
 */
package com.lanrarex.child

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.camera.core.StandInCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrScanActivityTest {

    @Test
    fun aPickedImageGivesItsCodeOrSaysThereIsNone() {
        val activity = launch()
        pick(activity, "content://photos/wall.png", frame(code = null))
        // An image without a code leaves the activity open and shows a toast, so the same activity
        // can take a second pick.
        assertEquals("未在图片中识别到有效的好友二维码", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        pick(activity, "content://photos/card.png", frame(code = "LRX-FRIEND-7Q2K"))
        assertEquals("LRX-FRIEND-7Q2K", result(activity, Activity.RESULT_OK)?.getStringExtra(QrScanActivity.EXTRA_QR_RESULT))
    }

    @Test
    fun aCameraFrameWithACodeGivesItsText() {
        val activity = launch()
        // The first frame carries no code and must not end the scan; the second frame's text is
        // the result.
        StandInCamera.feed(frame(code = null), 0)
        StandInCamera.feed(frame(code = "LRX-FRIEND-9D4M"), 0)
        val end = System.currentTimeMillis() + 10_000
        // The result arrives after the feed, so the test idles the main looper every 10 ms until
        // the activity finishes or 10 s pass.
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("LRX-FRIEND-9D4M", result(activity, Activity.RESULT_OK)?.getStringExtra(QrScanActivity.EXTRA_QR_RESULT))
    }

    @Test
    fun closeCancels() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnQrClose)!!.performClick()
        // Close finishes with RESULT_CANCELED and no data intent.
        assertEquals(null, result(activity, Activity.RESULT_CANCELED))
    }

    private fun launch(): QrScanActivity {
        // Camera permission is granted before creation, so the activity starts without asking for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(QrScanActivity::class.java).setup().get()
        // Runs work the activity posted during startup before the test feeds it input.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** A 480×640 frame of a light wall, with a QR code of `code` in the middle when there is one. */
    private fun frame(code: String?): Bitmap {
        val w = 480
        val h = 640
        val px = IntArray(w * h) { Color.rgb(235, 230, 220) }
        if (code != null) {
            // 300×300 modules placed at x 90, y 170 centre the code: (480-300)/2 = 90 and
            // (640-300)/2 = 170.
            val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
            for (y in 0 until 300) for (x in 0 until 300) {
                px[(170 + y) * w + 90 + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Taps the gallery button and answers the picker with `image`, stored as a PNG under `uri`. */
    private fun pick(activity: QrScanActivity, uri: String, image: Bitmap) {
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The activity's content resolver returns these PNG bytes when it opens this Uri.
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), ByteArrayInputStream(png))
        activity.findViewById<View>(R.id.btnQrGallery)!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // Runs whatever the result handling posted to the main looper before the toast or result
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun result(activity: Activity, code: Int): Intent? {
        assertTrue(activity.isFinishing)
        assertEquals(code, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }
}
