/*
 * Shows the child's challenge board (active and available streak challenges) and badge wall
 * (completed challenges), and lets the child take a challenge and wear or take off a badge.
 * onCreate wires the controls and calls loadBoard, which fetches the board and hands it to
 * render. Every successful action redraws from the "board" object in its reply, or reloads when
 * that object is absent, and sets RESULT_OK so MainActivity reloads its header.
 */
package com.lanrarex.child

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import com.lanrarex.child.databinding.ActivityChallengesBinding

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChallengesActivity : AppCompatActivity() {
  internal lateinit var binding: ActivityChallengesBinding
  private lateinit var api: ApiClient

  /** Last board from the server, or null until the first successful load. */
  internal var board: ChallengesBoardData? = null
  /** TAB_BOARD or TAB_BADGES. */
  internal var tab = TAB_BOARD
  /** Set by every successful take or equip; the back button returns RESULT_OK when it is set. */
  var hasChangedState = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityChallengesBinding.inflate(layoutInflater)
    setContentView(binding.root)
    api = ApiClient(this)

    binding.btnChallengesBack.setOnClickListener(ChallengesClickListener(this, 0))
    binding.btnChallengesRefresh.setOnClickListener(ChallengesClickListener(this, 1))
    binding.btnTabChallengeBoard.setOnClickListener(ChallengesClickListener(this, 2))
    binding.btnTabBadgeWall.setOnClickListener(ChallengesClickListener(this, 3))
    binding.challengesSwipeRefresh.setColorSchemeColors(-13669553, -1535686)
    binding.challengesSwipeRefresh.setOnRefreshListener(ChallengeCallback(0, this))

    selectTab(TAB_BOARD)
    loadBoard()
  }

  private fun todayStr(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  private fun dp(v: Int): Int = ResponsiveUi.dp(this, v)

  internal fun loadBoard() {
    // The pull-to-refresh spinner is enough on its own.
    if (!binding.challengesSwipeRefresh.isRefreshing) binding.challengesLoading.visibility = View.VISIBLE
    api.request("GET", "/api/child/challenges?date=${todayStr()}") { res ->
      binding.challengesLoading.visibility = View.GONE
      binding.challengesSwipeRefresh.isRefreshing = false
      if (res.ok && res.json != null) {
        showBoard(res.json)
      } else {
        Toast.makeText(this, res.error ?: "加载挑战失败", Toast.LENGTH_SHORT).show()
      }
    }
  }

  private fun showBoard(json: JSONObject) {
    board = ChallengeMeta.INSTANCE.parseChallengesBoard(json)
    render()
  }

  /** Stores the tab, restyles the two tab buttons and redraws the list from the cached board. */
  fun selectTab(which: Int) {
    tab = which
    for ((btn, on) in listOf(binding.btnTabChallengeBoard to (which == TAB_BOARD), binding.btnTabBadgeWall to (which == TAB_BADGES))) {
      btn.background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(if (on) -13669553 else -1) }
      btn.setTextColor(if (on) -1 else -13669553)
    }
    render()
  }

  private fun render() {
    val b = board
    binding.tvChallengesTip.text = if (tab == TAB_BADGES) {
      "已获得 ${b?.badges?.size ?: 0} 枚徽章，佩戴一枚就会显示在首页哦！"
    } else {
      "连续打卡完成挑战，就能赢得荣誉徽章哦！"
    }
    val box = binding.challengesListContainer
    box.removeAllViews()
    if (b == null) return
    if (tab == TAB_BADGES) {
      if (b.badges.isEmpty()) box.addView(note("还没有徽章，去挑战榜领取一个挑战吧！"))
      for (item in b.badges) box.addView(card(item, CARD_BADGE, item.equipped || item.id == b.equippedBadgeId))
    } else {
      box.addView(heading("🔥 进行中的挑战"))
      if (b.active.isEmpty()) box.addView(note("还没有进行中的挑战"))
      for (item in b.active) box.addView(card(item, CARD_ACTIVE, false))
      box.addView(heading("🎯 可领取的挑战"))
      if (b.available.isEmpty()) box.addView(note("所有挑战都领取啦"))
      for (item in b.available) box.addView(card(item, CARD_AVAILABLE, false))
    }
  }

  private fun heading(text: String) = TextView(this).apply {
    this.text = text
    textSize = 15.5f
    setTypeface(null, Typeface.BOLD)
    setTextColor(-13949408)
    setPadding(0, dp(10), 0, dp(6))
  }

  private fun note(text: String) = TextView(this).apply {
    this.text = text
    textSize = 13f
    setTextColor(-9079435)
    setPadding(0, dp(4), 0, dp(8))
  }

  private fun line(text: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    if (bold) setTypeface(null, Typeface.BOLD)
  }

  /** One challenge or badge card in its tier's colours, with its take or equip button. */
  private fun card(item: ChildChallengeItem, kind: Int, equipped: Boolean): View {
    val ts = ChallengeMeta.INSTANCE.tierStyle(item.badgeTier)
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(12), dp(10), dp(12), dp(10))
      layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
      background = GradientDrawable().apply {
        cornerRadius = dp(16).toFloat()
        setColor(ts.cardBgHex)
        setStroke(dp(if (equipped) 2 else 1), if (equipped) ts.accentHex else ts.borderHex)
      }
      addView(line("${item.badgeEmoji} ${item.title}", 16f, -13949408, true))
      addView(line("${ts.emoji}${ts.label}「${item.badgeName}」", 13.5f, ts.accentHex))
      addView(line("连续 ${item.targetDays} 天完成「${item.taskLabel}」", 13f, -11184811))
      val reward = ChallengeMeta.INSTANCE.rewardSummary(item.bonusXp, item.bonusCoupons)
      if (reward.isNotEmpty()) addView(line("🎁 $reward", 13f, -11184811))
      when (kind) {
        CARD_ACTIVE -> addView(line("🔥 进度 ${item.currentStreak}/${item.targetDays} 天" +
          if (item.todayChecked) " · 今天已打卡 ✓" else " · 今天还没打卡", 13.5f, ts.accentHex, true))
        CARD_AVAILABLE -> addView(Button(this@ChallengesActivity).apply {
          text = "🎯 领取挑战"
          setOnClickListener(ChallengeItemClickListener(this@ChallengesActivity, item, 0))
        })
        else -> {
          addView(line("🏆 完成于 ${item.completedDate}" + if (equipped) " · ✅ 佩戴中" else "", 13f, ts.accentHex))
          addView(Button(this@ChallengesActivity).apply {
            text = if (equipped) "取下徽章" else "佩戴徽章"
            setOnClickListener(ChallengeItemClickListener(this@ChallengesActivity, item, 1))
          })
        }
      }
    }
  }

  private fun markChanged() {
    hasChangedState = true
    setResult(RESULT_OK)
  }

  /** Takes an available challenge; a badge it completes at once is shown with a way to the wall. */
  private fun claimChallenge(item: ChildChallengeItem) {
    api.request("POST", "/api/child/challenges/${item.challengeId}/claim", JSONObject().put("date", todayStr())) { res ->
      if (!res.ok || res.json == null) {
        Toast.makeText(this, res.error ?: "领取挑战失败", Toast.LENGTH_SHORT).show()
        return@request
      }
      markChanged()
      res.json.optJSONObject("board")?.let { showBoard(it) } ?: loadBoard()
      val unlocked = ChallengeMeta.INSTANCE.parseUnlockedList(res.json.optJSONArray("unlocked_challenges"))
      if (unlocked.isEmpty()) {
        Toast.makeText(this, "挑战开始啦！坚持连续 ${item.targetDays} 天完成「${item.taskLabel}」", Toast.LENGTH_SHORT).show()
      } else {
        MaterialAlertDialogBuilder(this)
          .setTitle("🏅 解锁新徽章！")
          .setMessage(unlocked.joinToString("\n\n", transform = UnlockedChallengeMessage))
          .setPositiveButton("查看徽章墙", DialogClickListener(0, this))
          .setNegativeButton("太棒啦", null)
          .show()
      }
    }
  }

  /** Wears the badge, or takes it off when it is the one worn. */
  private fun equipBadge(item: ChildChallengeItem) {
    val wearing = item.equipped || item.id == board?.equippedBadgeId
    api.request("POST", "/api/child/badges/${item.id}/equip", JSONObject().put("equip", !wearing)) { res ->
      if (!res.ok || res.json == null) {
        Toast.makeText(this, res.error ?: "佩戴徽章失败", Toast.LENGTH_SHORT).show()
        return@request
      }
      markChanged()
      Toast.makeText(this, if (wearing) "已取下「${item.badgeName}」" else "已佩戴「${item.badgeName}」", Toast.LENGTH_SHORT).show()
      res.json.optJSONObject("board")?.let { showBoard(it) } ?: loadBoard()
    }
  }

  override fun onDestroy() {
    api.shutdown()
    super.onDestroy()
  }

  companion object {
    const val TAB_BOARD = 0
    const val TAB_BADGES = 1
    private const val CARD_ACTIVE = 0
    private const val CARD_AVAILABLE = 1
    private const val CARD_BADGE = 2

    @JvmStatic fun onBackButtonClick(a: ChallengesActivity, v: View) {
      if (a.hasChangedState) a.setResult(RESULT_OK)
      a.finish()
    }

    @JvmStatic fun onRefreshButtonClick(a: ChallengesActivity, v: View) = a.loadBoard()

    @JvmStatic fun onSwipeRefresh(a: ChallengesActivity) = a.loadBoard()

    @JvmStatic fun onChallengeBoardTabClick(a: ChallengesActivity, v: View) = a.selectTab(TAB_BOARD)

    @JvmStatic fun onBadgeWallTabClick(a: ChallengesActivity, v: View) = a.selectTab(TAB_BADGES)

    @JvmStatic fun onTakeChallengeClick(a: ChallengesActivity, item: ChildChallengeItem, v: View) = a.claimChallenge(item)

    @JvmStatic fun onEquipBadgeClick(a: ChallengesActivity, item: ChildChallengeItem, v: View) = a.equipBadge(item)
  }
}
