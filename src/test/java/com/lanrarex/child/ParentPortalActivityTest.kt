/*
 * Drives ParentPortalActivity under Robolectric, with ServerTest's helpers, and checks the WebView
 * page together with its native bridge. Tests reach the portal in one of two ways: through
 * MainActivity's login form (loginFromMain), or by storing a parent token taken from the login API
 * (openPortal). page fetches the WebView's last loaded URL again, so assertions see the same
 * status and HTML. onclick pulls a button's handler out of that HTML, and callBridge turns the
 * handler's ParentApp call into a reflective call on the registered interface. lastCall then
 * checks the script the activity evaluated back into the page. Activity results, permission
 * answers and dialog clicks go through Robolectric shadows, and idle() flushes the main looper
 * after each click.
 */
package com.lanrarex.child

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJsResult
import org.json.JSONObject

class ParentPortalActivityTest : ServerTest() {

    /** Logs in as the parent on MainActivity's login screen; returns it and the portal it opened. */
    private fun loginFromMain(): Pair<MainActivity, ParentPortalActivity> {
        // setup() runs create, start and resume, so the binding exists before the fields are
        // filled.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.etLoginUser.setText("xm_mama")
        main.binding.etLoginPass.setText("mama123")
        main.binding.btnDoLogin.performClick()
        // Login completes off the click, so the test waits for a non-empty saved parent token
        // before it looks for the started activity.
        waitFor { ServerPrefs.getParentToken(context()).isNotEmpty() }
        // peek leaves the intent queued, so a later nextStartedActivityForResult on main can still
        // take it and return the portal's result.
        val started = shadowOf(main).peekNextStartedActivityForResult().intent
        assertEquals(ParentPortalActivity::class.java.name, started.component!!.className)
        // The portal is built from the exact intent MainActivity started, so any extras
        // MainActivity set on it reach the portal.
        return main to Robolectric.buildActivity(ParentPortalActivity::class.java, started).setup().get()
    }

    private fun openPortal(): ParentPortalActivity {
        // Skips MainActivity: the token comes straight from the login endpoint and is stored
        // before setup, so the portal reads it when it creates itself.
        ServerPrefs.setParentToken(context(), postJson("/api/auth/login",
            JSONObject().put("username", "xm_mama").put("password", "mama123")).getString("token"))
        return Robolectric.buildActivity(ParentPortalActivity::class.java).setup().get()
    }

    private val ParentPortalActivity.web get() = findViewById<WebView>(R.id.webParentPortal)!!

    /** The page the WebView loaded, fetched from the stand-in server as the WebView would. */
    private fun page(p: ParentPortalActivity): Pair<Int, String> {
        // A separate request to the URL the activity chose lets the test see the response status
        // as well as the body.
        val conn = URL(shadowOf(p.web).lastLoadedUrl).openConnection() as HttpURLConnection
        val code = conn.responseCode
        // HttpURLConnection throws from inputStream on 4xx/5xx, so those codes are read from
        // errorStream; the expired-token test relies on this to read a 401 page.
        return code to (if (code < 400) conn.inputStream else conn.errorStream).use { String(it.readBytes()) }
    }

    /**
     * Needs id and onclick adjacent, in that order and double-quoted; `id="btnScan"
     * onclick="ParentApp.foo(true)"` yields `ParentApp.foo(true)`. A missing button fails through
     * !!.
     */
    private fun onclick(html: String, id: String) = Regex("id=\"$id\" onclick=\"([^\"]*)\"").find(html)!!.groupValues[1]

