/*
 * Runs HealthActivity against the test server set up by ServerTest. Each test logs a child in,
 * opens the screen and waits for the overview to load, then reads state through view helpers:
 * summary rows by label, buttons by text, shown dialogs by their text, and chart points by
 * reflection. `childRequest` calls the health API directly with the stored child token, to change
 * data outside the screen or to check server-side refusals. Looper idling lets dialog buttons,
 * pickers and show listeners take effect before each assertion.
 */
package com.lanrarex.child

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class HealthActivityTest : ServerTest() {

    /**
     * Assigned in `open`, so every test must call `open` before using `a`.
     */
    private lateinit var a: HealthActivity

    private fun open(user: String, pass: String) {
        loginChild(user, pass)
        a = Robolectric.buildActivity(HealthActivity::class.java).setup().get()
        // The load runs asynchronously, so tests only proceed once the overview has arrived.
        waitFor { a.overview != null }
    }

    /**
     * Each direct child is cast to ViewGroup; a plain view in the container would throw
     * ClassCastException.
     */
    private fun rows(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) as ViewGroup }
    /**
     * Labels carry an emoji prefix such as "📏 身高", so the match uses `endsWith` on the row's first
     * text.
     */
    private fun summaryRow(label: String) = rows(a.binding.healthSummaryRows).first { texts(it)[0].endsWith(label) }
    private fun summaryValue(label: String) = texts(summaryRow(label))[1]
    /**
     * Only direct children of the row are searched, and the label must match exactly.
     */
    private fun button(row: View, text: String) = (row as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) }.first { it is Button && it.text == text } }
    private fun records() = rows(a.binding.healthRecordsContainer)
    /**
     * Returns the first row where any text contains the substring.
     */
    private fun record(text: String) = records().first { texts(it).any { t -> text in t } }
    @Suppress("UNCHECKED_CAST")
    private fun chartPoints() = ReflectionHelpers.getField<List<HealthTrendPoint>>(a.binding.healthChartView, "points").map { it.val1 }

    private fun dialogWith(text: String): Dialog {
        var found: Dialog? = null
        waitFor {
            // `lastOrNull` prefers the newest matching dialog, and `isShowing` skips ones already
            // dismissed.
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> text in t } }
            found != null
        }
        // Idling after the match lets the show listeners run, so the dialog's buttons behave as
        // they will in use.
        idle()
        return found!!
    }

    /** Dialog buttons and show listeners run through the main looper. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A failed validation leaves the dialog open, so callers check `isShowing` afterwards.
     */
    private fun save(d: Dialog) = (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun fields(d: Dialog) = mutableListOf<EditText>().also { collect(d.window!!.decorView, it) }
    private fun collect(v: View, out: MutableList<EditText>) {
        // EditTexts are collected depth-first in child order, so `f[0]`, `f[1]` and `f[2]` follow
        // the form's layout.
        if (v is EditText) out += v else if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
    /**
     * An ISO date relative to today, the same form the screen displays.
     */
    private fun day(n: Long) = LocalDate.now().plusDays(n).toString()

    /** An authenticated request as the logged-in child, with a height record as its body where one is sent. */
    private fun childRequest(method: String, path: String): Int {
        val conn = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer " + ServerPrefs.getChildToken(context()))
        // A body is sent for every method except DELETE: a height of 130 cm measured today.
        if (method != "DELETE") { conn.doOutput = true; conn.outputStream.write("""{"metricType":"height","val1":130,"unit":"cm","measuredDate":"${day(0)}","measuredTime":"00:00"}""".toByteArray()) }
        // Reading the status code sends the request, and a 4xx comes back as a number rather than
        // an exception.
        return conn.responseCode
    }

    @Test
    fun job1_overviewInfoChartOverRangeAndRecordList() {
        open("xiaoming", "xm1234")
        // No allowed list for 小明: the default four metrics, latest values with their change.
        assertEquals(listOf("📏 身高", "⚖️ 体重", "🌡️ 体温", "👀 视力"), rows(a.binding.healthSummaryRows).map { texts(it)[0] })
        // 128.5 against the earlier 127.0, which the 90-day chart shows below, gives ↑1.5; weight
        // 26.2 against 25.6 gives ↑0.6.
        assertEquals("128.5 cm ↑1.5 · ${day(-10)}", summaryValue("身高"))
        assertEquals("26.2 kg ↑0.6 · ${day(-10)}", summaryValue("体重"))
        assertEquals("暂无记录", summaryValue("体温"))
        // 26.2 / 1.285² = 26.2 / 1.651 ≈ 15.87, shown as 15.9 and classed as 偏瘦.
        assertTrue(a.binding.tvHealthBmiBanner.text.startsWith("⚖️ BMI 15.9 · 偏瘦\n身高 128.5 cm（${day(-10)}）· 体重 26.2 kg（${day(-10)}）"))

        button(summaryRow("体重"), "ⓘ").performClick()
        // The info dialog states the weight range of 2 to 300 kg and the usual times to measure.
        assertTrue(texts(dialogWith("体重 (kg)：2 ~ 300").window!!.decorView).any { "晨起空腹、日常测量、睡前测量" in it })

        // Chart: height first; the weight tab shows both weights of the last 30 days, oldest first.
        assertEquals(listOf(128.5), chartPoints())
        (a.binding.healthChartTabs.getChildAt(1) as TextView).performClick()
        // In the default 30-day range, the weight tab holds both readings, oldest first.
        assertEquals(listOf(25.6, 26.2), chartPoints())
        // 90 days reach the older height too.
        (a.binding.healthChartTabs.getChildAt(0) as TextView).performClick()
        (a.binding.healthRangeChips.getChildAt(2) as TextView).performClick()
        // Chip index 2 is the 90-day range; the chart may reload asynchronously, hence the wait.
        waitFor { chartPoints() == listOf(127.0, 128.5) }
        // A chart squeezed to 30 px still draws its dots and their labels.
        a.binding.healthChartView.run { layout(0, 0, 600, 30); draw(Canvas(Bitmap.createBitmap(600, 30, Bitmap.Config.ARGB_8888))) }

        a.binding.btnHealthViewRecords.performClick()
        assertEquals(View.GONE, a.binding.healthChartSection.visibility)
        // The list mode hides the chart and counts all four records.
        assertEquals("📋 全部记录（4 条）", a.binding.tvHealthListTitle.text.toString())
        assertTrue(texts(record("128.5 cm")).any { it.startsWith("📏 身高  128.5 cm\n${day(-10)} 07:30 · 晨起 · 妈妈记录") })
        // The parent's records cannot be changed by the child.
        assertTrue(records().all { r -> texts(r).none { it == "编辑" || it == "删除" } })
    }

    @Test
    fun job2_addWithPickersRefusedOutOfBoundsThenEditDeleteRefreshClose() {
        open("xiaoming", "xm1234")
        button(summaryRow("体温"), "+").performClick()
        val d = dialogWith("记一笔")
        // Date and time pickers set the measured time.
        val tv = ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, day(0), View.FIND_VIEWS_WITH_TEXT) }[0]
        // The date text is found by today's date, and tapping it opens a DatePickerDialog.
        tv.performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        val y = LocalDate.now().minusDays(1)
        // DatePicker months start at 0, hence `monthValue - 1`.
        dp.updateDate(y.year, y.monthValue - 1, y.dayOfMonth)
        dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(day(-1), (tv as TextView).text.toString())
        // The time text sits right after the date text in the same parent.
        val time = (tv.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(tv) + 1) as TextView }
        time.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(8, 15); getButton(TimePickerDialog.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals("08:15", time.text.toString())

        val f = fields(d)
        assertEquals("体温 (°C)（如 36.6）", f[0].hint.toString())
        f[0].setText("45")
        save(d)
        // 45 lies outside 34 to 43, so a toast appears and the dialog stays open.
        assertEquals("体温 (°C) 要在 34 ~ 43 之间", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        f[0].setText("36.8")
        save(d)
        // With only one temperature record there is no change arrow.
        waitFor { !d.isShowing && summaryValue("体温") == "36.8 °C · ${day(-1)}" }
        // A successful save sets RESULT_OK, so the opener knows to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        // Edit the child's own record.
        a.binding.btnHealthViewRecords.performClick()
        button(record("36.8 °C"), "编辑").performClick()
        val e = dialogWith("修改记录")
        // The edit dialog opens prefilled with the stored value.
        assertEquals("36.8", fields(e)[0].text.toString())
        fields(e)[0].setText("37.2")
        save(e)
        waitFor { !e.isShowing && texts(a.binding.healthRecordsContainer).any { "37.2 °C\n${day(-1)} 08:15 · 耳温 · 小明记录" in it } }

        // Delete after confirming.
        button(record("37.2 °C"), "删除").performClick()
        (dialogWith("删除这条记录？") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        waitFor { texts(a.binding.healthRecordsContainer).none { "37.2" in it } }
        // Deleting the only temperature record empties the summary again.
        assertEquals("暂无记录", summaryValue("体温"))

        // Refresh shows what changed elsewhere; close returns the result.
        assertEquals(200, childRequest("POST", "/api/child/health/records"))
        a.binding.btnHealthRefresh.performClick()
        // Refresh picks up the new value: 130 against 128.5 gives ↑1.5.
        waitFor { summaryValue("身高") == "130 cm ↑1.5 · ${day(0)}" }
        a.binding.btnHealthBack.performClick()
        assertTrue(a.isFinishing)
        // The OK result set by the earlier changes is still in place when the screen closes.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun job3_mainActivityOpensHealthFromDiscoverAndReloadsOnResult() {
        loginChild("xiaoming", "xm1234")
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { m.state != null }
        m.binding.tabDiscover.performClick()
        val card = ArrayList<View>().also { m.binding.discoverCardsContainer.findViewsWithText(it, "健康成长", View.FIND_VIEWS_WITH_TEXT) }[0]
        (card.parent as View).performClick()
        val intent = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(HealthActivity::class.java.name, intent.component!!.className)
        // Clearing state and then waiting for it to come back shows that the result triggers a
        // reload.
        m.state = null
        shadowOf(m).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor { m.state != null }
    }

    @Test
    fun allowedMetricsComeFromTheChildAndAnEmptyPageHasNoBmi() {
        open("duoduo", "dd1234")
        // duoduo's allowed list leaves out temperature.
        assertEquals(listOf("📏 身高", "⚖️ 体重", "👀 视力"), rows(a.binding.healthSummaryRows).map { texts(it)[0] })
        assertTrue(rows(a.binding.healthSummaryRows).all { texts(it)[1] == "暂无记录" })
        // The BMI banner needs height and weight values, and there are none here.
        assertEquals(View.GONE, a.binding.tvHealthBmiBanner.visibility)
        // BMI gets a chart tab when height and weight are both allowed.
        assertEquals("BMI", (a.binding.healthChartTabs.getChildAt(3) as TextView).text.toString())
        assertEquals(listOf("这段时间还没有记录"), texts(a.binding.healthRecordsContainer))
    }

    @Test
    fun secondValueIsRequiredAndBoundedAndTheServerRefusesFutureAndParentRecords() {
        open("duoduo", "dd1234")
        button(summaryRow("视力"), "+").performClick()
        val d = dialogWith("记一笔")
        val f = fields(d)
        // Vision shows a second field; the third stays hidden.
        assertEquals(View.VISIBLE, f[1].visibility)
        assertEquals(View.GONE, f[2].visibility)
        save(d)
        // The first empty field reported is the left eye.
        assertEquals("请填写左眼视力", ShadowToast.getTextOfLatestToast())
        f[0].setText("5.0")
        f[1].setText("25")
        save(d)
        // 25 is outside the second field's range of -20 to 20.
        assertEquals("右眼视力 要在 -20 ~ 20 之间", ShadowToast.getTextOfLatestToast())
        // A time in the future passes the form but not the server; the dialog stays open.
        f[1].setText("4.9")
        val tv = ArrayList<View>().also { d.window!!.decorView.findViewsWithText(it, day(0), View.FIND_VIEWS_WITH_TEXT) }[0]
        tv.performClick()
        val t = LocalDate.now().plusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(t.year, t.monthValue - 1, t.dayOfMonth); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        idle()
        save(d)
        waitToast("测量时间不能在将来")
        assertTrue(d.isShowing)

        loginChild("xiaoming", "xm1234")
        // h1 is the parent's record, so deleting or changing it is forbidden even for a child of
        // that family.
        assertEquals(403, childRequest("DELETE", "/api/child/health/records/h1"))
        assertEquals(403, childRequest("PUT", "/api/child/health/records/h1"))
        // An unknown id gives 404, not 403.
        assertEquals(404, childRequest("DELETE", "/api/child/health/records/nope"))
    }
}
