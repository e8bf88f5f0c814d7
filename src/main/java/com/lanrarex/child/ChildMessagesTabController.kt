/*
 * Runs the child app's messages tab. It fetches a social overview (friends, chat groups, incoming
 * requests and the child's own card), keeps it in overview, and rebuilds the whole conversation
 * list from it with hand-built views. Letters arrive separately from the mailbox pane controller
 * and fill the list's bottom section. In split layouts the selection lives in selectedPeerType and
 * selectedPeerId and drives an embedded chat or mail pane; on phones chats open ChatActivity and
 * phoneMailOpen swaps the list for the mailbox. The host must call setTabActive to start or stop
 * the ten-second poll, forward picker and permission results, and call onDestroy.
 */
package com.lanrarex.child

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanrarex.child.databinding.ViewMessagesPaneBinding
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor takes the host activity, the inflated pane binding and a set of callbacks. The
 * audio, camera and gallery callbacks are not stored; they are only handed to the chat controller.
 * The QR-scan launcher, the unread-summary listener (social count, mail count) and the dirty-state
 * listener are kept for later use, and the last two default to no-ops so a host may ignore them.
 */
class ChildMessagesTabController(

    internal val activity: AppCompatActivity,

    private val binding: ViewMessagesPaneBinding,

    internal val api: ApiClient,

    internal val sound: NativeSoundEngine,

    onRequestAudioPermission: () -> Unit,

    onRequestCameraPermission: () -> Unit,

    onLaunchGallery: () -> Unit,

    onLaunchCamera: (Uri) -> Unit,

    private val onLaunchQrScan: Function0<Unit>,

    private val onUnreadSummaryChanged: Function2<Int, Int, Unit> = { _, _ -> },

    internal val onStateDirty: () -> Unit = {}

) {



    // Holds the latest parsed overview and stays null until the first successful load. Re-renders,
    // the unread summary, the create-group quota and the QR card all read it, and each does
    // nothing or shows a hint while it is null.
    internal var overview: SocialOverview? = null

    // Phone-only flag for the full-screen mailbox view. applyResponsiveLayout hides the list while
    // it is true, and back press or a tab re-tap clears it. Split layouts ignore it, and opening a
    // chat in split mode resets it.
    private var phoneMailOpen = false

    // Mirrors whether the host shows this tab. While it is false the poll ticker stops re-posting
    // itself and the chat pane is kept inactive.
    private var tabActive = false

    // Unread letter count as last reported by the mail controller. It drives the mailbox header
    // summary, the inbox row badge and the second value passed to onUnreadSummaryChanged.
    private var unreadMailCount: Int = 0

    // Letter rows cached from the mail controller's last load. Only the mailbox section reads
    // them, so the list can be redrawn without fetching letters again.
    private var cachedLetters: List<LetterItem> = emptyList()



    /** 折叠状态：分组名 → 是否折叠 */

    private val collapsedGroups = mutableMapOf<String, Boolean>()



    /** 分屏选中 peer */

    internal var selectedPeerType: String = ""

    // Together with selectedPeerType this forms the split-pane selection. Both empty means nothing
    // is open. Type "mail" pairs with "inbox" or "sent", and type "group" pairs with a chat group
    // id. Any other type is a friend's peerType paired with its peerId. Row highlighting and
    // right-pane visibility are both computed from this pair.
    internal var selectedPeerId: String = ""



    // Main-looper handler used only to schedule the poll ticker. Ticks therefore run on the UI
    // thread, which loadOverview needs because it reads and sets view state synchronously.
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // Chat pane controller for the right side of the split layout. Its unread callback triggers a
    // silent overview reload so the list badges follow read state. Its group-left callback (a group
    // left or disbanded) clears the selection and reloads with the spinner; in split mode syncSplitSelectionAndPane then opens
    // the first group or friend.
    private val chatController = ChildChatPaneController(

        activity = activity,

        binding = binding.friendsChatPane,

        api = api,

        sound = sound,

        onRequestAudioPermission = onRequestAudioPermission,

        onRequestCameraPermission = onRequestCameraPermission,

        onLaunchGallery = onLaunchGallery,

        onLaunchCamera = onLaunchCamera,

        onMessagesChanged = { loadOverview(silent = true) },

        onGroupLeft = {

            selectedPeerType = ""

            selectedPeerId = ""

            loadOverview(silent = false)

        }

    )

    // Mailbox pane controller, created with desktopMode off. Unread changes only refresh the
    // summary. Row changes also replace the cached letters and redraw the list when an overview
    // exists, because the mailbox section sits at the bottom of that list.
    private val mailController = ChildMailboxPaneController(

        activity = activity,

        pane = binding.friendsMailPane,

        api = api,

        sound = sound,

        desktopMode = false,

        onStateDirty = { onStateDirty() },

        onUnreadChanged = { unread ->

            unreadMailCount = unread

            notifyUnreadSummary()

        },

        onRowsChanged = { cachedRows, unread ->

            cachedLetters = cachedRows

            unreadMailCount = unread

            overview?.let { renderFriendsList(it) }

            notifyUnreadSummary()

        }

    )



    /** 前台定时刷新好友列表和信件（10秒一次） */

    private val overviewPollTicker = object : Runnable {

        // Each tick silently reloads the overview and the letters, then schedules itself again
        // after 10 seconds.
        override fun run() {

            // Ends the chain: once the tab is inactive the runnable returns without re-posting, so
            // no further ticks occur.
            if (!tabActive) return

            loadOverview(silent = true)

            mailController.loadLetters(silent = true)

            // Re-posting the same runnable instance is what lets removeCallbacks in setTabActive
            // and onDestroy cancel the pending tick.
            mainHandler.postDelayed(this, 10000L)

        }

    }



    // Wires the static controls once. The list itself is built only after the first overview load.
    init {

        // Hides the chat pane's own back button; in this tab peers are switched by tapping list
        // rows.
        chatController.setBackButtonVisible(false)

        binding.friendsSwipeRefresh.setColorSchemeColors(0xFF2F6B4F.toInt(), 0xFFE8913A.toInt())

        // Pull-to-refresh reloads the overview non-silently, so failures toast, and reloads
        // letters silently. loadOverview skips its own spinner because the refresh indicator is
        // already spinning, and it clears that indicator when the response arrives.
        binding.friendsSwipeRefresh.setOnRefreshListener(ChallengeCallback(3, this))

        // Back arrow in the phone mailbox view: it clears phoneMailOpen and re-lays out the tab to
        // return to the list.
        binding.btnMailFolderBack.setOnClickListener(ChildMessagesTabClickListener(this, 3))

        // Pane-header write button; it opens the same compose dialog as the mailbox section's
        // write button.
        binding.btnMailPaneWrite.setOnClickListener(ChildMessagesTabClickListener(this, 4))

        // Applies the layout once before any data exists, so the requests section starts hidden
        // and the panes match the current screen class.
        applyResponsiveLayout()

    }



    // The host calls this when the tab is shown or hidden. Any pending tick is removed first, so
    // repeated activation never stacks two polling chains. Activation reloads everything,
    // re-applies the layout and starts polling. Deactivation pauses and deactivates the chat pane
    // but leaves the list as it is.
    fun setTabActive(tabActive: Boolean) {

        this.tabActive = tabActive

        mainHandler.removeCallbacks(overviewPollTicker)

        if (tabActive) {

            loadOverview(silent = false)

            mailController.loadLetters(silent = true)

            applyResponsiveLayout()

            // The first poll is delayed a full interval because the loads just above already fetch
            // fresh data.
            mainHandler.postDelayed(overviewPollTicker, 10000L)

        } else {

            // Pausing happens before deactivation, so the chat pane gets both signals whenever the
            // tab is left.
            chatController.onPause()

            chatController.setActive(false)

        }

    }



    // Returns true when the back press was consumed, which happens only on phone layouts with the
    // mailbox open. Otherwise it returns false and the host handles the press.
    fun handleBackPressed(): Boolean {

        if (!ResponsiveUi.metrics(activity).isDesktopSplit && phoneMailOpen) {

            phoneMailOpen = false

            applyResponsiveLayout()

            return true

        }

        return false

    }



    // Re-tapping the tab first closes the phone mailbox view; if that view is not open, it
    // smooth-scrolls the conversation list to the top.
    fun handleTabRetap() {

        if (!ResponsiveUi.metrics(activity).isDesktopSplit && phoneMailOpen) {

            phoneMailOpen = false

            applyResponsiveLayout()

        } else {

            binding.friendsListScroll.smoothScrollTo(0, 0)

        }

    }



    // After rotation or a resize the screen class may switch between split and phone. The layout
    // is re-applied first, then the split selection is reconciled, then the list is redrawn with
    // the new highlight rules. Last, the mail pane redraws its cached rows.
    fun onConfigurationChanged() {

        applyResponsiveLayout()

        overview?.let {

            syncSplitSelectionAndPane(it)

            renderFriendsList(it)

        }

        mailController.rerenderCached()

    }



    // Permission, capture and picker results go unchanged to the chat pane, the only consumer of
    // them in this class.
    fun onAudioPermissionResult(granted: Boolean) = chatController.onAudioPermissionResult(granted)

    fun onCameraPermissionResult(granted: Boolean) = chatController.onCameraPermissionResult(granted)

    fun onCameraCaptured(success: Boolean) = chatController.onCameraCaptured(success)

    fun onImagePicked(uri: Uri?) = chatController.onImagePicked(uri)



    // Only mode "mail" has an effect: it selects the inbox, sets the folder title and switches the
    // mail controller. Any other value leaves the tab unchanged.
    fun openInitialMode(mode: String) {

        if (mode == "mail") {

            selectedPeerType = "mail"

            selectedPeerId = "inbox"

            binding.tvMailFolderTitle.text = "📥 收件箱"

            mailController.setFolder(MailFolder.INBOX)

            // On phones the inbox takes the full screen. In split mode the selection alone makes
            // applyResponsiveLayout show the mailbox in the right pane.
            if (!ResponsiveUi.metrics(activity).isDesktopSplit) {

                phoneMailOpen = true

            }

            applyResponsiveLayout()

        }

    }



    // Receives the text from the QR scanner launched through the add-friend menu. The trimmed
    // payload becomes the lookup keyword, and a blank scan is ignored without sound.
    fun onQrScanResult(raw: String) {

        val code = raw.trim()

        if (code.isEmpty()) return

        sound.playPat()

        lookupAndConfirmAddFriend(code)

    }



    // Marks the tab inactive before removing callbacks, so a tick that is already running cannot
    // schedule another one. Then it releases the chat pane.
    fun onDestroy() {

        tabActive = false

        mainHandler.removeCallbacks(overviewPollTicker)

        chatController.onDestroy()

    }



    // ================================================================

    // 加载

    // ================================================================



    /** 好友列表 + 待处理申请（信件独立刷新） */

    fun loadOverview(silent: Boolean = false) {

        // The standalone spinner shows only for visible loads, and only when the pull-to-refresh
        // indicator is not already spinning, so two indicators never show at once.
        if (!silent && !binding.friendsSwipeRefresh.isRefreshing) {

            binding.friendsLoading.visibility = View.VISIBLE

        }

        // Both indicators are cleared on every response, success or failure, before the result is
        // checked.
        api.request("GET", "/api/child/friends") { res ->

            binding.friendsLoading.visibility = View.GONE

            binding.friendsSwipeRefresh.isRefreshing = false

            // On failure the previous overview and list stay on screen. Silent polls fail quietly;
            // visible loads toast the server error or a default text.
            if (!res.ok || res.json == null) {

                if (!silent) Toast.makeText(activity, res.error ?: "读取好友列表失败", Toast.LENGTH_SHORT).show()

                return@request

            }

            // The order matters. The overview is stored before applyResponsiveLayout, which reads
            // its request list for section visibility. It is also stored before
            // syncSplitSelectionAndPane, whose open calls redraw the list from the stored field.
            // The final renderFriendsList then draws with the settled selection.
            val data = SocialParser.parseOverview(res.json)

            overview = data

            renderRequests(data.incomingRequests)

            applyResponsiveLayout()

            syncSplitSelectionAndPane(data)

            renderFriendsList(data)

            notifyUnreadSummary()

        }

    }



    // Reports two totals: conversation unread plus pending requests, and mail unread. Example:
    // friends with 2 and 1 unread, a group with 4 and two pending requests report 9, together with
    // the mail count. Nothing is reported before the first overview loads, even when the mail
    // count changes.
    private fun notifyUnreadSummary() {

        val data = overview ?: return

        val friendUnread = data.friends.sumOf { it.unreadCount }

        val groupsUnread = data.chatGroups.sumOf { it.unreadCount }

        onUnreadSummaryChanged(friendUnread + groupsUnread + data.incomingRequests.size, unreadMailCount)

    }



    // ================================================================

    // 申请列表

    // ================================================================



    private fun renderRequests(requests: List<FriendRequestItem>) {

        // Request cards are rebuilt from scratch on each load. An empty list hides the section,
        // the same rule applyResponsiveLayout uses.
        binding.requestsContainer.removeAllViews()

        if (requests.isEmpty()) {

            binding.requestsSection.visibility = View.GONE

            return

        }

        binding.requestsSection.visibility = View.VISIBLE

        binding.tvRequestsTitle.text = "🔔 新的好友申请（${requests.size} 条待你同意）"



        // Builds one card per request: avatar and text on a row, with the reject and accept
        // buttons right-aligned beneath.
        requests.forEach { req ->

            val card = LinearLayout(activity).apply {

                orientation = LinearLayout.VERTICAL

                setPadding(dp(10), dp(10), dp(10), dp(10))

                background = android.graphics.drawable.GradientDrawable().apply {

                    cornerRadius = dp(12).toFloat()

                    setColor(0xFFFFFDF6.toInt())

                    setStroke(dp(1), 0xFFE8C89B.toInt())

                }

                layoutParams = LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.MATCH_PARENT,

                    ViewGroup.LayoutParams.WRAP_CONTENT

                ).apply { bottomMargin = dp(8) }

            }



            val row = LinearLayout(activity).apply {

                orientation = LinearLayout.HORIZONTAL

                gravity = Gravity.CENTER_VERTICAL

            }

            val thumb = SpeciesThumbView(activity).apply {

                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply {

                    marginEnd = dp(10)

                }

                setOnClickListener(FriendRequestClickListener(this@ChildMessagesTabController, req, 0))

            }

            // Avatar loading starts after the view is built. Tapping the thumbnail opens a larger
            // preview with the same index and url.
            thumb.loadAvatar(api, req.avatarIdx, req.avatarUrl)

            val info = LinearLayout(activity).apply {

                orientation = LinearLayout.VERTICAL

                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

            }

            info.addView(TextView(activity).apply {

                // Pet label fallback: a petLevel outside LEVELS gives the default stage label, and
                // a blank pet name shows the stage name. For example, petLevel 1 with a blank
                // petName shows the name of LEVELS[1].
                val stage = GrowthMeta.LEVELS.getOrNull(req.petLevel)?.name ?: "成长蛋"

                val petName = req.petName.ifBlank { stage }

                text = "${req.name}（$petName）"

                textSize = 14.5f

                setTypeface(null, Typeface.BOLD)

                setTextColor(0xFF233128.toInt())

            })

            info.addView(TextView(activity).apply {

                // A blank request message is replaced by a default greeting, so the second line is
                // never empty.
                text = req.message.ifBlank { "想和你成为朋友！" }

                textSize = 12.5f

                setTextColor(0xFF6B6052.toInt())

            })

            row.addView(thumb)

            row.addView(info)



            val actions = LinearLayout(activity).apply {

                orientation = LinearLayout.HORIZONTAL

                gravity = Gravity.END

                setPadding(0, dp(8), 0, 0)

            }

            val btnReject = Button(activity).apply {

                text = "✕ 拒绝"

                textSize = 12f

                isAllCaps = false

                setTextColor(0xFF9B5642.toInt())

                background = android.graphics.drawable.GradientDrawable().apply {

                    cornerRadius = dp(99).toFloat()

                    setColor(0xFFFFF3F0.toInt())

                    setStroke(dp(1), 0xFFE5BFB8.toInt())

                }

                setPadding(dp(12), 0, dp(12), 0)

                // Both minimum widths are zeroed so the compact pill button can be narrower than
                // the platform Button default.
                minWidth = 0

                minimumWidth = 0

                layoutParams = LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)

                ).apply { marginEnd = dp(8) }

                // Both buttons post the same request; only the action string differs.
                setOnClickListener(FriendRequestClickListener(this@ChildMessagesTabController, req, 2))

            }

            val btnAccept = Button(activity).apply {

                text = "✓ 同意加好友"

                textSize = 12f

                isAllCaps = false

                setTextColor(0xFFFFFFFF.toInt())

                background = android.graphics.drawable.GradientDrawable().apply {

                    cornerRadius = dp(99).toFloat()

                    setColor(0xFF2F6B4F.toInt())

                }

                setPadding(dp(14), 0, dp(14), 0)

                minWidth = 0

                minimumWidth = 0

                layoutParams = LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)

                )

                setOnClickListener(FriendRequestClickListener(this@ChildMessagesTabController, req, 1))

            }

            actions.addView(btnReject)

            actions.addView(btnAccept)



            card.addView(row)

            card.addView(actions)

            binding.requestsContainer.addView(card)

        }

    }



    // Sends the accept or reject decision. On success it marks state dirty, plays the win sound
    // for accept and the pat sound for reject, and toasts the server message or a default. It then
    // reloads the overview so the card disappears. On failure the cards stay as they are.
    private fun respondRequest(requestId: String, action: String) {

        val body = JSONObject().put("requestId", requestId).put("action", action)

        api.request("POST", "/api/child/friends/requests/respond", body) { res ->

            if (res.ok) {

                onStateDirty()

                if (action == "accept") sound.playWin() else sound.playPat()

                Toast.makeText(activity, res.json?.optString("message", "已处理") ?: "已处理", Toast.LENGTH_SHORT).show()

                loadOverview(silent = false)

            } else {

                sound.playError()

                Toast.makeText(activity, res.error ?: "处理失败", Toast.LENGTH_SHORT).show()

            }

        }

    }



    // ================================================================

    // 信箱（收件箱 / 已发送）

    // ================================================================



    /** 渲染单个信箱虚拟会话入口（收件箱 / 已发送） */

    private fun addMailFolderRow(

        now: Long,

        split: Boolean,

        folder: MailFolder,

        peerId: String,

        icon: String,

        label: String,

        badge: String,

        unread: Int,

        preview: String,

        timeMs: Long,

        stampBgColorHex: String

    ) {

        // A folder row is highlighted only in split mode, when it is the selected mail folder.
        // Phone layouts never highlight it, because there the mailbox replaces the list.
        val selected = split && selectedPeerType == "mail" && selectedPeerId == peerId

        val row = LinearLayout(activity).apply {

            orientation = LinearLayout.HORIZONTAL

            gravity = Gravity.CENTER_VERTICAL

            setPadding(dp(12), dp(11), dp(12), dp(11))

            background = android.graphics.drawable.GradientDrawable().apply {

                cornerRadius = dp(14).toFloat()

                setColor(if (selected) 0xFFEAF5EE.toInt() else 0xFFFFFFFF.toInt())

                // Stroke rule: selection wins, then unread. An unselected inbox with 3 unread gets
                // the 2dp accent stroke; with 0 unread it gets the 1dp neutral one.
                val strokeW = if (selected) dp(2) else if (unread > 0) dp(2) else dp(1)

                val strokeColor = when {

                    selected -> 0xFF2F6B4F.toInt()

                    unread > 0 -> 0xFFE8913A.toInt()

                    else -> 0xFFE5DCCB.toInt()

                }

                setStroke(strokeW, strokeColor)

            }

            layoutParams = LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.MATCH_PARENT,

                ViewGroup.LayoutParams.WRAP_CONTENT

            ).apply { bottomMargin = dp(8) }

            // Tapping the row opens the folder, which also updates the selection and redraws this
            // list.
            setOnClickListener(MultiClickListener(this@ChildMessagesTabController, 5, folder))

        }



        val avatar = TextView(activity).apply {

            text = icon

            textSize = 20f

            gravity = Gravity.CENTER

            background = android.graphics.drawable.GradientDrawable().apply {

                cornerRadius = dp(23).toFloat()

                // Color.parseColor throws on a malformed string; both callers pass fixed literals.
                setColor(Color.parseColor(stampBgColorHex))

            }

            layoutParams = LinearLayout.LayoutParams(dp(46), dp(46)).apply {

                marginEnd = dp(12)

            }

        }



        val middle = LinearLayout(activity).apply {

            orientation = LinearLayout.VERTICAL

            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

        }

        middle.addView(LinearLayout(activity).apply {

            orientation = LinearLayout.HORIZONTAL

            gravity = Gravity.CENTER_VERTICAL

            addView(TextView(activity).apply {

                text = label

                textSize = 15.5f

                setTypeface(null, Typeface.BOLD)

                setTextColor(0xFF233128.toInt())

            })

            addView(TextView(activity).apply {

                text = badge

                textSize = 10.5f

                setTextColor(0xFF8A5A2B.toInt())

                setPadding(dp(6), dp(2), dp(6), dp(2))

                background = android.graphics.drawable.GradientDrawable().apply {

                    cornerRadius = dp(99).toFloat()

                    setColor(0xFFFFF4DF.toInt())

                }

                layoutParams = LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                ).apply { marginStart = dp(6) }

            })

        })

        middle.addView(TextView(activity).apply {

            text = preview

            textSize = 12.5f

            maxLines = 1

            ellipsize = android.text.TextUtils.TruncateAt.END

            setTextColor(0xFF7D7263.toInt())

            setPadding(0, dp(3), 0, 0)

        })



        val rightCol = LinearLayout(activity).apply {

            orientation = LinearLayout.VERTICAL

            gravity = Gravity.END or Gravity.CENTER_VERTICAL

            layoutParams = LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

            ).apply { marginStart = dp(8) }

        }

        // The time label appears only when a letter exists; callers pass 0 for an empty folder. It
        // is formatted relative to the single now captured for the whole render.
        if (timeMs > 0) {

            rightCol.addView(TextView(activity).apply {

                text = ConversationTimeFormatter.formatConversationTime(timeMs, now)

                textSize = 11f

                setTextColor(0xFF9A8E7D.toInt())

            })

        }

        // The unread pill shows only for a positive count; the sent row always passes 0.
        if (unread > 0) {

            rightCol.addView(TextView(activity).apply {

                text = unread.toString()

                textSize = 11f

                setTypeface(null, Typeface.BOLD)

                setTextColor(0xFFFFFFFF.toInt())

                gravity = Gravity.CENTER

                setPadding(dp(7), dp(2), dp(7), dp(2))

                background = android.graphics.drawable.GradientDrawable().apply {

                    cornerRadius = dp(99).toFloat()

                    setColor(0xFFE11D48.toInt())

                }

                layoutParams = LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                ).apply { topMargin = dp(4) }

            })

        }



        row.addView(avatar)

        row.addView(middle)

        row.addView(rightCol)

        binding.friendsListContainer.addView(row)

    }



    /** 信箱分组区（收件箱 / 已发送 · 可折叠 + 写信按钮），排在各好友分组之下 */

    private fun renderMailboxGroupSection(now: Long, split: Boolean) {

        // The mailbox shares the collapsedGroups map with the conversation sections under its own
        // fixed key. A missing key reads as expanded.
        val groupName = "家长信箱"

        val collapsed = collapsedGroups[groupName] == true

        // 已读/未读合并展示，仅按发件方向拆分（收件箱 = 家长来信，已发送 = 我发给家长）

        val inboxLetters = cachedLetters.filter { it.senderRole == "parent" }.sortedByDescending { it.createdAt }

        // The inbox holds only parent-sent letters; every other sender role counts as sent, read
        // or unread. Both lists are sorted newest first, so firstOrNull gives the latest letter
        // for the preview and the time.
        val sentLetters = cachedLetters.filter { it.senderRole != "parent" }.sortedByDescending { it.createdAt }

        // Header summary example: with 2 unread letters it shows the new-letter count. With none,
        // and 5 inbox and 3 sent, it shows the received and sent tallies.
        val totalSummary = if (unreadMailCount > 0) {

            "$unreadMailCount 封新信"

        } else {

            "收 ${inboxLetters.size} · 发 ${sentLetters.size}"

        }



        val groupHeader = LinearLayout(activity).apply {

            orientation = LinearLayout.HORIZONTAL

            gravity = Gravity.CENTER_VERTICAL

            setPadding(dp(4), dp(12), dp(2), dp(6))

            // Toggles from the value captured at render time; the redraw then rebuilds this
            // handler with the new state. Nothing is redrawn while no overview is loaded.
            setOnClickListener { collapsedGroups[groupName] = !collapsed;

                overview?.let { renderFriendsList(it) }

            }

        }

        groupHeader.addView(TextView(activity).apply {

            text = (if (collapsed) "▶ " else "▼ ") +

                    "📬 $groupName（$totalSummary）"

            textSize = 13.5f

            setTypeface(null, Typeface.BOLD)

            setTextColor(if (unreadMailCount > 0) 0xFFB8621B.toInt() else 0xFF4B4339.toInt())

            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

        })

        groupHeader.addView(Button(activity).apply {

            text = "\u2709\uFE0F 写信"

            textSize = 11.5f

            isAllCaps = false

            setTextColor(0xFFFFFFFF.toInt())

            background = android.graphics.drawable.GradientDrawable().apply {

                cornerRadius = dp(99).toFloat()

                setColor(0xFFE8913A.toInt())

            }

            setPadding(dp(10), 0, dp(10), 0)

            minWidth = 0

            minimumWidth = 0

            minHeight = 0

            layoutParams = LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)

            )

            // The header write button opens the same compose dialog as the pane-header button.
            setOnClickListener(ChildMessagesTabClickListener(this@ChildMessagesTabController, 0))

        })

        binding.friendsListContainer.addView(groupHeader)

        // When collapsed, the header and its write button stay, and the folder rows are skipped.
        if (collapsed) return



        // The inbox preview shows the latest letter's stamp and title, or a fallback line. Its
        // unread count is the mail controller's count.
        addMailFolderRow(

            now = now,

            split = split,

            folder = MailFolder.INBOX,

            peerId = "inbox",

            icon = "📥",

            label = "收件箱",

            badge = "${inboxLetters.size} 封",

            unread = unreadMailCount,

            preview = inboxLetters.firstOrNull()?.let { "${it.stamp} ${it.title}" } ?: "来自爸爸妈妈的鼓励信和礼物",

            timeMs = inboxLetters.firstOrNull()?.createdAt ?: 0L,

            stampBgColorHex = "#FFF4DF"

        )

        // The sent folder never shows an unread badge or an unread stroke.
        addMailFolderRow(

            now = now,

            split = split,

            folder = MailFolder.SENT,

            peerId = "sent",

            icon = "📤",

            label = "已发送",

            badge = "${sentLetters.size} 封",

            unread = 0,

            preview = sentLetters.firstOrNull()?.let { "${it.stamp} ${it.title}" } ?: "我写给爸爸妈妈的回信记录",

            timeMs = sentLetters.firstOrNull()?.createdAt ?: 0L,

            stampBgColorHex = "#E3F2E8"

        )

    }



    // ================================================================

    // 好友列表渲染 · 分组折叠

    // ================================================================



    private fun renderFriendsList(data: SocialOverview) {

        // Full rebuild on every call. The container is emptied and the sections are re-added in a
        // fixed order: chat groups, family, friends, then the mailbox. Callers redraw after any
        // selection or collapse change.
        binding.friendsListContainer.removeAllViews()

        // One timestamp per render keeps all relative time labels consistent.
        val now = System.currentTimeMillis()

        // Split mode decides whether selection highlighting applies at all.
        val split = ResponsiveUi.metrics(activity).isDesktopSplit



        // ── 群聊分组（在各好友分组之上）──────────────────

        run {

            val grpName = "群聊"

            // Same collapse rule as the other sections, keyed by this section's fixed name.
            val collapsed = collapsedGroups[grpName] == true

            val groupHeader = LinearLayout(activity).apply {

                orientation = LinearLayout.HORIZONTAL

                gravity = Gravity.CENTER_VERTICAL

                setPadding(dp(4), dp(8), dp(2), dp(6))

                setOnClickListener(ChildMessagesClickListener(this@ChildMessagesTabController, grpName, collapsed, data, 0))

            }

            groupHeader.addView(TextView(activity).apply {

                text = (if (collapsed) "▶ " else "▼ ") +

                        "👥 群聊（${data.chatGroups.size}） · 同家庭默认成群"

                textSize = 13.5f

                setTypeface(null, Typeface.BOLD)

                setTextColor(0xFF4B4339.toInt())

                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

            })

            groupHeader.addView(Button(activity).apply {

                text = "➕ 建群"

                textSize = 11.5f

                isAllCaps = false

                setTextColor(0xFF2F6B4F.toInt())

                background = android.graphics.drawable.GradientDrawable().apply {

                    cornerRadius = dp(99).toFloat()

                    setColor(0xFFE3F2E8.toInt())

                }

                setPadding(dp(10), 0, dp(10), 0)

                minWidth = 0

                minimumWidth = 0

                minHeight = 0

                layoutParams = LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)

                )

                setOnClickListener(ChildMessagesTabClickListener(this@ChildMessagesTabController, 1))

            })

            binding.friendsListContainer.addView(groupHeader)



            if (!collapsed) {

                // An empty group list shows an inline hint card pointing to the create button
                // instead of rows.
                if (data.chatGroups.isEmpty()) {

                    binding.friendsListContainer.addView(TextView(activity).apply {

                        text = "暂无群聊，点击右侧「➕ 建群」拉上小伙伴一起聊！"

                        textSize = 12.5f

                        setTextColor(0xFF8A7E6E.toInt())

                        background = android.graphics.drawable.GradientDrawable().apply {

                            cornerRadius = dp(12).toFloat()

                            setColor(0xFFFFFFFF.toInt())

                            setStroke(dp(1), 0xFFEAE2D3.toInt())

                        }

                        setPadding(dp(14), dp(14), dp(14), dp(14))

                        layoutParams = LinearLayout.LayoutParams(

                            ViewGroup.LayoutParams.MATCH_PARENT,

                            ViewGroup.LayoutParams.WRAP_CONTENT

                        ).apply { bottomMargin = dp(8) }

                    })

                } else {

                    // Group rows use the same selection and unread stroke rules as friend rows. A
                    // group counts as selected when the type is "group" and the id matches.
                    data.chatGroups.forEach { group ->

                        val isSelected = split && selectedPeerType == "group" && selectedPeerId == group.id

                        val row = LinearLayout(activity).apply {

                            orientation = LinearLayout.HORIZONTAL

                            gravity = Gravity.CENTER_VERTICAL

                            setPadding(dp(12), dp(11), dp(12), dp(11))

                            background = android.graphics.drawable.GradientDrawable().apply {

                                cornerRadius = dp(14).toFloat()

                                setColor(if (isSelected) 0xFFEAF5EE.toInt() else 0xFFFFFFFF.toInt())

                                val strokeW = if (isSelected) dp(2) else if (group.unreadCount > 0) dp(2) else dp(1)

                                val strokeColor = when {

                                    isSelected -> 0xFF2F6B4F.toInt()

                                    group.unreadCount > 0 -> 0xFFE8913A.toInt()

                                    else -> 0xFFE5DCCB.toInt()

                                }

                                setStroke(strokeW, strokeColor)

                            }

                            layoutParams = LinearLayout.LayoutParams(

                                ViewGroup.LayoutParams.MATCH_PARENT,

                                ViewGroup.LayoutParams.WRAP_CONTENT

                            ).apply { bottomMargin = dp(8) }

                            setOnClickListener(MultiClickListener(this@ChildMessagesTabController, 4, group))

                        }



                        val avatar = TextView(activity).apply {

                            // Family-default groups get the family emoji and the family colours;
                            // other groups get a generic group icon.
                            text = if (group.isFamilyDefault)

                                "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67\u200D\uD83D\uDC66" else "👥"

                            textSize = 20f

                            gravity = Gravity.CENTER

                            background = android.graphics.drawable.GradientDrawable().apply {

                                cornerRadius = dp(23).toFloat()

                                setColor(if (group.isFamilyDefault) 0xFFE3F2E8.toInt() else 0xFFF3E8FF.toInt())

                            }

                            layoutParams = LinearLayout.LayoutParams(dp(46), dp(46)).apply {

                                marginEnd = dp(12)

                            }

                        }



                        val middle = LinearLayout(activity).apply {

                            orientation = LinearLayout.VERTICAL

                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                        }

                        middle.addView(LinearLayout(activity).apply {

                            orientation = LinearLayout.HORIZONTAL

                            gravity = Gravity.CENTER_VERTICAL

                            addView(TextView(activity).apply {

                                text = group.name

                                textSize = 15.5f

                                setTypeface(null, Typeface.BOLD)

                                setTextColor(0xFF233128.toInt())

                                maxLines = 1

                                ellipsize = android.text.TextUtils.TruncateAt.END

                                layoutParams = LinearLayout.LayoutParams(

                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                                )

                            })

                            addView(TextView(activity).apply {

                                text = (if (group.isFamilyDefault) "家庭群" else "群聊") + " · ${group.memberCount}人"

                                textSize = 10.5f

                                setTextColor(if (group.isFamilyDefault) 0xFF2F6B4F.toInt() else 0xFF6D28D9.toInt())

                                setPadding(dp(6), dp(2), dp(6), dp(2))

                                background = android.graphics.drawable.GradientDrawable().apply {

                                    cornerRadius = dp(99).toFloat()

                                    setColor(if (group.isFamilyDefault) 0xFFE3F2E8.toInt() else 0xFFF3E8FF.toInt())

                                }

                                layoutParams = LinearLayout.LayoutParams(

                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                                ).apply { marginStart = dp(6) }

                            })

                        })

                        middle.addView(TextView(activity).apply {

                            // The preview falls back in two steps: the last message, else a member
                            // list when there is one, else a tap hint.
                            val membersHint = if (group.membersPreview.isNotBlank())

                                "成员：${group.membersPreview}" else "点击进入群聊~"

                            text = group.lastMessage.ifBlank { membersHint }

                            textSize = 12.5f

                            maxLines = 1

                            ellipsize = android.text.TextUtils.TruncateAt.END

                            setTextColor(0xFF7D7263.toInt())

                            setPadding(0, dp(3), 0, 0)

                        })



                        val rightCol = LinearLayout(activity).apply {

                            orientation = LinearLayout.VERTICAL

                            gravity = Gravity.END or Gravity.CENTER_VERTICAL

                            layoutParams = LinearLayout.LayoutParams(

                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                            ).apply { marginStart = dp(8) }

                        }

                        // A lastMessageAt of 0 or less means no message yet, so no time label is
                        // shown.
                        if (group.lastMessageAt > 0) {

                            rightCol.addView(TextView(activity).apply {

                                text = ConversationTimeFormatter.formatConversationTime(group.lastMessageAt, now)

                                textSize = 11f

                                setTextColor(0xFF9A8E7D.toInt())

                            })

                        }

                        // 群聊未读小红点

                        if (group.unreadCount > 0) {

                            rightCol.addView(TextView(activity).apply {

                                text = group.unreadCount.toString()

                                textSize = 11f

                                setTypeface(null, Typeface.BOLD)

                                setTextColor(0xFFFFFFFF.toInt())

                                gravity = Gravity.CENTER

                                setPadding(dp(7), dp(2), dp(7), dp(2))

                                background = android.graphics.drawable.GradientDrawable().apply {

                                    cornerRadius = dp(99).toFloat()

                                    setColor(0xFFE11D48.toInt())

                                }

                                layoutParams = LinearLayout.LayoutParams(

                                    ViewGroup.LayoutParams.WRAP_CONTENT,

                                    ViewGroup.LayoutParams.WRAP_CONTENT

                                ).apply { topMargin = dp(4) }

                            })

                        }



                        row.addView(avatar)

                        row.addView(middle)

                        row.addView(rightCol)

                        binding.friendsListContainer.addView(row)

                    }

                }

            }

        }



        // ── 各好友分组 ─────────────────────────────────

        listOf("家庭", "朋友").forEach { groupName ->

            val members = data.friends.filter { it.groupName == groupName }

            // Friends are split by an exact groupName match against the two fixed section names. A
            // friend whose groupName matches neither is not listed.
            val collapsed = collapsedGroups[groupName] == true

            val arrow = if (collapsed) "▶ " else "▼ "



            // ---- 组标题行 ----

            if (groupName == "家庭") {

                // The family header is a plain clickable TextView with no action button; only the
                // friends header gets the add-friend button.
                binding.friendsListContainer.addView(TextView(activity).apply {

                    text = arrow + "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67 家庭分组（${members.size}） · 同家庭自动成为好友"

                    textSize = 13.5f

                    setTypeface(null, Typeface.BOLD)

                    setTextColor(0xFF4B4339.toInt())

                    setPadding(dp(4), dp(10), dp(4), dp(6))

                    setOnClickListener(ChildMessagesClickListener(this@ChildMessagesTabController, groupName, collapsed, data, 1))

                })

            } else {

                val groupHeader = LinearLayout(activity).apply {

                    orientation = LinearLayout.HORIZONTAL

                    gravity = Gravity.CENTER_VERTICAL

                    setPadding(dp(4), dp(10), dp(2), dp(6))

                    setOnClickListener(ChildMessagesClickListener(this@ChildMessagesTabController, groupName, collapsed, data, 1))

                }

                groupHeader.addView(TextView(activity).apply {

                    text = arrow + "🧒 朋友分组（${members.size}） · 互相验证通过的小伙伴"

                    textSize = 13.5f

                    setTypeface(null, Typeface.BOLD)

                    setTextColor(0xFF4B4339.toInt())

                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                })

                // 「➕ 加好友」只放在朋友分组行

                groupHeader.addView(Button(activity).apply {

                    text = "➕ 加好友"

                    textSize = 11.5f

                    isAllCaps = false

                    setTextColor(0xFFFFFFFF.toInt())

                    background = android.graphics.drawable.GradientDrawable().apply {

                        cornerRadius = dp(99).toFloat()

                        setColor(0xFFE8913A.toInt())

                    }

                    setPadding(dp(10), 0, dp(10), 0)

                    minWidth = 0

                    minimumWidth = 0

                    minHeight = 0

                    layoutParams = LinearLayout.LayoutParams(

                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)

                    )

                    setOnClickListener(ChildMessagesTabClickListener(this@ChildMessagesTabController, 2))

                })

                binding.friendsListContainer.addView(groupHeader)

            }



            // Collapsed sections keep their header but skip the hint and the rows; return@forEach
            // moves on to the next section.
            if (collapsed) return@forEach

            // An empty section shows its own hint card and adds no rows.
            if (members.isEmpty()) {

                binding.friendsListContainer.addView(TextView(activity).apply {

                    text = if (groupName == "家庭")

                        "当前家庭暂无其他成员档案"

                    else

                        "「朋友」分组暂时空空如也，点击右侧「➕ 加好友」邀请好朋友吧！"

                    textSize = 12.5f

                    setTextColor(0xFF8A7E6E.toInt())

                    background = android.graphics.drawable.GradientDrawable().apply {

                        cornerRadius = dp(12).toFloat()

                        setColor(0xFFFFFFFF.toInt())

                        setStroke(dp(1), 0xFFEAE2D3.toInt())

                    }

                    setPadding(dp(14), dp(14), dp(14), dp(14))

                    layoutParams = LinearLayout.LayoutParams(

                        ViewGroup.LayoutParams.MATCH_PARENT,

                        ViewGroup.LayoutParams.WRAP_CONTENT

                    ).apply { bottomMargin = dp(8) }

                })

                return@forEach

            }



            // Friend selection matches both peerType and peerId, because the pair, not the id
            // alone, identifies a peer in the selection fields.
            members.forEach { friend ->

                val isSelected = split && selectedPeerType == friend.peerType && selectedPeerId == friend.peerId

                val row = LinearLayout(activity).apply {

                    orientation = LinearLayout.HORIZONTAL

                    gravity = Gravity.CENTER_VERTICAL

                    setPadding(dp(12), dp(11), dp(12), dp(11))

                    background = android.graphics.drawable.GradientDrawable().apply {

                        cornerRadius = dp(14).toFloat()

                        setColor(if (isSelected) 0xFFEAF5EE.toInt() else 0xFFFFFFFF.toInt())

                        val strokeW = if (isSelected) dp(2)

                        else if (friend.unreadCount > 0) dp(2) else dp(1)

                        val strokeColor = when {

                            isSelected -> 0xFF2F6B4F.toInt()

                            friend.unreadCount > 0 -> 0xFFE8913A.toInt()

                            else -> 0xFFE5DCCB.toInt()

                        }

                        setStroke(strokeW, strokeColor)

                    }

                    layoutParams = LinearLayout.LayoutParams(

                        ViewGroup.LayoutParams.MATCH_PARENT,

                        ViewGroup.LayoutParams.WRAP_CONTENT

                    ).apply { bottomMargin = dp(8) }

                }

                val avatar = SpeciesThumbView(activity)

                // The thumbnail loads its avatar and handles its own tap as a preview, so tapping
                // the avatar does not open the chat.
                avatar.loadAvatar(api, friend.avatarIdx, friend.avatarUrl)

                avatar.layoutParams = LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginEnd = dp(12) }

                avatar.setOnClickListener(FriendItemClickListener(this, friend, 1))

                val middle = LinearLayout(activity).apply {

                    orientation = LinearLayout.VERTICAL

                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                }

                middle.addView(LinearLayout(activity).apply {

                    orientation = LinearLayout.HORIZONTAL

                    gravity = Gravity.CENTER_VERTICAL

                    addView(TextView(activity).apply {

                        text = friend.name

                        textSize = 15.5f

                        setTypeface(null, Typeface.BOLD)

                        setTextColor(0xFF233128.toInt())

                        maxLines = 1

                        ellipsize = android.text.TextUtils.TruncateAt.END

                    })

                    addView(TextView(activity).apply {

                        // The role badge falls back to the section name when roleLabel is blank.
                        // Family members get the family colours.
                        text = friend.roleLabel.ifBlank { groupName }

                        textSize = 10.5f

                        setTextColor(if (friend.isFamily) 0xFF2F6B4F.toInt() else 0xFF6D28D9.toInt())

                        setPadding(dp(6), dp(2), dp(6), dp(2))

                        background = android.graphics.drawable.GradientDrawable().apply {

                            cornerRadius = dp(99).toFloat()

                            setColor(if (friend.isFamily) 0xFFE3F2E8.toInt() else 0xFFF3E8FF.toInt())

                        }

                        layoutParams = LinearLayout.LayoutParams(

                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                        ).apply { marginStart = dp(6) }

                    })

                    // 在线状态

                    addView(TextView(activity).apply {

                        text = if (friend.isOnline) "🟢 在线" else "⚪ 离线"

                        textSize = 10f

                        setTextColor(if (friend.isOnline) 0xFF1C7C46.toInt() else 0xFF8A8378.toInt())

                        setPadding(dp(6), dp(2), dp(6), dp(2))

                        background = android.graphics.drawable.GradientDrawable().apply {

                            cornerRadius = dp(99).toFloat()

                            setColor(if (friend.isOnline) 0xFFE6F6EC.toInt() else 0xFFF1EEE8.toInt())

                        }

                        layoutParams = LinearLayout.LayoutParams(

                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                        ).apply { marginStart = dp(5) }

                    })

                })

                val preview = TextView(activity).apply {

                    // The pet hint appears only for child peers that have a pet name.
                    val petHint = if (friend.peerType == "child" && friend.petName.isNotBlank())

                        "🐾 ${friend.petName}" else ""

                    // Preview text is the last message if there is one, else the pet hint with a
                    // tap prompt, else a generic prompt for text, voice or image messages.
                    text = when {

                        friend.lastMessage.isNotBlank() -> friend.lastMessage

                        petHint.isNotEmpty() -> "$petHint · 点击发送消息~"

                        else -> "点击发送文字、语音或图片消息~"

                    }

                    textSize = 12.5f

                    maxLines = 1

                    ellipsize = android.text.TextUtils.TruncateAt.END

                    setTextColor(0xFF7D7263.toInt())

                    setPadding(0, dp(3), 0, 0)

                }

                middle.addView(preview)



                val rightCol = LinearLayout(activity).apply {

                    orientation = LinearLayout.VERTICAL

                    gravity = Gravity.END or Gravity.CENTER_VERTICAL

                    layoutParams = LinearLayout.LayoutParams(

                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                    ).apply { marginStart = dp(8) }

                }

                if (friend.lastMessageAt > 0) {

                    rightCol.addView(TextView(activity).apply {

                        text = ConversationTimeFormatter.formatConversationTime(friend.lastMessageAt, now)

                        textSize = 11f

                        setTextColor(0xFF9A8E7D.toInt())

                    })

                }

                if (friend.unreadCount > 0) {

                    rightCol.addView(TextView(activity).apply {

                        text = friend.unreadCount.toString()

                        textSize = 11f

                        setTypeface(null, Typeface.BOLD)

                        setTextColor(0xFFFFFFFF.toInt())

                        gravity = Gravity.CENTER

                        setPadding(dp(7), dp(2), dp(7), dp(2))

                        background = android.graphics.drawable.GradientDrawable().apply {

                            cornerRadius = dp(99).toFloat()

                            setColor(0xFFE11D48.toInt())

                        }

                        layoutParams = LinearLayout.LayoutParams(

                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT

                        ).apply { topMargin = dp(4) }

                    })

                }



                row.addView(avatar)

                row.addView(middle)

                row.addView(rightCol)

                // Tapping the row opens the chat in the right pane or in ChatActivity, depending
                // on layout.
                row.setOnClickListener(FriendItemClickListener(this, friend, 0))

                // Only non-family friends can be removed; family rows get no long-press action.
                if (!friend.isFamily) {

                    row.setOnLongClickListener {

                        // After confirmation a DELETE is sent for the peerId; RemoveFriendCallback
                        // toasts the outcome and reloads the overview on success.
                        MaterialAlertDialogBuilder(activity)

                            .setTitle("解除好友关系")

                            .setMessage("确定要将「${friend.name}」从朋友列表中移除吗？")

                            .setPositiveButton("确定移除", ConfirmDialogClickListener(this, 2, friend))

                            .setNegativeButton("取消", null)

                            .show()

                        // Returning true consumes the long press, so the normal click does not
                        // also fire.
                        true

                    }

                }

                binding.friendsListContainer.addView(row)

            }

        }

        // 家长信箱分组（收件箱/已发送）固定在朋友分组之下、页面底部

        renderMailboxGroupSection(now, split)

    }



    // ================================================================

    // 加好友

    // ================================================================



    private fun showAddFriendChoiceDialog() {

        // Offers three add-friend routes. Scan launches the host's QR scanner, whose result comes
        // back through onQrScanResult. Manual entry opens the search dialog. The third shows this
        // child's own card. Item indexes follow array order.
        MaterialAlertDialogBuilder(activity).apply {

            setTitle("添加好友")

            setItems(

                arrayOf(

                    "📷 扫一扫好友二维码",

                    "🔎 输入好友分享码或账号",

                    "🪪 亮出我的好友二维码名片"

                ),

                MessagesDialogClickListener(this@ChildMessagesTabController, 0)

            )

            setNegativeButton("取消", null)

            show()

        }

    }



    // Free-text search: the trimmed keyword goes through the same lookup-and-confirm flow as a
    // scanned code.
    private fun showSearchAccountOrCodeDialog() {

        val container = LinearLayout(activity).apply {

            orientation = LinearLayout.VERTICAL

            setPadding(dp(18), dp(10), dp(18), dp(4))

        }

        val input = EditText(activity).apply {

            hint = "输入小伙伴的分享码（如 K7M9P2XQ）或账号"

            setSingleLine(true)

        }

        container.addView(input)

        MaterialAlertDialogBuilder(activity)

            .setTitle("🔎 通过分享码 / 账号加好友")

            .setView(container)

            .setPositiveButton("查找小伙伴", ConfirmDialogClickListener(input, 1, this))

            .setNegativeButton("取消", null)

            .show()

    }



    /** 查到人后弹确认卡，同意后才真正发出好友申请 */

    private fun lookupAndConfirmAddFriend(keyword: String) {

        // The keyword is URL-encoded as UTF-8 so spaces, ampersands and non-ASCII characters
        // survive the query string; for example "a b&c" becomes "a+b%26c".
        val encoded = java.net.URLEncoder.encode(keyword, "UTF-8")

        api.request("GET", "/api/child/friends/lookup?q=$encoded") { res ->

            if (!res.ok || res.json == null) {

                sound.playError()

                Toast.makeText(activity, res.error ?: "未找到该小伙伴", Toast.LENGTH_SHORT).show()

                return@request

            }

            // A successful response without a peer object ends silently, with no dialog.
            val peer = res.json.optJSONObject("peer") ?: return@request

            val name = peer.optString("name", "未命名")

            val ageText = peer.optString("ageText", "")

            val account = peer.optString("account", "")

            // Flags from the response shape the dialog. An existing friendship removes the add
            // button and relabels the dismiss button. A pending application only adds a note and
            // still allows sending.
            val alreadyApplied = res.json.optBoolean("alreadyApplied", false)

            val alreadyFriend = res.json.optBoolean("alreadyFriend", false)

            val hint = peer.optString("statusHint", "").ifEmpty { "加为朋友后就能聊天啦" }

            val builder = MaterialAlertDialogBuilder(activity).apply {

                setTitle("确认添加这位小伙伴？")

                setMessage(buildString {

                    append("👤 $name")

                    if (ageText.isNotEmpty()) append("（$ageText）")

                    append("\n")

                    if (account.isNotEmpty()) append("登录账号：$account\n")

                    append("\n")

                    append(hint)

                    if (alreadyFriend) append("\n（你们已经是朋友啦~）")

                    else if (alreadyApplied) append("\n（你之前已经发出过申请，请等他/她同意）")

                    append("\n\n确认后将向对方发出申请，同意后才能聊天（防陌生人），是否添加？")

                })

            }

            if (!alreadyFriend) {

                // The add button is registered with a null listener and overridden after show(),
                // so tapping it does not auto-dismiss. The dialog closes only when the request
                // succeeds, and it stays open on failure so the child can retry or cancel.
                builder.setPositiveButton("加好友", null)

            }

            builder.setNegativeButton(if (alreadyFriend) "好的" else "再看看", null)

            // getButton returns the button only after show(), which is why the click handler is
            // attached here.
            val dialog = builder.show()

            if (!alreadyFriend) {

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {

                    // The request sends the original keyword in a JSON body, not the URL-encoded
                    // form used for the lookup.
                    api.request("POST", "/api/child/friends/request", JSONObject().put("keyword", keyword)) { sendRes ->

                        if (sendRes.ok) {

                            Toast.makeText(activity, sendRes.json?.optString("message", "申请已发送") ?: "申请已发送", Toast.LENGTH_SHORT).show()

                            dialog.dismiss()

                            loadOverview(silent = false)

                        } else {

                            sound.playError()

                            Toast.makeText(activity, sendRes.error ?: "添加失败", Toast.LENGTH_SHORT).show()

                        }

                    }

                }

            }

        }

    }



    /** 「亮出我的好友二维码名片」—— 把好友二维码 + 分享码 + 登录账号放在一起展示 */

    private fun showMyQrCardDialog() {

        // The card needs the self block from a loaded overview; before the first load it shows a
        // please-wait toast instead.
        val me = overview?.self

        if (me == null) {

            Toast.makeText(activity, "正在读取名片信息，请稍后再试", Toast.LENGTH_SHORT).show()

            return

        }

        val container = LinearLayout(activity).apply {

            orientation = LinearLayout.VERTICAL

            gravity = Gravity.CENTER_HORIZONTAL

            setPadding(dp(20), dp(14), dp(20), dp(8))

        }

        val qrView = ImageView(activity)

        // The QR bitmap is requested at the same 220dp size as its view. A null bitmap leaves the
        // view blank but still sized.
        val bitmap = SocialParser.generateQrBitmap(me.qrPayload, dp(220))

        if (bitmap != null) qrView.setImageBitmap(bitmap)

        qrView.layoutParams = LinearLayout.LayoutParams(dp(220), dp(220))

        container.addView(qrView)

        container.addView(TextView(activity).apply {

            text = "分享码：${me.friendCode}"

            textSize = 18f

            setTypeface(null, Typeface.BOLD)

            setTextColor(0xFF2F6B4F.toInt())

            setPadding(0, dp(12), 0, dp(4))

        })

        container.addView(TextView(activity).apply {

            val acct = me.username.ifBlank { "暂未设置" }

            text = "登录账号：$acct\n（朋友扫一扫或输入分享码/账号，均需你同意才可聊天）"

            textSize = 12.5f

            gravity = Gravity.CENTER

            setTextColor(0xFF6B6052.toInt())

        })

        // Copy puts the share code on the clipboard. Reset posts to the reset endpoint; on success
        // it toasts and reloads the overview. The dialog closes on either tap, so the new code is
        // visible the next time the card is opened.
        MaterialAlertDialogBuilder(activity)

            .setTitle("🪪 ${me.name} 的好友名片")

            .setView(container)

            .setPositiveButton("📋 复制分享码", ConfirmDialogClickListener(this, 3, me))

            .setNeutralButton("🔄 更换分享码", MessagesDialogClickListener(this, 1))

            .setNegativeButton("关闭", null)

            .show()

    }



    /** 「创建群聊」—— 选择朋友/家人发起新群聊 */

    private fun showCreateGroupDialog() {

        // Quota comes from the overview. Without an overview, owned reads 0 and the limit 3, but
        // the empty candidate list below still stops the flow.
        val owned = overview?.ownedGroupCount ?: 0

        val maxAllowed = overview?.maxOwnedGroups ?: 3

        // A limit of zero or less means creation is disabled. It is checked before the count, so
        // that case gets its own message.
        if (maxAllowed <= 0) {

            Toast.makeText(activity, "家长暂未开启创建群聊权限（最多可创建 0 个群聊）", Toast.LENGTH_SHORT).show()

            return

        }

        // Example: 3 owned with a limit of 3 blocks creation, while 2 of 3 lets the dialog open.
        if (owned >= maxAllowed) {

            Toast.makeText(activity, "最多只能创建 $maxAllowed 个群聊，可先解散不再使用的群聊后再创建", Toast.LENGTH_SHORT).show()

            return

        }

        // Every listed friend or family member is a candidate; chat groups are not.
        val candidates = (overview?.friends ?: emptyList())

        if (candidates.isEmpty()) {

            Toast.makeText(activity, "先添加至少一位好友或家人才能建群哦~", Toast.LENGTH_SHORT).show()

            return

        }

        val form = LinearLayout(activity).apply {

            orientation = LinearLayout.VERTICAL

            setPadding(dp(20), dp(14), dp(20), dp(6))

        }

        val nameInput = EditText(activity).apply {

            hint = "起个群名，例如：跳绳小分队"

            maxLines = 1

        }

        form.addView(nameInput)

        form.addView(TextView(activity).apply {

            text = "自建群名额：已建 $owned / $maxAllowed 个\n选择一起加入群聊的家人或小伙伴："

            textSize = 13f

            setTextColor(0xFF5C5347.toInt())

            setPadding(0, dp(12), 0, dp(6))

        })

        // Each checkbox is kept paired with its friend so the choices can be read back when the
        // dialog is confirmed.
        val checkBoxes = ArrayList<Pair<FriendItem, CheckBox>>()

        val listBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        candidates.forEach { friend ->

            val cb = CheckBox(activity).apply {

                text = "${friend.name}（${friend.roleLabel.ifBlank { friend.groupName }}）"

                textSize = 14f

                setTextColor(0xFF233128.toInt())

            }

            listBox.addView(cb)

            checkBoxes.add(friend to cb)

        }

        // The candidate list scrolls inside a fixed 210dp box, so a long friend list keeps the
        // dialog buttons in reach.
        val scroll = android.widget.ScrollView(activity).apply {

            layoutParams = LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.MATCH_PARENT, dp(210)

            )

            addView(listBox)

        }

        form.addView(scroll)

        MaterialAlertDialogBuilder(activity)

            .setTitle("👥 发起新群聊")

            .setView(form)

            .setPositiveButton("创建群聊", ChatDialogClickListener(nameInput, checkBoxes, this))

            .setNegativeButton("取消", null)

            .show()

    }



    // Puts the text on the system clipboard under the given label, plays the pat sound and echoes
    // the copied text in a toast.
    private fun copyText(label: String, text: String) {

        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        cm.setPrimaryClip(ClipData.newPlainText(label, text))

        sound.playPat()

        Toast.makeText(activity, "已复制：$text", Toast.LENGTH_SHORT).show()

    }



    // ================================================================

    // 信箱：分屏内嵌 / 手机全屏

    // ================================================================



    /** 打开信箱文件夹（收件箱 / 已发送） */

    private fun openMailFolder(folder: MailFolder) {

        // Opening a folder sets the mail selection, retitles the header and switches the mail
        // controller before the view is shown.
        sound.playPat()

        selectedPeerType = "mail"

        selectedPeerId = if (folder == MailFolder.INBOX) "inbox" else "sent"

        binding.tvMailFolderTitle.text = if (folder == MailFolder.INBOX) "📥 收件箱" else "📤 已发送"

        mailController.setFolder(folder)

        // On phones it switches to the full-screen mailbox through applyResponsiveLayout. In split
        // mode only the right pane swaps to the mailbox and the list stays.
        if (!ResponsiveUi.metrics(activity).isDesktopSplit) {

            phoneMailOpen = true

            applyResponsiveLayout()

        } else {

            updateRightPaneVisibility(true)

        }

        // Letters are refreshed silently, and the list is redrawn so the folder row picks up its
        // highlight.
        mailController.loadLetters(silent = true)

        overview?.let { renderFriendsList(it) }

    }



    // ================================================================

    // 聊天：ChatActivity 跳转（移动） & 分屏聊天面板（PC）

    // ================================================================



    private fun openChat(friend: FriendItem) {

        // Split layouts open the chat in the right pane. Phones launch ChatActivity with the
        // friend's details passed as extras.
        if (ResponsiveUi.metrics(activity).isDesktopSplit) {

            openFriendInSplit(friend)

            return

        }

        // The dirty notification is sent before leaving for ChatActivity, as it is on the split
        // path.
        onStateDirty()

        val intent = Intent(activity, ChatActivity::class.java).apply {

            putExtra("extra_peer_type", friend.peerType)

            putExtra("extra_peer_id", friend.peerId)

            putExtra("extra_peer_name", friend.name)

            putExtra("extra_peer_group", friend.groupName)

            putExtra("extra_peer_role", friend.roleLabel)

            putExtra("extra_peer_avatar_idx", friend.avatarIdx)

            putExtra("extra_peer_avatar_url", friend.avatarUrl)

            putExtra("extra_peer_online", friend.isOnline)

        }

        activity.startActivity(intent)

    }



    /** 在分屏中激活好友聊天面板 */

    private fun openFriendInSplit(friend: FriendItem) {

        // Selects the friend and drops the phone mail flag, so a later switch to phone layout
        // returns to the list. It then shows the chat pane, loads the peer and redraws the list
        // for the highlight.
        onStateDirty()

        selectedPeerType = friend.peerType

        selectedPeerId = friend.peerId

        phoneMailOpen = false

        updateRightPaneVisibility(true)

        chatController.openPeer(

            peerType = friend.peerType,

            peerId = friend.peerId,

            peerName = friend.name,

            peerGroup = friend.groupName,

            peerRole = friend.roleLabel,

            peerAvatarIdx = friend.avatarIdx,

            avatarUrl = friend.avatarUrl,

            peerOnline = friend.isOnline

        )

        overview?.let { renderFriendsList(it) }

    }



    /** 在手机跳转或分屏中开启群聊 */

    internal fun openGroupChat(group: ChatGroupItem) {

        // Group counterpart of openChat. The intent carries type "group", the group id, a family
        // or group label and a member-count role, with no avatar or presence extras.
        if (ResponsiveUi.metrics(activity).isDesktopSplit) {

            openGroupInSplit(group)

            return

        }

        onStateDirty()

        val intent = Intent(activity, ChatActivity::class.java).apply {

            putExtra("extra_peer_type", "group")

            putExtra("extra_peer_id", group.id)

            putExtra("extra_peer_name", group.name)

            putExtra("extra_peer_group", if (group.isFamilyDefault) "家庭群" else "群聊")

            putExtra("extra_peer_role", "${group.memberCount}位成员")

        }

        activity.startActivity(intent)

    }



    // Group counterpart of openFriendInSplit; presence is always off for groups.
    private fun openGroupInSplit(group: ChatGroupItem) {

        onStateDirty()

        selectedPeerType = "group"

        selectedPeerId = group.id

        phoneMailOpen = false

        updateRightPaneVisibility(true)

        chatController.openPeer(

            peerType = "group",

            peerId = group.id,

            peerName = group.name,

            peerGroup = if (group.isFamilyDefault) "家庭群" else "群聊",

            peerRole = "${group.memberCount}位成员",

            peerOnline = false

        )

        overview?.let { renderFriendsList(it) }

    }



    // Keeps the split selection valid after fresh data arrives; on phones it returns at once. A
    // selected mail folder is kept as it is.
    private fun syncSplitSelectionAndPane(data: SocialOverview) {

        if (!ResponsiveUi.metrics(activity).isDesktopSplit) return

        if (selectedPeerType == "mail" && (

                selectedPeerId == "inbox" || selectedPeerId == "sent"

            )

        ) {

            updateRightPaneVisibility(true)

            return

        }

        // Checks whether the stored selection still exists in the new data: a group by id,
        // anything else by peerType and peerId.
        val groupIsSelected = selectedPeerType == "group" &&

                data.chatGroups.any { it.id == selectedPeerId }

        val friendIsSelected = selectedPeerType != "group" &&

                data.friends.any { it.peerType == selectedPeerType && it.peerId == selectedPeerId }

        // If the selection vanished or nothing was selected, it falls back to the first group,
        // then the first friend, else it clears the selection. Example: if a removed friend was
        // selected and two groups exist, the first group opens.
        if (!groupIsSelected && !friendIsSelected) {

            val firstGroup = data.chatGroups.firstOrNull()

            val first = data.friends.firstOrNull()

            when {

                firstGroup != null -> openGroupInSplit(firstGroup)

                first != null -> openFriendInSplit(first)

                else -> { selectedPeerType = ""; selectedPeerId = "" }

            }

        } else {

            // 刷新当前已选中面板的状态文字

            if (groupIsSelected) {

                // The selection is still valid, so only the header's name, label, member count or
                // online flag is refreshed; the peer is not reopened.
                val g = data.chatGroups.first { it.id == selectedPeerId }

                val groupLabel = if (g.isFamilyDefault) "家庭群" else "群聊"

                chatController.updatePeerPresence(

                    "group", g.id, g.name, groupLabel, "${g.memberCount}位成员", false

                )

            } else if (friendIsSelected) {

                val fr = data.friends.first {

                    it.peerType == selectedPeerType && it.peerId == selectedPeerId

                }

                chatController.updatePeerPresence(

                    fr.peerType, fr.peerId, fr.name, fr.groupName, fr.roleLabel, fr.isOnline

                )

            }

        }

        // Runs on every branch, which covers the cleared case where no open call updated the pane.
        updateRightPaneVisibility(true)

    }



    // Handles split mode only; phone visibility is set in applyResponsiveLayout.
    private fun updateRightPaneVisibility(split: Boolean) {

        if (!split) return // 由 applyResponsiveLayout 单独控制移动端

        val inMailFolder = selectedPeerType == "mail" && (

            selectedPeerId == "inbox" || selectedPeerId == "sent"

        )

        // Exactly one of the mailbox, the chat and the placeholder is visible. Example: mail/inbox
        // shows the mailbox, a group with an id shows the chat, and an empty id shows the
        // placeholder.
        val showChat = !inMailFolder && selectedPeerId.isNotBlank()

        binding.friendsMailBox.visibility = if (inMailFolder) View.VISIBLE else View.GONE

        binding.friendsChatPane.root.visibility = if (showChat) View.VISIBLE else View.GONE

        binding.tvSplitChatPlaceholder.visibility = if (!inMailFolder && !showChat) View.VISIBLE else View.GONE

        // The chat controller is active only while the tab is visible and its pane is showing.
        chatController.setActive(tabActive && showChat)

    }



    /** 响应式布局：分屏 / 手机 */

    fun applyResponsiveLayout() {

        // Reconfigures the body for the current screen class: width cap, orientation, pane weights
        // and visibilities.
        val metrics = ResponsiveUi.metrics(activity)

        // Width cap per class: 1180 for split, 740 for tablets and 1200 otherwise. It is passed to
        // ResponsiveUi together with the fixed value 28.
        val maxWidth = when {

            metrics.isDesktopSplit -> 1180

            metrics.isTablet -> 740

            else -> 1200

        }

        ResponsiveUi.applyCenteredMaxWidth(activity, binding.friendsBodySplit, maxWidth, 28)

        // Both casts assume the panes sit in a LinearLayout and throw ClassCastException
        // otherwise. The params are edited in place and reassigned at the end.
        val leftParams = binding.friendsSwipeRefresh.layoutParams as LinearLayout.LayoutParams

        val rightParams = binding.friendsChatPaneWrap.layoutParams as LinearLayout.LayoutParams

        // Requests visibility is recomputed here as well, so a layout change never shows an empty
        // section.
        val hasRequests = !overview?.incomingRequests.isNullOrEmpty()

        binding.requestsSection.visibility = if (hasRequests) View.VISIBLE else View.GONE



        // Split mode places the panes side by side with zero widths and weights 0.88 and 1.18.
        // That gives the list about 43% and the right pane about 57% of the row, before the 14dp
        // gap.
        if (metrics.isDesktopSplit) {

            binding.friendsBodySplit.orientation = LinearLayout.HORIZONTAL

            binding.friendsSwipeRefresh.visibility = View.VISIBLE

            leftParams.width = 0

            leftParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            leftParams.weight = 0.88f

            rightParams.width = 0

            rightParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            rightParams.weight = 1.18f

            rightParams.marginStart = dp(14)

            binding.friendsChatPaneWrap.visibility = View.VISIBLE

            binding.mailRightHeaderBar.visibility = View.VISIBLE

            binding.btnMailFolderBack.visibility = View.GONE

            updateRightPaneVisibility(true)

        } else {

            binding.friendsBodySplit.orientation = LinearLayout.VERTICAL

            // Phones never keep the embedded chat active, because there chats open in
            // ChatActivity.
            chatController.setActive(false)

            // Phone mailbox: the list is hidden and the right wrapper fills the screen with only
            // the mailbox inside. The title follows the controller's folder: SENT gives the sent
            // title, anything else the inbox title.
            if (phoneMailOpen) {

                // 手机端信箱全屏模式，显示返回按钮

                val folder = mailController.folder

                val folderTitle = if (folder == MailFolder.SENT) "📤 已发送" else "📥 收件箱"

                binding.tvMailFolderTitle.text = folderTitle

                binding.mailRightHeaderBar.visibility = View.VISIBLE

                binding.btnMailFolderBack.visibility = View.VISIBLE

                binding.friendsSwipeRefresh.visibility = View.GONE

                binding.friendsChatPaneWrap.visibility = View.VISIBLE

                rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT

                rightParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                rightParams.weight = 1f

                rightParams.marginStart = 0

                binding.friendsMailBox.visibility = View.VISIBLE

                binding.friendsChatPane.root.visibility = View.GONE

                binding.tvSplitChatPlaceholder.visibility = View.GONE

            } else {

                // Phone list: the list fills the screen, and the right wrapper is hidden with zero
                // width and weight.
                binding.mailRightHeaderBar.visibility = View.VISIBLE

                binding.btnMailFolderBack.visibility = View.GONE

                binding.friendsSwipeRefresh.visibility = View.VISIBLE

                leftParams.width = ViewGroup.LayoutParams.MATCH_PARENT

                leftParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                leftParams.weight = 0f

                rightParams.width = 0

                rightParams.weight = 0f

                rightParams.marginStart = 0

                binding.friendsChatPaneWrap.visibility = View.GONE

            }

        }

        // Reassigning the edited params makes each view request a new layout.
        binding.friendsSwipeRefresh.layoutParams = leftParams

        binding.friendsChatPaneWrap.layoutParams = rightParams

    }



    // Converts dp to pixels through ResponsiveUi for this activity.
    internal fun dp(value: Int): Int = ResponsiveUi.dp(activity, value)


    // Click, refresh and dialog handlers, static so the listener classes (ChildMessagesClickListener,
    // ChildMessagesTabClickListener, FriendItemClickListener, FriendRequestClickListener,
    // MessagesDialogClickListener and the shared ones) can call them.
    companion object {

        @JvmStatic
        fun onSwipeRefresh(controller: ChildMessagesTabController) {
            controller.sound.playPat()
            controller.loadOverview(silent = false)
            controller.mailController.loadLetters(silent = true)
        }

        @JvmStatic
        fun onMailPaneBackClicked(controller: ChildMessagesTabController, v: View?) {
            controller.sound.playPat()
            controller.phoneMailOpen = false
            controller.applyResponsiveLayout()
        }

        @JvmStatic
        fun onComposeMailClicked(controller: ChildMessagesTabController, v: View?) {
            controller.sound.playPat()
            controller.mailController.showComposeDialog()
        }

        @JvmStatic
        fun onMailboxComposeClicked(controller: ChildMessagesTabController, v: View?) {
            controller.sound.playPat()
            controller.mailController.showComposeDialog()
        }

        // Tapping a request's thumbnail opens a larger preview with the same index and url.
        @JvmStatic
        fun onPendingRequestAvatarClick(controller: ChildMessagesTabController, req: FriendRequestItem, v: View?) {
            controller.activity.showAvatarPreviewDialog(controller.api, "${req.name} 的头像", req.avatarIdx, req.avatarUrl)
        }

        @JvmStatic
        fun onPendingRequestAcceptClick(controller: ChildMessagesTabController, req: FriendRequestItem, v: View?) {
            controller.respondRequest(req.id, "accept")
        }

        @JvmStatic
        fun onPendingRequestRejectClick(controller: ChildMessagesTabController, req: FriendRequestItem, v: View?) {
            controller.respondRequest(req.id, "reject")
        }

        @JvmStatic
        fun onMailFolderClicked(controller: ChildMessagesTabController, folder: MailFolder, v: View?) {
            controller.openMailFolder(folder)
        }

        // Section headers toggle from the value captured at render time and redraw from the same
        // data snapshot, without fetching again; the redraw rebuilds the listener with the new state.
        @JvmStatic
        fun onGroupHeaderClicked(controller: ChildMessagesTabController, name: String, collapsed: Boolean, data: SocialOverview, v: View?) {
            controller.collapsedGroups[name] = !collapsed
            controller.renderFriendsList(data)
        }

        @JvmStatic
        fun onFriendGroupHeaderClicked(controller: ChildMessagesTabController, name: String, collapsed: Boolean, data: SocialOverview, v: View?) =
            onGroupHeaderClicked(controller, name, collapsed, data, v)

        @JvmStatic
        fun onCreateGroupClicked(controller: ChildMessagesTabController, v: View?) {
            controller.showCreateGroupDialog()
        }

        @JvmStatic
        fun onGroupItemClicked(controller: ChildMessagesTabController, group: ChatGroupItem, v: View?) {
            controller.openGroupChat(group)
        }

        @JvmStatic
        fun onAddFriendClicked(controller: ChildMessagesTabController, v: View?) {
            controller.showAddFriendChoiceDialog()
        }

        @JvmStatic
        fun onFriendItemClick(controller: ChildMessagesTabController, friend: FriendItem, v: View?) {
            controller.openChat(friend)
        }

        @JvmStatic
        fun onFriendAvatarClick(controller: ChildMessagesTabController, friend: FriendItem, v: View?) {
            controller.activity.showAvatarPreviewDialog(controller.api, "${friend.name} 的头像", friend.avatarIdx, friend.avatarUrl)
        }

        @JvmStatic
        fun onRemoveFriendConfirmed(controller: ChildMessagesTabController, friend: FriendItem, dialog: DialogInterface?, which: Int) {
            controller.api.request("DELETE", "/api/child/friends/${friend.peerId}", callback = RemoveFriendCallback(controller, friend))
        }

        @JvmStatic
        fun onAddFriendChoiceSelected(controller: ChildMessagesTabController, dialog: DialogInterface?, which: Int) {
            when (which) {
                0 -> controller.onLaunchQrScan()
                1 -> controller.showSearchAccountOrCodeDialog()
                2 -> controller.showMyQrCardDialog()
            }
        }

        @JvmStatic
        fun onSearchAccountConfirmed(input: EditText, controller: ChildMessagesTabController, dialog: DialogInterface?, which: Int) {
            val keyword = input.text.toString().trim()
            // An empty keyword only toasts, and no lookup is sent.
            if (keyword.isEmpty()) {
                Toast.makeText(controller.activity, "请输入分享码或账号", Toast.LENGTH_SHORT).show()
                return
            }
            controller.lookupAndConfirmAddFriend(keyword)
        }

        @JvmStatic
        fun onCopyFriendCodeConfirmed(controller: ChildMessagesTabController, me: SocialSelfInfo, dialog: DialogInterface?, which: Int) {
            controller.copyText("我的成长好友分享码", me.friendCode)
        }

        @JvmStatic
        fun onResetFriendCodeConfirmed(controller: ChildMessagesTabController, dialog: DialogInterface?, which: Int) {
            controller.api.request("POST", "/api/child/friends/code/reset", JSONObject(), callback = QrCardUpdateCallback(controller))
        }

        @JvmStatic
        fun onCreateGroupConfirmed(
            nameInput: EditText,
            checkBoxes: ArrayList<Pair<FriendItem, CheckBox>>,
            controller: ChildMessagesTabController,
            dialog: DialogInterface?,
            which: Int
        ) {
            val gname = nameInput.text.toString().trim()
            // Members are built as memberType/memberId objects from the checked boxes only;
            // the creator is not added here.
            val members = JSONArray()
            checkBoxes.forEach { (friend, cb) ->
                if (cb.isChecked) {
                    members.put(JSONObject()
                        .put("memberType", friend.peerType)
                        .put("memberId", friend.peerId)
                    )
                }
            }
            // Validation runs after building: first a blank name, then zero members. Each only
            // toasts and sends nothing.
            if (gname.isEmpty()) {
                Toast.makeText(controller.activity, "请输入群名称", Toast.LENGTH_SHORT).show()
                return
            }
            if (members.length() == 0) {
                Toast.makeText(controller.activity, "请至少选择一位好友或家人", Toast.LENGTH_SHORT).show()
                return
            }
            val body = JSONObject().put("name", gname).put("members", members)
            // Success reloads the overview, so the new group and the updated quota appear, and
            // opens the new group's chat; a failure toasts.
            controller.api.request("POST", "/api/child/groups", body, callback = CreateGroupCallback(controller))
        }
    }

}
