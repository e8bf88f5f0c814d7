/*
 * Tests ChatActivity between two children, and between a child and a parent, all on one device
 * that switches identities by swapping the token in ServerPrefs. Both children's chats stay open
 * together, so the current token decides who each request and poll acts as. Text, a gallery image,
 * a camera photo and a voice clip go one way and arrive by the other side's poll. The tests also
 * cover time dividers, playback and recording limits. `recordingFile` reaches the recorder's
 * output by reflection so a test can fill it, and `fetch` reads the server's history to compare
 * against the screen.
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
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class ChatActivityTest : ServerTest() {

    /**
     * Lists every view in preorder, the groups themselves included.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Buttons are TextViews, so their labels appear here too.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    private fun openChat(peerId: String, name: String): ChatActivity {
        val intent = Intent(context(), ChatActivity::class.java)
            .putExtra(ChatActivity.EXTRA_PEER_TYPE, "child").putExtra(ChatActivity.EXTRA_PEER_ID, peerId)
            .putExtra(ChatActivity.EXTRA_PEER_NAME, name)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    private fun ChatActivity.messages() = findViewById<ViewGroup>(R.id.chatMessagesContainer)!!

    /**
     * Counts only ImageViews with a drawable, so an image counts once it has loaded.
     */
    private fun images(chat: ChatActivity) = views(chat.messages()).count { it is ImageView && it.drawable != null }

    @Test
    fun textImageAndVoiceReachTheOtherChildByThePollAndTheVoicePlays() {
        // Both tokens are kept; after the second login xiaohong's token is the current one.
        val ming = loginChild("xiaoming", "xm1234").getString("token")
        val hong = loginChild("xiaohong", "xh1234").getString("token")
        shadowOf(context() as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        // xiaohong opens the chat with xiaoming first: no history yet.
        val hongChat = openChat("c1", "小明")
        waitFor { texts(hongChat.messages()).any { it.startsWith("还没有聊天记录") } }

        // The token must be switched before opening the second chat, or xiaoming's screen would
        // load as xiaohong.
        ServerPrefs.setChildToken(context(), ming)
        val mingChat = openChat("c2", "小红")
        waitFor { texts(mingChat.messages()).any { it.startsWith("还没有聊天记录") } }

        // Text.
        mingChat.findViewById<EditText>(R.id.etChatInput)!!.setText("周末一起去公园吗？")
        mingChat.findViewById<View>(R.id.btnChatSend)!!.performClick()
        waitFor { texts(mingChat.messages()).contains("周末一起去公园吗？") }

        // Image from the gallery: the picker's result comes back through the activity result.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = Uri.parse("content://media/picked/1")
        // The shadow content resolver answers the picked URI with the PNG bytes, as a gallery
        // provider would.
        shadowOf(context().contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        mingChat.findViewById<View>(R.id.btnChatImage)!!.performClick()
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 1 of the source chooser is the gallery; item 0, used below, is the camera.
        list.performItemClick(null, 1, 1L)
        val request = shadowOf(mingChat).nextStartedActivityForResult
        // Delivers the picker's result by hand, with the picked URI as the data.
        shadowOf(mingChat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor { images(mingChat) == 1 }

        // Image from the camera: the camera app writes the photo through the content address it is given.
        shadowOf(context() as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        mingChat.findViewById<View>(R.id.btnChatImage)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        takePhoto(mingChat)
        waitFor { images(mingChat) == 2 }

        // Voice: the first tap records, the second sends; the recorder's file stands in for audio.
        mingChat.findViewById<View>(R.id.btnChatVoice)!!.performClick()
        // 2048 bytes make the file large enough to be sent; the 10-byte file in the next test is
        // refused.
        recordingFile(mingChat).writeBytes(ByteArray(2048) { 7 })
        mingChat.findViewById<View>(R.id.btnChatVoice)!!.performClick()
        waitFor { texts(mingChat.messages()).any { it.contains("点击听语音") } }

        // xiaohong's poll (every 3.5 s) brings all four in.
        ServerPrefs.setChildToken(context(), hong)
        // Four seconds covers one 3.5 s poll, which now runs as xiaohong.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        waitFor { texts(hongChat.messages()).any { it.contains("点击听语音") } }
        val got = texts(hongChat.messages())
        assertTrue(got.contains("周末一起去公园吗？"))
        assertTrue(got.none { it.startsWith("还没有聊天记录") })
        waitFor { images(hongChat) == 2 }
        // One time divider: the four messages came within three minutes of each other.
        val first = SocialParser.parseMessages(fetch("/api/child/chat/messages?peerType=child&peerId=c1").getJSONArray("messages"))
        assertEquals(4, first.size)
        val divider = ConversationTimeFormatter.formatConversationTime(first[0].createdAt)
        // The first message's formatted time must appear exactly once on screen, so all four
        // messages sit under one divider.
        assertEquals(1, got.count { it == divider })

        // The voice message plays and then returns to its label.
        val voice = first.single { it.msgType == "voice" }
        // Registers the cached file `voice_<id>.m4a` with a duration of 1000 ms and no preparation
        // delay, so the shadow player can play it to the end.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(File(hongChat.cacheDir, "voice_${voice.id}.m4a").absolutePath),
            ShadowMediaPlayer.MediaInfo(1000, 0)
        )
        val voiceBtn = views(hongChat.messages()).filterIsInstance<Button>().single { it.text.contains("点击听语音") }
        val label = voiceBtn.text.toString()
        voiceBtn.performClick()
        waitFor { voiceBtn.text == "⏸ 播放中..." }
        // Two seconds outlasts the 1000 ms clip, so completion puts the label back.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(label, voiceBtn.text.toString())
        // A recording started while the message is still getting ready stops it from playing.
        voiceBtn.performClick()
        hongChat.findViewById<View>(R.id.btnChatVoice)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(label, voiceBtn.text.toString())
    }

    @Test
    fun aMessageMoreThanThreeMinutesAfterTheLastGetsItsOwnDividerAndATooShortRecordingIsNotSent() {
        loginChild("xiaoming", "xm1234")
        shadowOf(context() as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A parent peer with no name extra.
        val intent = Intent(context(), ChatActivity::class.java)
            .putExtra(ChatActivity.EXTRA_PEER_TYPE, "parent").putExtra(ChatActivity.EXTRA_PEER_ID, "p1")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Two seed messages two minutes apart share one divider.
        waitFor { texts(chat.messages()).contains("知道啦妈妈！") }
        val history = SocialParser.parseMessages(fetch("/api/child/chat/messages?peerType=parent&peerId=p1").getJSONArray("messages"))
        val old = ConversationTimeFormatter.formatConversationTime(history[0].createdAt)
        // Both seed messages share the first message's divider, and no second one appears for the
        // later message.
        assertEquals(1, texts(chat.messages()).count { it == old })
        assertEquals(0, texts(chat.messages()).count { it == ConversationTimeFormatter.formatConversationTime(history[1].createdAt) && it != old })

        // Two hours later: the new message gets a divider of its own.
        chat.findViewById<EditText>(R.id.etChatInput)!!.setText("妈妈我到家了")
        chat.findViewById<View>(R.id.btnChatSend)!!.performClick()
        waitFor { texts(chat.messages()).contains("妈妈我到家了") }
        // Counts dividers shaped as HH:mm, optionally preceded by 昨天 or by an MM-dd date.
        val dividers = texts(chat.messages()).filter { it.matches(Regex("(昨天 )?(\\d\\d-\\d\\d )?\\d\\d:\\d\\d")) }
        assertEquals(2, dividers.size)

        // A recording whose file stays (nearly) empty is refused and nothing is sent.
        chat.findViewById<View>(R.id.btnChatVoice)!!.performClick()
        recordingFile(chat).writeBytes(ByteArray(10))
        // Sending a 10-byte recording is refused with a toast.
        chat.findViewById<View>(R.id.btnSendVoiceNow)!!.performClick()
        assertEquals("录音时间太短，请再录一次", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The count stays at three: the two seeds plus the text sent above.
        assertEquals(3, SocialParser.parseMessages(fetch("/api/child/chat/messages?peerType=parent&peerId=p1").getJSONArray("messages")).size)

        // A chat opened without a peer closes at once, and its destruction finds no pane to stop.
        val noPeer = Robolectric.buildActivity(ChatActivity::class.java, Intent(context(), ChatActivity::class.java)).create()
        assertTrue(noPeer.get().isFinishing)
        noPeer.destroy()
    }

    /** The file the (shadow) recorder was told to write, as the microphone would fill it. */
    private fun recordingFile(chat: ChatActivity): File {
        // Depends on the private field names `controller` and `recordingFile`; renaming either
        // breaks this.
        val controller = ChatActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(chat)
        return ChildChatPaneController::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(controller) as File
    }

    /**
     * Sends a GET through ApiClient with whatever token is current and returns the JSON body.
     */
    private fun fetch(path: String): org.json.JSONObject {
        val api = ApiClient(context())
        var res: ApiClient.ApiResult? = null
        api.request("GET", path) { res = it }
        waitFor { res != null }
        return res!!.json!!
    }
}
