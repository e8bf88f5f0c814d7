/*
 * Exercises ChallengesActivity, with its board and badge-wall tabs, and the ways MainActivity
 * opens it and reloads afterwards. Each test runs against a freshly started StubServer, because
 * claiming and equipping change the seed data. `childPost` changes server state behind the open
 * screen's back to test refreshing and stale taps. `card` finds a card by its title line and
 * `button` takes its last child as the action. `pull` fires the swipe layout's private listener
 * the way a real swipe would. Every controller built here is recorded and torn down after the
 * test.
 */
package com.lanrarex.child

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

class ChallengesActivityTest : ServerTest() {

    /**
     * Every controller built is added here so `closeScreens` can pause, stop and destroy it in
     * lifecycle order.
     */
    private val launched = mutableListOf<ActivityController<*>>()

    /** A fresh seed for each test, as each one takes challenges and badges. */
    @Before
    fun freshServer() {
        // The old server is stopped and a new one started. Its URL must be stored before any login
        // or screen reaches the server, or requests would go to the stopped one.
        server.stop()
        server = StubServer.start(0)
        ServerPrefs.setServerUrl(context(), server.baseUrl())
    }

    @After
    fun closeScreens() = launched.forEach { it.pause().stop().destroy() }

    private fun open(user: String, pass: String): ChallengesActivity {
        loginChild(user, pass)
        val a = Robolectric.buildActivity(ChallengesActivity::class.java).also { launched += it }.setup().get()
        // `board` stays null until the first load completes.
        waitFor { a.board != null }
        return a
    }

    private fun list(a: ChallengesActivity) = texts(a.binding.challengesListContainer)

