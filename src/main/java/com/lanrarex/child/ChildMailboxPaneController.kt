/*
 * Runs a mailbox pane: loads the child's letters, shows them by folder (all, inbox = letters from
 * a parent, sent = the child's own), opens a letter (marking a parent letter read, which grants its
 * bonus XP once on the server), and writes letters and replies in a compose dialog with title
 * presets, quick phrases and a stamp picker. The host hears of changes through the callbacks:
 * onRowsChanged after each load, onUnreadChanged when a letter is read, onStateDirty when the
 * child's state (XP, letters) changed on the server.
 */
package com.lanrarex.child

import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanrarex.child.databinding.ViewMailboxPaneBinding
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * desktopMode true: the pane draws its own folder chips (the standalone mailbox screen). With
 * desktopMode false the host picks the folder through setFolder (the messages tab's folder rows).
 */
class ChildMailboxPaneController(
    private val activity: AppCompatActivity,
    private val pane: ViewMailboxPaneBinding,
    private val api: ApiClient,
    private val sound: NativeSoundEngine,
    private val desktopMode: Boolean = true,
    private val onStateDirty: () -> Unit = {},
    private val onUnreadChanged: (Int) -> Unit = {},
    private val onRowsChanged: (List<LetterItem>, Int) -> Unit = { _, _ -> }
) {
    /** The folder shown; ALL until the host or a folder chip picks another. */
    var folder: MailFolder = MailFolder.ALL
        private set

    // Letters of the last successful load, newest first, and the unread parent-letter count.
    private var letters: List<LetterItem> = emptyList()
    private var unread = 0

    // The letter the open compose dialog answers; null for a new letter.
    private var replyTarget: LetterItem? = null

    init {
        pane.mailSwipeRefresh.setColorSchemeColors(0xFF2F6B4F.toInt(), 0xFFE8913A.toInt())
        pane.mailSwipeRefresh.setOnRefreshListener { onSwipeRefresh(this) }
    }

    fun setFolder(folder: MailFolder) {
        this.folder = folder
        rerenderCached()
    }

    /** Fetches the letters; silent loads show no spinner and no failure toast. */
    fun loadLetters(silent: Boolean = false) {
        if (!silent && !pane.mailSwipeRefresh.isRefreshing) pane.mailLoading.visibility = View.VISIBLE
        api.request("GET", "/api/child/letters") { res ->
            pane.mailLoading.visibility = View.GONE
            pane.mailSwipeRefresh.isRefreshing = false
            val json = res.json
            if (!res.ok || json == null) {
                if (!silent) Toast.makeText(activity, res.error ?: "读取信件失败", Toast.LENGTH_SHORT).show()
                return@request
            }
            letters = parseLetters(json.optJSONArray("letters"))
            unread = json.optInt("unread", letters.count { it.senderRole == "parent" && !it.isRead })
            rerenderCached()
            onRowsChanged(letters, unread)
        }
    }

    /** Redraws the list from the cached letters, without fetching. */
    fun rerenderCached() {
        val container = pane.lettersContainer
        container.removeAllViews()
        if (desktopMode) container.addView(buildFolderChips())
        val shown = when (folder) {
            MailFolder.INBOX -> letters.filter { it.senderRole == "parent" }
            MailFolder.SENT -> letters.filter { it.senderRole != "parent" }
            MailFolder.ALL -> letters
        }.sortedByDescending { it.createdAt }
        val folderName = when (folder) {
            MailFolder.INBOX -> "📥 收件箱"
            MailFolder.SENT -> "📤 已发送"
            MailFolder.ALL -> "📬 全部信件"
        }
        pane.tvMailHint.text = if (unread > 0) "$folderName · ${shown.size} 封 · $unread 封新信" else "$folderName · ${shown.size} 封"
        if (shown.isEmpty()) {
            container.addView(TextView(activity).apply {
                text = if (folder == MailFolder.SENT) "还没有寄出的信，点「写信」给爸爸妈妈写一封吧" else "信箱空空的，还没有信哦"
                setTextColor(Color.parseColor("#8A7F73"))
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(32), dp(8), dp(32))
            })
            return
        }
        for (letter in shown) container.addView(buildLetterRow(letter))
    }

    private fun buildFolderChips(): View {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, dp(8))
        }
        for ((f, label) in listOf(MailFolder.ALL to "全部", MailFolder.INBOX to "📥 收件箱", MailFolder.SENT to "📤 已发送")) {
            row.addView(Button(activity).apply {
                text = label
                isAllCaps = false
                alpha = if (f == folder) 1f else 0.55f
                setOnClickListener {
                    sound.playPat()
                    setFolder(f)
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    private fun buildLetterRow(letter: LetterItem): View {
        val fromParent = letter.senderRole == "parent"
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setBackgroundColor(if (fromParent && !letter.isRead) Color.parseColor("#FFF3DC") else Color.WHITE)
            setOnClickListener(LetterClickListener(this@ChildMailboxPaneController, letter, 1))
        }
        card.addView(TextView(activity).apply {
            text = buildString {
                append(letter.stamp.ifBlank { "✉️" }).append(' ').append(letter.title.ifBlank { "无标题" })
                if (fromParent && !letter.isRead) append("  🔴 新")
            }
            setTextColor(Color.parseColor("#3B2F25"))
            setTypeface(typeface, Typeface.BOLD)
            textSize = 15f
        })
        card.addView(TextView(activity).apply {
            val who = if (fromParent) "来自 ${letter.senderName}" else "我写的"
            text = "$who · ${ConversationTimeFormatter.formatConversationTime(letter.createdAt)}"
            setTextColor(Color.parseColor("#8A7F73"))
            textSize = 12f
        })
        card.addView(TextView(activity).apply {
            text = letter.content
            maxLines = 2
            setTextColor(Color.parseColor("#5C4F42"))
            textSize = 13f
        })
        if (fromParent) {
            card.addView(Button(activity).apply {
                text = "↩️ 回信"
                isAllCaps = false
                setOnClickListener(LetterClickListener(this@ChildMailboxPaneController, letter, 0))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END
            })
        }
        return card.also {
            it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            }
        }
    }

    /** Shows a letter; an unread parent letter is marked read on the server. */
    private fun showLetter(letter: LetterItem) {
        val fromParent = letter.senderRole == "parent"
        val body = TextView(activity).apply {
            text = buildString {
                append(if (fromParent) "来自 ${letter.senderName}" else "我写的")
                append(" · ").append(ConversationTimeFormatter.formatConversationTime(letter.createdAt))
                append("\n\n").append(letter.content)
                if (fromParent && letter.bonusXp > 0) append("\n\n🎁 读信奖励 +${letter.bonusXp} 成长值")
            }
            textSize = 15f
            setTextColor(Color.parseColor("#3B2F25"))
            setPadding(dp(22), dp(12), dp(22), dp(4))
        }
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle("${letter.stamp.ifBlank { "✉️" }} ${letter.title.ifBlank { "无标题" }}")
            .setView(ScrollView(activity).apply { addView(body) })
        if (fromParent) {
            builder.setPositiveButton("↩️ 回信") { dialog, which -> replyParentLetter(this, letter, dialog, which) }
            builder.setNegativeButton("关闭", null)
        } else {
            builder.setPositiveButton("关闭", null)
        }
        builder.show()
        if (fromParent && !letter.isRead) markRead(letter)
    }

    private fun markRead(letter: LetterItem) {
        api.request("POST", "/api/child/letters/${letter.id}/read", JSONObject()) { res ->
            if (!res.ok) return@request
            letters = letters.map { if (it.id == letter.id) it.copy(isRead = true) else it }
            unread = res.json?.optInt("unread", unread - 1) ?: (unread - 1)
            val bonus = res.json?.optInt("bonus_xp_awarded", 0) ?: 0
            if (bonus > 0) {
                sound.playPat()
                Toast.makeText(activity, "读信奖励：成长值 +$bonus", Toast.LENGTH_SHORT).show()
            }
            rerenderCached()
            onUnreadChanged(unread)
            onRowsChanged(letters, unread)
            onStateDirty()
        }
    }

    /** Opens the compose dialog; with a letter it writes the reply to that letter. */
    fun showComposeDialog(replyTo: LetterItem? = null) {
        replyTarget = replyTo
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(4))
        }
        val titleEdit = EditText(activity).apply {
            hint = "信的标题"
            setSingleLine()
            if (replyTo != null) setText("回复：${replyTo.title}")
        }
        val contentEdit = EditText(activity).apply {
            hint = "想对爸爸妈妈说什么呢？"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
            gravity = Gravity.TOP or Gravity.START
        }
        form.addView(titleEdit)
        form.addView(chipRow(TITLE_PRESETS.map { preset ->
            chip(preset).apply { setOnClickListener(MailboxTextClickListener(titleEdit, preset, 0)) }
        }))
        form.addView(contentEdit)
        form.addView(chipRow(QUICK_PHRASES.map { phrase ->
            chip(phrase).apply { setOnClickListener(MailboxTextClickListener(contentEdit, phrase, 1)) }
        }))
        form.addView(TextView(activity).apply {
            text = "选一枚邮票"
            setPadding(0, dp(8), 0, 0)
        })
        val stampRef = Ref.ObjectRef<String>().apply { element = replyTo?.stamp?.takeIf { it in STAMPS } ?: STAMPS[0] }
        val stampButtons = ArrayList<Button>()
        for (stamp in STAMPS) stampButtons.add(chip(stamp).apply { alpha = if (stamp == stampRef.element) 1f else 0.4f })
        for (button in stampButtons) button.setOnClickListener { v -> selectStamp(stampRef, button, stampButtons, v) }
        form.addView(chipRow(stampButtons))
        MaterialAlertDialogBuilder(activity)
            .setTitle(if (replyTo != null) "↩️ 给${replyTo.senderName}回信" else "✉️ 写信给爸爸妈妈")
            .setView(ScrollView(activity).apply { addView(form) })
            .setPositiveButton("📮 寄出") { dialog, which -> sendComposeLetter(titleEdit, this, stampRef, contentEdit, dialog, which) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun chip(label: String) = Button(activity).apply {
        text = label
        isAllCaps = false
        textSize = 13f
    }

    private fun chipRow(chips: List<Button>): View {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        for (c in chips) row.addView(c)
        return HorizontalScrollView(activity).apply { addView(row) }
    }

    private fun sendLetter(title: String, content: String, stamp: String) {
        val body = JSONObject().put("title", title).put("content", content).put("stamp", stamp)
        replyTarget?.let { body.put("replyTo", it.id) }
        replyTarget = null
        api.request("POST", "/api/child/letters", body) { res ->
            if (!res.ok) {
                Toast.makeText(activity, res.error ?: "寄信失败", Toast.LENGTH_SHORT).show()
                return@request
            }
            Toast.makeText(activity, res.json?.optString("message", "信已寄出 📮") ?: "信已寄出 📮", Toast.LENGTH_SHORT).show()
            onStateDirty()
            loadLetters(silent = true)
        }
    }

    private fun dp(v: Int): Int = ResponsiveUi.dp(activity, v)

    companion object {
        val TITLE_PRESETS = listOf("给妈妈的信", "给爸爸的信", "谢谢你", "我想对你说", "今天的好消息")
        val QUICK_PHRASES = listOf("我爱你！", "谢谢你～", "今天我很开心。", "我会继续加油的！", "抱抱 🤗")
        val STAMPS = listOf("⭐", "🌻", "🌈", "❤️", "🐱", "🎈")

        fun parseLetters(arr: JSONArray?): List<LetterItem> {
            if (arr == null) return emptyList()
            val out = ArrayList<LetterItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    LetterItem(
                        id = o.optString("id"),
                        senderRole = o.optString("sender_role"),
                        senderName = o.optString("sender_name"),
                        stamp = o.optString("stamp"),
                        title = o.optString("title"),
                        content = o.optString("content"),
                        bonusXp = o.optInt("bonus_xp"),
                        isRead = o.optBoolean("is_read"),
                        createdAt = o.optLong("created_at")
                    )
                )
            }
            return out
        }

        @JvmStatic
        fun replyToLetter(controller: ChildMailboxPaneController, letter: LetterItem, v: View?) {
            controller.sound.playPat()
            controller.showComposeDialog(letter)
        }

        @JvmStatic
        fun openLetter(controller: ChildMailboxPaneController, letter: LetterItem, v: View?) {
            controller.sound.playPat()
            controller.showLetter(letter)
        }

        /** Reply button of the letter dialog. */
        @JvmStatic
        fun replyParentLetter(controller: ChildMailboxPaneController, letter: LetterItem, dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            controller.showComposeDialog(letter)
        }

        @JvmStatic
        fun fillTitlePreset(edit: EditText, text: String, v: View?) {
            edit.setText(text)
            edit.setSelection(edit.text.length)
        }

        @JvmStatic
        fun appendQuickPhrase(edit: EditText, text: String, v: View?) {
            edit.append(text)
            edit.setSelection(edit.text.length)
        }

        @JvmStatic
        fun selectStamp(stampRef: Ref.ObjectRef<String>, button: Button, buttons: ArrayList<Button>, v: View?) {
            stampRef.element = button.text.toString()
            for (b in buttons) b.alpha = if (b === button) 1f else 0.4f
        }

        /** The compose dialog's send button: an empty letter is not sent. */
        @JvmStatic
        fun sendComposeLetter(
            titleEdit: EditText,
            controller: ChildMailboxPaneController,
            stampRef: Ref.ObjectRef<String>,
            contentEdit: EditText,
            dialog: DialogInterface?,
            which: Int
        ) {
            val content = contentEdit.text.toString().trim()
            if (content.isEmpty()) {
                controller.replyTarget = null
                Toast.makeText(controller.activity, "信里还没有写内容哦", Toast.LENGTH_SHORT).show()
                return
            }
            val title = titleEdit.text.toString().trim().ifEmpty { TITLE_PRESETS[0] }
            controller.sendLetter(title, content, stampRef.element ?: STAMPS[0])
        }

        /** The pane's pull-to-refresh. */
        @JvmStatic
        fun onSwipeRefresh(controller: ChildMailboxPaneController) {
            controller.sound.playPat()
            controller.loadLetters(silent = true)
        }
    }
}
