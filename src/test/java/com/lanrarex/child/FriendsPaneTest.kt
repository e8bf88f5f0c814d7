package com.lanrarex.child

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** FriendsActivity in its split (landscape tablet) layout, where chats open in the right pane. */
@Config(qualifiers = "w1280dp-h800dp-land")
class FriendsPaneTest : ServerTest() {

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /** The clickable view around the first text containing [text]. */
    private fun find(root: View, text: String): View {
        var v: View = views(root).firstOrNull { it is TextView && it.text.toString().contains(text) }
            ?: throw AssertionError("no \"$text\" in:\n" + texts(root))
        while (!v.hasOnClickListeners() && !v.isLongClickable && v.parent is View) v = v.parent as View
        return v
    }

    private fun click(root: View, text: String) {
        find(root, text).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    private fun Dialog.root() = window!!.decorView

    /** Waits for a showing dialog with the text (an earlier, dismissed one does not count). */
    private fun awaitDialog(text: String) = waitFor { dialog().isShowing && texts(dialog().root()).contains(text) }

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun chooseItem(index: Int) {
        val list = dialog().listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Screens opened so far; they all poll with the one stored token. */
    private val opened = mutableListOf<ActivityController<FriendsActivity>>()

    private fun open(token: String, family: String = "小明家"): FriendsActivity {
        ServerPrefs.setChildToken(context(), token)
        val controller = Robolectric.buildActivity(FriendsActivity::class.java).setup()
        opened += controller
        val host = controller.get()
        waitFor { texts(host.list()).contains(family) }
        return host
    }

    private fun FriendsActivity.list() = findViewById<View>(R.id.friendsListContainer)!!
    private fun FriendsActivity.pane() = findViewById<View>(R.id.friendsChatPane)!!

    private fun toast(text: String) {
        try {
            waitFor { ShadowToast.getTextOfLatestToast() == text }
        } catch (e: AssertionError) {
            throw AssertionError("toast \"$text\" not shown; last: " + ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun friendsAreFoundAcceptedAndRemovedAndAGroupLivesAndIsDisbanded() {
        val hong = loginChild("xiaohong", "xh1234").getString("token")
        val duo = loginChild("duoduo", "dd1234").getString("token")
        val ming = loginChild("xiaoming", "xm1234").getString("token")

        // xiaohong's overview: family and the family group; she finds duoduo by code and asks.
        val hongTab = open(hong)
        assertTrue(texts(hongTab.list()).contains("小明"))
        assertFalse(texts(hongTab.list()).contains("朵朵"))
        click(hongTab.list(), "➕ 加好友")
        chooseItem(1)
        views(dialog().root()).filterIsInstance<EditText>().single().setText("D6P4Z9MA")
        press(AlertDialog.BUTTON_POSITIVE)
        awaitDialog("确认添加这位小伙伴")
        assertTrue(texts(dialog().root()).contains("朵朵"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !dialog().isShowing }

        // duoduo sees the request and accepts; xiaohong is now her friend.
        val duoTab = open(duo, "朵朵家")
        waitFor { texts(duoTab.findViewById<View>(R.id.requestsContainer)!!).contains("小红") }
        click(duoTab.findViewById<View>(R.id.requestsContainer)!!, "✓ 同意加好友")
        waitFor { texts(duoTab.list()).contains("小红") }

        // duoduo makes a group with xiaohong; its chat opens in the pane, and its info lists both.
        click(duoTab.list(), "➕ 建群")
        val form = dialog().root()
        views(form).filterIsInstance<EditText>().first().setText("跳绳小队")
        views(form).filterIsInstance<CheckBox>().first { it.text.contains("小红") }.isChecked = true
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { texts(duoTab.list()).contains("跳绳小队") }
        waitFor { duoTab.pane().findViewById<TextView>(R.id.tvChatPeerName)!!.text.toString() == "跳绳小队" }
        duoTab.pane().findViewById<View>(R.id.btnChatGroupInfo)!!.performClick()
        awaitDialog("群聊详情 · 跳绳小队")
        assertTrue(texts(dialog().root()).contains("朵朵（小朋友 · 群主）"))
        assertTrue(texts(dialog().root()).contains("小红（小朋友）"))

        // She invites xiaoming; the info shown again lists him.
        press(AlertDialog.BUTTON_NEUTRAL)
        awaitDialog("邀请好友加入「跳绳小队」")
        views(dialog().root()).filterIsInstance<CheckBox>().first { it.text.contains("小明") }.isChecked = true
        press(AlertDialog.BUTTON_POSITIVE)
        toast("已邀请好友加入群聊！")
        awaitDialog("小明（小朋友）")
        dialog().dismiss()

        // xiaohong leaves the group.
        val hongAgain = open(hong)
        click(hongAgain.list(), "跳绳小队")
        hongAgain.pane().findViewById<View>(R.id.btnChatGroupInfo)!!.performClick()
        awaitDialog("群聊详情 · 跳绳小队")
        press(AlertDialog.BUTTON_NEGATIVE)
        press(AlertDialog.BUTTON_POSITIVE)
        toast("已退出群聊")
        waitFor { !texts(hongAgain.list()).contains("跳绳小队") }

        // xiaoming has the group chat open when duoduo disbands it; his poll reports it gone.
        val mingTab = open(ming)
        click(mingTab.list(), "跳绳小队")
        ServerPrefs.setChildToken(context(), duo)
        duoTab.pane().findViewById<View>(R.id.btnChatGroupInfo)!!.performClick()
        awaitDialog("群聊详情 · 跳绳小队")
        click(dialog().root(), "🗑️ 解散并删除此群")
        press(AlertDialog.BUTTON_POSITIVE)
        toast("已解散并删除群聊")
        ServerPrefs.setChildToken(context(), ming)
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        toast("该群聊已被群主解散")

        // xiaohong removes duoduo as a friend (long press on her row), on a screen of her own:
        // the others are left (paused), so no poll of theirs runs with her token. A second
        // confirm, from an older dialog, is refused: they are no longer friends.
        opened.forEach { it.pause().stop() }
        val hongLast = open(hong)
        waitFor { texts(hongLast.list()).contains("朵朵") }
        find(hongLast.list(), "朵朵").performLongClick()
        val older = dialog()
        find(hongLast.list(), "朵朵").performLongClick()
        assertTrue(texts(dialog().root()).contains("确定要将「朵朵」从朋友列表中移除吗？"))
        press(AlertDialog.BUTTON_POSITIVE)
        toast("已移除好友")
        try {
            waitFor { !texts(hongLast.list()).contains("朵朵") }
        } catch (e: AssertionError) {
            throw AssertionError("朵朵 still listed; toast: " + ShadowToast.getTextOfLatestToast() + "; list: " + texts(hongLast.list()).replace("\n", " | "))
        }
        older.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("你们还不是好友")
    }

    @Test
    fun aFoldedSectionHidesItsRowsAndAFriendRowOpensTheChatInThePane() {
        val tab = open(loginChild("xiaohong", "xh1234").getString("token"))
        fun mingRow() = views(tab.list()).firstOrNull { it is TextView && it.text.toString() == "小明" }
        click(tab.list(), "家庭分组")
        assertTrue(mingRow() == null)
        click(tab.list(), "家庭分组")
        var row = mingRow()!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        waitFor { tab.pane().findViewById<TextView>(R.id.tvChatPeerName)!!.text.toString() == "小明" }
    }

    @Test
    fun aBlankSearchSendsNothingAndFamilyIsNeitherAskedNorRemoved() {
        val hong = loginChild("xiaohong", "xh1234").getString("token")
        val tab = open(hong)
        click(tab.list(), "➕ 加好友")
        chooseItem(1)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("请输入分享码或账号", ShadowToast.getTextOfLatestToast())

        // xiaoming is family: the card says so and offers no add button.
        click(tab.list(), "➕ 加好友")
        chooseItem(1)
        views(dialog().root()).filterIsInstance<EditText>().single().setText("K7M9P2XQ")
        press(AlertDialog.BUTTON_POSITIVE)
        awaitDialog("你们是一家人")
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals("好的", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        dialog().dismiss()

        // Family rows offer no removal.
        assertFalse(find(tab.list(), "小明").performLongClick())

        // A new share code from her card.
        click(tab.list(), "➕ 加好友")
        chooseItem(2)
        press(AlertDialog.BUTTON_NEUTRAL)
        toast("分享码已更新！")
    }
}
