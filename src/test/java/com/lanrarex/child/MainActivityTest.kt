/*
 * Runs MainActivity end to end against the test server from ServerTest, grouped by screen: login
 * and saved accounts, the home header and tabs, task check-ins of each kind, pet and avatar
 * dialogs, the discover and messages tabs, logout, and app update. Each test logs in through the
 * server or launches a fresh screen, clicks through views and dialogs, and answers the activity's
 * started-for-result intents itself with receiveResult. It then waits for the reloaded state or a
 * toast. Where the UI alone cannot prove a change, it checks the server state with raw HTTP calls
 * that carry the stored bearer token. Every launched controller is kept so the @After hook can
 * destroy it, so late replies from one test cannot reach the next.
 */
package com.lanrarex.child

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class MainActivityTest : ServerTest() {

    /**
     * Fills up in launch() and in the update test, and is emptied only when JUnit creates a new
     * test instance.
     */
    private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()

    /** Destroyed screens drop their late replies (the update check) instead of showing them in the next test. */
    @After
    fun closeScreens() = launched.forEach { it.pause().stop().destroy() }

    /**
     * loginChild stores the child token first, so the new screen starts logged in. Waiting for a
     * non-null state means the first load from the server has finished.
     */
    private fun launchAs(user: String, pass: String): MainActivity {
        loginChild(user, pass)
        val a = launch()
        waitFor { a.state != null }
        return a
    }

    /**
     * Matches by text prefix, so labels with counts or suffixes still match. The error lists the
     * view's texts to help diagnose a missing button.
     */
    private fun button(v: View, label: String): Button =
        find(v, Button::class.java) { it.text.startsWith(label) } ?: throw AssertionError("no button $label in ${texts(v)}")

    /**
     * Returns the first task card whose texts contain the label; first() throws if no card
     * matches.
     */
    private fun card(a: MainActivity, label: String): View =
        (0 until a.binding.tasksContainer.childCount).map { a.binding.tasksContainer.getChildAt(it) }
            .first { label in texts(it) }

    /** Clicks a dialog button; AlertDialog delivers the click through the main looper. */
    private fun press(d: Dialog, which: Int) {
        (d as AlertDialog).getButton(which).performClick()
        // Without idling, the button's listener would not have run when the next assertion
        // executes.
        ShadowLooper.idleMainLooper()
    }

    private fun positive(d: Dialog) = press(d, AlertDialog.BUTTON_POSITIVE)

    /**
     * Bypasses the app's client and reads the server directly with the stored child token. A
     * non-2xx reply makes inputStream throw, which fails the test.
     */
    private fun childGet(path: String): JSONObject {
        val conn = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer " + ServerPrefs.getChildToken(context()))
        return JSONObject(conn.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /**
     * The permission is granted up front, so the photo steps never show a permission prompt.
     */
    private fun grantCamera() = shadowOf(context() as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)

    @Test
    fun job1_loginScreenLogsInChildShowsServerErrorAndOpensParentPortal() {
        val a = launch()
        assertEquals(View.VISIBLE, a.binding.loginContainer.visibility)
        assertEquals(View.GONE, a.binding.layoutSavedAccountPicker.visibility)

        a.binding.etLoginUser.setText("xiaoming")
        a.binding.etLoginPass.setText("nope")
        a.binding.btnDoLogin.performClick()
        // The server rejects the wrong password and its message appears on the login screen.
        waitFor { a.binding.tvLoginMsg.text.toString() == "账号或密码错误" }

        // The keyboard's done key logs in too.
        a.binding.etLoginPass.setText("xm1234")
        // Sends IME_ACTION_DONE from the password field to show that the keyboard action alone
        // logs in.
        a.binding.etLoginPass.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { a.state != null }
        assertEquals(View.VISIBLE, a.binding.appContainer.visibility)
        assertEquals("👋 小明", a.binding.tvKidBanner.text.toString())
        assertTrue(ServerPrefs.getChildToken(a).isNotEmpty())

        // Switching account shows the saved card; the parent logs in to the portal.
        a.binding.tvFamilySub.performClick()
        // The account just used is now a saved account and is shown on the switch screen.
        assertEquals("小明", a.binding.tvLoginSavedName.text.toString())
        a.binding.etLoginUser.setText("xm_mama")
        a.binding.etLoginPass.setText("mama123")
        a.binding.btnDoLogin.performClick()
        waitFor { ServerPrefs.getParentToken(a).isNotEmpty() }
        // A parent login stores a parent token and starts ParentPortalActivity for a result
        // instead of opening the child home.
        assertEquals("com.lanrarex.child.ParentPortalActivity", shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        // Both logins, the child's and the parent's, are now saved.
        assertEquals(2, ServerPrefs.getSavedAccounts(a).size)
    }

    @Test
    fun job1_savedAccountDropdownPicksAndRemovesAndFooterSetsServer() {
        ServerPrefs.saveOrUpdateAccount(context(), SavedAccount("xiaohong", "xh1234", "child", "小红"))
        ServerPrefs.saveOrUpdateAccount(context(), SavedAccount("duoduo", "dd1234", "child", "朵朵"))
        val a = launch()
        // The account saved last is the one preselected on the login screen.
        assertEquals("朵朵", a.binding.tvLoginSavedName.text.toString())
        a.binding.layoutSavedAccountPicker.performClick()
        val list = a.savedAccountsPopup!!.contentView
        // The name label sits inside its row, and the row's parent view takes the click that fills
        // the fields.
        find(list, TextView::class.java) { it.text.startsWith("小红") }!!.let { (it.parent as View).performClick() }
        assertEquals("xiaohong", a.binding.etLoginUser.text.toString())
        assertEquals("xh1234", a.binding.etLoginPass.text.toString())

        a.binding.layoutSavedAccountPicker.performClick()
        // Each remove button is found by a content description that holds its username.
        find(a.savedAccountsPopup!!.contentView, Button::class.java) { it.contentDescription == "移除 duoduo" }!!.performClick()
        assertEquals(listOf("xiaohong"), ServerPrefs.getSavedAccounts(a).map { it.username })

        a.binding.tvServerFooter.performClick()
        val d = dialogWith("服务器地址")
        find(d.window!!.decorView, android.widget.EditText::class.java) { true }!!.setText("10.0.0.5:8080/")
        positive(d)
        assertEquals("http://10.0.0.5:8080", ServerPrefs.getServerUrl(a))
        assertTrue(a.binding.tvServerFooter.text.endsWith("http://10.0.0.5:8080"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job2_homeShowsPetHeaderTasksAndTabsRefreshPatMute() {
        val a = launchAs("duoduo", "dd1234")
        assertEquals("朵朵的独角马", a.binding.tvPetName.text.toString())
        assertEquals("Lv.4 少年体", a.binding.tvStagePill.text.toString())
        assertEquals("距「成年体」还差 45", a.binding.tvXpRight.text.toString())
        // The progress bar's value comes from duoduo's XP in the server's seed data.
        assertEquals(25, a.binding.xpProgress.progress)
        assertEquals("💚 健康", a.binding.tvHealthPill.text.toString())
        assertTrue(texts(card(a, "喝 6 杯水")).contains("✅ 已完成"))
        assertEquals(7, a.binding.weekStrip.childCount)

        a.binding.petStageView.performClick()
        assertTrue(a.binding.tvBubble.text.toString() in GrowthMeta.PAT_LINES)

        // The family line shows its whole text; the selected tab's green label stands on no fill of its own.
        val sub = a.binding.tvFamilySub
        // An ellipsis count of 0 on the last line means the text was not cut off.
        assertTrue(sub.text.endsWith("切换账号") && sub.layout.getEllipsisCount(sub.lineCount - 1) == 0)
        a.binding.tabDiscover.performClick()
        val tab = a.binding.tabDiscover as MaterialButton
        assertEquals(Color.parseColor("#2F6B4F"), tab.currentTextColor)
        // The tint for the tab's current drawable state has alpha 0, so the selected tab draws no
        // fill of its own.
        assertEquals(0, Color.alpha(tab.backgroundTintList!!.getColorForState(tab.drawableState, 0)))
        assertEquals(View.VISIBLE, a.binding.discoverScroll.visibility)
        // The discover scroll replaces the home refresh layout rather than stacking on it.
        assertEquals(View.GONE, a.binding.mainSwipeRefresh.visibility)
        a.binding.tabMessages.performClick()
        assertEquals(View.VISIBLE, a.binding.messagesPane.root.visibility)
        a.binding.tabHome.performClick()
        assertEquals(View.VISIBLE, a.binding.mainSwipeRefresh.visibility)

        a.binding.btnMute.performClick()
        assertEquals("🔇", a.binding.btnMute.text.toString())
        // Mute is saved to the server asynchronously, so the server state is polled until it
        // changes.
        waitFor { childGet("/api/child/state").getJSONObject("child").optBoolean("muted") }
        // Clearing state and then calling the refresh callback lets the wait below detect a fresh
        // load that includes the muted flag.
        a.state = null
        MainActivityCallback(a, 0).onRefresh()
        waitFor { a.state != null }
        assertTrue(a.state!!.child.muted)
        a.binding.btnMute.performClick()
        // Pressing again unmutes, which the second server poll confirms.
        waitFor { !childGet("/api/child/state").getJSONObject("child").optBoolean("muted") }
    }

    @Test
    fun job3_plainPhotoAndSupplementalCheckinsAndPhotosCanBeViewed() {
        grantCamera()
        // A plain task checks in after the confirm dialog.
        val h = launchAs("xiaohong", "xh1234")
        button(card(h, "吃一个水果"), "✓ 打卡").performClick()
        positive(dialogWith("确认完成任务？"))
        // A plain task has no extra step: confirming it posts the check-in and awards its XP.
        waitToast("打卡成功！成长值 +2")
        waitFor { "✅ 已完成" in texts(card(h, "吃一个水果")) }

        // A photo task needs the photo before it submits.
        val a = launchAs("xiaoming", "xm1234")
        button(card(a, "整理书包"), "📷 拍照打卡").performClick()
        val d = dialogWith("需要拍一张照片")
        button(d.window!!.decorView, "✅ 确认打卡").performClick()
        // Confirming before taking a photo is refused with a toast, and the dialog stays open.
        waitToast("请先拍一张照片哦")
        button(d.window!!.decorView, "📷 拍照").performClick()
        takePhoto(a)
        button(d.window!!.decorView, "✅ 提交照片并打卡").performClick()
        waitToast("精彩瞬间已记录")
        waitFor { "✅ 已完成" in texts(card(a, "整理书包")) }

        // Its photo opens as a thumbnail and then full size with the review.
        button(card(a, "整理书包"), "🖼 看照片").performClick()
        val grid = dialogWith("今日照片")
        // Uses the first ImageView whose tag is a String in the photo grid dialog.
        find(grid.window!!.decorView, ImageView::class.java) { it.tag is String }!!.performClick()
        val full = dialogWith("完成得真认真")
        // The full-size image loads asynchronously, so this waits until a visible ImageView has a
        // drawable.
        waitFor { find(full.window!!.decorView, ImageView::class.java) { it.visibility == View.VISIBLE && it.drawable != null } != null }

        // A done task without a photo gets a supplemental one.
        button(card(a, "认真刷牙"), "📷 晒照").performClick()
        val share = dialogWith("补一张照片") as AlertDialog
        // The supplemental photo dialog keeps its positive button disabled until a photo is taken.
        assertFalse(share.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        button(share.window!!.decorView, "📷 拍照").performClick()
        takePhoto(a)
        assertTrue(share.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        positive(share)
        waitToast("晒照成功")
        waitFor { "🖼 看照片" in texts(card(a, "认真刷牙")) }
    }

    @Test
    fun job3_focusAdventureAndRopeResultsCheckInAndLevelUp() {
        val a = launchAs("xiaoming", "xm1234")
        // Timed task: FocusActivity, then the confirm of its result.
        button(card(a, "阅读 20 分钟"), "⏱ 开始").performClick()
        val focus = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(FocusActivity::class.java.name, focus.component!!.className)
        assertEquals("t2", focus.getStringExtra("task_id"))
        // 1200 seconds is the task's 20 minutes.
        assertEquals(1200, focus.getIntExtra("duration_sec", 0))
        shadowOf(a).receiveResult(focus, Activity.RESULT_OK, Intent().putExtra("task_id", "t2").putExtra("actual_duration", 1210))
        // 1210 s = 20 × 60 + 10, which gives the dialog title of 20 minutes and 10 seconds for the
        // result.
        positive(dialogWith("本次专注 20 分 10 秒"))
        waitFor { "✅ 已完成" in texts(card(a, "阅读 20 分钟")) }

        // Adventure: wins counted by the server while the quiz ran, then the result returns.
        button(card(a, "知识闯关"), "⚔️ 闯关").performClick()
        val adv = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(2, adv.getIntExtra("target_wins", 0))
        // Wins are posted straight to the server, standing in for the ones the quiz screen would
        // record.
        repeat(2) { childPost("/api/child/adventure-win", JSONObject().put("difficulty", "normal")) }
        // Only the task id and the total wins are sent back; the check-in follows from the wins
        // the server recorded.
        shadowOf(a).receiveResult(adv, Activity.RESULT_OK, Intent().putExtra("adventure_result_json", """{"taskId":"t6","sessionTotalWins":2}"""))
        waitFor { "✅ 已完成" in texts(card(a, "知识闯关")) }

        // Rope: a short run offers another go; a run that meets the target checks in.
        button(card(a, "跳绳 100 下"), "🪢 开跳").performClick()
        positive(dialogWith("准备好跳绳了吗"))
        val rope = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RopeJumpActivity::class.java.name, rope.component!!.className)
        assertEquals(100, JSONObject(rope.getStringExtra("extra_task_json")!!).getInt("targetCount"))
        shadowOf(a).receiveResult(rope, Activity.RESULT_OK, Intent().putExtra("extra_result_json",
            """{"taskId":"t7","actualCount":80,"actualDuration":60,"completed":true}"""))
        // 80 falls short of the target of 100, so the retry dialog appears; its positive button
        // starts the rope screen again.
        positive(dialogWith("还差一点点"))
        val again = shadowOf(a).nextStartedActivityForResult.intent
        // This time 120 meets the target, so the check-in is made.
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("extra_result_json",
            """{"taskId":"t7","actualCount":120,"actualDuration":60,"completed":true}"""))
        // The two wins (+6) and three check-ins take 豆豆 from 180 past 200: it levels up.
        assertNotNull(dialogWith("进化啦！Lv.6 守护兽"))
        assertEquals("Lv.6 守护兽", a.binding.tvStagePill.text.toString())
        assertTrue("✅ 已完成" in texts(card(a, "跳绳 100 下")))
    }

    @Test
    fun job3_readyAdventureChecksInAndShowsUnlockedChallenge() {
        val a = launchAs("xiaohong", "xh1234")
        repeat(2) { childPost("/api/child/adventure-win", JSONObject().put("difficulty", "normal")) }
        MainActivityCallback(a, 0).onRefresh()
        // An empty prefix matches the card's first button. The wait ends once the refresh has
        // turned that button into the claim button.
        waitFor { button(card(a, "知识闯关"), "").text == "✅ 领取" }
        button(card(a, "知识闯关"), "✅ 领取").performClick()
        val d = dialogWith("勇气之星")
        assertTrue(texts(d.window!!.decorView).any { "坚持连续 3 天完成「知识闯关」" in it })
        positive(d)
        // The dialog's positive button opens ChallengesActivity for a result.
        assertEquals("com.lanrarex.child.ChallengesActivity", shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun job4_starterDialogForAChildWithoutPetPetSpeaksOrSleepsAndIsRenamed() {
        val h = launchAs("xiaohong", "xh1234")
        // xiaohong has no pet yet, so the starter dialog opens on its own after login.
        val starter = dialogWith("领养你的第一只宠物")
        assertTrue(texts(starter.window!!.decorView).contains("🎲 随机抽取一枚蛋"))
        assertEquals("🥚 待领养初始宠物蛋", h.binding.tvPetName.text.toString())
        // She names and picks the fire dragon.
        find(starter.window!!.decorView, android.widget.EditText::class.java) { true }!!.setText("火火")
        find(starter.window!!.decorView, View::class.java) { it.contentDescription == "小火龙" }!!.performClick()
        // Picking a species closes the dialog and creates a pet, and the header then shows the
        // typed name.
        waitFor { !starter.isShowing && h.binding.tvPetName.text.toString() == "火火" }
        assertEquals("b2", h.state!!.pets.single().speciesId)

        // Pet chat: a quick chip and a typed message are sent; the dialog stays open for the reply.
        h.binding.btnPetChat.performClick()
        val chat = dialogWith("和火火 聊天") as AlertDialog
        ShadowLooper.idleMainLooper()  // the dialog's show listener runs
        button(chat.window!!.decorView, "讲个小知识").performClick()
        find(chat.window!!.decorView, android.widget.EditText::class.java) { true }!!.setText("你喜欢什么颜色？")
        positive(chat)
        assertTrue(chat.isShowing)
        // Finds the chat log text that opens with the pet's greeting.
        val log = { texts(chat.window!!.decorView).first { it.startsWith("🐾 火火：你好呀") } }
        // Splitting on the pet's prefix gives 4 or more parts once the greeting and at least two
        // replies are present, one for each message sent.
        waitFor { log().split("🐾 火火：").size >= 4 }
        assertTrue(log().contains("🙂 我：讲个小知识") && log().contains("🙂 我：你喜欢什么颜色？"))
        chat.dismiss()

        val a = launchAs("xiaoming", "xm1234")
        a.binding.btnPetEncourage.performClick()
        // Which branch runs depends on the current time against a curfew of 21:00.
        if (PetChatBoundary.isNightCurfewNow("21:00")) {
            assertEquals(PetChatBoundary.sleepReminderMessage("豆豆", "21:00"), a.binding.tvBubble.text.toString())
        } else {
            // The server writes it from today's open tasks.
            waitFor { a.binding.tvBubble.text.startsWith("小明，还有") }
        }

        // Rename, then back.
        for (name in listOf("小豆", "豆豆")) {
            a.binding.btnRenamePet.performClick()
            val d = dialogWith("起个名字")
            find(d.window!!.decorView, android.widget.EditText::class.java) { true }!!.setText(name)
            positive(d)
            waitFor { a.binding.tvPetName.text.toString() == name && a.state!!.pets.any { it.petName == name } }
        }
    }

    @Test
    fun job5_avatarIsChosenFromTheBuiltInOnesOrAGalleryPhoto() {
        val a = launchAs("duoduo", "dd1234")
        a.binding.ivHeaderAvatar.performClick()
        val picker = dialogWith("头像")
        find(picker.window!!.decorView, View::class.java) { it.contentDescription == "头像 3" }!!.performClick()
        waitToast("头像已更新")
        // The third avatar, "头像 3", is stored as index 2, so the index counts from zero.
        waitFor { a.state!!.child.avatarIdx == 2 && !picker.isShowing }

        // A wide gallery photo is cropped to a square and saved as the avatar image.
        a.binding.ivHeaderAvatar.performClick()
        button(dialogWith("头像").window!!.decorView, "🖼 相册").performClick()
        val file = File(a.cacheDir, "wide.png")
        // A 300×200 image, wider than it is tall, so a square result shows that it was cropped.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(a).nextStartedActivityForResult
        // Returns the file URI as if the gallery picker had chosen it.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
        waitFor { a.state!!.child.avatarUrl.isNotEmpty() }
        val saved = android.graphics.BitmapFactory.decodeStream(URL(server.baseUrl() + a.state!!.child.avatarUrl).openStream())
        // The image served back is square.
        assertEquals(saved.width, saved.height)
    }

    @Test
    fun job6_discoverModulesOpenTheirScreensAndResultsReload() {
        val a = launchAs("duoduo", "dd1234")
        a.binding.tabDiscover.performClick()
        val cards = texts(a.binding.discoverCardsContainer)
        // Passing the title as the assertion message names the module that is missing.
        for (title in listOf("番茄专注", "知识闯关", "宠物图鉴", "跳绳挑战", "课程表", "挑战徽章", "健康成长", "恐龙单词")) assertTrue(title, title in cards)
        find(a.binding.discoverCardsContainer, TextView::class.java) { it.text == "宠物图鉴" }!!.let { (it.parent as View).performClick() }
        val dex = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(DexActivity::class.java.name, dex.component!!.className)
        // Clearing state makes the reload after the dex screen returns visible to the wait below.
        a.state = null
        shadowOf(a).receiveResult(dex, Activity.RESULT_OK, null)
        waitFor { a.state != null }
        find(a.binding.discoverCardsContainer, TextView::class.java) { it.text == "健康成长" }!!.let { (it.parent as View).performClick() }
        assertEquals("com.lanrarex.child.HealthActivity", shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun job6_aScannedFriendCodeFromTheMessagesTabAsksToAddThatFriend() {
        val a = launchAs("xiaohong", "xh1234")
        a.binding.tabMessages.performClick()
        waitFor { "➕ 加好友" in texts(a.binding.messagesPane.root) }
        var add: View = find(a.binding.messagesPane.root, TextView::class.java) { it.text.toString() == "➕ 加好友" }!!
        // Climbs from the label to the ancestor that takes its click.
        while (!add.hasOnClickListeners()) add = add.parent as View
        add.performClick()
        val list = (dialogWith("添加好友") as AlertDialog).listView
        // Clicks the first option in the add-friend list, and the scan screen is then expected to
        // start.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0L)
        ShadowLooper.idleMainLooper()
        val scan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(QrScanActivity::class.java.name, scan.component!!.className)
        // The scanned code has spaces around it, and the confirm dialog still names the matching
        // child.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(QrScanActivity.EXTRA_QR_RESULT, " D6P4Z9MA "))
        assertTrue("朵朵" in texts(dialogWith("确认添加这位小伙伴").window!!.decorView).joinToString())
    }

    @Test
    fun job7_logoutAfterConfirmAndChangelog() {
        val a = launchAs("xiaoming", "xm1234")
        val token = ServerPrefs.getChildToken(a)
        a.binding.btnLogout.performClick()
        positive(dialogWith("退出登录？"))
        assertEquals(View.VISIBLE, a.binding.loginContainer.visibility)
        // Logout clears the stored child token.
        assertEquals("", ServerPrefs.getChildToken(a))
        // The server forgot the token.
        waitFor {
            val conn = URL(server.baseUrl() + "/api/child/state").openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.responseCode == 401
        }

        a.binding.tvServerFooter.performClick()
        // The neutral button of the server-address dialog opens the changelog.
        press(dialogWith("服务器地址"), AlertDialog.BUTTON_NEUTRAL)
        dialogWith("拍立得新增 AI 配文")
        assertTrue(dialogWith("更新日志").isShowing)
    }

    @Test
    fun appUpdateDownloadsTheNewerReleaseAndHandsItToTheInstaller() {
        // The controller is kept so the screen can be paused and resumed after the trip to
        // settings.
        val screen = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup()
        val a = screen.get()
        a.binding.btnLoginUpdate.performClick()
        // The update dialog is found by the release name it shows; its positive button starts the
        // download.
        positive(dialogWith("2026.12.20-1200"))
        // Installing unknown apps is not allowed yet: the app sends the child to that setting.
        positive(dialogWith("需要开启「安装应用」权限"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        // Back with the permission: the installer gets the downloaded APK, byte for byte the server's.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // Resuming makes the screen check the install permission again and hand the downloaded
        // file to the installer.
        screen.pause().resume()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The intent's URI path, without its leading slash, is taken as a path inside cacheDir.
        val apk = File(a.cacheDir, install.data!!.path!!.removePrefix("/"))
        assertArrayEquals(URL(server.baseUrl() + "/api/app/latest.apk").readBytes(), apk.readBytes())
    }
}
