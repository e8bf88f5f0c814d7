/*
 * Runs one focus session as either a countdown or a count-up timer, set up from the launching
 * Intent and ended by returning a result. onCreate reads the extras into shared fields (taskId,
 * timerMode, selectedMinutes, totalMillis, remainingMillis). After that, the single action button
 * moves the session through start, pause and finish according to isRunning and isFinished.
 * Countdown ticks come from a CountDownTimer, and count-up ticks come from a main-looper Handler
 * that reposts itself every 250 ms. Both write the millisecond fields and then call updateTimerUi.
 * onFocusCompleted shows the reward, and a later press or exit calls finishWithSuccess, which
 * returns RESULT_OK; leaving early returns RESULT_CANCELED.
 */
package com.lanrarex.child

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanrarex.child.databinding.ActivityFocusBinding
import kotlin.jvm.internal.Ref

/**
 * 专注页
 *
 * - 倒计时 / 正计时两种模式，默认 15 分钟可自由调整（1~120）
 * - 复用 PetStageView 展示宠物（支持打瞌睡）
 * - 完成时通过 setResult 把 task_id + 实际时长回传给调用方
 */
class FocusActivity : AppCompatActivity() {

    /**
     * Keys are shared by the incoming Intent and the result Intent; EXTRA_TASK_ID and
     * EXTRA_DURATION_MIN are read in onCreate and written again in finishWithSuccess.
     */
    companion object {
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_TASK_TITLE = "task_title"
        const val EXTRA_PET_STAGE = "pet_stage"
        const val EXTRA_PET_ASLEEP = "pet_asleep"
        const val EXTRA_PET_NAME = "pet_name"
        const val EXTRA_SPECIES_ITEM = "species_item"

        const val EXTRA_TIMER_MODE = "timer_mode"
        const val EXTRA_DURATION_SEC = "duration_sec"  // 可选：计时任务给定时长
        const val EXTRA_DURATION_MIN = "duration_min"  // 可选：计时任务给定分钟数，与秒互补

        const val EXTRA_ACTUAL_DURATION = "actual_duration" // 回传实际专注秒

        @JvmStatic fun onCustomMinuteChipClick(a: FocusActivity, minutes: Int, dialogRef: Ref.ObjectRef<AlertDialog?>, v: View) {
            a.selectDuration(minutes)
            dialogRef.element?.dismiss()
        }

        @JvmStatic fun onCustomDurationConfirmed(input: EditText, a: FocusActivity, d: DialogInterface, which: Int) {
            val v = input.text?.toString()?.trim()?.toIntOrNull()
            if (v == null || v !in 1..120) {
                Toast.makeText(a, "请输入 1~120 之间的分钟数", Toast.LENGTH_SHORT).show()
            } else {
                a.selectDuration(v)
            }
        }

        @JvmStatic fun onExitDialogConfirmed(a: FocusActivity, d: DialogInterface, which: Int) {
            a.timer?.cancel()
            // Both tickers are stopped before finishing so no callback updates views of a
            // closing activity.
            a.countupHandler.removeCallbacks(a.countupTicker)
            a.setResult(Activity.RESULT_CANCELED)
            a.finish()
        }
    }

    private lateinit var binding: ActivityFocusBinding
    private lateinit var sound: NativeSoundEngine

    private var taskId: String? = null
    /**
     * Holds only "countdown" or "countup"; onCreate maps any other extra to "countdown", and every
     * branch compares against these exact strings.
     */
    private var timerMode: String = "countdown"
    private var selectedMinutes: Int = 15
    /**
     * Full countdown length and the base for progress; handleExitRequest treats remainingMillis
     * still equal to it as "nothing done yet".
     */
    private var totalMillis: Long = 15 * 60 * 1000L
    private var remainingMillis: Long = 15 * 60 * 1000L
    /**
     * Used only by count-up; it is kept across pauses because startFocus rebuilds the start point
     * from it.
     */
    private var elapsedMillis: Long = 0L

    private var timer: CountDownTimer? = null
    private var isRunning = false
    /**
     * Once true it never resets; it blocks duration changes and sends both the action button and
     * exit to finishWithSuccess.
     */
    private var isFinished = false

