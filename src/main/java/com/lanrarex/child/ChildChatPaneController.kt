/*
 * Runs a chat pane for one conversation at a time, with either a friend or a group. openPeer binds
 * the peer and loads its history. While the pane is active, a main-thread tick fetches new
 * messages every 3.5 s. Text, image and voice sends all POST JSON to the same messages endpoint,
 * and the new message then appears through an incremental fetch rather than being inserted
 * locally. Incoming messages are deduplicated by id and drawn as code-built bubbles, with time
 * dividers between them. Permission prompts, gallery and camera launches go to the host through
 * constructor callbacks, and their results return through onImagePicked, onCameraCaptured and the
 * two permission-result methods.
 */
package com.lanrarex.child

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanrarex.child.databinding.ViewChatPaneBinding
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * 孩子端聊天面板的控制器：消息收发、语音录制与播放、图片发送和群聊管理。
 * binding 直接传进构造器；需要 Activity 处理的副作用通过回调交给调用方。
 */
class ChildChatPaneController(
    internal val activity: AppCompatActivity,
    internal val binding: ViewChatPaneBinding,
    internal val api: ApiClient,
    internal val sound: NativeSoundEngine,
    private val onRequestAudioPermission: () -> Unit,
    private val onRequestCameraPermission: () -> Unit,
    private val onLaunchGallery: () -> Unit,
    private val onLaunchCamera: (Uri) -> Unit,
    private val onBackClicked: () -> Unit = {},
    /** 聊天内容变化时通知调用方。 */
    internal val onMessagesChanged: () -> Unit = {},
    /** 退出或解散群聊后通知调用方。 */
    internal val onGroupLeft: () -> Unit = {},
) {
    /** 当前打开的 peer（群聊时 type 为 "group"）。 */
    var peerType = ""
        // Callers can read the peer fields but not write them. Only openPeer and
        // updatePeerPresence assign them.
        private set
    var peerId = ""
        internal set
    var peerName = "好友"
        private set
    var peerGroup = "朋友"
        private set
    /** peer 的身份——显示在头部状态行。 */
    var peerRole = ""
        private set
    // These feed the header avatar and the preview dialog opened by tapping it. Only openPeer sets
    // them; updatePeerPresence leaves them as they are.
    private var peerAvatarIdx = 0
    private var peerAvatarUrl = ""
    /** 好友在线状态（群聊不用）——开/切 peer 时由调用方刷新。 */
    var peerOnline = false
        private set
    // Ids of every bubble already added to the container, kept in insertion order. A fetch skips
    // any id found here, so overlapping full and incremental responses never draw a message twice.
    // The set is cleared only when openPeer switches to a different peer.
    internal val renderedIds = linkedSetOf<String>()
    /** 增量拉取时作为 after 参数。 */
    internal var lastMessageTs = 0L
    /** 聊天内上一条消息的时间戳——决定要不要插一条新的时间分隔行。 */
    private var lastRenderedMsgTs = 0L
    /** 该聊天视图是否可见（与是否打开哪个 peer 独立）。由 [setActive] 设置。 */
    private var isResumed = false

    // 聊天语音录音。
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartMs = 0L
    // This flag guards both recTicker and finishAndSendVoice. Clearing it ends the timer loop and
    // turns further send taps into no-ops.
    private var isRecording = false
    // Updates the recording bar every 400 ms and re-posts itself until recording stops. The
    // displayed second is floored at 1, so the first label reads 00:01. For example, 2.7 s elapsed
    // gives 2 and "00:02". At 60 s the ticker finishes and sends on its own, matching the
    // recorder's 60000 ms max duration.
    private val recTicker = object : Runnable {
        override fun run() {
            if (!isRecording) return
            val sec = ((SystemClock.elapsedRealtime() - recordingStartMs) / 1000L).toInt().coerceAtLeast(1)
            binding.tvVoiceRecTimer.text = String.format(Locale.getDefault(), "🎙️ 正在录音 00:%02d...", sec)
            // Sending here clears isRecording, so the ticker does not re-post after the cap is
            // hit.
            if (sec >= 60) finishAndSendVoice() else mainHandler.postDelayed(this, 400L)
        }
    }

    // 语音消息播放。
    internal var activePlayer: MediaPlayer? = null
    // These are the button currently showing the playing state and the text to restore on it.
    // playVoiceMessage sets them when loading starts and the player as soon as it is made, so
    // stopVoicePlayback can stop a message that is still loading or preparing; it and the
    // listeners clear them.
    internal var activeVoiceButton: Button? = null
    internal var activeVoiceLabel: String = ""

    // Set by launchCameraPhoto before the URI is handed to the host. onCameraCaptured reads it
    // once and clears it, so each capture result can send at most one image.
    private var pendingCameraUri: Uri? = null
    // Both tickers and the async callbacks touch views, so everything is scheduled on the main
    // looper.
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        binding.btnChatBack.setOnClickListener(ChildChatClickListener(this, 1))
        binding.btnChatSend.setOnClickListener(ChildChatClickListener(this, 2))
        binding.etChatInput.setOnEditorActionListener(EditorActionListener(0, this))
        binding.btnChatImage.setOnClickListener(ChildChatClickListener(this, 3))
        binding.btnChatVoice.setOnClickListener(ChildChatClickListener(this, 4))
        binding.btnCancelVoice.setOnClickListener(ChildChatClickListener(this, 5))
        binding.btnSendVoiceNow.setOnClickListener(ChildChatClickListener(this, 6))
        binding.btnChatGroupInfo.setOnClickListener(ChildChatClickListener(this, 7))
        binding.ivChatPeerAvatar.setOnClickListener(ChildChatClickListener(this, 0))
    }

    // ── peer 绑定 ─────────────────────────────────────────────────────────────

    /**
     * 绑定到一个 peer（群或好友）。若与当前绑定不同：重置消息状态、清视图、拉首屏消息。
     * 总是刷新头部；视图可见时重新排定轮询。
     */
    fun openPeer(
        peerType: String, peerId: String, peerName: String, peerGroup: String,
        peerRole: String, peerAvatarIdx: Int = 0, avatarUrl: String = "", peerOnline: Boolean = false,
    ) {
        // Computed before the fields are overwritten. Only a change of type or id counts as a new
        // conversation, so a renamed peer with the same id keeps its messages.
        val changed = this.peerType != peerType || this.peerId != peerId
        this.peerType = peerType
        this.peerId = peerId
        this.peerName = peerName
        this.peerGroup = peerGroup
        this.peerRole = peerRole
        this.peerAvatarIdx = peerAvatarIdx
        peerAvatarUrl = avatarUrl
        this.peerOnline = peerOnline
        // The header is redrawn on every call, even when the peer is unchanged, so new name, role
        // or presence values show up.
        renderPeerHeader()
        if (changed) {
            // A recording in progress is discarded rather than sent, and playback is stopped,
            // because the old conversation's bubbles are about to be removed.
            cancelVoiceRecording()
            stopVoicePlayback()
            // Clearing the dedupe set and the cursor makes the next fetch reload the full history
            // into the emptied container.
            renderedIds.clear()
            lastMessageTs = 0L
            // 重置 + 清容器后，下次渲染从一开始就插一条新时间分隔。
            lastRenderedMsgTs = 0L
            binding.chatMessagesContainer.removeAllViews()
            binding.etChatInput.setText("")
            fetchMessages(incremental = false)
        }
        // removeCallbacks before postDelayed leaves exactly one pending poll tick, restarting the
        // 3.5 s wait for the new peer.
        if (isResumed) {
            mainHandler.removeCallbacks(pollTicker)
            mainHandler.postDelayed(pollTicker, 3500L)
        }
    }

    // Refreshes name, group, role and presence for the peer already open. A call for any other
    // type/id pair is ignored, and messages, avatar and polling are left untouched.
    fun updatePeerPresence(
        peerType: String, peerId: String, peerName: String, peerGroup: String, peerRole: String, peerOnline: Boolean,
    ) {
        if (this.peerType != peerType || this.peerId != peerId) return
        this.peerName = peerName
        this.peerGroup = peerGroup
        this.peerRole = peerRole
        this.peerOnline = peerOnline
        renderPeerHeader()
    }

    // Each run does one incremental fetch and schedules the next one 3.5 s later. Once the pane is
    // inactive or no peer is bound, it stops re-posting, and only setActive or openPeer starts the
    // loop again.
    private val pollTicker = object : Runnable {
        override fun run() {
            if (isResumed && !peerId.isBlank()) {
                fetchMessages(incremental = true)
                mainHandler.postDelayed(this, 3500L)
            }
        }
    }

    // ── 消息 ────────────────────────────────────────────────────────────────────

    fun fetchMessages(incremental: Boolean) {
        if (peerId.isBlank()) return
        // The peer at request time is captured so the callback can tell whether the pane has since
        // switched conversations.
        val pt = peerType
        val pi = peerId
        val ptEnc = URLEncoder.encode(pt, "UTF-8")
        val piEnc = URLEncoder.encode(pi, "UTF-8")
        // For example, with incremental=true and lastMessageTs=5000, "&after=5000" is appended. On
        // the first load, or when the cursor is still 0, nothing is added.
        val afterParam = if (incremental && lastMessageTs > 0) "&after=$lastMessageTs" else ""
        api.request(
            "GET",
            "/api/child/chat/messages?peerType=$ptEnc&peerId=$piEnc$afterParam",
            callback = FetchMessagesCallback(pt, this, pi, incremental),
        )
    }

    // Adds one message to the container as a row: an optional time divider, an optional sender
    // chip for group chats, then a bubble holding image, voice or text content.
    internal fun appendMessageBubble(item: ChatMessageItem) {
        // 消息间（或对话起始）的时间分隔——间距过小则不插。
        val first = binding.chatMessagesContainer.childCount == 0
        if (ConversationTimeFormatter.shouldShowConversationTimestamp(lastRenderedMsgTs, item.createdAt, first)) {
            val stamp = ConversationTimeFormatter.formatConversationTime(item.createdAt)
            // An empty formatted stamp skips the divider, but lastRenderedMsgTs is still advanced
            // below.
            if (stamp.isNotEmpty()) {
                val divHolder = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.topMargin = dp(if (first) 2 else 6)
                    lp.bottomMargin = dp(8)
                    layoutParams = lp
                }
                val divPill = TextView(activity).apply {
                    text = stamp
                    textSize = 11f
                    setTextColor(Color.parseColor("#8A7E6E"))
                    setPadding(dp(10), dp(2), dp(10), dp(2))
                    val pillBg = GradientDrawable()
                    pillBg.cornerRadius = dp(99).toFloat()
                    pillBg.setColor(Color.parseColor("#EFE9DB"))
                    background = pillBg
                }
                divHolder.addView(divPill)
                binding.chatMessagesContainer.addView(divHolder)
            }
        }
        // Only positive timestamps update the gap reference, so a message without a time does not
        // reset the spacing check for the next one.
        if (item.createdAt > 0L) lastRenderedMsgTs = item.createdAt
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Own messages are aligned to the end and others to the start. The bubble is
            // wrap_content inside a full-width row.
            gravity = if (item.isSelf) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(10) }
        }
        // 群聊：在对方消息上方显示“头像 + 名字”芯片（自己消息省略）。
        if (peerType == "group" && !item.isSelf) {
            val nameRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(2), 0, dp(2), dp(3))
            }
            // A 20 dp avatar for the sender. Tapping it opens the same preview as the header, with
            // "成员" standing in for a blank name.
            val av = SpeciesThumbView(activity).apply {
                loadAvatar(api, item.senderAvatarIdx, item.senderAvatarUrl)
                layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(5) }
                setOnClickListener(MultiClickListener(this@ChildChatPaneController, 3, item))
            }
            val nm = TextView(activity).apply {
                text = item.senderName.ifBlank { "成员" }
                textSize = 11.5f
                setTextColor(Color.parseColor("#7D7263"))
            }
            nameRow.addView(av)
            nameRow.addView(nm)
            row.addView(nameRow)
        }
        val bubble = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(9), dp(12), dp(9))
            val pillBg = GradientDrawable()
            pillBg.cornerRadius = dp(14).toFloat()
            pillBg.setColor(Color.parseColor(if (item.isSelf) "#DFF2E6" else "#FFFFFF"))
            pillBg.setStroke(dp(1), Color.parseColor(if (item.isSelf) "#B8D9C4" else "#E6DFD1"))
            background = pillBg
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        // Only "image" and "voice" get special views. Every other msgType, text included, is shown
        // as plain text.
        when (item.msgType) {
            "image" -> {
                val img = ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = LinearLayout.LayoutParams(dp(190), dp(190))
                    setBackgroundColor(Color.parseColor("#EFECE5"))
                }
                bubble.addView(img)
                // The grey 190 dp square stays as a placeholder when there is no URL or the fetch
                // returns null. The tap-to-preview listener is attached only after a bitmap
                // arrives.
                if (item.mediaUrl.isNotEmpty()) {
                    api.fetchBitmap(item.mediaUrl) { bmp ->
                        if (bmp != null) {
                            img.setImageBitmap(bmp)
                            img.setOnClickListener(MultiClickListener(this@ChildChatPaneController, 0, bmp))
                        }
                    }
                }
            }
            "voice" -> {
                // The shown duration is floored at 1 s, so a reported 0 is displayed as 1″.
                val seconds = if (item.durationSec >= 1) item.durationSec else 1
                val label = "▶ 🔊 $seconds″ 点击听语音"
                val voiceBtn = Button(activity).apply {
                    text = label
                    textSize = 13.5f
                    isAllCaps = false
                    setTextColor(Color.parseColor("#233128"))
                    setBackgroundColor(Color.TRANSPARENT)
                    setPadding(dp(4), 0, dp(4), 0)
                    minWidth = 0
                    minimumWidth = 0
                    minHeight = 0
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34))
                    // The button and its label are passed along so playback can swap the text and
                    // later restore it exactly.
                    setOnClickListener(DispatchClickListener(this@ChildChatPaneController, item, this, label, 0))
                }
                bubble.addView(voiceBtn)
            }
            else -> {
                val tv = TextView(activity).apply {
                    text = item.text
                    textSize = 15f
                    maxWidth = dp(280)
                    setTextColor(Color.parseColor("#233128"))
                    setLineSpacing(5f, 1.15f)
                }
                bubble.addView(tv)
            }
        }
        row.addView(bubble)
        binding.chatMessagesContainer.addView(row)
    }

    // The input is trimmed, so whitespace-only text sends nothing. The send button stays disabled
    // until the response arrives, which blocks double taps.
    private fun sendTextMessage() {
        if (peerId.isBlank()) return
        val text = binding.etChatInput.text.toString().trim()
        if (text.isEmpty()) return
        binding.btnChatSend.isEnabled = false
        val body = JSONObject()
            .put("peerType", peerType)
            .put("peerId", peerId)
            .put("msgType", "text")
            .put("text", text)
        api.request("POST", "/api/child/chat/messages", body) { res ->
            binding.btnChatSend.isEnabled = true
            if (res.ok) {
                // The input is cleared only on success, so text that failed to send stays in the
                // field for a retry.
                binding.etChatInput.setText("")
                sound.playPat()
                // The sent message reaches the screen through this fetch, with the same dedupe as
                // polled messages.
                fetchMessages(incremental = true)
            } else {
                sound.playError()
                Toast.makeText(activity, res.error ?: "发送失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── 图片 ───────────────────────────────────────────────────────────────────

    private fun showImagePickChoice() {
        if (peerId.isBlank()) return
        // Item 0 is the camera and item 1 is the gallery. The gallery path hands off to the host,
        // which reports back through onImagePicked.
        val choices = arrayOf<CharSequence>("📷 拍照发送", "🖼️ 从相册选图")
        MaterialAlertDialogBuilder(activity)
            .setTitle("发送图片")
            .setItems(choices, DialogClickListener(2, this))
            .setNegativeButton("取消", null)
            .show()
    }

    fun onImagePicked(uri: Uri?) {
        // A null URI, as when picking is cancelled, is ignored.
        uri ?: return
        sendImageUri(uri)
    }

    fun onCameraPermissionResult(granted: Boolean) {
        if (granted) launchCameraPhoto()
        else Toast.makeText(activity, "需要摄像头权限才能拍照发图", Toast.LENGTH_SHORT).show()
    }

    fun onCameraCaptured(success: Boolean) {
        val uri = pendingCameraUri
        // The pending URI is cleared before success is checked, so a failed or cancelled capture
        // cannot be sent by a later result.
        pendingCameraUri = null
        if (success && uri != null) sendImageUri(uri)
    }

    private fun launchCameraPhoto() {
        // The photo target lives under the cache dir, named by the current millisecond. The URI
        // comes from FileProvider with the authority packageName + ".fileprovider", so a provider
        // must be declared under that authority.
        val dir = File(activity.cacheDir, "chat_photos").apply { mkdirs() }
        val file = File(dir, "chat_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file
        )
        pendingCameraUri = uri
        onLaunchCamera.invoke(uri)
    }

    // Compression runs synchronously on the calling thread before the request. A null result shows
    // a toast and sends nothing. The image button stays disabled until the server answers.
    private fun sendImageUri(uri: Uri) {
        if (peerId.isBlank()) return
        val data = compressChatImageUri(uri) ?: run {
            Toast.makeText(activity, "读取图片失败", Toast.LENGTH_SHORT).show()
            return
        }
        binding.btnChatImage.isEnabled = false
        val body = JSONObject()
            .put("peerType", peerType)
            .put("peerId", peerId)
            .put("msgType", "image")
            .put("mimeType", "image/jpeg")
            .put("mediaData", data)
        api.request("POST", "/api/child/chat/messages", body) { res ->
            binding.btnChatImage.isEnabled = true
            if (res.ok) {
                sound.playPat()
                fetchMessages(incremental = true)
            } else {
                sound.playError()
                Toast.makeText(activity, res.error ?: "图片发送失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Turns a picked image into a JPEG data URI. It first decodes bounds only, then decodes with a
    // power-of-two sample to keep both sides near 2560, rotates by the EXIF orientation, scales
    // the long side down to 1280, and encodes at quality 82. Any exception along the way yields
    // null.
    private fun compressChatImageUri(uri: Uri): String? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val maxDim = 2560
            var sample = 1
            // Example: a 6000x4000 image needs sample 2 (3000 is still over 2560), then sample 4
            // (1500x1000), where the loop stops. If bounds decoding fails, outWidth stays at -1
            // and the sample stays 1.
            while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A fresh stream is opened because the bounds pass consumed the first one. If the full
            // decode yields no bitmap, the whole method returns null.
            var bmp = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return null
            // Orientation is read from a third stream. Any failure there falls back to normal
            // orientation instead of aborting the send.
            val orientation = try {
                activity.contentResolver.openInputStream(uri)?.use {
                    ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                } ?: ExifInterface.ORIENTATION_NORMAL
            } catch (_: Throwable) {
                ExifInterface.ORIENTATION_NORMAL
            }
            // Only pure rotations are handled. Flipped or transposed EXIF values fall to 0 and are
            // sent unrotated.
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                val m = Matrix().apply { postRotate(degrees) }
                val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                // createBitmap can return the same instance, so the source is recycled only when a
                // new bitmap was made. The same rule applies after scaling.
                if (rotated != bmp) bmp.recycle()
                bmp = rotated
            }
            val maxSend = 1280
            if (bmp.width > maxSend || bmp.height > maxSend) {
                // The aspect ratio is kept using integer division. For example, 1500x1000 becomes
                // 1280x853 (1000*1280/1500), and 1000x1500 becomes 853x1280. The short side is
                // floored at 1.
                val (w, h) = if (bmp.width >= bmp.height) {
                    maxSend to (bmp.height * maxSend / bmp.width).coerceAtLeast(1)
                } else {
                    (bmp.width * maxSend / bmp.height).coerceAtLeast(1) to maxSend
                }
                val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
                if (scaled != bmp) bmp.recycle()
                bmp = scaled
            }
            val baos = ByteArrayOutputStream()
            // The bitmap is recycled right after encoding, since only the JPEG bytes are used from
            // here on.
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, baos)
            bmp.recycle()
            "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    // Shows the bitmap already loaded into the bubble, so the preview needs no second download.
    internal fun showImagePreviewDialog(bmp: Bitmap) {
        val iv = ImageView(activity).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        MaterialAlertDialogBuilder(activity)
            .setView(iv)
            .setPositiveButton("关闭", null)
            .show()
    }

    // ── 语音 ──────────────────────────────────────────────────────────────────

    private fun startVoiceRecording() {
        // Starting a new recording stops any playing message and discards any earlier recording
        // along with its file.
        stopVoicePlayback()
        cancelVoiceRecording()
        val file = File(activity.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
        try {
            // From API 31 the recorder is built with a context; older versions use the deprecated
            // no-argument constructor.
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(activity)
            else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder needs this order: source, output format, encoder and its parameters,
            // output file, then prepare and start. Changing the order makes the setters throw.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(22050)
            mr.setAudioEncodingBitRate(32000)
            // This 60 s cap matches the ticker's auto-send at 60 s and the upper bound of the
            // duration clamp in finishAndSendVoice.
            mr.setMaxDuration(60000)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            // Controller state is assigned only after start succeeds. On any failure the catch
            // deletes the file and the controller stays idle.
            recorder = mr
            recordingFile = file
            recordingStartMs = SystemClock.elapsedRealtime()
            isRecording = true
            binding.voiceRecordingBar.visibility = View.VISIBLE
            binding.tvVoiceRecTimer.text = "🎙️ 正在录音 00:01..."
            // Any pending tick is removed first, so only one timer loop runs.
            mainHandler.removeCallbacks(recTicker)
            mainHandler.postDelayed(recTicker, 400L)
        } catch (e: Exception) {
            runCatching { file.delete() }
            Toast.makeText(activity, "无法开启录音: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // Stops the recorder, checks the result, and uploads it as base64 together with a duration
    // clamped to 1..60 s. For example, 0.4 s is sent as 1 and 61.3 s as 60.
    private fun finishAndSendVoice() {
        if (!isRecording) return
        val elapsed = ((SystemClock.elapsedRealtime() - recordingStartMs) / 1000L).toInt()
        val sec = elapsed.coerceIn(1, 60)
        // State is cleared before the recorder is stopped, so further taps or a queued tick do
        // nothing, and a failed stop still leaves the controller idle.
        isRecording = false
        mainHandler.removeCallbacks(recTicker)
        binding.voiceRecordingBar.visibility = View.GONE
        val mr = recorder
        val file = recordingFile
        recorder = null
        recordingFile = null
        // MediaRecorder.stop throws when no valid audio was captured, which is recorded here as a
        // failed stop.
        val stopped = runCatching { mr?.stop() }.isSuccess
        runCatching { mr?.release() }
        // A failed stop, a missing file, or a file under 128 bytes is all treated as too short.
        // The file is deleted and nothing is sent.
        if (!stopped || file == null || !file.exists() || file.length() < 128) {
            runCatching { file?.delete() }
            Toast.makeText(activity, "录音时间太短，请再录一次", Toast.LENGTH_SHORT).show()
            return
        }
        // 录音以 base64 放进 JSON 上传，本地文件随即删除。
        val b64 = try {
            "data:audio/mp4;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        } finally {
            // The finally deletes the file whether or not reading succeeded.
            runCatching { file.delete() }
        }
        // When the file cannot be read, the method returns without a toast.
        if (b64 == null) return
        // The request uses whatever peer is bound at the moment of sending.
        val body = JSONObject()
            .put("peerType", peerType)
            .put("peerId", peerId)
            .put("msgType", "voice")
            .put("mimeType", "audio/mp4")
            .put("durationSec", sec)
            .put("mediaData", b64)
        api.request("POST", "/api/child/chat/messages", body) { res ->
            if (res.ok) {
                sound.playPat()
                fetchMessages(incremental = true)
            } else {
                sound.playError()
                Toast.makeText(activity, res.error ?: "语音发送失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Public and idempotent. Each recorder call is wrapped in runCatching, so it works when
    // nothing is recording or the recorder never started. The partial file is deleted, not sent.
    fun cancelVoiceRecording() {
        isRecording = false
        mainHandler.removeCallbacks(recTicker)
        binding.voiceRecordingBar.visibility = View.GONE
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        runCatching { recordingFile?.delete() }
        recordingFile = null
    }

    // Downloads the voice file into the cache, then plays it with a new MediaPlayer. The button
    // text moves through loading, playing and back to its label.
    private fun playVoiceMessage(item: ChatMessageItem, voiceBtn: Button, durationLabel: String) {
        // 点一下切换：同一按钮正在播放则停止。
        if (activeVoiceButton === voiceBtn && activePlayer?.isPlaying == true) {
            stopVoicePlayback()
            return
        }
        // Stopping first restores the previous button's label before this one shows its loading
        // text.
        stopVoicePlayback()
        if (item.mediaUrl.isBlank()) return
        voiceBtn.text = "⏳ 加载中..."
        activeVoiceButton = voiceBtn
        activeVoiceLabel = durationLabel
        // The cache path is keyed by message id, so each message maps to one file name.
        val cacheFile = File(activity.cacheDir, "voice_${item.id}.m4a")
        api.fetchBinaryToFile(item.mediaUrl, cacheFile) { ok ->
            // Playback was stopped or moved to another message while this one loaded.
            if (activeVoiceButton !== voiceBtn) return@fetchBinaryToFile
            if (!ok) {
                voiceBtn.text = durationLabel
                activeVoiceButton = null
                activeVoiceLabel = ""
                Toast.makeText(activity, "播放失败", Toast.LENGTH_SHORT).show()
                return@fetchBinaryToFile
            }
            val player = MediaPlayer()
            activePlayer = player
            try {
                player.setDataSource(cacheFile.absolutePath)
                // Playback starts as soon as preparation finishes.
                player.setOnPreparedListener {
                    voiceBtn.text = "⏸ 播放中..."
                    player.start()
                }
                // On completion the label is restored, the player is released, and the shared
                // state is cleared.
                player.setOnCompletionListener {
                    voiceBtn.text = durationLabel
                    activeVoiceButton = null
                    activeVoiceLabel = ""
                    it.release()
                    activePlayer = null
                }
                player.setOnErrorListener { pl, _, _ ->
                    voiceBtn.text = durationLabel
                    activeVoiceButton = null
                    activeVoiceLabel = ""
                    pl.release()
                    activePlayer = null
                    // Returning false marks the error as not handled by this listener.
                    false
                }
                player.prepareAsync()
            } catch (_: Exception) {
                voiceBtn.text = durationLabel
                activeVoiceButton = null
                activeVoiceLabel = ""
                runCatching { player.release() }
                cacheFile.delete()
            }
        }
    }

    // Restores the active button's label when one was saved, then stops and releases the player.
    // Each call is wrapped in runCatching because the player may be unprepared or already
    // released.
    fun stopVoicePlayback() {
        activeVoiceButton?.let { if (activeVoiceLabel.isNotEmpty()) it.text = activeVoiceLabel }
        activeVoiceButton = null
        activeVoiceLabel = ""
        runCatching { activePlayer?.stop() }
        runCatching { activePlayer?.release() }
        activePlayer = null
    }

    // ── 群信息/管理 ────────────────────────────────────────────────────────────

    internal fun showGroupInfoDialog() {
        // Does nothing outside group chats. The details dialog is built from fresh group details by
        // GroupInfoCallback, so members and buttons reflect the server's current answer.
        if (peerType != "group" || peerId.isBlank()) return
        api.request("GET", "/api/child/groups/$peerId", callback = GroupInfoCallback(this))
    }

    // Confirms and then deletes the group. On success onGroupLeft lets the host close or switch
    // away from the pane.
    internal fun confirmDeleteGroup(groupItem: ChatGroupItem) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("解散并删除群聊")
            .setMessage("确定要彻底解散群聊「${groupItem.name}」吗？\n解散后所有群成员都将退出，群内历史聊天记录也会清空且无法恢复。")
            .setPositiveButton("确认解散并删除", GroupDialogClickListener(this, groupItem, 3))
            .setNegativeButton("取消", null)
            .show()
    }

    // Leaving posts an empty JSON body. On success the host is notified the same way as for
    // deletion.
    internal fun confirmLeaveGroup(groupItem: ChatGroupItem) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("退出群聊")
            .setMessage("确定要退出群聊「${groupItem.name}」吗？")
            .setPositiveButton("确定退出", GroupDialogClickListener(this, groupItem, 2))
            .setNegativeButton("取消", null)
            .show()
    }

    // Loads the friend list; ShowInviteGroupMembersDialogCallback offers the friends not yet in
    // the group as a checklist and posts the checked ones.
    internal fun showInviteGroupMembersDialog(groupItem: ChatGroupItem) {
        api.request("GET", "/api/child/friends", callback = ShowInviteGroupMembersDialogCallback(this, groupItem))
    }

    // ── 头部渲染 ─────────────────────────────────────────────────────────────────

    private fun renderPeerHeader() {
        // Group mode shows an emoji badge and the info button instead of the avatar. Friend mode
        // shows the avatar and a presence line. Both modes end the meta line with the supported
        // message kinds.
        binding.tvChatPeerName.text = peerName
        if (peerType == "group") {
            binding.ivChatPeerAvatar.visibility = View.GONE
            binding.tvChatGroupBadge.visibility = View.VISIBLE
            // The family emoji appears only when peerGroup exactly equals "家庭群"; every other group
            // gets the generic badge.
            binding.tvChatGroupBadge.text = if (peerGroup == "家庭群") "👨‍👩‍👧‍👦" else "👥"
            binding.btnChatGroupInfo.visibility = View.VISIBLE
            binding.tvChatPeerMeta.text = "$peerGroup · $peerRole · 文字 / 语音 / 图片"
        } else {
            binding.tvChatGroupBadge.visibility = View.GONE
            binding.btnChatGroupInfo.visibility = View.GONE
            binding.ivChatPeerAvatar.visibility = View.VISIBLE
            // 头部：在线状态 + 分组（+ 已设置的身份标签）。
            val status = if (peerOnline) "🟢 在线" else "⚪ 离线"
            // The role segment is left out when the role is blank.
            val roleTag = if (peerRole.isNotBlank()) " · $peerRole" else ""
            binding.tvChatPeerMeta.text = "$status · $peerGroup 分组$roleTag · 文字 / 语音 / 图片"
            binding.ivChatPeerAvatar.loadAvatar(
                api,
                peerAvatarIdx,
                peerAvatarUrl,
            )
        }
    }

    // ── dp ──────────────────────────────────────────────────────────────────────

    internal fun dp(v: Int): Int = ResponsiveUi.dp(activity, v)

    // ── 生命周期 ──────────────────────────────────────────────────────────────────

    fun setActive(isResumed: Boolean) {
        this.isResumed = isResumed
        mainHandler.removeCallbacks(pollTicker)
        if (isResumed && !peerId.isBlank()) mainHandler.postDelayed(pollTicker, 3500L)
    }

    // Pausing only stops polling. A recording or a message playing in progress keeps going.
    fun onPause() = setActive(false)

    // Stops polling, discards any recording with its file, and stops playback, so no recorder or
    // player is left running.
    fun onDestroy() {
        setActive(false)
        cancelVoiceRecording()
        stopVoicePlayback()
    }

    fun setBackButtonVisible(visible: Boolean) {
        binding.btnChatBack.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Recording starts straight away when permission is granted. A refusal shows a long toast, and
    // nothing else changes.
    fun onAudioPermissionResult(granted: Boolean) {
        if (granted) startVoiceRecording()
        else Toast.makeText(activity, "需要麦克风权限才能发送语音消息", Toast.LENGTH_LONG).show()
    }

    // Click, editor and dialog handlers, static so the listener classes (ChildChatClickListener,
    // GroupDialogClickListener and the shared ones) can call them.
    companion object {
        // Avatar preview is offered only in friend chats. In group mode the header hides this view
        // anyway.
        @JvmStatic
        fun onAvatarClick(controller: ChildChatPaneController, v: View?) {
            if (controller.peerId.isBlank() || controller.peerType == "group") return
            controller.activity.showAvatarPreviewDialog(controller.api, "${controller.peerName} 的头像", controller.peerAvatarIdx, controller.peerAvatarUrl)
        }

        @JvmStatic
        fun onBackClick(controller: ChildChatPaneController, v: View?) {
            controller.onBackClicked.invoke()
        }

        @JvmStatic
        fun onSendClick(controller: ChildChatPaneController, v: View?) {
            controller.sendTextMessage()
        }

        @JvmStatic
        fun onImageButtonClick(controller: ChildChatPaneController, v: View?) {
            controller.showImagePickChoice()
        }

        // One button both starts and finishes a recording: the first tap starts (if permission is
        // granted), and a tap while recording sends. Taps are ignored while no peer is bound.
        @JvmStatic
        fun onVoiceButtonClick(controller: ChildChatPaneController, v: View?) {
            if (controller.peerId.isBlank()) return
            if (controller.isRecording) controller.finishAndSendVoice()
            else if (ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) controller.startVoiceRecording() else controller.onRequestAudioPermission.invoke()
        }

        @JvmStatic
        fun onCancelVoiceClick(controller: ChildChatPaneController, v: View?) {
            controller.cancelVoiceRecording()
        }

        @JvmStatic
        fun onSendVoiceClick(controller: ChildChatPaneController, v: View?) {
            controller.finishAndSendVoice()
        }

        @JvmStatic
        fun onGroupInfoClick(controller: ChildChatPaneController, v: View?) {
            controller.showGroupInfoDialog()
        }

        // The keyboard's send action does the same as the send button. Returning true consumes
        // only that action, and other actions fall through to the default handling.
        @JvmStatic
        fun onEditorAction(controller: ChildChatPaneController, v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            return if (actionId == EditorInfo.IME_ACTION_SEND) {
                controller.sendTextMessage()
                true
            } else {
                false
            }
        }

        @JvmStatic
        fun onSenderAvatarClick(controller: ChildChatPaneController, item: ChatMessageItem, v: View?) {
            controller.activity.showAvatarPreviewDialog(controller.api, "${item.senderName.ifBlank { "成员" }} 的头像", item.senderAvatarIdx, item.senderAvatarUrl)
        }

        @JvmStatic
        fun onVoiceBubbleClick(controller: ChildChatPaneController, item: ChatMessageItem, voiceBtn: Button, label: String, v: View?) {
            controller.playVoiceMessage(item, voiceBtn, label)
        }

        @JvmStatic
        fun onImagePickChoice(controller: ChildChatPaneController, dialog: DialogInterface?, which: Int) {
            if (which == 0) {
                if (ContextCompat.checkSelfPermission(controller.activity, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) controller.launchCameraPhoto() else controller.onRequestCameraPermission.invoke()
            } else {
                controller.onLaunchGallery.invoke()
            }
        }

        @JvmStatic
        fun onConfirmLeaveGroup(controller: ChildChatPaneController, groupItem: ChatGroupItem, dialog: DialogInterface?, which: Int) {
            controller.api.request("POST", "/api/child/groups/${groupItem.id}/leave", JSONObject(), callback = LeaveGroupResultCallback(controller))
        }

        @JvmStatic
        fun onConfirmDeleteGroup(controller: ChildChatPaneController, groupItem: ChatGroupItem, dialog: DialogInterface?, which: Int) {
            controller.api.request("DELETE", "/api/child/groups/${groupItem.id}", callback = DeleteGroupResultCallback(controller))
        }
    }
}