    /** The card whose title line is [title], and its button. */
    private fun card(a: ChallengesActivity, title: String): ViewGroup {
        val box = a.binding.challengesListContainer
        // Only direct children that are ViewGroups count as cards, and the title must appear in a
        // card's first text. A failed search lists every text shown, to help diagnose it.
        return (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .firstOrNull { title in texts(it)[0] } ?: throw AssertionError("no card $title in ${list(a)}")
    }

    /**
     * Relies on the action button being the card's last child.
     */
    private fun button(card: ViewGroup) = card.getChildAt(card.childCount - 1) as Button

    /** Pulls the list down: the layout shows its spinner and calls its refresh listener. */
    private fun pull(a: ChallengesActivity) {
        val swipe = a.binding.challengesSwipeRefresh
        // `mListener` is SwipeRefreshLayout's private field. Setting `isRefreshing` first mimics
        // the spinner, and the screen must clear it once the reload ends.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun job1_boardAndBadgeWallTabsReloadAndBack() {
        val a = open("xiaoming", "xm1234")
        var shown = list(a)
        assertTrue(shown.toString(), shown.indexOf("🔥 进行中的挑战") < shown.indexOf("🦷 刷牙小达人"))
        assertTrue(shown.indexOf("🎯 可领取的挑战") < shown.indexOf("📖 阅读之星"))
        assertTrue("🔥 进度 5/7 天 · 今天已打卡 ✓" in shown)
        assertTrue("⭐ 闯关小勇士" in shown)
        assertFalse("🏆 跳绳冠军" in shown)
        assertEquals("🎯 领取挑战", button(card(a, "阅读之星")).text)

        a.binding.btnTabBadgeWall.performClick()
        shown = list(a)
        assertEquals(listOf("🏆 跳绳冠军", "🥇金牌徽章「跳跳王」"), shown.take(2))
        assertTrue(shown.any { it.endsWith("· ✅ 佩戴中") })
        assertEquals("已获得 1 枚徽章，佩戴一枚就会显示在首页哦！", a.binding.tvChallengesTip.text.toString())
        a.binding.btnTabChallengeBoard.performClick()
        assertTrue("📖 阅读之星" in list(a))

        // Taken elsewhere: the refresh button and the pull both fetch the board again.
        childPost("/api/child/challenges/ch2/claim", JSONObject())
        a.binding.btnChallengesRefresh.performClick()
        waitFor { list(a).indexOf("📖 阅读之星") < list(a).indexOf("🎯 可领取的挑战") }
        childPost("/api/child/challenges/ch4/claim", JSONObject())
        pull(a)
        // With ch4 also claimed, the available section shows its empty message.
        waitFor { "所有挑战都领取啦" in list(a) }
        assertFalse(a.binding.challengesSwipeRefresh.isRefreshing)

        a.binding.btnChallengesBack.performClick()
        assertTrue(a.isFinishing)
        // Nothing was changed from this screen, so it returns RESULT_CANCELED; the last test
        // returns RESULT_OK after a change.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun job2_takeClaimFinishedViewBadgesEquipShowsOnMainHeader() {
        val a = open("xiaohong", "xh1234")
        button(card(a, "阅读之星")).performClick()
        waitToast("挑战开始啦！坚持连续 14 天完成「阅读 20 分钟」")
        assertTrue("🔥 进度 0/14 天 · 今天还没打卡" in texts(card(a, "阅读之星")))
        // The caller gets RESULT_OK as soon as one claim succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        // Seven days of brushing in a row before taking 刷牙小达人 (7 days) finish it at once.
        for (d in 6 downTo 0) childPost("/api/child/checkin", JSONObject().put("taskId", "t1").put("date", LocalDate.now().minusDays(d.toLong()).toString()))
        button(card(a, "刷牙小达人")).performClick()
        val d = dialogWith("闪亮牙齿")
        assertTrue(texts(d.window!!.decorView).any { "🦷 🥉铜牌徽章「闪亮牙齿」\n坚持连续 7 天完成「认真刷牙」！\n🎁 额外获得：+10 成长值" == it })
        (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(ChallengesActivity.TAB_BADGES, a.tab)
        assertEquals("🦷 刷牙小达人", list(a)[0])

        button(card(a, "刷牙小达人")).performClick()
        waitFor { "✅ 佩戴中" in texts(card(a, "刷牙小达人")).joinToString() }
        assertEquals("取下徽章", button(card(a, "刷牙小达人")).text)

        // A fresh main screen loads the equipped badge from the server and shows it in its header.
        val main = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()
        waitFor { main.state != null }
        assertEquals("🦷 🥉铜牌徽章「闪亮牙齿」", main.binding.tvEquippedBadge.text.toString())
    }

    @Test
    fun job3_mainOpensChallengesFromDiscoverAndUnlockedDialogAndReloadsOnOk() {
        loginChild("xiaoming", "xm1234")
        val m = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()
        waitFor { m.state != null }
        m.binding.tabDiscover.performClick()
        val box = m.binding.discoverCardsContainer
        // Returns the parent of the TextView reading 挑战徽章, which is the tappable discover card.
        fun find(v: View): View? = if (v is TextView && v.text == "挑战徽章") v.parent as View
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(box)!!.performClick()
        val req = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(ChallengesActivity::class.java.name, req.component!!.className)

        // Taking off the badge there: on RESULT_OK the header reloads.
        childPost("/api/child/badges/cc2/equip", JSONObject().put("equip", false))
        // Delivering RESULT_OK makes the main screen reload. With the badge removed, the header
        // shows the count of open challenges instead.
        shadowOf(m).receiveResult(req, Activity.RESULT_OK, null)
        waitFor { m.binding.tvEquippedBadge.text.toString() == "🏅 有 2 个挑战等你领取" }

        // The remaining constructor fields keep their defaults.
        m.showUnlockedChallengesDialog(listOf(UnlockedChallengeItem("cc2", "ch3", "跳绳冠军", "跳绳 100 下", 5, "跳跳王", "🏆")))
        (dialogWith("跳跳王") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(ChallengesActivity::class.java.name, shadowOf(m).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun rules_backAfterAChangeReturnsOkAndTakeOffStaleTakeAndLoadErrors() {
        val a = open("xiaoming", "xm1234")
        // The worn badge's button takes it off.
        a.binding.btnTabBadgeWall.performClick()
        button(card(a, "跳绳冠军")).performClick()
        waitFor { button(card(a, "跳绳冠军")).text == "佩戴徽章" }
        assertFalse("✅ 佩戴中" in list(a).joinToString())
        // Taking the badge off clears the board's equipped id to an empty string.
        assertEquals("", a.board!!.equippedBadgeId)

        // A card taken elsewhere meanwhile: the server's refusal is shown and the board stays.
        a.binding.btnTabChallengeBoard.performClick()
        childPost("/api/child/challenges/ch4/claim", JSONObject())
        // The server refuses the stale claim; the toast shows its reason and the card keeps its
        // claim button because the board was not replaced.
        button(card(a, "闯关小勇士")).performClick()
        waitToast("这个挑战已经领取过啦")
        assertEquals("🎯 领取挑战", button(card(a, "闯关小勇士")).text)

        // A run of check-ins that ended before yesterday does not count (t6 was checked in 3 days ago only).
        val active = childPost("/api/child/challenges/ch2/claim", JSONObject()).getJSONObject("board").getJSONArray("active")
        val ch4 = (0 until active.length()).map { active.getJSONObject(it) }.first { it.getString("challenge_id") == "ch4" }
        assertEquals(0, ch4.getInt("current_streak"))
        assertEquals("", ch4.getString("last_checkin_date"))

        // A failed load keeps the last board and says why.
        ServerPrefs.setChildToken(context(), "nope")
        a.binding.btnChallengesRefresh.performClick()
        waitToast("登录已过期，请重新登录")
        // After the failure the spinner is hidden and the previous board stays on screen.
        assertEquals(View.GONE, a.binding.challengesLoading.visibility)
        assertTrue("⭐ 闯关小勇士" in list(a))

        a.binding.btnChallengesBack.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }
}