    private val countupHandler = Handler(Looper.getMainLooper())
    private var countupStartMs = 0L
    private val countupTicker = object : Runnable {
        override fun run() {
            // Stops the loop after pause or finish even if one post was already queued.
            if (!isRunning || timerMode != "countup") return
            // Elapsed time is recomputed from the fixed start point instead of adding 250 per
            // tick, so late handler runs cause no drift.
            elapsedMillis = SystemClock.elapsedRealtime() - countupStartMs
            updateTimerUi()
            countupHandler.postDelayed(this, 250L)
        }
    }

    private var petDisplayName: String = "小伙伴"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 专注期间保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityFocusBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sound = NativeSoundEngine(this)

        // A blank id becomes null, and null means a free pomodoro session; this drives the title
        // icon, the duration chips and the final button text.
        taskId = intent.getStringExtra(EXTRA_TASK_ID)?.takeIf { it.isNotBlank() }
        val title = intent.getStringExtra(EXTRA_TASK_TITLE).orEmpty().ifBlank { "番茄时钟" }
        timerMode = if (intent.getStringExtra(EXTRA_TIMER_MODE) == "countup") "countup" else "countdown"

        val sec = intent.getIntExtra(EXTRA_DURATION_SEC, 0)
        // Seconds win over minutes: sec=90 gives totalMillis 90,000 and selectedMinutes 1; sec=0
        // with min=200 is clamped to 120, giving 7,200,000 ms; sec=30 still reports
        // selectedMinutes 1.
        selectedMinutes = intent.getIntExtra(EXTRA_DURATION_MIN, 15).coerceIn(1, 120)
        totalMillis = if (sec > 0) sec * 1000L else selectedMinutes * 60L * 1000L
        if (sec > 0) selectedMinutes = (sec / 60).coerceAtLeast(1)
        remainingMillis = totalMillis

        binding.tvFocusTitle.text = when {
            taskId == null -> "🍅 $title"
            else -> "⏱️ $title"
        }

        // Stage is clamped to 0..5 before it reaches the pet view.
        val stage = intent.getIntExtra(EXTRA_PET_STAGE, 0).coerceIn(0, 5)
        val asleep = intent.getBooleanExtra(EXTRA_PET_ASLEEP, false)
        petDisplayName = intent.getStringExtra(EXTRA_PET_NAME).orEmpty().ifBlank { "你的宠物" }
        // The safe cast yields null when the extra is missing or has another type, and setPetState
        // then receives null.
        val species = intent.getSerializableExtra(EXTRA_SPECIES_ITEM) as? SpeciesItem
        binding.focusPetStage.setPetState(stage, asleep, species)

        // 仅自由专注（番茄模式）显示时长选择
        if (taskId == null && timerMode != "countup") {
            binding.btnDur10.setOnClickListener(FocusClickListener(this, 0))
            binding.btnDur15.setOnClickListener(FocusClickListener(this, 1))
            binding.btnDur25.setOnClickListener(FocusClickListener(this, 2))
            binding.btnDurCustom.setOnClickListener { showCustomDurationDialog() }
            refreshDurationChips()
        } else {
            // Task sessions and count-up sessions keep the duration they were given, so the chips
            // are hidden.
            binding.focusDurationRow.visibility = View.GONE
        }

        if (timerMode == "countup") {
            // Count-up has no target length, so there is nothing to fill and the bar is hidden.
            binding.pbFocusProgress.visibility = View.GONE
            binding.btnFocusAction.text = "▶ 开始正计时"
        }

        binding.btnFocusExit.setOnClickListener(FocusClickListener(this, 5))
        binding.btnFocusAction.setOnClickListener {
            // Order matters: after completion the button only returns a result, and in count-up a
            // press while running ends the session, so count-up is never paused from here.
            when {
                isFinished -> finishWithSuccess()
                isRunning && timerMode == "countup" -> finishCountup()
                isRunning -> pauseFocus()
                else -> startFocus()
            }
        }

