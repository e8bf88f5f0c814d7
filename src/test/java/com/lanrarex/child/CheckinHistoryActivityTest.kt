/*
 * Tests CheckinHistoryActivity: day, week and month periods, moving back, forward and to the
 * current period, the summary, detail and photo views, large photo dialogs, refresh by button and
 * by pull, and MainActivity's link to it. Each tap reloads from the server, so `click` waits for
 * `loaded`, which requires both the loading view hidden and the pull spinner stopped. The last two
 * tests call the screen's `periodBounds`, `shiftPeriod`, `summarize` and `groupByDate` directly,
 * tracing dates and logs by hand. `checkIn` posts to the server outside the screen, so a refresh
 * has something new to show.
 */
package com.lanrarex.child

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class CheckinHistoryActivityTest : ServerTest() {

    private val launched = mutableListOf<ActivityController<*>>()
    private lateinit var a: CheckinHistoryActivity

    @After
    fun closeScreens() = launched.forEach { it.pause().stop().destroy() }

    /**
     * Fixed when the test instance is created; every expected date below is derived from it.
     */
    private val today = LocalDate.now()

    private fun open() {
        loginChild("xiaoming", "xm1234")
        a = Robolectric.buildActivity(CheckinHistoryActivity::class.java).also { launched += it }.setup().get()
        loaded()
    }

    /**
     * Both conditions are needed: a pull leaves the loading view hidden while the spinner still
     * runs.
     */
    private fun loaded() = waitFor { a.binding.historyLoading.visibility == View.GONE && !a.binding.historySwipeRefresh.isRefreshing }

    private fun list() = texts(a.binding.historyListContainer)
    private fun title() = a.binding.tvPeriodTitle.text.toString()
    private fun span() = a.binding.tvPeriodSpan.text.toString()
    private fun click(v: View) { v.performClick(); loaded() }

    private fun images(v: View): List<ImageView> = when (v) {
        is ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The dialog titled [title], once its photo has loaded large. */
    private fun photoDialog(title: String): Dialog {
        var d: Dialog? = null
        // Takes the last showing dialog whose texts include the title, then waits until one of its
        // images is visible with a drawable, meaning the large photo has loaded.
        waitFor { d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && title in texts(it.window!!.decorView) }; d != null }
        waitFor { images(d!!.window!!.decorView).any { it.visibility == View.VISIBLE && it.drawable != null } }
        return d!!
    }

    private fun checkIn(taskId: String) {
        val conn = URL(server.baseUrl() + "/api/child/checkin").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer " + ServerPrefs.getChildToken(context()))
        // Sends {"taskId": ...} with the child's bearer token and expects HTTP 200; closing the
        // input stream finishes the exchange.
        conn.outputStream.use { it.write(JSONObject().put("taskId", taskId).toString().toByteArray()) }
        assertEquals(200, conn.responseCode)
        conn.inputStream.close()
    }

    @Test
    fun job1_periodsMoveTabsShowSummaryDetailsPhotosRefreshAndBack() {
        open()
        assertEquals("本周", title())
        val monday = today.with(DayOfWeek.MONDAY)
        // The week runs from Monday to Monday plus 6 days, and "next" is disabled while on the
        // current period.
        assertEquals("$monday ~ ${monday.plusDays(6)}", span())
        assertFalse(a.binding.btnNextPeriod.isEnabled)

        click(a.binding.btnPeriodDay)
        assertEquals("今天", title())
        assertEquals(today.toString(), span())
        assertTrue(a.binding.btnPeriodDay.isSelected)
        assertEquals("共打卡 2 次 · 获得 5 分", list()[0])

        // Yesterday: three check-ins and a supplemental photo (0 points) on 整理书包.
        click(a.binding.btnPrevPeriod)
        assertEquals(today.minusDays(1).toString(), span())
        assertTrue(a.binding.btnNextPeriod.isEnabled)
        // Yesterday shows three check-ins for 10 points; the supplemental photo row adds to the
        // photo count but not to the check-ins.
        assertEquals(listOf("共打卡 3 次 · 获得 10 分", "打卡 1 天 · 照片 2 张"), list().take(2))
        assertTrue(list().containsAll(listOf("整理书包", "1 次 · 3 分 · 1 天 · 📷 2")))

        click(a.binding.btnViewDetails)
        // Each detail group opens with the date, its weekday, and that day's count and points.
        assertTrue(list()[0].startsWith("${today.minusDays(1)} 周") && list()[0].endsWith(" · 3 次 · 10 分"))
        assertTrue(list().any { it.startsWith("+5 分 · 用时 21 分钟") })
        assertTrue(list().any { it.startsWith("📷 补充照片") })
        assertTrue("✨ 书本摆得整整齐齐，真棒！" in list())

        click(a.binding.btnViewPhotos)
        assertEquals(2, images(a.binding.historyListContainer).size)

        // "Next" from yesterday lands on today; "prev" and then "current" also return to today.
        click(a.binding.btnNextPeriod)
        assertEquals("今天", title())
        click(a.binding.btnPrevPeriod)
        click(a.binding.btnCurPeriod)
        assertEquals(today.toString(), span())

        click(a.binding.btnPeriodMonth)
        assertEquals("本月", title())
        assertEquals("${today.withDayOfMonth(1)} ~ ${today.withDayOfMonth(today.lengthOfMonth())}", span())
        click(a.binding.btnPrevPeriod)
        val last = today.minusMonths(1)
        assertEquals("${last.withDayOfMonth(1)} ~ ${last.withDayOfMonth(last.lengthOfMonth())}", span())
        // Switching to week keeps the anchor in last month, so the week shown is the one holding
        // the same day a month ago.
        click(a.binding.btnPeriodWeek)
        assertEquals("${last.with(DayOfWeek.MONDAY)} ~ ${last.with(DayOfWeek.SUNDAY)}", span())
        click(a.binding.btnPeriodDay)

        // A check-in made meanwhile shows after refresh, and again after a pull.
        click(a.binding.btnCurPeriod)
        click(a.binding.btnViewSummary)
        // A third check-in today raises the count from 2 to 3, but only after a refresh.
        checkIn("t2")
        click(a.binding.btnHistoryRefresh)
        assertTrue(list()[0].startsWith("共打卡 3 次"))
        checkIn("t3")
        // Fires the pull's private listener with the spinner set, as a real swipe would; one more
        // check-in gives 4.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        a.binding.historySwipeRefresh.isRefreshing = true
        (pull.get(a.binding.historySwipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        loaded()
        assertTrue(list()[0].startsWith("共打卡 4 次"))

        a.binding.btnHistoryBack.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun job2_photoTileAndDetailPhotoOpenLarge() {
        open()
        click(a.binding.btnPeriodDay)
        click(a.binding.btnViewPhotos)
        images(a.binding.historyListContainer).single().performClick()
        val tile = photoDialog("画画作品 · $today")
        assertTrue("✨ 色彩好丰富，小鸟画得真可爱！" in texts(tile.window!!.decorView))
        tile.dismiss()

        click(a.binding.btnViewDetails)
        images(a.binding.historyListContainer).single().performClick()
        photoDialog("画画作品 · $today")
    }

    @Test
    fun job3_mainHistoryButtonOpensItAndReloadsOnResult() {
        loginChild("xiaoming", "xm1234")
        val m = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()
        waitFor { m.state != null }
        m.binding.btnCheckinHistory.performClick()
        val req = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(CheckinHistoryActivity::class.java.name, req.component!!.className)
        // Clearing `state` first proves that the result, not the first load, filled it again.
        m.state = null
        shadowOf(m).receiveResult(req, Activity.RESULT_OK, null)
        waitFor { m.state != null }
    }

    private fun cal(d: String): Calendar = Calendar.getInstance().apply {
        val p = LocalDate.parse(d)
        // `clear()` drops the time fields so the Calendar holds only the date; the month is
        // zero-based, hence the -1.
        clear(); set(p.year, p.monthValue - 1, p.dayOfMonth)
    }

    @Test
    fun periodBoundsRunMondayToSundayAndWholeMonthsAndNeverPassToday() {
        open()
        // 2026-12-14 is a Monday, 2026-12-20 a Sunday.
        for (d in listOf("2026-12-14", "2026-12-17", "2026-12-20"))
            // Any day in the week, Monday through Sunday, gives the same Monday-to-Sunday bounds.
            assertEquals(Pair("2026-12-14", "2026-12-20"), a.periodBounds("week", cal(d)))
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(Pair("2024-02-01", "2024-02-29"), a.periodBounds("month", cal("2024-02-10")))
        assertEquals(Pair("2026-12-31", "2026-12-31"), a.periodBounds("day", cal("2026-12-31")))

        a.mode = "month"
        a.anchor = cal("2024-01-31")
        // Moving one month on from January 31 lands in February, not in early March.
        a.shiftPeriod(1)
        assertEquals(Pair("2024-02-01", "2024-02-29"), a.periodBounds("month", a.anchor))
        a.mode = "week"
        a.anchor = cal(today.minusDays(3).toString())
        // Three days ago moved on a week would pass today, so the anchor stops at today.
        a.shiftPeriod(1)
        assertEquals(Pair(today.toString(), today.toString()), a.periodBounds("day", a.anchor))
    }

    @Test
    fun summaryLeavesPhotoRowsOutOfCheckinsAndDetailsGroupNewestFirst() {
        open()
        // Photo rows get a photo path and type "photo"; every log's label is "L" plus its task.
        fun log(id: String, task: String, pts: Int, date: String, at: Long, type: String = "checkin", photo: Boolean = false) =
            CheckinLog(id, task, "L$task", pts, null, null, photo, if (photo) "/p/$id" else "", date, "", at, type)
        val logs = listOf(
            log("1", "a", 2, "2026-12-01", 10), log("2", "a", 0, "2026-12-01", 30, "photo", true),
            log("3", "a", 2, "2026-12-03", 50), log("4", "b", 5, "2026-12-03", 40, photo = true),
            log("5", "b", 5, "2026-12-03", 60), log("6", "a", 2, "2026-12-01", 20),
        )
        val s = a.summarize(logs)
        assertEquals(listOf("La", "Lb"), s.map { it.label })
        // For task a, rows 1, 3 and 6 are check-ins (3) and photo row 2 is excluded. Points are
        // 2+0+2+2 = 6 over 2 days, with 1 photo. For task b: 2 check-ins, 10 points, 1 day, and
        // photo row 4.
        assertEquals(listOf(3, 6, 2, 1), s[0].let { listOf(it.checkins, it.pts, it.days, it.photos) })
        assertEquals(listOf(2, 10, 1, 1), s[1].let { listOf(it.checkins, it.pts, it.days, it.photos) })

        val g = a.groupByDate(logs)
        assertEquals(listOf("2026-12-03", "2026-12-01"), g.map { it.first })
        // Dates come newest first, and each date's logs sort by `at` descending: 60, 50, 40 for
        // 12-03 and 30, 20, 10 for 12-01.
        assertEquals(listOf("5", "3", "4"), g[0].second.map { it.id })
        assertEquals(listOf("2", "6", "1"), g[1].second.map { it.id })
    }
}