    /** Runs the page's `ParentApp.x(args)` call on the bridge the activity registered. */
    private fun callBridge(p: ParentPortalActivity, js: String) {
        // Takes the first ParentApp call with at most one word argument: `ParentApp.send(true)`
        // gives name "send" and arg "true"; `ParentApp.start()` gives an empty arg.
        val (name, arg) = Regex("""ParentApp\.(\w+)\((\w*)\)""").find(js)!!.destructured
        val bridge = shadowOf(p.web).getJavascriptInterface("ParentApp")
        // Only methods marked @JavascriptInterface are considered, matching what page scripts can
        // reach; single fails if no such method or more than one shares the name.
        val m = bridge.javaClass.methods.single { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
        // A non-empty argument is passed as a Boolean; toBoolean is true only for "true", ignoring
        // case.
        if (arg.isEmpty()) m.invoke(bridge) else m.invoke(bridge, arg.toBoolean())
    }

    /** The JS the app last ran in the page, checked to call a function the page defines. */
    private fun lastCall(p: ParentPortalActivity): String {
        val js = shadowOf(p.web).lastEvaluatedJavascript
        // The app's scripts are expected as `window.fn && fn(...)`. The name is checked against
        // the page's HTML, so a page that no longer defines the function fails the test. Only the
        // part after the guard is returned: `window.onNativeQrResult && onNativeQrResult("X")`
        // gives `onNativeQrResult("X")`.
        val fn = Regex("""window\.(\w+) && """).find(js)!!.groupValues[1]
        assertTrue(page(p).second.contains("function $fn("))
        return js.substringAfter(" && ")
    }

    /**
     * answer stays null until the JsResult's receiver is notified; it then holds the result flag.
     */
    private fun jsResult() = object {
        var answer: Boolean? = null
        val result = JsResult { answer = it.result }
    }

    /** Robolectric's JsResult records a cancel instead of answering its receiver. */
    private fun cancelled(r: JsResult) = Shadow.extract<ShadowJsResult>(r).wasCancelled()

    /**
     * Dialog button clicks post work to the main looper; idling runs it before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aParentLoginOpensTheFamilyPortalAndRetryReloadsAfterALoadError() {
        val (_, portal) = loginFromMain()
        val (code, html) = page(portal)
        assertEquals(200, code)
        // The page must show the parent's label and both children, and must not contain a name
        // that belongs elsewhere.
        assertTrue(html.contains("王芳（妈妈）") && html.contains("小明") && html.contains("小红") && !html.contains("朵朵"))

        // Only a main-frame error shows the bar. Retry hides it and reloads exactly once.
        shadowOf(portal.web).webViewClient.onReceivedError(portal.web, request(mainFrame = true), error())
        assertEquals(View.VISIBLE, portal.findViewById<View>(R.id.parentErrorBar)!!.visibility)
        portal.findViewById<View>(R.id.btnParentRetry)!!.performClick()
        assertEquals(View.GONE, portal.findViewById<View>(R.id.parentErrorBar)!!.visibility)
        assertEquals(1, shadowOf(portal.web).reloadInvocations)
    }

    @Test
    fun theScanButtonOpensQrScanAndTheTextGoesToThePage() {
        val portal = openPortal()
        callBridge(portal, onclick(page(portal).second, "btnScan"))
        val scan = shadowOf(portal).nextStartedActivityForResult
        assertEquals(QrScanActivity::class.java.name, scan.intent.component!!.className)
        // The scanned text comes back in QrScanActivity.EXTRA_QR_RESULT and reaches the page as a
        // JSON-quoted string.
        shadowOf(portal).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(QrScanActivity.EXTRA_QR_RESULT, "LRX-FRIEND-7Q2K"))
        assertEquals("onNativeQrResult(\"LRX-FRIEND-7Q2K\")", lastCall(portal))
    }

    @Test
    fun voiceRecordingStartsAndStopsAndTheRecordingGoesToThePage() {
        // The microphone is granted before the portal exists, so starting a recording asks for no
        // permission.
        shadowOf(context() as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val portal = openPortal()
        val html = page(portal).second
        callBridge(portal, onclick(html, "btnRecStart"))
        val audio = ByteArray(2048) { 7 }
        // recordingFile is set once recording has started.
        val file = portal.recordingFile!!
        file.writeBytes(audio) // the recorder's file stands in for audio
        callBridge(portal, onclick(html, "btnRecSend"))
        // The page gets the whole file as a NO_WRAP base64 data URL, JSON-quoted, followed by a
        // second argument of 1.
        val dataUrl = "data:audio/mp4;base64," + Base64.encodeToString(audio, Base64.NO_WRAP)
        assertEquals("onNativeVoiceRecord(${JSONObject.quote(dataUrl)},1)", lastCall(portal))
        // Sending deletes the recording file.
        assertFalse(file.exists())
    }

    @Test
    fun theFileChooserHandsThePickedFileToThePage() {
        val portal = openPortal()
        assertTrue(page(portal).second.contains("type=\"file\""))
        var got: Array<Uri>? = null
        val picked = Uri.parse("content://media/picked/7")
        // Returning true means the app keeps the callback and launches its own chooser; the
        // launched intent must be ACTION_GET_CONTENT.
        assertTrue(shadowOf(portal.web).webChromeClient.onShowFileChooser(portal.web, { got = it }, chooser()))
        val req = shadowOf(portal).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(portal).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The picked Uri arrives as a one-element array.
        assertArrayEquals(arrayOf(picked), got)
    }

    @Test
    fun jsAlertAndConfirmDialogsAnswerThePage() {
        val portal = openPortal()
        val chrome = shadowOf(portal.web).webChromeClient
        val alert = jsResult()
        // true means the app shows its own dialog for the alert instead of the WebView's.
        assertTrue(chrome.onJsAlert(portal.web, "", "录音时间太短，请再录一次", alert.result))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, alert.answer)

        // The confirm text comes from the logout button's own `confirm('...')` handler, so the
        // native dialog is checked against the page's wording.
        val msg = Regex("confirm\\('([^']*)'\\)").find(onclick(page(portal).second, "btnLogout"))!!.groupValues[1]
        val no = jsResult()
        chrome.onJsConfirm(portal.web, "", msg, no.result)
        assertEquals("确定退出家长账号吗？", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button cancels the JsResult; this shows only through the shadow's cancel
        // record.
        assertTrue(cancelled(no.result))
        val yes = jsResult()
        chrome.onJsConfirm(portal.web, "", msg, yes.result)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, yes.answer)
    }

    @Test
    fun switchAccountAfterConfirmingAndWebLogoutReturnToTheLogin() {
        // Both ways out run in one test, each with a fresh login and a fresh portal.
        for (leave in listOf("switch", "web")) {
            val (main, portal) = loginFromMain()
            if (leave == "switch") {
                portal.findViewById<View>(R.id.btnParentSwitchFallback)!!.performClick()
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                idle()
            } else {
                callBridge(portal, onclick(page(portal).second, "btnLogout")) // the page calls it after its confirm
            }
            // Either way out finishes the portal and empties the stored token. The portal's result
            // code is fed back to main, which must show its login form again.
            assertTrue(portal.isFinishing)
            assertEquals("", ServerPrefs.getParentToken(context()))
            val req = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(req.intent, shadowOf(portal).resultCode, null)
            assertEquals(View.VISIBLE, main.binding.loginContainer.visibility)
        }
    }

    @Test
    fun onlyAMainFrameErrorShowsTheBarAndAnExpiredTokenPageOffersLogout() {
        val portal = openPortal()
        // An error for a sub-resource leaves the error bar hidden.
        shadowOf(portal.web).webViewClient.onReceivedError(portal.web, request(mainFrame = false), error())
        assertEquals(View.GONE, portal.findViewById<View>(R.id.parentErrorBar)!!.visibility)

        // With an unaccepted token the portal page comes back as 401, yet it still offers a logout
        // button, and that button's bridge call finishes the activity.
        ServerPrefs.setParentToken(context(), "expired")
        val stale = Robolectric.buildActivity(ParentPortalActivity::class.java).setup().get()
        val (code, html) = page(stale)
        assertEquals(401, code)
        callBridge(stale, onclick(html, "btnLogout"))
        assertTrue(stale.isFinishing)
    }

    @Test
    fun cancelledOrFailedNativeStepsTellThePageOrNothing() {
        val portal = openPortal()
        val html = page(portal).second
        // A cancelled scan hands the page nothing.
        callBridge(portal, onclick(html, "btnScan"))
        shadowOf(portal).receiveResult(shadowOf(portal).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // null means the app evaluated no script at all after the cancelled scan.
        assertNull(shadowOf(portal.web).lastEvaluatedJavascript)

        // Without the microphone the permission is asked; a refusal is told to the page.
        callBridge(portal, onclick(html, "btnRecStart"))
        // Without RECORD_AUDIO, starting a recording requests exactly that permission. The denial
        // is passed in directly.
        val ask = shadowOf(portal).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        portal.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("onNativeVoiceError(\"需要麦克风权限才能录音\")", lastCall(portal))

        // A cancelled recording is discarded; an empty one is too short.
        shadowOf(context() as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        callBridge(portal, onclick(html, "btnRecStart"))
        // The file is given content, so the cancel path has a non-empty recording to delete.
        val file = portal.recordingFile!!.apply { writeBytes(ByteArray(2048)) }
        val before = shadowOf(portal.web).lastEvaluatedJavascript
        callBridge(portal, onclick(html, "btnRecCancel"))
        assertFalse(file.exists())
        // Cancelling evaluates no new script in the page.
        assertEquals(before, shadowOf(portal.web).lastEvaluatedJavascript)
        // Nothing is written to the file this time, so sending it reports the too-short error.
        callBridge(portal, onclick(html, "btnRecStart"))
        callBridge(portal, onclick(html, "btnRecSend"))
        assertEquals("onNativeVoiceError(\"录音时间太短，请再录一次\")", lastCall(portal))

        // A cancelled chooser still answers (with null), so the page can open another.
        var answered = false
        // got starts non-null, so assertNull proves the callback really received null.
        var got: Array<Uri>? = arrayOf()
        shadowOf(portal.web).webChromeClient.onShowFileChooser(portal.web, { answered = true; got = it }, chooser())
        shadowOf(portal).receiveResult(shadowOf(portal).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(answered)
        assertNull(got)
        // The portal clears its stored callback once it has answered.
        assertNull(portal.filePathCallback)

        // Dismissing an alert confirms it; dismissing a confirm cancels it.
        val chrome = shadowOf(portal.web).webChromeClient
        val alert = jsResult()
        chrome.onJsAlert(portal.web, "", "a", alert.result)
        // cancel() dismisses the dialog as a back press or outside tap would, without pressing a
        // button.
        latestDialog().cancel()
        idle()
        assertEquals(true, alert.answer)
        val confirm = jsResult()
        chrome.onJsConfirm(portal.web, "", "c", confirm.result)
        latestDialog().cancel()
        idle()
        assertTrue(cancelled(confirm.result))
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("http://127.0.0.1/parent/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun chooser() = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
}
