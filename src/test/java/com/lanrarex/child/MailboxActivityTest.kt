/*
 * Drives MailboxActivity against the test server that ServerTest provides, acting as a child
 * logged in with loginChild. Small helpers flatten a view tree, find a label and climb to the
 * ancestor that takes its clicks, and read the latest AlertDialog. The first two tests click
 * through the folders, the letter dialogs and the compose dialogs. They check the XP bonus through
 * /api/child/state, the toasts, and the result code returned on back. The last test calls the
 * letters endpoint directly to check that the server rejects bad posts. Everything the server does
 * happens asynchronously, so each step polls with waitFor before it asserts.
 */
package com.lanrarex.child

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class MailboxActivityTest : ServerTest() {

    /**
     * Returns the root and all its descendants in depth-first pre-order, so a lookup finds the
     * topmost match first.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The view showing the text, or the row around it that takes the click. */
    private fun withText(root: View, text: String): View {
        // Matches the whole text exactly, so a row label must include any unread marker that
        // follows the title.
        var v: View = views(root).firstOrNull { it is TextView && it.text.toString() == text } ?: throw AssertionError("no view with text $text")
        // Climbs to the nearest ancestor with a click listener. If there is none, it stops at the
        // top view, whose parent is not a View, and clicking that does nothing.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        return v
    }

    /**
     * Joins every TextView text in the subtree with newlines, so contains() checks search the
     * whole list or dialog at once.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /**
     * The cast fails if the latest dialog is not an AlertDialog, which surfaces an unexpected
     * dialog early.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** The dialog's main button; its listener runs from the main looper. */
    private fun press(d: AlertDialog) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialogRoot(d: AlertDialog) = d.window!!.decorView

    /**
     * Uses its own ApiClient rather than the activity's. xp starts at -1 as a "not yet answered"
     * marker, and the callback expects a JSON body with child.xp.
     */
    private fun childXp(): Int {
        val api = ApiClient(context())
        var xp = -1
        api.request("GET", "/api/child/state") { xp = it.json!!.getJSONObject("child").getInt("xp") }
        waitFor { xp >= 0 }
        return xp
    }

    private fun openMailbox(): MailboxActivity {
        val activity = Robolectric.buildActivity(MailboxActivity::class.java).setup().get()
        // Letters load asynchronously, so this waits until a letter known to exist for this child
        // is shown.
        waitFor { texts(activity.findViewById<View>(R.id.lettersContainer)!!).contains("给小明的一封信") }
        return activity
    }

    @Test
    fun aParentLetterIsReadWithItsBonusOnceRepliedToAndANewLetterWritten() {
        loginChild("xiaoming", "xm1234")
        // Reads the XP before opening the mailbox so the reading bonus can be checked as an exact
        // difference.
        val xpBefore = childXp()
        val activity = openMailbox()
        val list = activity.findViewById<ViewGroup>(R.id.lettersContainer)!!
        // All letters: the parent's and xiaoming's own; the inbox has only the parent's.
        assertTrue(texts(list).contains("谢谢妈妈"))
        // Switches the list to the inbox folder, which leaves only letters addressed to the child.
        withText(list, "📥 收件箱").performClick()
        assertFalse(texts(list).contains("谢谢妈妈"))
        assertTrue(texts(list).contains("🔴 新"))

        // Reading the unread letter marks it read and grants its 5 XP.
        withText(list, "🌻 给小明的一封信  🔴 新").performClick()
        assertTrue(texts(dialogRoot(latestDialog())).contains("妈妈真为你骄傲"))
        // The marker disappears only after the server has marked the letter read and the list has
        // redrawn.
        waitFor { !texts(list).contains("🔴 新") }
        assertEquals("读信奖励：成长值 +5", ShadowToast.getTextOfLatestToast())
        assertEquals(xpBefore + 5, childXp())

        // The letter dialog's reply button opens the compose dialog for a reply.
        press(latestDialog())
        val reply = latestDialog()
        val replyRoot = dialogRoot(reply)
        val edits = views(replyRoot).filterIsInstance<EditText>()
        // The first EditText is the title, which comes prefilled from the letter being answered.
        assertEquals("回复：给小明的一封信", edits[0].text.toString())
        // These clicks insert a quick phrase and an emoji; both are later found in the sent
        // folder.
        withText(replyRoot, "谢谢你～").performClick()
        withText(replyRoot, "🌈").performClick()
        press(reply)
        waitFor { ShadowToast.getTextOfLatestToast() == "回信已寄出 📮" }

        // A new letter with a title preset; it lands in the sent folder with the reply.
        withText(activity.findViewById<View>(R.id.mailTopBar)!!, "✉️ 写信").performClick()
        val compose = dialogRoot(latestDialog())
        withText(compose, "今天的好消息").performClick()
        // Index 1 is the content field; the title was filled by the preset chip above.
        views(compose).filterIsInstance<EditText>()[1].setText("我学会跳绳啦")
        press(latestDialog())
        waitFor { ShadowToast.getTextOfLatestToast() == "信已寄出 📮" }
        withText(list, "📤 已发送").performClick()
        waitFor { texts(list).contains("⭐ 今天的好消息") }
        assertTrue(texts(list).contains("🌈 回复：给小明的一封信"))
        assertTrue(texts(list).contains("谢谢你～"))
        // The sent folder shows only the child's own letters, so the parent's letter text must be
        // absent.
        assertFalse(texts(list).contains("妈妈真为你骄傲"))

        // Mail changed, so back returns RESULT_OK.
        activity.findViewById<View>(R.id.btnMailBack)!!.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aLetterReadAgainGrantsNoBonusAndEmptyLettersAreNotSent() {
        loginChild("xiaohong", "xh1234")
        // xiaohong's mailbox has different letters, so the wait is keyed on her welcome letter's
        // title.
        val activity = openMailboxOf("欢迎小红")
        val list = activity.findViewById<ViewGroup>(R.id.lettersContainer)!!
        val xp = childXp()
        withText(list, "🌈 欢迎小红  🔴 新").performClick()
        waitFor { !texts(list).contains("🔴 新") }
        latestDialog().dismiss()
        // This letter's bonus is 3 XP; reading it again below must leave this value unchanged.
        assertEquals(xp + 3, childXp())
        withText(list, "🌈 欢迎小红").performClick()
        // Clearing toasts before the wait means any bonus toast from the second read would show up
        // as non-null.
        ShadowToast.reset()
        loopFor(300)
        assertEquals(xp + 3, childXp())
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // A letter with no content is refused by the app and sends nothing.
        latestDialog().dismiss()
        withText(activity.findViewById<View>(R.id.mailTopBar)!!, "✉️ 写信").performClick()
        // Sends with the title and content left empty; the toast checked next shows the client
        // refused it.
        press(latestDialog())
        assertEquals("信里还没有写内容哦", ShadowToast.getTextOfLatestToast())
        loopFor(300)
        withText(list, "📤 已发送").performClick()
        // The sent folder's empty-state text proves nothing was posted.
        assertTrue(texts(list).contains("还没有寄出的信"))

        // Nothing changed in the mail since opening it? Reading did: back still gives RESULT_OK.
        activity.findViewById<View>(R.id.btnMailBack)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun theServerRefusesRepliesToAnotherChildsLetterAndBlankTitles() {
        loginChild("xiaohong", "xh1234")
        val api = ApiClient(context())
        var res: ApiClient.ApiResult? = null
        // "L1" is a letter xiaohong cannot reply to, and the server answers 404 instead of
        // creating the reply.
        api.request("POST", "/api/child/letters", JSONObject().put("title", "hi").put("content", "x").put("replyTo", "L1")) { res = it }
        waitFor { res != null }
        assertEquals(404, res!!.status)
        res = null
        // A title of only whitespace counts as blank, so the server answers 400 and includes an
        // error.
        api.request("POST", "/api/child/letters", JSONObject().put("title", " ").put("content", "x")) { res = it }
        waitFor { res != null }
        assertEquals(400, res!!.status)
        assertNotNull(res!!.error)
    }

    private fun openMailboxOf(title: String): MailboxActivity {
        val activity = Robolectric.buildActivity(MailboxActivity::class.java).setup().get()
        waitFor { texts(activity.findViewById<View>(R.id.lettersContainer)!!).contains(title) }
        return activity
    }

    /**
     * Waits through waitFor with a condition that turns true only once ms milliseconds of
     * wall-clock time have passed, so pending async work can arrive in the meantime.
     */
    private fun loopFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() > end }
    }
}
