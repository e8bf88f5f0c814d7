/*
 * Drives the quiz battle screen end to end under Robolectric against the test server, once logged
 * in with the server's question bank and once offline with the local set. `launch` builds the
 * screen from age, difficulty and pet extras, so the login or token clearing must come first.
 * `current` reads the screen's private question list and index by reflection, which lets the loops
 * always tap the right answer. `tap` clicks an option and advances the main looper past the
 * animation. Each test then checks the HP labels, the latest dialog's texts and the JSON result
 * the screen sets for its caller.
 */
package com.lanrarex.child

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class AdventureActivityTest : ServerTest() {

    /**
     * Holds the screen built by the latest `launch` call; every helper below reads from it.
     */
    private lateinit var a: AdventureActivity

    /**
     * The `task` block runs on the Intent after the fixed extras, so a test can add task fields or
     * replace a fixed one. `setup()` creates, starts and resumes the screen, so its first load has
     * begun when this returns.
     */
    private fun launch(age: Int, diff: String, task: Intent.() -> Unit = {}) {
        val intent = Intent(context(), AdventureActivity::class.java)
            .putExtra("child_age", age).putExtra("quiz_difficulty", diff).putExtra("pet_name", "豆豆").apply(task)
        a = Robolectric.buildActivity(AdventureActivity::class.java, intent).setup().get()
    }

    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    /** The question on screen, as the child reads it (the bank is the screen's own). */
    @Suppress("UNCHECKED_CAST")
    private fun current(): QuizItem {
        // Reflection ties the test to the private field names `questions` and `qIndex`; renaming
        // either makes `getDeclaredField` throw.
        val qs = AdventureActivity::class.java.getDeclaredField("questions").apply { isAccessible = true }.get(a) as List<QuizItem>
        val i = AdventureActivity::class.java.getDeclaredField("qIndex").apply { isAccessible = true }.getInt(a)
        // The index wraps around the bank, so an index of 5 over 4 questions gives question 1.
        return qs[i % qs.size]
    }

    private val options = listOf(R.id.btnOpt0, R.id.btnOpt1, R.id.btnOpt2)

    /** Taps an option and lets the battle animation play out. */
    private fun tap(choice: Int) {
        a.findViewById<Button>(options[choice])!!.performClick()
        // Moves the shadow clock on two seconds and runs every post that falls due, so the HP
        // labels are final before the next assertion.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    /**
     * Collects texts depth-first. Buttons are TextViews, so their labels are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aBattleOnServerQuestionsExplainsAMistakeAndClaimsTheWin() {
        loginChild("xiaoming", "xm1234")
        launch(8, "normal")
        // The server's bank replaces the local set, with the family's own question first.
        waitFor { text(R.id.tvQuizQuestion) == "我们家的小狗叫什么名字？" }
        assertTrue(text(R.id.tvQuizCat).startsWith("👨‍👩‍👧 爸妈定制"))
        assertEquals("A. 旺财", text(R.id.btnOpt0))

        // A wrong answer hurts the pet and offers the explanation, which comes from the server.
        tap(1)
        // One wrong tap: the pet drops from 5 to 4 while the slime stays full.
        assertTrue(text(R.id.tvPetHp).endsWith("豆豆元气 4/5"))
        assertEquals("史莱姆 5/5", text(R.id.tvAdvHp))
        val ask = a.findViewById<Button>(R.id.btnQuizExplainAsk)!!
        assertEquals(View.VISIBLE, ask.visibility)
        ask.performClick()
        waitFor { text(R.id.tvQuizExplainTitle) == "💡 AI 小老师温柔讲解" }
        assertTrue(text(R.id.tvQuizExplainBody).startsWith("我们再读一遍题目：「我们家的小狗叫什么名字？」。你选了「球球」"))

        // Right answers hurt the slime until it falls; the win is claimed from the server.
        tap(0)
        assertEquals("史莱姆 4/5", text(R.id.tvAdvHp))
        // The guard allows at most 10 taps. The post-increment lets guard values 0 through 9 pass,
        // so a stuck battle ends the loop and the next assertion fails instead of hanging.
        var guard = 0
        while (!text(R.id.tvAdvHp).startsWith("史莱姆 0/") && guard++ < 10) tap(current().answerIdx)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnAdvNextRound)!!.visibility)
        // The win dialog is the latest one shown; its growth line arrives only after the server
        // answers the claim, hence the wait.
        val dialog = ShadowDialog.getLatestDialog()
        waitFor { texts(dialog.window!!.decorView).any { it.startsWith("🌟 成长值 +3！今日战斗已获 3/10 点") } }

        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The screen hands its tally back as a JSON string extra; a logged-in win counts in the
        // session and today totals for "normal".
        val result = JSONObject(shadowOf(a).resultIntent.getStringExtra("adventure_result_json")!!)
        assertEquals(1, result.getInt("sessionTotalWins"))
        assertEquals(1, result.getJSONObject("sessionWinsByDiff").getInt("normal"))
        assertEquals(1, result.getJSONObject("todayWinsByDiff").getInt("normal"))
    }

    @Test
    fun withoutALoginTheLocalSetIsPlayedAtTheTasksDifficultyAndTheWinIsNotClaimed() {
        ServerPrefs.clearChildToken(context())
        // The linked task asks for hard, so an easy choice is raised on entry.
        launch(8, "easy") { putExtra("task_id", "t9"); putExtra("task_label", "闯关"); putExtra("min_difficulty", "Hard"); putExtra("target_wins", 2) }
        assertTrue(text(R.id.tvQuizLevelInfo).endsWith(" · 🎯 任务「闯关」需胜2场"))
        val local = listOf("6 × 7 等于多少？", "“白日依山尽”的下一句是？", "1 米等于多少厘米？", "把 18 个苹果平均分在 3 个盘子里，每盘几个？")
        assertTrue(text(R.id.tvQuizQuestion) in local)
        assertTrue(text(R.id.tvQuizCat).endsWith(" · 挑战"))
        var guard = 0
        // Every question met in the loop must come from the local four, which shows that no server
        // bank was loaded.
        while (!text(R.id.tvAdvHp).startsWith("史莱姆 0/") && guard++ < 10) {
            assertTrue(text(R.id.tvQuizQuestion) in local)
            tap(current().answerIdx)
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains("⚠️ 离线练习模式，暂未结算成长值"))
        val result = JSONObject(shadowOf(a).resultIntent.getStringExtra("adventure_result_json")!!)
        assertEquals("t9", result.getString("taskId"))
        assertEquals(1, result.getJSONObject("sessionWinsByDiff").getInt("hard"))
        // With no login the win is not claimed, so the result has no today totals at all.
        assertTrue(!result.has("todayWinsByDiff"))
    }
}