        // Back goes through the same exit check, so a session in progress is not dropped without
        // confirmation.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { handleExitRequest() }
        })

        // Shows the starting value before any tick, e.g. "15:00" for the default countdown or
        // "00:00" for count-up.
        updateTimerUi()

        applyResponsiveLayout()
    }

    /**
     * 按设备形态调整布局：
     * - 桌面分栏：计时区与宠物区左右并排
     * - 其他情况：竖向排列，尺寸按平板 / 横屏 / 竖屏区分
     */
    private fun applyResponsiveLayout() {
        val m = ResponsiveUi.metrics(this)
        val d = fun(v: Int) = ResponsiveUi.dp(this, v)

        ResponsiveUi.applyCenteredMaxWidth(this, binding.focusTopBar, 1080, 32)

        val leftParams = binding.focusLeftPane.layoutParams as LinearLayout.LayoutParams
        val rightParams = binding.focusRightPane.layoutParams as LinearLayout.LayoutParams
        val petParams = binding.focusPetStage.layoutParams
        val spacerParams = binding.focusSpacer.layoutParams as LinearLayout.LayoutParams

        if (m.isDesktopSplit) {
            binding.focusBodySplit.orientation = LinearLayout.HORIZONTAL
            binding.focusBodySplit.gravity = Gravity.CENTER_VERTICAL
            ResponsiveUi.applyCenteredMaxWidth(this, binding.focusBodySplit, 1020, 32)
            // Zero widths with weights 0.95 and 1.05 split the row roughly 47.5% to 52.5% between
            // timer and pet.
            leftParams.width = 0
            leftParams.weight = 0.95f
            rightParams.width = 0
            rightParams.weight = 1.05f
            rightParams.marginStart = d(24)
            rightParams.topMargin = 0
            petParams.height = d(268)
            // In split mode the spacer is a fixed 18dp gap; in stacked mode a weight of 1 with
            // height 0 makes it take up the leftover vertical space.
            spacerParams.weight = 0f
            spacerParams.height = d(18)
            binding.tvFocusTimer.textSize = 72f
        } else {
            binding.focusBodySplit.orientation = LinearLayout.VERTICAL
            binding.focusBodySplit.gravity = Gravity.CENTER_HORIZONTAL
            ResponsiveUi.applyCenteredMaxWidth(
                this, binding.focusBodySplit, if (m.isTablet) 600 else 1000, 32)
            leftParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            leftParams.weight = 0f
            rightParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            rightParams.weight = 0f
            rightParams.marginStart = 0
            rightParams.topMargin = d(6)
            petParams.height = d(
                when {
                    m.isTablet -> 240
                    m.isLandscape -> 136
                    else -> 200
                }
            )
            spacerParams.weight = 1f
            spacerParams.height = 0
            binding.tvFocusTimer.textSize = when {
                m.isTablet -> 64f
                m.isLandscape -> 44f
                else -> 54f
            }
        }
        // Parameters are assigned back so each view requests a new layout with the changed values.
        binding.focusLeftPane.layoutParams = leftParams
        binding.focusRightPane.layoutParams = rightParams
        binding.focusPetStage.layoutParams = petParams
        binding.focusSpacer.layoutParams = spacerParams
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the layout is recomputed; timer fields and running tickers are left as they are.
        applyResponsiveLayout()
    }

    fun selectDuration(minutes: Int) {
        // Ignored once a session has started or ended, so the total cannot change under a running
        // timer.
        if (isRunning || isFinished) return
        selectedMinutes = minutes.coerceIn(1, 120)
        // Remaining time is reset as well, so a new choice always starts from the full length.
        totalMillis = selectedMinutes * 60L * 1000L
        remainingMillis = totalMillis
        sound.playPat()
        refreshDurationChips()
        updateTimerUi()
    }

    private fun refreshDurationChips() {
        val active = Color.parseColor("#E3F2E8")
        val inactive = Color.TRANSPARENT
        val map = mapOf(
            10 to binding.btnDur10, 15 to binding.btnDur15, 25 to binding.btnDur25
        )
        // Only the three presets can be highlighted here; any other value highlights the custom
        // chip instead.
        map.forEach { (min, btn) ->
            val on = selectedMinutes == min
            btn.backgroundTintList = ColorStateList.valueOf(if (on) active else inactive)
            btn.setTextColor(Color.parseColor(if (on) "#1B4D35" else "#2F6B4F"))
        }
        // 自定义：若当前不是预设值则高亮并显示"⚙️ N分钟"
        val isCustom = selectedMinutes !in map.keys
        binding.btnDurCustom.text = if (isCustom) "⚙️ ${selectedMinutes}分钟" else "⚙️ 自定义"
        binding.btnDurCustom.backgroundTintList =
            ColorStateList.valueOf(if (isCustom) Color.parseColor("#FFF4E5") else inactive)
        binding.btnDurCustom.setTextColor(Color.parseColor(if (isCustom) "#B8621B" else "#6B6052"))
    }

    private fun showCustomDurationDialog() {
        if (isRunning || isFinished) return
        val paddingPx = ResponsiveUi.dp(this, 20)
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(paddingPx, ResponsiveUi.dp(this@FocusActivity, 12), paddingPx, ResponsiveUi.dp(this@FocusActivity, 6))
        }
        val input = EditText(this).apply {
            // Number input still allows empty or very long text; the positive button handles both.
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "输入专注分钟数（1 ~ 120）"
            setText(selectedMinutes.toString())
            setSelection(text.length)
        }
        container.addView(input)

        // 常用时长快捷按钮（孩子点一下就能选）
        val chipsRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = ResponsiveUi.dp(this@FocusActivity, 10) }
        }
        val presets = listOf(5, 20, 30, 45)
        // 对话框创建后回填，供快捷按钮点击后关闭
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        presets.forEachIndexed { index, minutes ->
            val chip = Button(this).apply {
                text = "${minutes}分"
                textSize = 12f
                isAllCaps = false
                setPadding(ResponsiveUi.dp(this@FocusActivity, 6), 0, ResponsiveUi.dp(this@FocusActivity, 6), 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    ResponsiveUi.dp(this@FocusActivity, 36),
                    1f
                ).apply {
                    if (index > 0) marginStart = ResponsiveUi.dp(this@FocusActivity, 6)
                }
                // The reference is filled in before the dialog is shown, so a chip tap always finds
                // the dialog to dismiss.
                setOnClickListener(ItemClickListener(this@FocusActivity, minutes, dialogRef, 0))
            }
            chipsRow.addView(chip)
        }
        container.addView(chipsRow)

        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("⏱️ 自定义专注时长")
            .setView(container)
            .setPositiveButton("确定", ConfirmDialogClickListener(input, 4, this))
            .setNegativeButton("取消", null)
            .create()
        dialogRef.element = dlg
        dlg.show()
    }

    fun startFocus() {
        isRunning = true
        binding.focusDurationRow.visibility = View.GONE
        binding.tvFocusBubble.text = "嘘——${petDisplayName}正在陪你一起认真专注，加油！"
        sound.playStart()
        sound.speak("开始专注，加油")

        if (timerMode == "countup") {
            binding.btnFocusAction.text = "✅ 完成专注并打卡"
            // 用已累计时长回算起点
            countupStartMs = SystemClock.elapsedRealtime() - elapsedMillis
            // Removing first ensures that at most one ticker chain is posted at a time.
            countupHandler.removeCallbacks(countupTicker)
            countupHandler.post(countupTicker)
        } else {
            binding.btnFocusAction.text = "⏸ 暂停专注"
            // Any earlier timer is cancelled, and the new one starts from remainingMillis; this is
            // how resuming after a pause continues.
            timer?.cancel()
            // A 250 ms interval is finer than one second, so the rounded-up seconds change close
            // to each real boundary.
            timer = object : CountDownTimer(remainingMillis, 250) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingMillis = millisUntilFinished
                    updateTimerUi()
                }
                override fun onFinish() {
                    // Zero is set explicitly because the last onTick may report a value above
                    // zero; this forces "00:00" and full progress.
                    remainingMillis = 0
                    isRunning = false
                    isFinished = true
                    updateTimerUi()
                    onFocusCompleted()
                }
            }.start()
        }
    }

    fun pauseFocus() {
        // Both tickers are stopped whatever the mode; stopping the unused one has no effect.
        timer?.cancel()
        countupHandler.removeCallbacks(countupTicker)
        isRunning = false
        binding.btnFocusAction.text = "▶ 继续专注"
        binding.tvFocusBubble.text = "休息一下吗？准备好就点继续哦~"
    }

    private fun finishCountup() {
        countupHandler.removeCallbacks(countupTicker)
        // The final time is measured at the press, not taken from the last tick, so it can be up
        // to 250 ms more recent.
        elapsedMillis = SystemClock.elapsedRealtime() - countupStartMs
        isRunning = false
        isFinished = true
        updateTimerUi()
        onFocusCompleted()
    }

    private fun onFocusCompleted() {
        // Set straight to the top of the same 0..1000 scale that updateTimerUi uses, because a
        // countdown's last tick may stop short of it.
        binding.pbFocusProgress.progress = 1000
        binding.focusPetStage.triggerPatAnimation()
        sound.playWin()
        sound.speak("太棒了，专注挑战完成！")
        // Count-up 150,000 ms shows 2 minutes, and 40 s rounds down to 0 and is lifted to 1;
        // countdown shows selectedMinutes, which for second-based totals is sec/60 with a minimum
        // of 1.
        val approxMin = if (timerMode == "countup") (elapsedMillis / 1000L / 60L).toInt().coerceAtLeast(1) else selectedMinutes
        binding.tvFocusBubble.text = "🎉 太棒了！你完成了专注挑战（约 $approxMin 分钟）！"
        binding.btnFocusAction.text = if (taskId != null) "✅ 完成并返回打卡" else "✅ 完成并返回"
    }

    private fun finishWithSuccess() {
        // A countdown only finishes at zero, so it reports the whole total (1,500,000 ms → 1500
        // s); a count-up of 500 ms gives 0, which is lifted to 1.
        val actualSec = if (timerMode == "countup") {
            (elapsedMillis / 1000L).toInt()
        } else {
            (totalMillis / 1000L).toInt()
        }.coerceAtLeast(1)

        val data = Intent().apply {
            // Free sessions send an empty string rather than omitting the key.
            putExtra(EXTRA_TASK_ID, taskId.orEmpty())
            putExtra(EXTRA_DURATION_MIN, selectedMinutes)
            putExtra(EXTRA_ACTUAL_DURATION, actualSec)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    fun handleExitRequest() {
        if (isFinished) {
            finishWithSuccess()
            return
        }
        // True only when stopped with no progress, e.g. a fresh 900,000 ms countdown whose
        // remaining time still equals the total; a paused session with progress gets the dialog
        // instead.
        val nothingDone = !isRunning && (
            (timerMode == "countup" && elapsedMillis == 0L) ||
                (timerMode != "countup" && remainingMillis == totalMillis)
            )
        if (nothingDone) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // The positive button only dismisses the dialog, so a running timer keeps going and a
        // paused one stays paused.
        MaterialAlertDialogBuilder(this)
            .setTitle("确定要离开吗？")
            .setMessage("现在退出不会记录本次专注，${petDisplayName}还在等你哦。")
            .setPositiveButton("继续专注", null)
            .setNegativeButton("确定退出", DialogClickListener(4, this))
            .show()
    }

    private fun updateTimerUi() {
        if (timerMode == "countup") {
            val sec = ((elapsedMillis / 1000L).toInt()).coerceAtLeast(0)
            // Minutes are not wrapped into hours, so 125 minutes shows as "125:00".
            binding.tvFocusTimer.text = "%02d:%02d".format(sec / 60, sec % 60)
            return
        }
        // Rounds up: 14,001 ms shows "00:15" and 1 ms shows "00:01", so "00:00" appears only at
        // zero.
        val sec = ((remainingMillis + 999L) / 1000L).toInt().coerceAtLeast(0)
        binding.tvFocusTimer.text = "%02d:%02d".format(sec / 60, sec % 60)
        val progress = if (totalMillis > 0) {
            val used = (totalMillis - remainingMillis).toFloat()
            (used / totalMillis * 1000).toInt().coerceIn(0, 1000)
        } else 0
        binding.pbFocusProgress.progress = progress
    }

    override fun onDestroy() {
        // Both tickers are cancelled and the sound engine released, so nothing ticks or plays
        // after destruction.
        timer?.cancel()
        countupHandler.removeCallbacks(countupTicker)
        sound.release()
        super.onDestroy()
    }
}
