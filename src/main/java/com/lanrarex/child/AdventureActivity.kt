/*
 * Runs a quiz battle in which each correct answer hurts a slime monster, and each wrong or slow
 * answer lets the slime hit the pet. onCreate reads the launch extras and shows a shuffled local
 * question set at once. It then swaps in a server question bank, fetched on a single background
 * thread. When the server reports AI as on, AI boss questions are spliced in right after the
 * current question. While the screen is resumed, a 100 ms main-thread ticker drives the charge
 * bar, and the busy flag keeps answers, difficulty switches and counter-attacks from overlapping
 * during animations. Each victory writes per-difficulty win counts into the activity result, then
 * posts the win to the server and fills the reward label from the reply.
 */
package com.lanrarex.child

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanrarex.child.databinding.ActivityAdventureBinding

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Game state lives in plain fields changed on the main thread. Background work hands its results
 * back through runOnUiThread, which re-checks the requested difficulty or the activity's lifecycle
 * before applying them.
 */
class AdventureActivity : AppCompatActivity() {
    /**
     * Intent extra keys shared with the launching screen. EXTRA_ADVENTURE_RESULT_JSON is the key
     * under which the session result goes back through setResult.
     */
    companion object {
        // Applies a fetched question batch on the main thread; ApplyFetchedQuestionsTask runs it.
        @JvmStatic
        fun applyFetchedQuestions(a: AdventureActivity, reqDiff: String, aiOn: Boolean, ageLabel: String, custom: ArrayList<QuizItem>, append: Boolean, pool: ArrayList<QuizItem>, age: Int) {
            with(a) {
                // 切走难度的过期请求丢弃，避免旧题库覆盖新难度
                if (currentDiff != reqDiff) return@with
                aiEnabled = aiOn
                serverAgeLabel = ageLabel.ifBlank { "${age}岁" }
                updateDifficultyChips()
                // 去重：跳过已出过或已在题库中的题；全被过滤时仍用整批
                val currentQuestions = questions.map { it.question }.toSet()
                val fresh = pool.filter {
                    !seenQuestionTexts.contains(it.question) && !currentQuestions.contains(it.question)
                }
                // Append adds to the end and leaves qIndex and the on-screen
                // question untouched.
                if (append) {
                    questions.addAll(if (fresh.isNotEmpty()) fresh else pool)
                } else {
                    // Replace restarts at index 0 of the new bank.
                    questions.clear()
                    questions.addAll(if (fresh.isNotEmpty()) fresh else pool)
                    qIndex = 0
                    // 只在战斗未结束时重置出题面：题库后台刷新不能把已击败的 Boss (monsterHp=0) 冲掉
                    if (monsterHp > 0) {
                        showCurrentQuestion()
                        val customTag = if (custom.isNotEmpty()) "含 ${custom.size} 道爸妈定制题 · " else ""
                        val desc = if (reqDiff == "hard") "进阶挑战（含英语与数学拓展）" else "${diffLabel(reqDiff)}难度"
                        binding.tvAdvStatus.text = "${customTag}大题库已就绪（${desc}），答对充能击败怪兽！"
                    }
                    // After a replace, AI boss questions are requested too. They
                    // are inserted after the current index, which is now 0.
                    if (aiEnabled) fetchAiBossQuestions()
                }
            }
        }

        const val EXTRA_PET_STAGE = "pet_stage"
        const val EXTRA_PET_ASLEEP = "pet_asleep"
        const val EXTRA_PET_NAME = "pet_name"
        const val EXTRA_SPECIES_ITEM = "species_item"
        const val EXTRA_QUIZ_DIFFICULTY = "quiz_difficulty"
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_TASK_LABEL = "task_label"
        const val EXTRA_MIN_DIFFICULTY = "min_difficulty"
        const val EXTRA_TARGET_WINS = "target_wins"
        const val EXTRA_ADVENTURE_XP_TODAY = "adventure_xp_today"
        const val EXTRA_ADVENTURE_XP_LIMIT = "adventure_xp_limit"
        const val EXTRA_CHILD_AGE = "child_age"
        const val EXTRA_ADVENTURE_RESULT_JSON = "adventure_result_json"
    }

    // 后台线程：拉在线题与结算奖励需要网络 IO，不能卡主线程
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var binding: ActivityAdventureBinding
    private lateinit var sound: NativeSoundEngine
    /**
     * Used for the AI explain and AI generate endpoints. Plain question fetches and the win claim
     * open HttpURLConnection directly instead.
     */
    private lateinit var api: ApiClient

    /**
     * Active question bank. qIndex is always read modulo its size, so it still resolves after the
     * list is replaced or shrinks. AI boss inserts land right after it.
     */
    private val questions = mutableListOf<QuizItem>()
    private var qIndex = 0

    /**
     * Pet health. Each counter-attack removes one point, and reaching 0 opens the defeat dialog.
     * resetRound refills it to maxPetHp.
     */
    private var petHp = 5
    private val maxPetHp: Int = 5

    // 出题年龄与当前难度（由首页传入，默认 7 岁 + normal）
    private var childAge = 7
    /**
     * After onCreate this is always easy, normal or hard. It sets the charge interval, the server
     * request parameter, and which tally a win is counted under.
     */
    private var currentDiff = "normal"

    // 今日冒险成长值与上限：由首页传入，结算后以服务端回包为准
    private var adventureXpToday = 0
    /**
     * Shown as today's progress in the info line. A successful win claim overwrites both values,
     * and the limit read from the intent is never below 1.
     */
    private var adventureXpLimit = 10

    // 关联任务：任务 ID、名称、最低难度与目标胜场
    private var linkedTaskId = ""
    private var linkedTaskLabel = ""
    /**
     * Stored through GrowthMeta.normalizeMinDifficulty, so it may hold values other than the three
     * difficulty names, such as the default any. It is only ever compared through
     * GrowthMeta.adventureDiffRank.
     */
    private var linkedMinDiff = "any"
    /**
     * Shown in the info line. It is clamped to 1..10 on entry.
     */
    private var linkedTargetWins = 1

    // 本场胜场统计，随结果回传首页
    private var sessionTotalWins = 0
    /**
     * Insertion-ordered map fixed to the three difficulty keys. It is bumped once per victory for
     * the difficulty in force when the monster fell.
     */
    private val sessionWinsByDiff = linkedMapOf("easy" to 0, "normal" to 0, "hard" to 0)
    private var serverAgeLabel = ""     // 服务端返回的年龄标签，显示在顶部

    // 本轮累计错题数与闪电暴击次数（影响胜利时的评价文案）
    private var wrongCountInRound = 0
    /**
     * Both counters are cleared in resetRound and read by showVictoryDialog to pick the praise
     * line.
     */
    private var fastCritCountInRound = 0

    // 出题时刻（uptime），暂停/恢复时补偿
    private var questionShownAtMs = 0L
    /**
     * Uptime when onPause ran. onResume moves questionShownAtMs forward by the paused span and
     * then clears this back to 0.
     */
    private var pausedAtMs = 0L
    /**
     * Gates chargeTicker: once this turns false, the ticker stops reposting itself.
     */
    private var isResumed = false

    // 战斗动画进行中，期间不接受作答与切难度
    private var busy = false

