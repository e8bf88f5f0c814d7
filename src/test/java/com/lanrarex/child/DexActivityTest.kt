/*
 * Drives the pet catalog screen against the test server as three different children. Each test
 * logs in, opens the screen and waits for the header before reading anything. It then locates
 * cards, names and buttons by their position in the view tree and waits on visible text after each
 * click. Together the tests cover adopting with an egg or surplus points, picking a starter,
 * switching and renaming the companion, and taking photos with captions.
 */
package com.lanrarex.child

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class DexActivityTest : ServerTest() {

    private lateinit var a: DexActivity

    /**
     * Waits for the header because the catalog loads asynchronously; reading cards earlier would
     * see an empty container.
     */
    private fun open(user: String, pass: String) {
        loginChild(user, pass)
        a = Robolectric.buildActivity(DexActivity::class.java, Intent(context(), DexActivity::class.java)).setup().get()
        waitFor { header().startsWith("✨ 宠物图鉴") }
    }

    /**
     * Flattens a view tree into its texts, depth first, in child order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun container() = a.findViewById<LinearLayout>(R.id.dexContainer)!!
    /**
     * Takes the last direct TextView child of the container; the empty-state notice that precedes
     * it does not match.
     */
    private fun header() = (0 until container().childCount).map { container().getChildAt(it) }
        .filterIsInstance<TextView>().lastOrNull()?.text?.toString().orEmpty()

    /** Species cards in catalog order (b0, b1, ...). */
    private fun cards(): List<LinearLayout> = (0 until container().childCount).map { container().getChildAt(it) }
        .filter { it !is TextView }.flatMap { row -> (0 until (row as ViewGroup).childCount).map { row.getChildAt(it) } }
        .filterIsInstance<LinearLayout>()

    private fun card(i: Int) = cards()[i]
    /**
     * The second child of a card is its name label.
     */
    private fun name(i: Int) = (card(i).getChildAt(1) as TextView).text.toString()
    /**
     * A card ends either in one Button or in a group that holds only Buttons.
     */
    private fun buttons(i: Int): List<Button> {
        val last = card(i).getChildAt(card(i).childCount - 1)
        return if (last is Button) listOf(last) else (0 until (last as ViewGroup).childCount).map { last.getChildAt(it) as Button }
    }

    /**
     * Clicks, then waits until the condition holds, since the screen updates only after the server
     * answers.
     */
    private fun click(b: View, until: () -> Boolean) {
        b.performClick()
        waitFor(until)
    }

    @Test
    fun adoptingWithACouponAndSurplusXpAndSwitchingTheCompanion() {
        open("xiaoming", "xm1234")
        assertEquals("✨ 宠物图鉴（已收集 2 / 12 只）", header())
        // The child starts with 36 surplus points and one egg.
        assertTrue(a.findViewById<TextView>(R.id.tvCouponTitle)!!.text.endsWith("富余成长值：36 点（每 25 点可直兑 1 只） · 领养蛋 1 枚"))
        assertEquals("豆豆", name(0))
        assertEquals("✨ 陪伴中", buttons(0)[0].text)
        assertEquals(listOf("陪伴我", "✏️ 改名"), buttons(1).map { it.text.toString() })
        assertEquals("？？？", name(2))
        assertTrue(texts(card(2)).contains("喜欢暖洋洋的沙丘"))

        // The coupon goes first, then the mystery egg takes 25 surplus points.
        assertEquals("🥚 用 1 枚蛋领养", buttons(2)[0].text)
        click(buttons(2)[0]) { header().contains("已收集 3 / 12") }
        assertEquals("小明的小火龙", name(2))
        assertEquals("🎉 新伙伴来啦！", dialogTitle())
        assertEquals("✨ 25 富余成长值兑换", buttons(3)[0].text)
        click(a.findViewById<Button>(R.id.btnMysteryEgg)!!) { header().contains("已收集 4 / 12") }
        // The surplus drops by 25 when the mystery egg is taken: 36 − 25 = 11.
        assertTrue(a.findViewById<TextView>(R.id.tvCouponTitle)!!.text.endsWith("富余成长值：11 点（每 25 点可直兑 1 只）"))
        val locked = cards().indices.first { name(it) == "？？？" }
        // The first locked card's button shows the shortfall, 25 − 11 = 14 points, and stays
        // disabled.
        assertEquals("富余还差 14 点", buttons(locked)[0].text)
        assertFalse(buttons(locked)[0].isEnabled)
        // With neither left, the server's refusal is shown.
        click(a.findViewById<Button>(R.id.btnMysteryEgg)!!) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("没有领养蛋，富余成长值也不够 25 点哦", ShadowToast.getTextOfLatestToast())

        // The companion label moves to the newly chosen pet and the old one offers "陪伴我" again.
        click(buttons(1)[0]) { buttons(1)[0].text == "✨ 陪伴中" }
        assertEquals("陪伴我", buttons(0)[0].text)
    }

    @Test
    fun aChildWithoutPetsPicksAStarter() {
        open("xiaohong", "xh1234")
        assertTrue((container().getChildAt(0) as TextView).text.startsWith("🥚 你还没有领养第一位初始宠物"))
        // The sixth card is the starter this test adopts.
        assertEquals("🥚 选它当初始宠物", buttons(5)[0].text)
        click(buttons(5)[0]) { header().contains("已收集 1 / 12") }
        assertEquals("🥚 初始宠物领养成功！", dialogTitle())
        assertEquals("小红的小飞鸭", name(5))
        assertEquals("✨ 陪伴中", buttons(5)[0].text)
        // The others now cost an egg or surplus points, which a new child has not got.
        assertEquals("满 200 成长值可兑换", buttons(0)[0].text)
        // Back tells the home screen to reload.
        a.findViewById<Button>(R.id.btnDexBack)!!.performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun renamingAndAPolaroidWithACaption() {
        open("duoduo", "dd1234")
        // The second button on the fourth card opens the rename dialog.
        buttons(3)[1].performClick()
        ShadowLooper.idleMainLooper()
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        val field = findEdit(rename.window!!.decorView)!!
        assertEquals("朵朵的独角马", field.text.toString())
        // Spaces around the new name are trimmed before it is saved.
        field.setText("  闪闪  ")
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE)) { name(3) == "闪闪" }

        // A photo with the mood note, then a caption written for it.
        a.findViewById<ViewGroup>(R.id.snapMoodRow)!!.getChildAt(0).performClick()
        click(a.findViewById<Button>(R.id.btnSnap)!!) { a.findViewById<TextView>(R.id.tvWallCount)!!.text == "1 张合影" }
        val wall = a.findViewById<ViewGroup>(R.id.wallContainer)!!
        assertTrue(texts(wall).contains("😄 今天超开心！"))
        assertTrue(texts(wall).any { it.endsWith(" · 闪闪") })
        ((wall.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        ShadowLooper.idleMainLooper()
        val preview = ShadowDialog.getLatestDialog()
        val gen = findButton(preview.window!!.decorView, "✨ AI 写配文")!!
        click(gen) { texts(preview.window!!.decorView).any { it.startsWith("✨ 成长日记：") } }
        val caption = texts(preview.window!!.decorView).first { it.startsWith("✨ 成长日记：") }.removePrefix("✨ 成长日记：")
        assertTrue(caption.contains("闪闪"))
        // The generated caption also appears on the wall, prefixed with ✨.
        waitFor { texts(a.findViewById<ViewGroup>(R.id.wallContainer)!!).contains("✨ $caption") }
    }

    private fun dialogTitle(): String {
        val d = ShadowDialog.getLatestDialog()
        // Reads the title through AppCompat's alert title view id.
        return d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    }

    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    private fun findButton(v: View, text: String): Button? = when (v) {
        is Button -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findButton(v.getChildAt(it), text) }
        else -> null
    }
}
