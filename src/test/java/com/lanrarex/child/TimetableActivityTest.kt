/*
 * Drives TimetableActivity under Robolectric against the test server from ServerTest, seeding and
 * reading lessons directly through /api/child/timetable with the child's bearer token. Each test
 * logs in and seeds first, then opens the screen and clicks tabs, controls, cards, grid cells and
 * dialogs, checking both the views and what the server stored. The loading-ended condition in
 * loaded() is awaited after each step that reaches the server, so views are read only after a
 * load. Every controller goes into launched, which the @After hook tears down.
 */
package com.lanrarex.child

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class TimetableActivityTest : ServerTest() {

    /**
     * Holds every controller built, including the second screen opened in job2 and the
     * MainActivity in job3, so closeScreens pauses, stops and destroys each one.
     */
    private val launched = mutableListOf<ActivityController<*>>()
    private lateinit var a: TimetableActivity
    /**
     * Read once per test instance; expectations that depend on the day, such as the lesson count
     * on Monday, branch on it.
     */
    private val today = TimetableMeta.todayWeekdayIso()

    @After
    fun closeScreens() = launched.forEach { it.pause().stop().destroy() }

    private fun open() {
        // A second call replaces a with a new screen, while the old controller stays in launched
        // until teardown.
        a = Robolectric.buildActivity(TimetableActivity::class.java).also { launched += it }.setup().get()
        loaded()
    }

    private fun loaded() = waitFor { a.binding.timetableLoading.visibility == View.GONE && !a.binding.timetableSwipeRefresh.isRefreshing }

    /**
     * Fails with every text under v listed, so a missing label shows what was on screen instead.
     */
    private fun text(v: View, label: String) = find(v, TextView::class.java) { it.text.toString() == label } ?: throw AssertionError("no $label in ${texts(v)}")
    private fun title() = a.binding.tvDayHeaderTitle.text.toString()
    private fun cards() = (0 until a.binding.timetableDayContainer.childCount).map { texts(a.binding.timetableDayContainer.getChildAt(it)) }
    private fun control(label: String) = text(a.binding.timetableDayControlCard, label).performClick()
    /**
     * Tabs run Monday first, so weekday 1 is child 0 and weekday 7 is child 6.
     */
    private fun tab(wd: Int) = a.binding.weekdayTabsRow.getChildAt(wd - 1).performClick()
    /**
     * Expects a GradientDrawable with a solid colour and returns its default colour as an int, to
     * compare with a subject style's bgHex.
     */
    private fun bg(v: View) = (v.background as GradientDrawable).color!!.defaultColor

    /**
     * Walks the decor view depth first, so fields come back in layout order: subject, time and
     * note in the lesson dialogs.
     */
    private fun fields(d: Dialog): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: View) { if (v is EditText) out += v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(d.window!!.decorView)
        return out
    }

    /**
     * Idles the main looper so the work the click posts runs, then waits for loading to end.
     */
    private fun positive(d: Dialog) {
        (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        loaded()
    }

    private fun entry(wd: Int, slot: Int, time: String, subject: String, note: String = "") =
        JSONObject().put("weekday", wd).put("slot_order", slot).put("time_range", time).put("subject", subject).put("note", note)

    /** An authenticated request as the logged-in child: the status and the reply. */
    private fun call(method: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val conn = URL(server.baseUrl() + "/api/child/timetable").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer " + ServerPrefs.getChildToken(context()))
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        // Statuses of 400 and above are read from the error stream; either reply is parsed as a
        // JSON object.
        val text = (if (code < 400) conn.inputStream else conn.errorStream).use { String(it.readBytes()) }
        return code to JSONObject(text)
    }

    /**
     * Goes through parseEntries, so the list is what the app itself makes of the server's rows.
     */
    private fun stored(): List<TimetableEntry> = TimetableMeta.parseEntries(call("GET").second.getJSONArray("entries"))

    /** Logs in and sets the whole week to Monday 语文, 数学 plus [extra]. */
    private fun seed(vararg extra: JSONObject) {
        loginChild("xiaoming", "xm1234")
        val arr = JSONArray().put(entry(1, 1, "08:00-08:40", "语文")).put(entry(1, 2, "08:50-09:30", "数学", "带尺子"))
        extra.forEach { arr.put(it) }
        // A PUT without weekday replaces the whole week, so every test starts from exactly these
        // lessons; the request sends the token call() reads from ServerPrefs.
        assertEquals(200, call("PUT", JSONObject().put("entries", arr)).first)
    }

    @Test
    fun job1_dayViewWeekGridWithSubjectStylesAndTodayDialog() {
        // Gives today a third lesson at slot 3; when today is Monday it joins Monday's two.
        seed(entry(today, 3, "14:00-14:40", "美术"))
        open()
        assertEquals(TimetableMeta.DAY_FULL_NAMES[today] + " · 今天", title())

        tab(1)
        assertTrue(title().startsWith("星期一"))
        // When today is not Monday: 2 lessons from 08:00 to the 数学 end at 09:30; on a Monday 美术
        // makes 3, ending at 14:40.
        assertEquals("共 ${if (today == 1) 3 else 2} 节课 · 08:00-${if (today == 1) "14:40" else "09:30"}", a.binding.tvDayHeaderSub.text.toString())
        assertEquals(listOf("第 1 节 · 08:00-08:40", "📖 语文", "✏️"), cards()[0])
        // A note adds a 📝 line between subject and pencil; 语文 has none, so its card has three
        // texts.
        assertEquals(listOf("第 2 节 · 08:50-09:30", "🔢 数学", "📝 带尺子", "✏️"), cards()[1])
        val math = TimetableMeta.subjectStyle("数学")
        assertEquals(math.bgHex, bg(a.binding.timetableDayContainer.getChildAt(1)))
        assertEquals(math.accentHex, text(a.binding.timetableDayContainer, "🔢 数学").currentTextColor)

        // Days wrap: the day before Monday is Sunday, and two steps forward from Sunday reach
        // Tuesday.
        control("◀ 前一天")
        assertTrue(title().startsWith("星期日"))
        control("后一天 ▶")
        control("后一天 ▶")
        assertTrue(title().startsWith("星期二"))
        control("今天")
        assertEquals(TimetableMeta.DAY_FULL_NAMES[today] + " · 今天", title())

        // Week grid: a header row and three slot rows; a cell opens its lesson for editing on its day.
        a.binding.btnTimetableViewMode.performClick()
        assertEquals(View.VISIBLE, a.binding.timetableWeekScroll.visibility)
        assertEquals(View.GONE, a.binding.timetableDayContainer.visibility)
        val grid = a.binding.timetableWeekGrid
        assertEquals(listOf("", "一", "二", "三", "四", "五", "六", "日"), texts(grid.getChildAt(0)))
        assertEquals(4, grid.childCount)
        val cell = text(grid, "🔢数学")
        assertEquals(math.bgHex, bg(cell))
        // Tapping a cell leaves the week grid for Monday's day view and opens the edit dialog with
        // the lesson's fields filled.
        cell.performClick()
        assertEquals(View.VISIBLE, a.binding.timetableDayContainer.visibility)
        assertTrue(title().startsWith("星期一"))
        val edit = dialogWith("修改课程 · 星期一")
        assertEquals("数学", fields(edit)[0].text.toString())
        edit.dismiss()

        // The today dialog lists today's lessons; its button returns to today, a row opens the lesson.
        control("后一天 ▶")
        a.binding.tvDayHeaderTitle.performClick()
        val todayDialog = dialogWith("📅 今天")
        text(todayDialog.window!!.decorView, "3. 🎨 美术  14:00-14:40")
        text(todayDialog.window!!.decorView, "看今天的课表").performClick()
        assertEquals(TimetableMeta.DAY_FULL_NAMES[today] + " · 今天", title())
        a.binding.tvDayHeaderTitle.performClick()
        // A row of the today dialog opens that lesson's action dialog, the one with the delete
        // button.
        text(dialogWith("📅 今天").window!!.decorView, "3. 🎨 美术  14:00-14:40").performClick()
        dialogWith("🗑️ 删除")
    }

    @Test
    fun job2_addEditDeleteFillSampleAndClearPersistOnTheServer() {
        seed()
        open()
        tab(1)

        // Add with a quick chip; the time is prefilled for slot 3.
        a.binding.btnTimetableAdd.performClick()
        val add = dialogWith("添加课程 · 星期一")
        val (subject, time, note) = fields(add)
        // Monday holds slots 1 and 2, so the new lesson takes slot 3 and that slot's prefilled
        // time.
        assertEquals("10:00-10:40", time.text.toString())
        text(add.window!!.decorView, "英语").performClick()
        assertEquals("英语", subject.text.toString())
        note.setText("带词典")
        positive(add)
        assertEquals(listOf("第 3 节 · 10:00-10:40", "🔤 英语", "📝 带词典", "✏️"), cards()[2])

        // No subject: refused, nothing saved.
        a.binding.btnTimetableAdd.performClick()
        val blank = dialogWith("添加课程")
        // Spaces alone count as no subject; the server still holds the two seeded lessons plus 英语.
        fields(blank)[0].setText("   ")
        positive(blank)
        assertEquals("请填写科目", ShadowToast.getTextOfLatestToast())
        assertEquals(3, stored().size)

        // Edit through the card's pencil.
        text(a.binding.timetableDayContainer.getChildAt(1), "✏️").performClick()
        // Card 1 is 数学; its pencil opens the edit dialog, where field 2 is the note.
        val edit = dialogWith("修改课程 · 星期一")
        fields(edit)[2].setText("带圆规")
        positive(edit)
        assertEquals(listOf("第 2 节 · 08:50-09:30", "🔢 数学", "📝 带圆规", "✏️"), cards()[1])

        // Delete after confirming; the rest move up.
        a.binding.timetableDayContainer.getChildAt(0).performClick()
        // Tapping the card opens its action dialog; delete there asks for confirmation in a second
        // dialog.
        text(dialogWith("🗑️ 删除").window!!.decorView, "🗑️ 删除").performClick()
        positive(dialogWith("确定删除第 1 节「语文」吗？"))
        assertEquals(listOf("第 1 节 · 08:50-09:30", "🔢 数学", "📝 带圆规", "✏️"), cards()[0])
        // After 语文 at slot 1 goes, 数学 moves from slot 2 to 1 and 英语 from 3 to 2, on the server as
        // on screen.
        assertEquals(listOf("数学" to 1, "英语" to 2), stored().map { it.subject to it.slotOrder })

        // The server kept it: a new screen shows the same day.
        val before = cards()
        // A fresh screen loads from the server, so matching cards show the edits were saved.
        open()
        tab(1)
        assertEquals(before, cards())

        // Fill the sample week after confirming, then clear Monday only.
        a.binding.btnFillSample.performClick()
        positive(dialogWith("示例课表"))
        assertEquals(listOf("📖 语文", "🔢 数学", "🔤 英语", "🏃 体育", "🎨 美术"), cards().map { it[1] })
        // 25 stored, five of them on Monday and five on Tuesday as checked; clearing Monday leaves
        // 25 − 5 = 20.
        assertEquals(25, stored().size)
        control("清空这天")
        loaded()
        assertEquals("这天没有课", a.binding.tvDayHeaderSub.text.toString())
        assertEquals(20, stored().size)
        tab(2)
        assertEquals(5, cards().size)

        a.binding.btnTimetableBack.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun job3_mainActivityOpensItFromTheDiscoverModule() {
        loginChild("xiaoming", "xm1234")
        val m = Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()
        // Waits for MainActivity's state before tapping; the card clicked is the parent view of
        // its 课程表 label.
        waitFor { m.state != null }
        m.binding.tabDiscover.performClick()
        (text(m.binding.discoverCardsContainer, "课程表").parent as View).performClick()
        assertEquals(TimetableActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
    }

    @Test
    fun pullRefreshShowsChangesAndAFailedSaveKeepsTheDay() {
        seed()
        open()
        tab(1)
        // Replaces Monday on the server behind the open screen, which keeps showing the old
        // lessons until refreshed.
        call("PUT", JSONObject().put("weekday", 1).put("entries", JSONArray().put(entry(1, 1, "09:00-09:40", "音乐"))))
        // The pull listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, as a pull gesture would; isRefreshing is set first, so loaded() waits until
        // the refresh ends.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        a.binding.timetableSwipeRefresh.isRefreshing = true
        (pull.get(a.binding.timetableSwipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        loaded()
        assertEquals(listOf(listOf("第 1 节 · 09:00-09:40", "🎵 音乐", "✏️")), cards())

        // A save the server refuses shows its message and leaves the day as it was.
        ServerPrefs.setChildToken(a, "expired")
        control("清空这天")
        waitFor { ShadowToast.getTextOfLatestToast() == "登录已过期，请重新登录" }
        assertEquals(1, cards().size)
    }

    @Test
    fun serverReplacesOneDayOrTheWeekAndRefusesBadEntries() {
        seed(entry(3, 1, "08:00-08:40", "科学"))
        // A day's save leaves the other days alone.
        assertEquals(200, call("PUT", JSONObject().put("weekday", 3).put("entries", JSONArray().put(entry(3, 1, "", "体育")))).first)
        assertEquals(listOf("语文", "数学", "体育"), stored().map { it.subject })
        // A blank subject, or an entry of another day in a day's save, changes nothing.
        assertEquals(400, call("PUT", JSONObject().put("entries", JSONArray().put(entry(2, 1, "", " ")))).first)
        assertEquals(400, call("PUT", JSONObject().put("weekday", 3).put("entries", JSONArray().put(entry(4, 1, "", "美术")))).first)
        assertEquals(3, stored().size)
        // Without a weekday the whole week is replaced.
        assertEquals(200, call("PUT", JSONObject().put("entries", JSONArray().put(entry(5, 1, "", "阅读")))).first)
        assertEquals(listOf(5 to "阅读"), stored().map { it.weekday to it.subject })
    }
}