    // 服务端是否开启 AI；AI Boss 题拉取中标记
    private var aiEnabled = false
    /**
     * Blocks a second quiz-generate request until the first callback clears it. The callback
     * clears it before any of its early returns.
     */
    private var aiBossFetchInFlight = false
    /**
     * Today's per-difficulty wins from the last successful claim. It is null until then, and while
     * null the result JSON omits todayWinsByDiff.
     */
    private var serverWinsByDiff: JSONObject? = null
    // 已出过的题 ID 与题干：拉在线题时排除、推进时跳过
    private val seenQuestionIds = LinkedHashSet<String>()
    /**
     * Text is the real dedupe key. Questions without an ID are still skipped by their text, and
     * the exclusion list sent for AI generation is built from this set.
     */
    private val seenQuestionTexts = LinkedHashSet<String>()
    /**
     * Reposts itself every 100 ms on mainHandler. It is started in onResume and removed in onPause
     * and onDestroy, so it only ticks while the activity is resumed.
     */
    private val chargeTicker = object : Runnable {
        override fun run() {
            if (!isResumed) return
            updateSlimeChargeBar()
            mainHandler.postDelayed(this, 100L)
        }
    }

    /**
     * Order matters here. Extras are read, and the difficulty possibly raised, before the chips,
     * the fallback questions and the first online fetch read currentDiff.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdventureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        api = ApiClient(this)
        // The cloud TTS error callback shows its message as a long toast unless the activity is
        // already finishing or destroyed.
        sound = NativeSoundEngine(this).also {
            it.bindCloudTts(api) { msg ->
                if (!isFinishing && !isDestroyed) Toast.makeText(this@AdventureActivity, msg, Toast.LENGTH_LONG).show()
            }
        }

        // Out-of-range extras are clamped rather than rejected; for example, an age of 2 becomes 3
        // and an age of 20 becomes 14.
        val stage = intent.getIntExtra(EXTRA_PET_STAGE, 0).coerceIn(0, 5)
        val asleep = intent.getBooleanExtra(EXTRA_PET_ASLEEP, false)
        petDisplayName = intent.getStringExtra(EXTRA_PET_NAME)?.takeIf { it.isNotBlank() } ?: "你的宠物"
        childAge = intent.getIntExtra(EXTRA_CHILD_AGE, 7).coerceIn(3, 14)
        // Example: an extra of " Hard " becomes hard, while a missing extra or any other word
        // becomes normal.
        currentDiff = normalizeDiff(intent.getStringExtra(EXTRA_QUIZ_DIFFICULTY))
        // 关联任务：记下难度要求（低于要求时进门提档）与目标胜场数
        linkedTaskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty().trim()
        linkedTaskLabel = intent.getStringExtra(EXTRA_TASK_LABEL).orEmpty().trim()
        linkedMinDiff = GrowthMeta.normalizeMinDifficulty(intent.getStringExtra(EXTRA_MIN_DIFFICULTY))
        linkedTargetWins = intent.getIntExtra(EXTRA_TARGET_WINS, 1).coerceIn(1, 10)
        // This only applies when a task is linked. If the task's required difficulty ranks above
        // the chosen one, the battle starts at the required level; for example, chosen easy with
        // required hard starts at hard. A requirement that is not one of the three names falls
        // back to normal.
        if (linkedTaskId.isNotEmpty() && GrowthMeta.adventureDiffRank(currentDiff) <
            GrowthMeta.adventureDiffRank(linkedMinDiff)
        ) {
            currentDiff = if (linkedMinDiff in listOf("easy", "normal", "hard")) linkedMinDiff else "normal"
        }
        adventureXpToday = intent.getIntExtra(EXTRA_ADVENTURE_XP_TODAY, 0).coerceAtLeast(0)
        adventureXpLimit = intent.getIntExtra(EXTRA_ADVENTURE_XP_LIMIT, 10).coerceAtLeast(1)
        // A local label used until a question response supplies age_label.
        serverAgeLabel = "${childAge}岁"
        // A missing or wrong-typed species extra becomes null and is passed straight to the stage.
        val species = intent.getSerializableExtra(EXTRA_SPECIES_ITEM) as? SpeciesItem
        binding.advBattleStage.setPet(species, stage, asleep)
        // 战斗舞台初始化双方血量
        binding.advBattleStage.setMonsterHp(monsterHp, maxHp)
        binding.advBattleStage.setPetHp(petHp, maxPetHp)

        binding.btnAdvExit.setOnClickListener(AdventureClickListener(this, 6))
        // Each option button passes its index, which submitAnswer compares against the current
        // question's answerIdx.
        binding.btnOpt0.setOnClickListener(AdventureClickListener(this, 1))
        binding.btnOpt1.setOnClickListener(AdventureClickListener(this, 0))
        binding.btnOpt2.setOnClickListener(AdventureClickListener(this, 2))
        // This button only becomes visible after a victory.
        binding.btnAdvNextRound.setOnClickListener(AdventureClickListener(this, 8))
        binding.btnDiffEasy.setOnClickListener { switchDifficulty("easy") }
        binding.btnDiffNormal.setOnClickListener { switchDifficulty("normal") }
        binding.btnDiffHard.setOnClickListener { switchDifficulty("hard") }
        // AI 讲解按钮与讲解朗读按钮
        binding.btnQuizExplainAsk.setOnClickListener(AdventureClickListener(this, 7))
        // Reads aloud whatever explanation text the card holds. It does nothing when the text is
        // empty or sound is muted.
        binding.btnQuizExplainSpeak.setOnClickListener {
            val text = binding.tvQuizExplainBody.text.toString().trim()
            if (text.isNotEmpty() && !sound.muted) {
                sound.speakWithCloudFallback(text, false)
            }
        }

        updateDifficultyChips()
        updateHpUi()
        applyResponsiveLayout()
        // 先渲染本地兜底题秒开，再后台拉当前难度的在线题库刷新（失败/离线保持兜底）
        loadFallbackQuestions()
        // Must come after loadFallbackQuestions, because showCurrentQuestion returns early on an
        // empty bank.
        showCurrentQuestion()
        fetchOnlineQuestions()
    }

    /**
     * Re-applies the split or stacked layout whenever the configuration changes while this
     * activity instance stays alive.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyResponsiveLayout()
    }

    /**
     * Picks a side-by-side or stacked layout from the ResponsiveUi metrics and resizes the battle
     * stage and question text to match. The LayoutParams are changed in place and then assigned
     * back, so each view lays out again with them.
     */
    private fun applyResponsiveLayout() {
        val metrics = ResponsiveUi.metrics(this)
        ResponsiveUi.applyCenteredMaxWidth(this, binding.advTopBar, 1140, 32)
        val leftPaneParams = binding.advLeftPane.layoutParams as LinearLayout.LayoutParams
        val rightPaneParams = binding.advRightPane.layoutParams as LinearLayout.LayoutParams
        val battleParams = binding.advBattleStage.layoutParams

        // Side by side: zero widths with weights 0.95 and 1.05 split the row roughly 47.5% to
        // 52.5%. The right pane gets a start margin instead of a top margin.
        if (metrics.isDesktopSplit) {
            binding.advBodySplit.orientation = LinearLayout.HORIZONTAL
            binding.advBodySplit.gravity = Gravity.TOP
            ResponsiveUi.applyCenteredMaxWidth(this, binding.advBodySplit, 1140, 32)
            leftPaneParams.width = 0
            leftPaneParams.weight = 0.95f
            rightPaneParams.width = 0
            rightPaneParams.weight = 1.05f
            rightPaneParams.marginStart = ResponsiveUi.dp(this, 18)
            rightPaneParams.topMargin = 0
            battleParams.height = ResponsiveUi.dp(this, 248)
            binding.tvQuizQuestion.textSize = 19f
        } else {
            binding.advBodySplit.orientation = LinearLayout.VERTICAL
            // Stacked: tablets get a narrower maximum body width (680) than phones (1200).
            val maxBodyWidth = if (metrics.isTablet) 680 else 1200
            ResponsiveUi.applyCenteredMaxWidth(this, binding.advBodySplit, maxBodyWidth, 32)
            leftPaneParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            leftPaneParams.weight = 0f
            rightPaneParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            rightPaneParams.weight = 0f
            rightPaneParams.marginStart = 0
            rightPaneParams.topMargin = ResponsiveUi.dp(this, 10)
            // Battle stage height is 196 on tablets, 118 in phone landscape and 148 in phone
            // portrait, each passed through ResponsiveUi.dp.
            battleParams.height = ResponsiveUi.dp(
                this,
                if (metrics.isTablet) 196 else if (metrics.isLandscape) 118 else 148
            )
            binding.tvQuizQuestion.textSize = if (metrics.isTablet) 18f else 17f
        }

        binding.advLeftPane.layoutParams = leftPaneParams
        binding.advRightPane.layoutParams = rightPaneParams
        binding.advBattleStage.layoutParams = battleParams
    }


    /**
     * Ignores case and surrounding whitespace. Anything unrecognised, including null, maps to
     * normal.
     */
    private fun normalizeDiff(raw: String?): String {
        val d = raw?.trim()?.lowercase()
        return when (d) {
            "easy" -> "easy"
            "hard" -> "hard"
            else -> "normal"
        }
    }

    /**
     * Display label for a difficulty key. Unknown keys get the normal label.
     */
    private fun diffLabel(d: String): String = when (d) {
        "easy" -> "简单"
        "hard" -> "挑战"
        else -> "适中"
    }

    /**
     * Rebuilds the info line from the age label, today's progress and any task requirement, joined
     * by dots, then tints the three chips with only the active one filled. It is called again
     * whenever currentDiff, the server age label or today's progress changes.
     */
    private fun updateDifficultyChips() {
        // 顶部 info：服务端年龄标签 + 今日战利品进度 + 关联任务要求
        val label = serverAgeLabel.ifBlank { "${childAge}岁 · 在线题库" }
        val xpPart = " · 今日战利品 $adventureXpToday/$adventureXpLimit"
        val taskPart = if (linkedTaskId.isNotEmpty()) " · 🎯 任务「$linkedTaskLabel」需胜${linkedTargetWins}场" else ""
        binding.tvQuizLevelInfo.text = "🌐 $label$xpPart$taskPart"
        val chips = listOf(
            binding.btnDiffEasy to "easy",
            binding.btnDiffNormal to "normal",
            binding.btnDiffHard to "hard"
        )
        for ((btn, key) in chips) {
            val active = key == currentDiff
            btn.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(if (active) "#2F6B4F" else "#E8EFEA")
            )
            btn.setTextColor(Color.parseColor(if (active) "#FFFFFF" else "#2F6B4F"))
        }
    }

    // 切难度：重置蓄力计时，按新难度重新拉在线题库
    private fun switchDifficulty(diff: String) {
        // Ignored during an animation and when the active chip is tapped again, so a tap never
        // starts a duplicate fetch.
        if (busy || currentDiff == diff) return
        currentDiff = diff
        sound.playPat()
        updateDifficultyChips()
        // Restarts the charge timer so time spent on the old question does not carry over into the
        // new bank.
        resetChargeClock()
        binding.tvAdvStatus.text = "正在加载 ${childAge}岁 · ${diffLabel(currentDiff)} 难度在线题库..."
        // The current question stays on screen until the reply arrives. A reply for a difficulty
        // that is no longer selected is dropped in the UI-thread block.
        fetchOnlineQuestions()
    }

    /**
     * Monster health. A correct answer removes 1, or 2 for an AI boss question, and it never goes
     * below 0.
     */
    private var monsterHp = 5
    private val maxHp: Int = 5
    private var petDisplayName = "你的宠物"
    /**
     * Victories this session. It is shown as the level number in the victory dialog.
     */
    private var roundsCleared = 0

    // AI 答疑：最近一次答错的选项（讲解给 AI 参照）；讲解请求中标记防连点
    private var lastWrongChoice = ""
    /**
     * Also cleared by showCurrentQuestion, so moving to a new question re-enables explanation
     * requests even if an older one is still pending.
     */
    private var explainLoading = false

    /**
     * Main-looper handler that carries the chargeTicker loop.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 史莱姆蓄力反击：每道题出现后重置基准，超时由怪兽吐泡泡攻击宠物；简单模式不限时
    private fun slimeChargeIntervalMs(): Long = when (currentDiff) {
        "easy" -> 0L
        "hard" -> if (childAge <= 5) 28000L else 22000L
        else -> if (childAge <= 5) 35000L else 28000L
    }

    // 闪电暴击判定时限：5 岁及以下 10 秒，其余 8 秒
    private fun fastCritThresholdMs(): Long = if (childAge <= 5) 10000L else 8000L

    /**
     * Restarts the charge baseline and empties the bar. The next tick recomputes the bar from the
     * new baseline.
     */
    private fun resetChargeClock() {
        questionShownAtMs = SystemClock.uptimeMillis()
        binding.pbSlimeCharge.progress = 0
    }

    // 新一关：双方 HP 回满，切到下一道没出过的题；未出过的 AI Boss 题不足 2 道时补拉
    fun resetRound() {
        // Refills both sides and clears the per-round counters before the stage redraws.
        monsterHp = maxHp
        petHp = maxPetHp
        wrongCountInRound = 0
        fastCritCountInRound = 0
        binding.advBattleStage.setMonsterHp(monsterHp, maxHp)
        binding.advBattleStage.setPetHp(petHp, maxPetHp)
        updateHpUi()
        // Moves past the question that was just answered, skipping seen texts. This may also start
        // an append fetch.
        advanceToNextUnseenQuestion()
        // Tops up AI boss questions when fewer than two unseen ones remain. fetchAiBossQuestions
        // itself does nothing while a request is in flight or AI is off.
        if (aiEnabled && questions.count { it.isAiBoss && !seenQuestionTexts.contains(it.question) } < 2) {
            fetchAiBossQuestions()
        }
        binding.tvAdvStatus.text = "新的史莱姆拖延怪跳出来啦！双方各 $maxHp 滴血，答题充能击败它！"
    }

    /**
     * Renders questions[qIndex % size], records it as seen, hides the previous question's
     * explanation UI and restarts the charge clock. Buttons beyond the option count are hidden, so
     * a two-option question shows only A and B.
     */
    private fun showCurrentQuestion() {
        // Nothing can be shown until some bank is loaded.
        if (questions.isEmpty()) return
        val q = questions[qIndex % questions.size]
        // 记下已出题的 ID，拉在线题时作为排除列表
        if (q.id.isNotBlank()) synchronized(seenQuestionIds) { seenQuestionIds.add(q.id) }
        seenQuestionTexts.add(q.question)
        lastWrongChoice = ""
        explainLoading = false
        binding.btnQuizExplainAsk.visibility = View.GONE
        binding.btnQuizExplainAsk.isEnabled = true
        binding.llQuizExplainCard.visibility = View.GONE
        // For the category badge, the custom style takes precedence over the AI boss style. The
        // plain case shows the category with the difficulty label.
        if (q.isCustom) {
            binding.tvQuizCat.text = "👨‍👩‍👧 爸妈定制 · ${q.category}"
            binding.tvQuizCat.setTextColor(Color.parseColor("#4338CA"))
            binding.tvQuizCat.setBackgroundColor(Color.parseColor("#EEF2FF"))
        } else if (q.isAiBoss) {
            binding.tvQuizCat.text = "✨ AI 奇思妙想 Boss 题（双倍重击） · ${q.category}"
            binding.tvQuizCat.setTextColor(Color.parseColor("#B8621B"))
            binding.tvQuizCat.setBackgroundColor(Color.parseColor("#FFF4E5"))
        } else {
            binding.tvQuizCat.text = "${q.category} · ${diffLabel(q.difficulty)}"
            binding.tvQuizCat.setTextColor(Color.parseColor("#2F6B4F"))
            binding.tvQuizCat.setBackgroundColor(Color.parseColor("#E8F2EC"))
        }
        binding.tvQuizQuestion.text = q.question
        val opts = listOf(binding.btnOpt0, binding.btnOpt1, binding.btnOpt2)
        val letters = listOf("A", "B", "C")
        opts.forEachIndexed { i, btn ->
            if (i < q.options.size) {
                btn.visibility = View.VISIBLE
                btn.text = "${letters[i]}. ${q.options[i]}"
            } else {
                btn.visibility = View.GONE
            }
        }
        // Hides the next-round button, which only a victory makes visible.
        binding.btnAdvNextRound.visibility = View.GONE
        resetChargeClock()
    }

    /**
     * Runs on every 100 ms tick. Example for normal at age 7 (28000 ms): after 7000 ms the bar
     * shows 7000*100/28000 = 25. The slime countdown is (21000+999)/1000 = 21 s and the crit
     * countdown is (1000+999)/1000 = 1 s; adding 999 rounds up, so 0.2 s left still shows 1. Once
     * elapsed reaches the interval, it fires a counter-attack, and the busy flag it sets stops
     * later ticks from firing again.
     */
    private fun updateSlimeChargeBar() {
        // No charging during animations, once either side is down, or while the bank is empty.
        if (busy || monsterHp <= 0 || petHp <= 0 || questions.isEmpty()) return
        val interval = slimeChargeIntervalMs()
        val fastSec = (fastCritThresholdMs() / 1000).toInt()
        // Easy returns 0 and never charges, so on easy only wrong answers cause counter-attacks.
        if (interval <= 0L) {
            binding.pbSlimeCharge.progress = 0
            binding.tvSlimeCharge.text = "🌱 简单模式不限时 · ${fastSec}秒内答对可触发 ⚡ 闪电暴击"
            return
        }

        val now = SystemClock.uptimeMillis()
        // A zero baseline is taken as now, so the first tick starts at 0%.
        if (questionShownAtMs <= 0L) questionShownAtMs = now
        val elapsedMs = (now - questionShownAtMs).coerceAtLeast(0L)
        val charge = ((elapsedMs * 100L) / interval).toInt().coerceIn(0, 100)
        binding.pbSlimeCharge.progress = charge
        val remainSec = ((interval - elapsedMs) + 999L) / 1000L
        // The crit hint shows while elapsed time is still inside the crit window. After that, only
        // the slime countdown is shown.
        if (elapsedMs <= fastCritThresholdMs()) {
            val critRemainSec = ((fastCritThresholdMs() - elapsedMs) + 999L) / 1000L
            binding.tvSlimeCharge.text = "⚡ ${critRemainSec.coerceAtLeast(1L)}s 内答对触发闪电暴击 · 史莱姆蓄力 ${remainSec.coerceAtLeast(0L)}s"
        } else {
            binding.tvSlimeCharge.text = "🫧 史莱姆泡泡蓄力中（${remainSec.coerceAtLeast(0L)}s 后吐泡泡攻击）"
        }
        if (elapsedMs >= interval) {
            // advanceQuestion=false keeps the same question on screen, and the completion branch
            // restarts its clock.
            triggerSlimeCounterAttack("懒洋洋泡泡!", advanceQuestion = false, reasonText = "🫧 史莱姆泡泡蓄满啦！回答加快节奏就能打断它哦~")
        }
    }

    // 史莱姆反击：扣宠物 1 滴血，血空时弹出失败对话框
    private fun triggerSlimeCounterAttack(stickName: String, advanceQuestion: Boolean, reasonText: String) {
        // The guard plus busy=true make this the single path for pet damage. An answer tap during
        // the animation is ignored.
        if (busy || monsterHp <= 0 || petHp <= 0) return
        busy = true
        binding.pbSlimeCharge.progress = 0
        binding.tvAdvStatus.text = "⚠️ 史莱姆蓄力吐出泡泡反击过来啦！"
        // The first argument tells the stage whether this hit knocks the pet out. The first lambda
        // only plays the sound and shows the reduced HP. The trailing lambda commits petHp, clears
        // busy, and then chooses between defeat, the next question or a retry of the same one.
        binding.advBattleStage.triggerEnemyAttack(petHp - 1 <= 0, stickName, {
            sound.playError()
            binding.advBattleStage.setPetHp((petHp - 1).coerceAtLeast(0), maxPetHp)
        }) {
            petHp = (petHp - 1).coerceAtLeast(0)
            binding.advBattleStage.setPetHp(petHp, maxPetHp)
            updateHpUi()
            busy = false
            if (petHp <= 0) {
                binding.tvAdvStatus.text = "🫧 ${petDisplayName}被懒洋洋泡泡包住啦，休息一下满血再战！"
                showDefeatDialog()
            } else if (advanceQuestion) {
                advanceToNextUnseenQuestion()
                binding.tvAdvStatus.text = reasonText
            } else {
                // Retries the same question with a fresh charge window.
                resetChargeClock()
                // 答错后，讲解卡未展开时重新显示 AI 讲解按钮
                if (lastWrongChoice.isNotEmpty()) {
                    if (binding.llQuizExplainCard.visibility != View.VISIBLE) binding.btnQuizExplainAsk.visibility = View.VISIBLE
                }
                binding.tvAdvStatus.text = reasonText
            }
        }
    }

    /**
     * Compares the tap against answerIdx. A hit sets busy, works out damage and crit up front, and
     * commits them in the attack's completion lambda. A miss counts toward the round's wrong
     * answers, remembers the chosen text for the explanation request (empty if the index has no
     * option), and goes to the counter-attack.
     */
    fun submitAnswer(choice: Int) {
        if (busy || monsterHp <= 0 || petHp <= 0 || questions.isEmpty()) return
        val q = questions[qIndex % questions.size]
        // Paused time is not counted, because onResume moved questionShownAtMs forward by the
        // pause length.
        val latencyMs = (SystemClock.uptimeMillis() - questionShownAtMs).coerceAtLeast(0L)
        if (choice == q.answerIdx) {
            busy = true
            // 答对后收起 AI 讲解按钮与讲解卡
            binding.btnQuizExplainAsk.visibility = View.GONE
            binding.llQuizExplainCard.visibility = View.GONE
            // Example: an AI boss question with the monster at 1 HP gives max(1-2, 0) = 0, so
            // willKill is true.
            val baseDamage = if (q.isAiBoss) 2 else 1
            val nextMonsterHp = (monsterHp - baseDamage).coerceAtLeast(0)
            val willKill = nextMonsterHp == 0
            // Example: a 6-year-old answering in 7.5 s is within 8000 ms and scores a crit. At age
            // 5 or below, the window is 10 s.
            val fastCrit = latencyMs <= fastCritThresholdMs()
            if (fastCrit) fastCritCountInRound++
            binding.pbSlimeCharge.progress = 0
            // 状态文案优先级：AI Boss 题 > 闪电暴击 > 普通答对
            binding.tvAdvStatus.text = when {
                q.isAiBoss -> "✨ AI Boss 题答对！${petDisplayName}打出双倍元气重击！"
                fastCrit -> "⚡ 反应神速！${petDisplayName}发动「闪电暴击」！"
                else -> "⚡ 答对了！${petDisplayName}蓄力发动元气暴击！"
            }
            // The big-hit animation plays for a crit or an AI boss question. The first lambda
            // previews the new HP, and the trailing one commits it and clears busy.
            binding.advBattleStage.triggerAttack(willKill, fastCrit || q.isAiBoss, {
                sound.playFeed()
                binding.advBattleStage.setMonsterHp(nextMonsterHp, maxHp)
            }) {
                monsterHp = nextMonsterHp
                binding.advBattleStage.setMonsterHp(monsterHp, maxHp)
                updateHpUi()
                busy = false
                // Victory: the options are hidden so no more taps reach submitAnswer. The dialog
                // records the win and starts the reward claim.
                if (monsterHp == 0) {
                    roundsCleared++
                    sound.playVictoryFanfare()
                    sound.speak("太棒了，拖延怪被击败啦！")
                    binding.tvAdvStatus.text = "🎉 太棒了！拖延史莱姆被彻底击败啦！"
                    binding.btnOpt0.visibility = View.GONE
                    binding.btnOpt1.visibility = View.GONE
                    binding.btnOpt2.visibility = View.GONE
                    binding.btnAdvNextRound.visibility = View.VISIBLE
                    showVictoryDialog()
                } else {
                    sound.playPat()
                    // The monster survived: load the next unseen question, which also restarts the
                    // charge clock.
                    advanceToNextUnseenQuestion()
                    val tag = if (q.isAiBoss) "✨ 双倍重击命中！" else if (fastCrit) "⚡ 闪电暴击命中！" else "命中！"
                    binding.tvAdvStatus.text = "${tag}史莱姆还剩 $monsterHp 滴血！"
                }
            }
        } else {
            // 答错触发史莱姆反击，并记下所选答案供 AI 讲解参照
            wrongCountInRound++
            lastWrongChoice = q.options.getOrNull(choice).orEmpty()
            triggerSlimeCounterAttack(stickName = "反击泡泡!", advanceQuestion = false, reasonText = "🫧 答错啦，再想想看，或点下方「💡 听小老师讲一讲」哦~")
        }
    }

    // AI 讲解当前题：请求服务端讲解，无讲解时用题目自带讲解或正确答案兜底
    fun requestAiQuizExplanation() {
        // Only one request runs at a time. The payload carries the question, options, correct
        // index, the last wrong choice and the child's age. Any non-empty explain text in the
        // reply is shown even if ai_generated is false; otherwise the question's own explain is
        // used, or a sentence naming the correct option.
        if (questions.isEmpty() || explainLoading) return
        val q = questions[qIndex % questions.size]
        explainLoading = true
        binding.btnQuizExplainAsk.visibility = View.GONE
        binding.llQuizExplainCard.visibility = View.VISIBLE
        binding.tvQuizExplainTitle.text = if (aiEnabled) "💡 AI 小老师正在思考怎么讲最容易懂..." else "💡 小老师来给你提示"
        binding.tvQuizExplainBody.text = "稍等片刻，马上就好~"
        val payload = JSONObject().apply {
            put("question", q.question)
            put("options", JSONArray(q.options))
            put("answerIdx", q.answerIdx)
            put("chosen", lastWrongChoice)
            put("age", childAge)
        }
        // A reply that comes after the card was closed or the question changed is dropped, and the
        // flag, already released by showCurrentQuestion, is left to any newer request. Otherwise
        // explainLoading is cleared before the lifecycle check, so it is released even when the
        // reply is discarded.
        api.request("POST", "/api/child/ai/quiz-explain", payload) { res ->
            if (binding.llQuizExplainCard.visibility != View.VISIBLE || questions.getOrNull(qIndex % questions.size) !== q) return@request
            explainLoading = false
            if (isFinishing || isDestroyed) return@request
            val rightOption = q.options.getOrNull(q.answerIdx).orEmpty()
            // The fallback sentence names the correct option, looked up by answerIdx, and is
            // empty-safe through getOrNull.
            val static = q.explain.ifBlank { "正确答案是「$rightOption」。再读一遍题干关键词就能找到线索啦，下题继续冲！" }
            val aiText = res.json?.optString("explain", "")?.trim().orEmpty()
            val aiUsed = res.ok && res.json?.optBoolean("ai_generated", false) == true && aiText.isNotEmpty()
            val body = if (aiText.isNotEmpty()) aiText else static
            binding.tvQuizExplainTitle.text = if (aiUsed) "💡 AI 小老师温柔讲解" else "💡 解题小贴士"
            binding.tvQuizExplainBody.text = body
            // The same body is read aloud unless sound is muted.
            if (!sound.muted) sound.speakWithCloudFallback(body, false)
        }
    }

    // 在线出题：按年龄与当前难度拉最多 40 道题（排除已出过的题 ID），家长定制题排在最前；
    // 失败/离线时静默保留现有题库。append 为 true 时追加到题库末尾，否则替换题库并从头出题。
    private fun fetchOnlineQuestions(append: Boolean = false) {
        // Needs both a server URL and a child token. Without either, the local bank stays and no
        // request is made.
        val serverUrl = ServerPrefs.getServerUrl(this).trimEnd('/')
        val token = ServerPrefs.getChildToken(this)
        if (serverUrl.isBlank() || token.isBlank()) return
        // Age and difficulty are captured now so the background thread and the stale-reply check
        // use this request's values.
        val age = childAge
        val reqDiff = currentDiff
        // The set keeps insertion order, so take(160) sends the earliest 160 IDs. Later questions
        // are not excluded by the server but are still filtered by text below.
        val exclude = synchronized(seenQuestionIds) {
            seenQuestionIds.toList().take(160).joinToString(",")
        }
        // Runs on the single io thread, so question fetches and win claims execute one at a time
        // in submission order.
        io.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$serverUrl/api/child/questions?age=$age&difficulty=$reqDiff&limit=40" +
                    "&exclude=${URLEncoder.encode(exclude, "UTF-8")}")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Connect and read timeouts are 5 s each. A timeout throws into the catch below
                // and leaves the bank as it is.
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                // Non-200 responses are ignored without reading a body.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                    val json = JSONObject(text)
                    val arr = json.optJSONArray("questions")
                    val ageLabel = json.optString("age_label", "${age}岁")
                    val aiOn = json.optBoolean("ai_enabled", false)
                    if (arr != null && arr.length() > 0) {
                        val online = mutableListOf<QuizItem>()
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            // Items with no options array are skipped. Items with fewer than two
                            // options or blank question text are dropped just below.
                            val opts = o.optJSONArray("options") ?: continue
                            val options = (0 until opts.length()).map { opts.getString(it) }
                            val qText = o.optString("question", "")
                            if (options.size >= 2 && qText.isNotBlank()) {
                                // Server items are never marked as AI boss questions. Difficulty
                                // defaults to the requested one and answer_idx to 0.
                                online += QuizItem(
                                    category = o.optString("category", "综合"),
                                    question = qText,
                                    options = options,
                                    answerIdx = o.optInt("answer_idx", 0),
                                    difficulty = o.optString("difficulty", reqDiff),
                                    id = o.optString("id", ""),
                                    explain = o.optString("explain", ""),
                                    isCustom = o.optBoolean("is_custom", false),
                                    isAiBoss = false
                                )
                            }
                        }
                        if (online.isNotEmpty()) {
                            // 家长定制题排在最前，其余在线题打乱后接上
                            val custom = online.filter { it.isCustom }
                            // Example: 3 custom and 37 other questions give the 3 custom ones in
                            // server order, followed by the 37 others shuffled.
                            val pool = (custom + online.filter { !it.isCustom }.shuffled())
                            runOnUiThread(ApplyFetchedQuestionsTask(this, reqDiff, aiOn, ageLabel, ArrayList(custom), append, ArrayList(pool), age))
                        }
                    }
                }
            } catch (ignore: Exception) { /* 离线/网络异常，保留现有题库 */ } finally {
                conn?.disconnect()
            }
        }
    }

    // AI Boss 题：按当前难度请求 2 道新题，插到当前题之后
    private fun fetchAiBossQuestions() {
        // Skipped when AI is off, when a request is already in flight, or when the activity is
        // going away.
        if (!aiEnabled || aiBossFetchInFlight || isFinishing || isDestroyed) return
        aiBossFetchInFlight = true
        val reqDiff = currentDiff
        val payload = JSONObject().apply {
            put("age", childAge)
            put("difficulty", reqDiff)
            put("count", 2)
            // Sends the first 12 texts seen, in insertion order, so the generator avoids them.
            put("excludeQuestions", JSONArray(seenQuestionTexts.toList().take(12)))
        }
        api.request("POST", "/api/child/ai/quiz-generate", payload) { res ->
            aiBossFetchInFlight = false
            if (isFinishing || isDestroyed) return@request
            // Failed calls, empty bodies and replies for a difficulty that is no longer selected
            // are all discarded.
            if (!res.ok || res.json == null || reqDiff != currentDiff) return@request
            val arr = res.json.optJSONArray("questions") ?: return@request
            val existing = questions.map { it.question }.toSet()
            val aiQuestions = mutableListOf<QuizItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val optsArr = o.optJSONArray("options") ?: continue
                // Blank options are removed before the two-option minimum is checked.
                val options = (0 until optsArr.length()).map { optsArr.optString(it, "") }.filter { it.isNotBlank() }
                val question = o.optString("question", "").trim()
                // Questions already in the bank or already shown are skipped, so a repeated reply
                // adds nothing.
                if (options.size < 2 || question.isBlank() || existing.contains(question) || seenQuestionTexts.contains(question)) continue
                aiQuestions += QuizItem(
                    category = o.optString("category", "AI趣题"),
                    question = question,
                    options = options,
                    answerIdx = o.optInt("answer_idx", 0),
                    difficulty = reqDiff,
                    id = o.optString("id", ""),
                    explain = o.optString("explain", ""),
                    isCustom = false,
                    isAiBoss = true
                )
            }
            // Nothing is inserted once the monster is down.
            if (aiQuestions.isNotEmpty() && monsterHp > 0) {
                // Example: at qIndex 2 in a 10-item bank, the items go in at index 3, so
                // advanceToNextUnseenQuestion reaches them next. The coerce keeps the index within
                // addAll's allowed range.
                val insertAt = (qIndex + 1).coerceAtMost(questions.size)
                questions.addAll(insertAt, aiQuestions)
            }
        }
    }

    // 推进到下一道没出过的题；未出过的题不足 10 道时后台追加拉题
    private fun advanceToNextUnseenQuestion() {
        // Walks forward from qIndex+1 past seen texts for at most one full lap. Example: with size
        // 4, qIndex 3 and every text seen, next starts at 0, steps through 1, 2, 3 and returns to
        // 0, so a fully seen bank repeats from the following question.
        if (questions.isNotEmpty()) {
            var next = (qIndex + 1) % questions.size
            var tried = 0
            while (tried < questions.size && seenQuestionTexts.contains(questions[next].question)) {
                next = (next + 1) % questions.size; tried++
            }
            qIndex = next
        }
        showCurrentQuestion()
        // Fewer than 10 unseen questions triggers an append fetch. That fetch returns at once when
        // offline.
        val unseenCount = questions.count { !seenQuestionTexts.contains(it.question) }
        if (unseenCount < 10) fetchOnlineQuestions(append = true)
    }

    private fun updateHpUi() {
        // Example: petHp 3 of 5 shows three filled hearts followed by two empty ones.
        val hearts = "💖".repeat(petHp)
        // coerceAtLeast keeps the count non-negative, since String.repeat rejects negative counts.
        val lost = "🤍".repeat((maxPetHp - petHp).coerceAtLeast(0))
        // 宠物元气用心形显示，史莱姆血量同步到文字与进度条
        binding.tvPetHp.text = "$hearts$lost ${petDisplayName}元气 ${petHp}/${maxPetHp}"
        binding.pbPetHp.max = maxPetHp
        binding.pbPetHp.progress = petHp
        binding.tvAdvHp.text = "史莱姆 $monsterHp/$maxHp"
        binding.tvSlimeHpBarLabel.text = "🫧 拖延史莱姆 $monsterHp/$maxHp"
        binding.pbMonsterHp.max = maxHp
        binding.pbMonsterHp.progress = monsterHp
    }

    // ===== 本地兜底题（无网络也能启动即开打）=====
    private fun loadFallbackQuestions() {
        // Age bands after the 3..14 clamp are: up to 5, 6 to 7, exactly 8, 9 to 10, and 11 to 14.
        // Each set is tagged with the current difficulty.
        val fallback: List<QuizItem> = when {
            childAge <= 5 -> listOf(
                QuizItem("生活", "过马路看到红灯亮起时，我们要怎么做？", listOf("停下来等绿灯", "赶紧跑过去", "闭上眼睛走"), 0, currentDiff),
                QuizItem("数学", "2 加 3 等于几？", listOf("4", "5", "6"), 1, currentDiff),
                QuizItem("认知", "熟了的大香蕉是什么颜色的？", listOf("黄色", "蓝色", "紫色"), 0, currentDiff),
                QuizItem("儿歌", "“白毛浮绿水，红掌拨清波”写的是哪种动物？", listOf("大白鹅", "小花猫", "长颈鹿"), 0, currentDiff)
            )
            childAge <= 7 -> listOf(
                QuizItem("语文", "“床前明月光”的下一句是什么？", listOf("疑是地上霜", "低头思故乡", "春眠不觉晓"), 0, currentDiff),
                QuizItem("数学", "8 + 5 等于多少？", listOf("12", "13", "14"), 1, currentDiff),
                QuizItem("科学", "太阳每天从哪个方向升起？", listOf("东边", "西边", "北边"), 0, currentDiff),
                QuizItem("趣味", "什么东西越洗越脏？", listOf("水", "肥皂", "毛巾"), 0, currentDiff)
            )
            childAge == 8 -> listOf(
                QuizItem("数学", "6 × 7 等于多少？", listOf("36", "42", "48"), 1, currentDiff),
                QuizItem("语文", "“白日依山尽”的下一句是？", listOf("黄河入海流", "欲穷千里目", "更上一层楼"), 0, currentDiff),
                QuizItem("科学", "1 米等于多少厘米？", listOf("10 厘米", "100 厘米", "1000 厘米"), 1, currentDiff),
                QuizItem("趣味", "把 18 个苹果平均分在 3 个盘子里，每盘几个？", listOf("6 个", "5 个", "9 个"), 0, currentDiff)
            )
            childAge <= 10 -> listOf(
                QuizItem("语文", "“飞流直下三千尺”描写的是哪座名山？", listOf("庐山", "泰山", "黄山"), 0, currentDiff),
                QuizItem("数学", "15 × 4 等于多少？", listOf("45", "60", "75"), 1, currentDiff),
                QuizItem("科学", "地球自转一周大约需要多长时间？", listOf("24 小时", "30 天", "365 天"), 0, currentDiff),
                QuizItem("英语", "英文 “Wednesday” 是星期几？", listOf("星期三", "星期二", "星期四"), 0, currentDiff)
            )
            else -> listOf(
                QuizItem("语文", "“落霞与孤鹜齐飞”出自王勃的哪篇作品？", listOf("《滕王阁序》", "《岳阳楼记》", "《醉翁亭记》"), 0, currentDiff),
                QuizItem("数学", "1 到 100 所有整数相加的和是多少？", listOf("5000", "5050", "4950"), 1, currentDiff),
                QuizItem("科学", "空气中体积占比最高的气体是哪种？", listOf("氮气（约 78%）", "氧气（约 21%）", "二氧化碳"), 0, currentDiff),
                QuizItem("英语", "“Practice makes perfect.” 意思是？", listOf("熟能生巧", "有志者事竟成", "千里之行始于足下"), 0, currentDiff)
            )
        }
        // Replaces whatever is loaded and shuffles the set so the first question varies. qIndex is
        // not reset here, but every read takes it modulo the size.
        questions.clear()
        questions.addAll(fallback.shuffled())
    }

    /**
     * Non-cancelable, so the player must choose. Retry refills both sides through resetRound, and
     * home finishes the activity. The card is built in code with a rounded, stroked background.
     */
    private fun showDefeatDialog() {
        if (isFinishing || isDestroyed) return
        // dpi converts dp to pixels using the display density; for example, 22 at density 2.0
        // gives 44 px.
        val dp = resources.displayMetrics.density
        fun dpi(value: Int) = (value * dp).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpi(22), dpi(22), dpi(22), dpi(16))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FAF5FF"))
                cornerRadius = 20f * dp
                setStroke((2f * dp).toInt(), Color.parseColor("#7B2CBF"))
            }
        }
        val emoji = TextView(this).apply {
            text = "👾"
            textSize = 44f
            gravity = Gravity.CENTER
        }
        val title = TextView(this).apply {
            text = "${petDisplayName}被拖延粘液困住啦~"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#4C1D95"))
            gravity = Gravity.CENTER
            setPadding(0, dpi(6), 0, dpi(4))
        }
        val detail = TextView(this).apply {
            text = "深呼吸放松 1 秒钟，给${petDisplayName}充满 $maxPetHp 颗元气心，咱们立刻继续打跑史莱姆！"
            textSize = 14f
            setTextColor(Color.parseColor("#2F6B4F"))
            gravity = Gravity.CENTER
            setLineSpacing(6f, 1.15f)
            setPadding(0, dpi(6), 0, dpi(4))
        }
        root.addView(emoji)
        root.addView(title)
        root.addView(detail)

        MaterialAlertDialogBuilder(this)
            .setView(root)
            .setCancelable(false)
            .setPositiveButton("💖 元气满血再战") { _, _ ->
                sound.playPat()
                resetRound()
            }
            .setNegativeButton("🏠 返回主页", AdventureDialogListener(this, 1))
            .show()
    }


    /**
     * Called once per victory from submitAnswer's completion lambda. It picks the praise line,
     * records the win into the session tallies and the activity result before the dialog shows,
     * then starts the reward claim that fills rewardTag later.
     */
    private fun showVictoryDialog() {
        if (isFinishing || isDestroyed) return
        val dp = resources.displayMetrics.density
        fun dpi(value: Int) = (value * dp).toInt()

        // 零失误且闪电暴击 ≥2 次夸反应快；零失误夸稳；答错过夸坚持
        val comboLine = when {
            // Example: no wrong answers and 3 crits gives "全对 + 3次闪电暴击，极速反应超神！".
            wrongCountInRound == 0 && fastCritCountInRound >= 2 ->
                "全对 + ${fastCritCountInRound}次闪电暴击，极速反应超神！"
            wrongCountInRound == 0 -> "全对通关，稳扎稳打真厉害！"
            else -> "坚持思考，成功逆袭击败史莱姆！"
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpi(22), dpi(22), dpi(22), dpi(16))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FFFDF7"))
                cornerRadius = 20f * dp
                setStroke((2f * dp).toInt(), Color.parseColor("#E69A2B"))
            }
        }
        val emoji = TextView(this).apply {
            text = "🏆"
            textSize = 46f
            gravity = Gravity.CENTER
        }
        val title = TextView(this).apply {
            text = "🎉 战斗大获全胜！"
            textSize = 21f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#233128"))
            gravity = Gravity.CENTER
            setPadding(0, dpi(6), 0, dpi(4))
        }
        val detail = TextView(this).apply {
            text = "第 $roundsCleared 关拖延史莱姆已被彻底打跑啦！\n$comboLine\n" +
                    "（适用题库：${childAge}岁 · ${diffLabel(currentDiff)}难度）"
            textSize = 14.5f
            setTextColor(Color.parseColor("#2F6B4F"))
            gravity = Gravity.CENTER
            setLineSpacing(6f, 1.15f)
            setPadding(0, dpi(6), 0, dpi(4))
        }
        // 奖励标签：先显示结算中，服务端回包后更新
        val rewardTag = TextView(this).apply {
            text = "⏳ 正在结算本场战斗成长值奖励..."
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#B8621B"))
            gravity = Gravity.CENTER
            setPadding(dpi(10), dpi(8), dpi(10), dpi(8))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FFF4D6"))
                cornerRadius = 12f * dp
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpi(8) }
        }
        root.addView(emoji)
        root.addView(title)
        root.addView(detail)
        root.addView(rewardTag)

        // 记入本场胜场并写回结果
        sessionTotalWins++
        sessionWinsByDiff[currentDiff] = (sessionWinsByDiff[currentDiff] ?: 0) + 1
        // The result is set immediately, so leaving at any point returns the win even if the claim
        // never answers.
        publishSessionResult(currentDiff)
        MaterialAlertDialogBuilder(this)
            .setView(root)
            .setCancelable(false)
            .setPositiveButton("⚔️ 再来一关") { _, _ ->
                sound.playPat()
                resetRound()
            }
            .setNegativeButton(if (linkedTaskId.isNotEmpty()) "✅ 返回主页领奖励" else "🏠 返回主页", AdventureDialogListener(this, 3))
            .show()
        // Starts after show(), so the label it updates is already on screen. A reply arriving
        // after finishing is ignored by the lifecycle checks.
        claimAdventureWinReward(rewardTag)
    }

    // 结果回传首页：关联任务、本场各难度胜场与服务端今日胜场
    private fun publishSessionResult(lastWinDiff: String) {
        // Builds the JSON returned through setResult, and each call replaces the previous result.
        // All three difficulty keys are always present, with 0 where there was no win.
        val payload = JSONObject()
        payload.put("taskId", linkedTaskId)
        payload.put("sessionTotalWins", sessionTotalWins)
        payload.put("lastWinDifficulty", lastWinDiff)
        val winsByDiff = JSONObject()
        for (diff in listOf("easy", "normal", "hard")) {
            winsByDiff.put(diff, sessionWinsByDiff[diff] ?: 0)
        }
        payload.put("sessionWinsByDiff", winsByDiff)
        serverWinsByDiff?.let { payload.put("todayWinsByDiff", it) }
        setResult(RESULT_OK, Intent().putExtra(EXTRA_ADVENTURE_RESULT_JSON, payload.toString()))
    }

    // 胜利后向服务端结算成长值奖励，并在奖励标签上展示结果；离线或失败时给出提示文案
    private fun claimAdventureWinReward(rewardTv: TextView) {
        // Offline: the label says so and nothing is posted.
        val serverUrl = ServerPrefs.getServerUrl(this).trimEnd('/')
        val token = ServerPrefs.getChildToken(this)
        if (serverUrl.isBlank() || token.isBlank()) {
            rewardTv.text = "⚠️ 离线练习模式，暂未结算成长值"
            return
        }
        val winDiff = currentDiff   // 快照当前难度，供异步回调使用
        // Date is formatted as yyyy-MM-dd in the device's default time zone; Locale.US keeps the
        // digits ASCII.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        io.execute(BackgroundTask(serverUrl, token, date, this, winDiff, rewardTv))
    }

    fun postAdventureWinReward(serverUrl: String, token: String, date: String, winDiff: String, rewardTv: TextView) {
        try {
            val conn = URL("$serverUrl/api/child/adventure-win").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.connectTimeout = 5000; conn.readTimeout = 5000
            // The body carries only the date and the difficulty the win happened at.
            val body = JSONObject().put("date", date).put("difficulty", winDiff).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error bodies are read, but only the status code decides the outcome.
            val text = if (code in 200..299) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } else {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            }
            conn.disconnect()
            // Any non-2xx code shows the failure text.
            if (code !in 200..299) {
                runOnUiThread(AdventureTextTask(this, rewardTv, 1))
                return
            }
            val json = JSONObject(text)
            val earnedXp = json.optInt("earned_xp", 0)
            // Missing fields fall back to local values. remaining defaults to limit minus
            // today's total, floored at 0, and reached defaults to today >= limit; for
            // example, limit 10 and today 8 give remaining 2, not reached.
            val todayAdventureXp = json.optInt("today_adventure_xp", adventureXpToday)
            val limit = json.optInt("daily_limit", adventureXpLimit)
            val remaining = json.optInt("remaining", (limit - todayAdventureXp).coerceAtLeast(0))
            val reached = json.optBoolean("reached_limit", todayAdventureXp >= limit)
            val todayWinsByDiff = json.optJSONObject("today_wins_by_diff")
            // Parsing above runs on the io thread. All field writes and UI changes happen
            // here, after the lifecycle check.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                adventureXpToday = todayAdventureXp
                adventureXpLimit = limit
                // 以服务端今日各难度胜场覆盖本地
                if (todayWinsByDiff != null) serverWinsByDiff = todayWinsByDiff
                // Republishes so the result now carries the server's daily wins.
                publishSessionResult(winDiff)
                updateDifficultyChips()
                // 本场难度达到任务最低难度才计入任务
                val counted = linkedTaskId.isNotEmpty() &&
                    GrowthMeta.adventureDiffRank(winDiff) >= GrowthMeta.adventureDiffRank(linkedMinDiff)
                // A win counts toward the task only when its difficulty ranks at least the
                // required one. Example: earning 2 at 5/10 today shows +2, 5/10 and 5 still
                // available; earning 0 at 10/10 shows the limit message instead.
                val taskNote = when {
                    linkedTaskId.isEmpty() -> ""
                    counted -> "\n🎯 已记入任务「$linkedTaskLabel」胜场，返回主页即可自动打卡！"
                    else -> "\n⚠️ 当前难度低于任务要求，切换更高难度再赢一场即可计入任务哦~"
                }
                rewardTv.text = if (earnedXp > 0)
                    "🌟 成长值 +$earnedXp！今日战斗已获 $todayAdventureXp/$limit 点（还可领 $remaining 点）" + taskNote
                else
                    (if (reached) "🏅 今日战斗奖励已达上限（$todayAdventureXp/$limit 成长值），继续闯关胜场仍会计入任务！"
                     else "🎉 挑战成功！今日战斗已获 $todayAdventureXp/$limit 成长值") + taskNote
            }
        } catch (e: Exception) {
            // Any exception lands here, including a timeout or a JSON parse error.
            runOnUiThread(AdventureTextTask(this, rewardTv, 0))
        }
    }

    /**
     * Both failure helpers leave the label alone once the activity is finishing or destroyed.
     */
    fun setRewardFailedText(rewardTv: TextView) {
        if (isFinishing || isDestroyed) return
        rewardTv.text = "⚠️ 奖励结算失败，请检查网络连接"
    }

    fun setRewardNetworkError(rewardTv: TextView) {
        if (isFinishing || isDestroyed) return
        rewardTv.text = "⚠️ 网络波动，成长值奖励结算失败"
    }

    /**
     * Stops the ticker and records when the pause began.
     */
    override fun onPause() {
        isResumed = false
        pausedAtMs = SystemClock.uptimeMillis()
        mainHandler.removeCallbacks(chargeTicker)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        // Example: shown at 4000, paused at 10000, resumed at 15000; the baseline moves to 9000,
        // so elapsed is still 6000, as it was at the pause.
        if (pausedAtMs > 0L && questionShownAtMs > 0L) {
            questionShownAtMs += SystemClock.uptimeMillis() - pausedAtMs
            pausedAtMs = 0L
        }
        // Removes first, so a repeated resume never leaves two ticker chains running.
        mainHandler.removeCallbacks(chargeTicker)
        mainHandler.post(chargeTicker)
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(chargeTicker)
        sound.release()
        api.shutdown()
        // shutdownNow drops queued io tasks and interrupts the running one.
        io.shutdownNow()   // 收掉后台网络线程
        super.onDestroy()
    }
}
