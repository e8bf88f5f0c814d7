/*
 * Runs a timed rope-jumping challenge. Camera frames go through an on-device pose detector, and
 * the landmarks feed a RopeJumpDetector that counts jumps. A phase field moves one way, FRAMING →
 * COUNTDOWN → RUNNING → FINISHED, and every callback checks it before acting. Frame analysis runs
 * on a single-thread executor, and pose results are handled back on the UI side, where they update
 * the counter and can auto-start the countdown. When the challenge ends, an incomplete run returns
 * at once. A run that reaches the target stops the camera, saves an annotated JPEG summary and
 * shows a settlement overlay whose JSON result is sent only when the user confirms.
 */
package com.lanrarex.child

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.TaskExecutors
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.lanrarex.child.R.id
import com.lanrarex.child.databinding.ActivityRopeJumpBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 定时跳绳挑战（CameraX + ML Kit Pose）。
 * 流程：取景 → 3 秒倒计时 → 计时跳绳 → 结算。
 * 横屏时计分卡竖排靠左，结算卡片侧边悬浮；竖屏时结算为顶部信息条 + 底部卡片。
 */
class RopeJumpActivity : AppCompatActivity() {

    /**
     * Intent extra keys shared with the caller: the task comes in as a JSON string under
     * EXTRA_TASK_JSON, and every exit path puts a JSON string under EXTRA_RESULT_JSON.
     */
    companion object {
        const val EXTRA_TASK_JSON = "extra_task_json"
        const val EXTRA_RESULT_JSON = "extra_result_json"
    }

    /**
     * Phase only moves forward: startThreeSecCountdown sets COUNTDOWN, startActiveChallenge sets
     * RUNNING and finishChallenge sets FINISHED; nothing sets it back to FRAMING.
     */
    enum class Phase { FRAMING, COUNTDOWN, RUNNING, FINISHED }

    private lateinit var binding: ActivityRopeJumpBinding
    private lateinit var sound: NativeSoundEngine
    private lateinit var poseDetector: PoseDetector
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Keeps the jump count across frames; startActiveChallenge resets it, so anything it saw
     * during FRAMING or COUNTDOWN is not part of the final count.
     */
    private val detector = RopeJumpDetector()

    /**
     * Defaults used when the task JSON omits a field; parseTaskExtras overwrites them and clamps
     * duration to 10..600 s and the target to 1..500.
     */
    private var taskId = ""
    private var taskLabel = "定时跳绳挑战"
    private var durationSec = 60
    private var targetCount = 60
    private var childName = ""
    /** 本次开始前该任务的历史最高跳绳数 */
    private var prevBestCount = 0

    /**
     * Written only from button clicks and CountDownTimer callbacks created on the main thread, and
     * read in handlePoseResult to pick what a frame result does.
     */
    private var phase: Phase = Phase.FRAMING
    /**
     * Counts consecutive well-framed results; any badly framed frame resets it to 0, so only 10
     * good frames in a row start the countdown automatically.
     */
    private var framedFramesStreak = 0
    /**
     * Stays 0 until RUNNING begins; finishChallenge treats 0 as "never started" and reports the
     * full durationSec as the duration.
     */
    private var activeStartElapsedMs = 0L
    /**
     * Remembers the last multiple of 10 that was announced, so a count reported again does not
     * repeat the announcement; it is reset to 0 at each start.
     */
    private var lastSpokenMilestone = 0
    /**
     * The 3-second countdown and the main timer share this slot, and each start cancels whatever
     * was there, so at most one timer runs.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Starts true, but startCamera and bindCameraUseCases force it to false when no front lens is
     * available; it is also passed to the pose overlay on every frame.
     */
    private var usingFrontCamera = true
    
    /**
     * Kept after binding so onConfigurationChanged can update the rotation of the live use cases
     * without rebinding the camera.
     */
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    private var cameraProviderRef: ProcessCameraProvider? = null

    // 结算数据
    private var settlementPayload: JSONObject? = null
    /**
     * Copy of the preview shown on the settlement screen; recycled in onDestroy, and its aspect
     * ratio decides the photo scale type. Next to it, settlementPayload is non-null only after the
     * settlement overlay is shown, and that is what makes Back confirm instead of cancel.
     */
    private var settlementPreviewBmp: Bitmap? = null

    /**
     * A denied camera permission ends the activity with a cancelled result instead of leaving a
     * screen that can never count.
     */
    @Suppress("UNCHECKED_CAST")
    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), RopeJumpCallbacks(this) as ActivityResultCallback<Boolean>)

    fun onCameraPermissionResult(granted: Boolean) {
        if (granted) startCamera()
        else {
            Toast.makeText(this, "需要摄像头权限才能识别跳绳动作哦", Toast.LENGTH_LONG).show()
            finishWithCancel()
        }
    }

    // region ──── 生命周期 ────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys adjust the music stream while this screen is showing, and the
        // display is kept on because nobody touches the screen during a challenge.
        volumeControlStream = AudioManager.STREAM_MUSIC
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityRopeJumpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before the labels below, which show the parsed label, duration and target.
        parseTaskExtras()
        binding.tvTaskTitle.text = "🪢 $taskLabel"
        binding.tvTargetHint.text = "目标：${durationSec} 秒跳够 ${targetCount} 个"
        binding.tvTimer.text = "${durationSec}s"
        binding.tvCount.text = "0"

        sound = NativeSoundEngine(this)

        // ML Kit Pose 检测器（流模式）
        val poseOptionsBuilder = PoseDetectorOptions.Builder()
        // Builds the detector options for a stream of camera frames; the detector is closed in
        // onDestroy.
        poseOptionsBuilder.setDetectorMode(PoseDetectorOptions.STREAM_MODE)
        val poseOptions = poseOptionsBuilder.build()
        poseDetector = PoseDetection.getClient(poseOptions)

        // One thread, so frames are analysed one at a time in arrival order; it is shut down in
        // onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        binding.btnExit.setOnClickListener(RopeJumpClickListener(this, 0))
        // A lens switch rebinds all use cases; if the front lens is requested but missing,
        // bindCameraUseCases falls back to the other lens.
        binding.btnSwitchCam.setOnClickListener(RopeJumpClickListener(this, 1))
        binding.btnAction.setOnClickListener(RopeJumpClickListener(this, 2))
        binding.btnConfirmSettlement.setOnClickListener(RopeJumpClickListener(this, 3))

        // Once the settlement overlay exists, Back confirms and returns the successful payload, so
        // a finished target run is never reported as cancelled.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (settlementPayload != null) completeSettlement() else finishWithCancel()
            }
        })

        // If permission is already granted the camera starts at once; otherwise the launcher above
        // decides between starting and cancelling.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) startCamera()
        else cameraPermLauncher.launch(Manifest.permission.CAMERA)

        applyResponsiveLayout()
    }

    fun switchCamera() {
        usingFrontCamera = !usingFrontCamera
        bindCameraUseCases()
    }

    // The single action button depends on the phase: in FRAMING it starts the countdown, in
    // RUNNING it ends the run early, and in COUNTDOWN and FINISHED it does nothing (it is also
    // disabled during COUNTDOWN).
    fun onActionClick() {
        when (phase) {
            Phase.FRAMING -> startThreeSecCountdown()
            Phase.RUNNING -> finishChallenge()
            else -> {}
        }
    }

    /**
     * Updates the target rotation of the already bound preview and analysis use cases in place,
     * then re-applies both layouts, so a rotation does not restart the camera or the challenge
     * state.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        val currentRotation = currentDisplayRotation()
        
        // 1. 同步更新 UI 层 Preview 的旋转
        previewUseCase?.let { p ->
            p.setTargetRotation(currentRotation)
        }
        
        // 2. 同步更新分析层 (ImageAnalysis/Pose 算法) 的旋转
        analysisUseCase?.let { a ->
            a.setTargetRotation(currentRotation)
        }
        
        applyResponsiveLayout()
    }

    /**
     * Stops the timer first so no later tick touches released resources; then it releases the
     * bitmap, sound, detector and analysis thread.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        binding.fireworksView.stop()
        settlementPreviewBmp?.recycle()
        settlementPreviewBmp = null
        sound.release()
        poseDetector.close()
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Gets the camera provider asynchronously. When it is ready, the provider is stored, the front
     * lens is chosen if one exists, and the use cases are bound.
     */
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener(DispatchRunnable(this, 10, future), ContextCompat.getMainExecutor(this))
    }

    fun onCameraProviderReady(future: ListenableFuture<ProcessCameraProvider>) {
        val provider = future.get()
        cameraProviderRef = provider
        usingFrontCamera = provider != null && provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        bindCameraUseCases()
    }

    /**
     * Returns early when the provider is not ready yet, for example when the switch button is
     * tapped before startCamera completes.
     */
    private fun bindCameraUseCases() {
        val cameraProvider = cameraProviderRef ?: return
        // The front lens is used only when it is both requested and available; otherwise
        // usingFrontCamera is set false, so the overlay's front/back handling matches the lens in
        // use.
        val lensFacing = if (usingFrontCamera && cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            usingFrontCamera = false
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        // Both use cases start from the same display rotation, so the preview and the analysed
        // frames agree until the next configuration change.
        val rotation = currentDisplayRotation()

        // The preview draws into previewView; that same view later supplies the settlement
        // snapshot through its bitmap.
        val previewBuilder = Preview.Builder()
        previewBuilder.setTargetRotation(rotation)
        val preview = previewBuilder.build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)

        // The analysis stream is configured around a 360×480 size, which keeps per-frame pose work
        // small.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(ResolutionStrategy(Size(360, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build()
        val analysisBuilder = ImageAnalysis.Builder()
        analysisBuilder.setTargetRotation(rotation)
        analysisBuilder.setResolutionSelector(resolutionSelector)
        analysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        val analysis = analysisBuilder.build()
        // 绑定分析线程和 Analyzer
        analysis.setAnalyzer(cameraExecutor, RopeJumpCallbacks(this))
        
        // 暂存引用用于后续旋转更新
        this.previewUseCase = preview
        // analyzeImage closes each frame itself, on every path including a missing image.
        this.analysisUseCase = analysis

        // Any binding failure shows the message and ends the activity with a cancelled result.
        try {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(this, lensFacing, preview, analysis)
        } catch (e: Exception) {
            Toast.makeText(this, "摄像头启动失败: ${e.message}", Toast.LENGTH_LONG).show()
            finishWithCancel()
        }
    }

    /**
     * Runs on cameraExecutor. It turns one camera frame into detector input with its rotation. It
     * then starts asynchronous pose detection whose listeners deliver the result and release the
     * frame.
     */
    fun analyzeImage(imageProxy: ImageProxy) {
        // 获取分析图像
        val mediaImage = imageProxy.image
        // A frame without an image is closed right away so the next one can arrive.
        if (mediaImage == null) {
            imageProxy.close()
            return
        }

        val rotationDegree = imageProxy.imageInfo.rotationDegrees
        val frame = InputImage.fromMediaImage(mediaImage, rotationDegree)

        // 旋转后有效宽高（90/270 交换）
        val imgW = if (rotationDegree == 90 || rotationDegree == 270) imageProxy.height else imageProxy.width
        val imgH = if (rotationDegree == 90 || rotationDegree == 270) imageProxy.width else imageProxy.height

        // Detection is asynchronous, so analyzeImage returns at once; the frame stays open until
        // the second listener closes it.
        val task = poseDetector.process(frame)
        val mainThreadExecutor: Executor = TaskExecutors.MAIN_THREAD
        task.addOnSuccessListener(mainThreadExecutor, ChallengeCallback(0, { pose: Pose -> handlePoseResult(pose, imgW, imgH) }))
        // 识别结束（无论成败）后释放该帧
        @Suppress("UNCHECKED_CAST")
        task.addOnCompleteListener(mainThreadExecutor, ChallengeCallback(0, imageProxy) as OnCompleteListener<Pose>)
    }
// endregion

    // region ──── 核心：从 ML Kit Pose 结果驱动检测 ──────────────────────────

    /**
     * onSuccess 在主线程回调，PosePoints 填充后直接送入 detector。
     * imgW/imgH 已是旋转后的有效宽高。
     */
    private fun handlePoseResult(raw: Pose, imgW: Int, imgH: Int) {
        // Local helper: looks up one landmark by index and returns null when the pose lacks it, so
        // any PosePoints field may be null.
        fun Pose.lm(type: Int): RopeJumpDetector.Point2D? {
            val landmark = this.getPoseLandmark(type) ?: return null
            val position = landmark.position
            return RopeJumpDetector.Point2D(position.x, position.y, landmark.inFrameLikelihood)
        }

        // The indices follow ML Kit's pose landmark numbering and match the parameter names: 0 is
        // the nose, 11/12 the shoulders, 23/24 the hips and 27/28 the ankles.
        val pp = RopeJumpDetector.PosePoints(
            nose     = raw.lm(PoseLandmark.NOSE),
            leftSh   = raw.lm(PoseLandmark.LEFT_SHOULDER),
            rightSh  = raw.lm(PoseLandmark.RIGHT_SHOULDER),
            leftHip  = raw.lm(PoseLandmark.LEFT_HIP),
            rightHip = raw.lm(PoseLandmark.RIGHT_HIP),
            leftAnk  = raw.lm(PoseLandmark.LEFT_ANKLE),
            rightAnk = raw.lm(PoseLandmark.RIGHT_ANKLE),
        )

        val nowMs = SystemClock.elapsedRealtime()
        // The detector sees every frame in every phase so framing hints keep coming, but the last
        // argument lets it count only while RUNNING.
        val out = detector.onPoseFrame(pp, imgW, imgH, nowMs, phase == Phase.RUNNING)

        // 计数增加时在 runOnUiThread 之外立即播放音效
        if (phase == Phase.RUNNING && out.incremented) sound.playJumpTick()

        // If this already runs on the UI thread, runOnUiThread executes the block immediately
        // instead of posting it.
        runOnUiThread {
            binding.poseOverlay.updatePose(raw, imgW, imgH, usingFrontCamera, out.framedOk)
            when (phase) {
                Phase.FRAMING -> {
                    binding.tvStatus.text = out.hint
                    // Once phase leaves FRAMING this branch stops running, so the streak is
                    // neither reset nor checked again after the countdown starts.
                    if (out.framedOk) {
                        framedFramesStreak++
                        if (framedFramesStreak >= 10) startThreeSecCountdown()
                    } else {
                        framedFramesStreak = 0
                    }
                }
                Phase.RUNNING -> {
                    // The count label changes only on an increment, so a frame without a new jump
                    // leaves it alone.
                    if (out.incremented) {
                        // 数字短暂放大后回弹
                        binding.tvCount.text = out.count.toString()
                        // Any running bounce is cancelled first, so quick jumps restart from 1.24
                        // instead of stacking animations.
                        binding.tvCount.animate().cancel()
                        binding.tvCount.scaleX = 1.24f
                        binding.tvCount.scaleY = 1.24f
                        binding.tvCount.animate().scaleX(1f).scaleY(1f).setDuration(110L).start()
                        // A speed of 0 leaves the previous text in place rather than showing "约 0
                        // 个/分".
                        if (out.speedPerMin > 0) binding.tvSpeed.text = "约 ${out.speedPerMin} 个/分"
                        // 达标
                        if (out.count == targetCount) {
                            // The check is equality, so the win cue fires once, exactly when the
                            // count hits the target; with target 60, count 60 plays the win cue
                            // instead of announcing "60", and 70 is announced normally.
                            sound.playWin(); sound.speak("已达标，继续保持")
                            binding.tvStatus.text = "🎉 太棒了！已达到目标 $targetCount 个，可继续冲刺！"
                        } else if (out.count > 0 && out.count % 10 == 0 && out.count != lastSpokenMilestone) {
                            lastSpokenMilestone = out.count; sound.speak("${out.count}")
                        }
                    } else {
                        // With no new jump, a bad frame shows the framing hint and a good frame
                        // below target shows how many are left; at or above the target the status
                        // stays as it was.
                        if (!out.framedOk) binding.tvStatus.text = out.hint
                        else if (out.count < targetCount)
                            binding.tvStatus.text = "加油！距离目标还差 ${targetCount - out.count} 个"
                    }
                }
                else -> {}
            }
        }
    }
// endregion

    // region ──── 倒计时 ──────────────────────────────────────────────────────

    /** 取景通过后：大号数字倒计时 3→2→1，随后开始正式计时 */
    private fun startThreeSecCountdown() {
        // Reached from both the button and the auto-start; only a call made during FRAMING
        // proceeds, so a second call cannot start a second countdown.
        if (phase != Phase.FRAMING) return
        phase = Phase.COUNTDOWN
        binding.btnAction.isEnabled = false
        binding.btnAction.text = "准备开始..."
        binding.tvBigCountdown.visibility = View.VISIBLE
        countDownTimer?.cancel()
        // 3,200 ms with 1 s ticks. Ticks arrive at about 3,200, 2,200 and 1,200 ms remaining; the
        // +400 rounding turns them into 3, 2 and 1.
        countDownTimer = object : CountDownTimer(3200L, 1000L) {
            override fun onTick(ms: Long) {
                // coerceAtLeast(1) keeps a late tick from showing 0 before onFinish.
                val t = ((ms + 400) / 1000L).toInt().coerceAtLeast(1)
                binding.tvBigCountdown.text = t.toString()
                binding.tvStatus.text = "站好准备，${t} 秒后开始！"
                sound.playCountdown(); sound.speak("$t")
            }
            // Hides the big number, then starts the timed run; this is the only path into RUNNING.
            override fun onFinish() { binding.tvBigCountdown.visibility = View.GONE; startActiveChallenge() }
        }.start()
    }

    /** 正式计时开始 */
    private fun startActiveChallenge() {
        // The count, start time and milestone are reset before any UI change, so the first frame
        // after this counts from 0.
        phase = Phase.RUNNING
        activeStartElapsedMs = SystemClock.elapsedRealtime()
        detector.resetCount()
        lastSpokenMilestone = 0

        binding.tvCount.text = "0"
        binding.tvSpeed.text = "已跳个数"
        binding.btnAction.isEnabled = true
        binding.btnAction.text = "提前结束并结算"
        binding.tvStatus.text = "开始跳绳！加油 ${childName}"
        sound.playStart(); sound.speak("开始")

        countDownTimer?.cancel()
        // Ticks every second for durationSec. Remaining time is rounded to the nearest second, so
        // 9,600 ms shows 10 and triggers the ten-second cue; 1 to 3 seconds left play a beep.
        countDownTimer = object : CountDownTimer(durationSec * 1000L, 1000L) {
            override fun onTick(ms: Long) {
                val rem = ((ms + 500) / 1000L).toInt().coerceAtLeast(0)
                binding.tvTimer.text = "${rem}s"
                if (rem == 10) sound.speak("最后十秒加油")
                else if (rem in 1..3) sound.playCountdown()
            }
            // Reaching zero takes the same path as the early-finish button.
            override fun onFinish() { binding.tvTimer.text = "0s"; finishChallenge() }
        }.start()
    }
// endregion

    // region ──── 结算 ────────────────────────────────────────────────────────

    private fun finishChallenge() {
        // The timer's onFinish and the button can both call this; the guard makes only the first
        // call count.
        if (phase == Phase.FINISHED) return
        phase = Phase.FINISHED
        countDownTimer?.cancel()

        val finalCount = detector.count
        // Elapsed time is rounded and clamped to 1..durationSec; stopping after 23.6 s gives
        // (23,600 + 500) / 1000 = 24.
        val actualDuration = if (activeStartElapsedMs > 0L) {
            ((SystemClock.elapsedRealtime() - activeStartElapsedMs + 500) / 1000L)
                .toInt().coerceIn(1, durationSec)
        } else durationSec

        // Only a run that reaches the target gets the settlement screen; otherwise the activity
        // returns at once.
        if (finalCount >= targetCount) {
            sound.playWin(); sound.speak("挑战成功，一共跳了${finalCount}个")
            // A new record needs a count strictly above the previous best, so tying the best is
            // not a record.
            val isNewRecord = finalCount > prevBestCount && finalCount > 0
            val newBestCount = maxOf(finalCount, prevBestCount)
            // The check-in time uses the default locale; the same string goes into the photo, the
            // screen and the payload.
            val checkinTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

            // The preview bitmap is taken before the camera call below; it may be null, and both
            // consumers fall back to a plain background.
            val previewBmp = binding.previewView.bitmap
            // runCatching ignores any exception from this call, so finishing always continues to
            // the summary.
            runCatching { cameraProviderRef?.unbindAll() }

            // The photo is saved before the overlay appears; an empty path means the save failed,
            // and the payload then leaves out photoPath.
            val photoPath = captureRopeSummaryPhoto(previewBmp, finalCount, actualDuration, checkinTime, isNewRecord, newBestCount)
            showSettlementScreen(previewBmp, finalCount, actualDuration, checkinTime, isNewRecord, newBestCount, photoPath)
        } else {
            // A missed target still returns RESULT_OK, with completed false and cancelled false,
            // which lets the caller tell it apart from a user cancel.
            sound.playError(); sound.speak("时间到，跳了${finalCount}个")
            setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_JSON, JSONObject().apply {
                put("taskId", taskId); put("actualCount", finalCount)
                put("actualDuration", actualDuration); put("completed", false); put("cancelled", false)
            }.toString()))
            finish()
        }
    }

    /**
     * Hides the live HUD, shows the snapshot with the result text, and builds settlementPayload;
     * the result is returned only later, by completeSettlement.
     */
    private fun showSettlementScreen(
        previewBmp: Bitmap?,
        finalCount: Int,
        actualDuration: Int,
        checkinTime: String,
        isNewRecord: Boolean,
        newBestCount: Int,
        photoPath: String,
    ) {
        val namePart = if (!childName.isBlank()) " · $childName" else ""

        binding.topHud.visibility = View.GONE
        binding.scoreCard.visibility = View.GONE
        binding.bottomBar.visibility = View.GONE
        binding.poseOverlay.visibility = View.GONE
        binding.tvBigCountdown.visibility = View.GONE

        // The ImageView gets its own immutable copy, separate from previewBmp, which
        // captureRopeSummaryPhoto also reads. Without a usable preview, a 720×960 solid fill is
        // shown instead.
        val displayBmp = if (previewBmp != null && previewBmp.width > 0 && previewBmp.height > 0)
            previewBmp.copy(Bitmap.Config.ARGB_8888, false)
        else Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).drawColor(Color.parseColor("#1A2332"))
        }
        settlementPreviewBmp = displayBmp
        binding.ivSettlementPhoto.setImageBitmap(displayBmp)
        // Runs after settlementPreviewBmp is assigned, because the photo scale type depends on
        // that bitmap.
        applySettlementResponsiveLayout(ResponsiveUi.metrics(this))

        binding.tvSettleTask.text = "🪢 $taskLabel$namePart"
        binding.tvSettleTime.text = "打卡时间：$checkinTime"
        binding.tvSettleCount.text = "$finalCount 个"
        binding.tvSettleSub.text = "用时 $actualDuration 秒 · 目标 $targetCount 个"

        // 新纪录标签
        binding.tvSettleRecordTag.visibility = if (isNewRecord) View.VISIBLE else View.GONE

        // 历史最高纪录行
        binding.tvSettleBest.text = if (isNewRecord) {
            // With no earlier best (0), a new record is worded as a first record instead of naming
            // an old value.
            if (prevBestCount > 0) "🎆 打破历史纪录！新最高纪录：$newBestCount 个（原 $prevBestCount 个）"
            else "🎆 创造首次最高纪录：$newBestCount 个！"
        } else {
            "🏆 历史最高纪录：$newBestCount 个"
        }

        // Fireworks play only for a new record; otherwise the view is stopped and hidden.
        if (isNewRecord) {
            binding.fireworksView.visibility = View.VISIBLE
            binding.fireworksView.start()
        } else {
            binding.fireworksView.stop()
            binding.fireworksView.visibility = View.GONE
        }
        binding.settlementOverlay.visibility = View.VISIBLE

        // The payload is only stored here; completeSettlement sends it, from the confirm button or
        // Back.
        settlementPayload = JSONObject().apply {
            put("taskId", taskId); put("actualCount", finalCount)
            put("actualDuration", actualDuration); put("completed", true)
            put("isNewRecord", isNewRecord); put("bestCount", newBestCount)
            put("checkinTime", checkinTime); put("cancelled", false)
            if (photoPath.isNotEmpty()) put("photoPath", photoPath)
        }
    }

    /**
     * Rebuilds the HUD for the current orientation. In landscape the score card stacks vertically
     * on the left with a horizontal 1 dp divider; in portrait it lies horizontally with a vertical
     * 1 dp × 46 dp divider. The maximum widths of the bottom bar and top HUD depend on orientation
     * and tablet size.
     */
    private fun applyResponsiveLayout() {
        val metrics = ResponsiveUi.metrics(this)
        val dp: (Int) -> Int = { value -> ResponsiveUi.dp(this, value) }

        val cs = ConstraintSet().apply { clone(binding.ropeRootLayout) }
        val dividerLp = binding.scoreDivider.layoutParams as LinearLayout.LayoutParams

        val bottomBarMaxDp: Int
        if (metrics.isLandscape) {
            cs.clear(id.scoreCard, ConstraintSet.END)
            cs.connect(id.scoreCard, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, dp(14))
            cs.connect(id.scoreCard, ConstraintSet.TOP, id.topHud, ConstraintSet.BOTTOM, dp(12))
            binding.scoreCard.orientation = LinearLayout.VERTICAL
            binding.scoreCountPane.setPadding(0, 0, 0, 0)
            binding.scoreTimerPane.setPadding(0, 0, 0, 0)
            dividerLp.width = LinearLayout.LayoutParams.MATCH_PARENT
            dividerLp.height = dp(1)
            dividerLp.topMargin = dp(8)
            dividerLp.bottomMargin = dp(8)
            // The bottom bar's maximum width in landscape is 460 dp on tablets and 420 dp
            // otherwise; portrait uses 560 and 1200.
            bottomBarMaxDp = if (metrics.isTablet) 460 else 420
        } else {
            cs.connect(id.scoreCard, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            cs.connect(id.scoreCard, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            cs.connect(id.scoreCard, ConstraintSet.TOP, id.topHud, ConstraintSet.BOTTOM, dp(10))
            binding.scoreCard.orientation = LinearLayout.HORIZONTAL
            binding.scoreCountPane.setPadding(0, 0, dp(18), 0)
            binding.scoreTimerPane.setPadding(dp(18), 0, 0, 0)
            dividerLp.width = dp(1)
            dividerLp.height = dp(46)
            dividerLp.topMargin = 0
            dividerLp.bottomMargin = 0
            bottomBarMaxDp = if (metrics.isTablet) 560 else 1200
        }
        cs.constrainMaxWidth(id.bottomBar, dp(bottomBarMaxDp))
        cs.constrainMaxWidth(id.topHud, dp(if (metrics.isTablet) 1140 else 1200))

        // The divider's layout params are assigned back so the edited margins and sizes take
        // effect.
        binding.scoreDivider.layoutParams = dividerLp
        cs.applyTo(binding.ropeRootLayout)
        binding.ropeRootLayout.setConstraintSet(null)
        binding.ropeRootLayout.requestLayout()
        // The settlement layout is re-applied too, so an open settlement overlay also follows the
        // rotation.
        applySettlementResponsiveLayout(metrics)
    }

    /**
     * Lays out the settlement overlay from a spec computed for the current metrics. In
     * side-floating mode the top pill and the metrics stack vertically, the title may use 2 lines
     * and the card sits to the side. Otherwise the pill is a single row whose text column takes
     * the remaining width, with a one-line title, and the card runs along the bottom.
     */
    private fun applySettlementResponsiveLayout(metrics: ResponsiveUi.Metrics) {
        val dp: (Int) -> Int = { value -> ResponsiveUi.dp(this, value) }
        val spec = RopeSettlementLayout.computeUiSpec(metrics)
        // Called before settlement exists too; settlementPreviewBmp is then null, which gives
        // CENTER_CROP.
        updateSettlementPhotoScaleType(metrics)

        val cs = ConstraintSet().apply { clone(binding.settlementOverlay) }
        val topTextLp = binding.settlementTopTextCol.layoutParams as LinearLayout.LayoutParams
        val taskTagLp = binding.tvSettleRecordTag.layoutParams as LinearLayout.LayoutParams
        val metaColLp = binding.settlementMetaCol.layoutParams as LinearLayout.LayoutParams

        if (spec.isSideFloating) {
            val sideMargin = dp(14)
            cs.clear(id.settlementTopPill, ConstraintSet.BOTTOM)
            cs.connect(id.settlementTopPill, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, sideMargin)
            cs.connect(id.settlementTopPill, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, sideMargin)
            cs.connect(id.settlementTopPill, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, sideMargin)
            cs.setHorizontalBias(id.settlementTopPill, 0f)
            cs.constrainWidth(id.settlementTopPill, ConstraintSet.MATCH_CONSTRAINT)
            cs.constrainMaxWidth(id.settlementTopPill, dp(spec.topPillMaxWidthDp))

            binding.settlementTopPill.orientation = LinearLayout.VERTICAL
            binding.settlementTopPill.gravity = Gravity.START

            topTextLp.width = LinearLayout.LayoutParams.MATCH_PARENT
            topTextLp.weight = 0f
            binding.tvSettleTask.maxLines = 2
            taskTagLp.marginStart = 0
            taskTagLp.topMargin = dp(6)

            cs.connect(id.settlementBottomCard, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, sideMargin)
            cs.connect(id.settlementBottomCard, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, sideMargin)
            cs.connect(id.settlementBottomCard, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, sideMargin)
            cs.connect(id.settlementBottomCard, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, sideMargin)
            cs.setHorizontalBias(id.settlementBottomCard, 1f)
            cs.setVerticalBias(id.settlementBottomCard, 0.90f)
            cs.constrainWidth(id.settlementBottomCard, ConstraintSet.MATCH_CONSTRAINT)
            cs.constrainMaxWidth(id.settlementBottomCard, dp(spec.sideCardWidthDp))

            binding.settlementMetricsRow.orientation = LinearLayout.VERTICAL
            binding.settlementMetricsRow.gravity = Gravity.START
            metaColLp.width = LinearLayout.LayoutParams.MATCH_PARENT
            metaColLp.weight = 0f
            metaColLp.marginStart = 0
            metaColLp.topMargin = dp(4)
        } else {
            val sideMargin = dp(12)
            cs.clear(id.settlementTopPill, ConstraintSet.BOTTOM)
            cs.connect(id.settlementTopPill, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, sideMargin)
            cs.connect(id.settlementTopPill, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, sideMargin)
            cs.connect(id.settlementTopPill, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dp(10))
            cs.setHorizontalBias(id.settlementTopPill, 0.5f)
            cs.constrainWidth(id.settlementTopPill, ConstraintSet.MATCH_CONSTRAINT)
            cs.constrainMaxWidth(id.settlementTopPill, dp(spec.topPillMaxWidthDp))

            binding.settlementTopPill.orientation = LinearLayout.HORIZONTAL
            binding.settlementTopPill.gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 makes the text column take whatever width the record tag
            // leaves in the row.
            topTextLp.width = 0
            topTextLp.weight = 1f
            binding.tvSettleTask.maxLines = 1
            taskTagLp.marginStart = dp(8)
            taskTagLp.topMargin = 0

            cs.clear(id.settlementBottomCard, ConstraintSet.TOP)
            cs.connect(id.settlementBottomCard, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, sideMargin)
            cs.connect(id.settlementBottomCard, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, sideMargin)
            cs.connect(id.settlementBottomCard, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, sideMargin)
            cs.setHorizontalBias(id.settlementBottomCard, 0.5f)
            cs.constrainWidth(id.settlementBottomCard, ConstraintSet.MATCH_CONSTRAINT)
            cs.constrainMaxWidth(id.settlementBottomCard, dp(spec.sideCardWidthDp))

            binding.settlementMetricsRow.orientation = LinearLayout.HORIZONTAL
            binding.settlementMetricsRow.gravity = Gravity.CENTER_VERTICAL
            metaColLp.width = 0
            metaColLp.weight = 1f
            metaColLp.marginStart = dp(14)
            metaColLp.topMargin = 0
        }

        binding.settlementTopTextCol.layoutParams = topTextLp
        binding.tvSettleRecordTag.layoutParams = taskTagLp
        binding.settlementMetaCol.layoutParams = metaColLp
        binding.tvSettleCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.countTextSizeSp)
        binding.btnConfirmSettlement.setTextSize(TypedValue.COMPLEX_UNIT_SP, spec.buttonTextSizeSp)
        // The backgrounds are created again on each call, so density changes after rotation are
        // picked up.
        binding.settlementTopPill.background = makeSettlementCardBg("#CC141E2E", "#4494A3B8", 14f)
        binding.settlementBottomCard.background = makeSettlementCardBg("#DE141E2E", "#6694A3B8", 18f)
        cs.applyTo(binding.settlementOverlay)
        binding.settlementOverlay.setConstraintSet(null)
        binding.settlementOverlay.requestLayout()
    }

    /**
     * Uses FIT_CENTER when the photo's orientation disagrees with the screen's, so nothing is
     * cropped away; a 480×640 photo on a landscape screen fits, the same photo in portrait crops,
     * and a square photo always crops.
     */
    private fun updateSettlementPhotoScaleType(metrics: ResponsiveUi.Metrics) {
        val bmp = settlementPreviewBmp
        val shouldFit = when {
            bmp == null -> false
            metrics.isLandscape -> bmp.height > bmp.width
            else -> bmp.width > bmp.height
        }
        binding.ivSettlementPhoto.scaleType = if (shouldFit) {
            ImageView.ScaleType.FIT_CENTER
        } else {
            ImageView.ScaleType.CENTER_CROP
        }
    }

    /**
     * The corner radius goes from dp to pixels through the display density; 14 dp at density 3
     * becomes 42 px. The stroke is 1 dp wide.
     */
    private fun makeSettlementCardBg(
        fillColor: String,
        strokeColor: String,
        cornerDp: Float,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = cornerDp * resources.displayMetrics.density
        setColor(Color.parseColor(fillColor))
        setStroke(ResponsiveUi.dp(this@RopeJumpActivity, 1), Color.parseColor(strokeColor))
    }

    /**
     * Returns the display's Surface rotation constant (0 to 3), not degrees, and 0 when no display
     * is available. From API 30 on it reads the activity's display; before that it uses the window
     * manager's default display.
     */
    private fun currentDisplayRotation(): Int {
        val surfaceRotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.rotation ?: return 0
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay?.rotation ?: return 0
        }
        return surfaceRotation
    }

    /**
     * 把预览图缩放到目标尺寸并叠加结算信息，保存为 JPEG。
     * 返回已保存的绝对路径，失败返回空串。
     */
    private fun captureRopeSummaryPhoto(
        bitmap: Bitmap?, finalCount: Int, actualDuration: Int, checkinTime: String, isNewRecord: Boolean, newBestCount: Int,
    ): String {
        // Any exception inside, from scaling, drawing or file I/O, falls through to the
        // empty-string result.
        return try {
            val base: Bitmap
            val photoW: Int
            val photoH: Int
            if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
                // The target size comes from RopeSettlementLayout; the bitmap is reused when it
                // already has that size instead of being rescaled.
                val target = RopeSettlementLayout.computePhotoTargetSize(bitmap.width, bitmap.height)
                photoW = target.first
                photoH = target.second
                val scaled = if (photoW == bitmap.width && photoH == bitmap.height) {
                    bitmap
                } else {
                    Bitmap.createScaledBitmap(bitmap, photoW, photoH, true)
                }
                // A mutable ARGB_8888 copy is needed because a Canvas can draw only into a mutable
                // bitmap, and it also leaves the caller's bitmap untouched.
                base = scaled.copy(Bitmap.Config.ARGB_8888, true)
            } else {
                // Without a usable preview, the summary is drawn on a 720×960 solid background,
                // the same fallback size as the settlement screen.
                photoW = 720
                photoH = 960
                base = Bitmap.createBitmap(photoW, photoH, Bitmap.Config.ARGB_8888)
                Canvas(base).drawColor(Color.parseColor("#1A2332"))
            }
            val canvas = Canvas(base)
            // The overlay spec picks side-floating or portrait drawing, and its scale multiplies
            // every size and offset below.
            val spec = RopeSettlementLayout.computePhotoOverlaySpec(photoW, photoH)
            val s = spec.scale

            val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#D4141E2E"); style = Paint.Style.FILL
            }
            val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isNewRecord) Color.parseColor("#B8FFD166") else Color.parseColor("#6694A3B8")
                style = Paint.Style.STROKE; strokeWidth = 2.5f * s
            }

            val namePart = if (!childName.isBlank()) " · $childName" else ""
            val title = "🪢 $taskLabel$namePart"
            val bestLine = if (isNewRecord) {
                if (prevBestCount > 0) "🎆 打破纪录！最高：$newBestCount 个（原 $prevBestCount）"
                else "🎆 新最高纪录：$newBestCount 个！"
            } else "🏆 历史最高纪录：$newBestCount 个"
            if (spec.isSideFloating) {
                drawSideFloatingSummaryOverlays(
                    canvas, spec, cardBgPaint, accentPaint,
                    title, checkinTime, finalCount, actualDuration, isNewRecord, bestLine,
                )
            } else {
                drawPortraitSummaryOverlays(
                    canvas, spec, cardBgPaint, accentPaint,
                    title, checkinTime, finalCount, actualDuration, isNewRecord, bestLine,
                )
            }

            // A millisecond timestamp keeps each snapshot's file name distinct inside cacheDir.
            val file = File(cacheDir, "rope_snap_${System.currentTimeMillis()}.jpg")
            // JPEG quality 82; base is recycled once written, which is safe because it is this
            // method's own copy.
            file.outputStream().use { base.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            base.recycle()
            file.absolutePath
        } catch (_: Exception) { "" }
    }

    /**
     * Portrait summary: a single-row pill at the top holds the title on the left and the time on
     * the right, and a fixed-height result card sits at the bottom.
     */
    private fun drawPortraitSummaryOverlays(
        canvas: Canvas,
        spec: RopeSettlementLayout.PhotoOverlaySpec,
        cardBgPaint: Paint,
        accentPaint: Paint,
        title: String,
        checkinTime: String,
        finalCount: Int,
        actualDuration: Int,
        isNewRecord: Boolean,
        bestLine: String,
    ) {
        val s = spec.scale
        val pad = spec.pad

        val pillRect = spec.topPillBox.toRectF()
        val pillRadius = 16f * s
        canvas.drawRoundRect(pillRect, pillRadius, pillRadius, cardBgPaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFFFFF")
            textSize = 22f * s
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 19f * s
            textAlign = Paint.Align.RIGHT
        }
        // 标题可用宽度 = 信息条宽度 - 时间文字宽度 - 间距，至少保留 80
        val timeWidth = timePaint.measureText(checkinTime)
        // With a 600 px pill, scale 1 and a 180 px time text, the title gets 600 − 180 − 48 = 372
        // px before it is ellipsized.
        val titleText = RopeSettlementLayout.ellipsizeText(
            title,
            titlePaint,
            (pillRect.width() - timeWidth - 48f * s).coerceAtLeast(80f * s),
        )
        canvas.drawText(titleText, pillRect.left + 18f * s, pillRect.top + 40f * s, titlePaint)
        canvas.drawText(checkinTime, pillRect.right - 18f * s, pillRect.top + 39f * s, timePaint)

        // The fireworks are drawn before the result card, so the card covers any part they share.
        if (isNewRecord) FireworksView.drawCornerFireworksOnBitmap(canvas, spec.targetWidth, spec.targetHeight)

        val cardH = 148f * s
        // The card is anchored pad above the bottom, but never above the pill's bottom plus pad;
        // with height 960, scale 1 and pad 24 its top is 960 − 148 − 24 = 788.
        val cardTop = (spec.targetHeight - cardH - pad).coerceAtLeast(pillRect.bottom + pad)
        val resultCardRect = RectF(pad, cardTop, spec.targetWidth - pad, cardTop + cardH)
        canvas.drawRoundRect(resultCardRect, 20f * s, 20f * s, cardBgPaint)
        canvas.drawRoundRect(resultCardRect, 20f * s, 20f * s, accentPaint)

        val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFD166"); textSize = 46f * s
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F8FAFC"); textSize = 21f * s
        }
        val bestPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNewRecord) Color.parseColor("#FDE68A") else Color.parseColor("#BAE6FD")
            textSize = 21f * s
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The subtitle starts 18 scaled px to the right of the measured big count, so its position
        // moves with the count's width.
        canvas.drawText("$finalCount 个", resultCardRect.left + 22f * s, resultCardRect.top + 56f * s, bigPaint)
        val bigW = bigPaint.measureText("$finalCount 个")
        canvas.drawText(
            "用时 $actualDuration 秒 · 目标 $targetCount 个",
            resultCardRect.left + 22f * s + bigW + 18f * s,
            resultCardRect.top + 48f * s,
            subPaint,
        )
        canvas.drawText(bestLine, resultCardRect.left + 22f * s, resultCardRect.top + 96f * s, bestPaint)
        canvas.drawText("打卡时间：$checkinTime", resultCardRect.left + 22f * s, resultCardRect.top + 128f * s, subPaint)
    }

    /**
     * Side-floating summary: the pill stacks title and time, and the result card uses the spec's
     * side columns. The card grows by 20 scaled px for each wrapped record line, at most two
     * lines.
     */
    private fun drawSideFloatingSummaryOverlays(
        canvas: Canvas,
        spec: RopeSettlementLayout.PhotoOverlaySpec,
        cardBgPaint: Paint,
        accentPaint: Paint,
        title: String,
        checkinTime: String,
        finalCount: Int,
        actualDuration: Int,
        isNewRecord: Boolean,
        bestLine: String,
    ) {
        val s = spec.scale
        val pad = spec.pad

        val pillRect = spec.topPillBox.toRectF()
        canvas.drawRoundRect(pillRect, 14f * s, 14f * s, cardBgPaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFFFFF")
            textSize = 16.5f * s
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 13.5f * s
        }
        // Inner width is the pill minus 14 scaled px of padding on each side, with at least 60
        // scaled px.
        val pillInnerMax = (pillRect.width() - 14f * s * 2f).coerceAtLeast(60f * s)
        canvas.drawText(
            RopeSettlementLayout.ellipsizeText(title, titlePaint, pillInnerMax),
            pillRect.left + 14f * s,
            pillRect.top + 25f * s,
            titlePaint,
        )
        canvas.drawText(
            RopeSettlementLayout.ellipsizeText(checkinTime, timePaint, pillInnerMax),
            pillRect.left + 14f * s,
            pillRect.top + 47f * s,
            timePaint,
        )

        if (isNewRecord) {
            FireworksView.drawCornerFireworksOnBitmap(canvas, spec.targetWidth, spec.targetHeight)
        }

        // Wrapping and ellipsizing inside the card use its width minus 16 scaled px on each side,
        // with at least 80 scaled px.
        val cardInnerWidth = (spec.sideCardWidth - 16f * s * 2f).coerceAtLeast(80f * s)
        val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFD166"); textSize = 33f * s
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F8FAFC"); textSize = 14.5f * s
        }
        val bestPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isNewRecord) Color.parseColor("#FDE68A") else Color.parseColor("#BAE6FD")
            textSize = 14.5f * s
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bestLines = RopeSettlementLayout.wrapTextLines(bestLine, bestPaint, cardInnerWidth, 2)
        // With two record lines and scale 1 the card is 98 + 2 × 20 = 138 px tall.
        val cardH = 98f * s + bestLines.size * 20f * s
        val cardBottom = spec.targetHeight - pad
        // The bottom is anchored pad above the image edge; the top is clamped so a tall card on a
        // short image still starts at pad.
        val cardTop = (cardBottom - cardH).coerceAtLeast(pad)
        val resultCardRect = RectF(spec.sideCardLeft, cardTop, spec.sideCardRight, cardBottom)
        canvas.drawRoundRect(resultCardRect, 18f * s, 18f * s, cardBgPaint)
        canvas.drawRoundRect(resultCardRect, 18f * s, 18f * s, accentPaint)

        val contentLeft = resultCardRect.left + 16f * s
        canvas.drawText("$finalCount 个", contentLeft, resultCardRect.top + 42f * s, bigPaint)
        canvas.drawText(
            RopeSettlementLayout.ellipsizeText("用时 $actualDuration 秒 · 目标 $targetCount 个", subPaint, cardInnerWidth),
            contentLeft,
            resultCardRect.top + 70f * s,
            subPaint,
        )
        // Record lines sit 20 scaled px apart from the first baseline, matching the 20 px per line
        // added to the card height.
        bestLines.forEachIndexed { index, line ->
            canvas.drawText(line, contentLeft, resultCardRect.top + 96f * s + index * 20f * s, bestPaint)
        }
    }
// endregion

    // region ──── 退出 ────────────────────────────────────────────────────────

    fun completeSettlement() {
        // Does nothing until showSettlementScreen has built the payload.
        val payload = settlementPayload ?: return
        binding.fireworksView.stop()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_JSON, payload.toString()))
        finish()
    }

    /**
     * The cancel payload carries only taskId and cancelled, and is sent with RESULT_CANCELED.
     */
    fun finishWithCancel() {
        countDownTimer?.cancel()
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_RESULT_JSON,
            JSONObject().apply { put("taskId", taskId); put("cancelled", true) }.toString()))
        finish()
    }
// endregion

    // region ──── 工具 ────────────────────────────────────────────────────────

    private fun parseTaskExtras() {
        // A missing extra or invalid JSON becomes an empty object, so every field then takes its
        // default.
        val raw = intent.getStringExtra(EXTRA_TASK_JSON) ?: "{}"
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
        taskId      = json.optString("taskId", "")
        taskLabel   = json.optString("label", "定时跳绳挑战")
        // Out-of-range values are clamped rather than rejected: 5 seconds becomes 10, 900 becomes
        // 600, and a target of 0 becomes 1.
        durationSec = json.optInt("durationSec", 60).coerceIn(10, 600)
        targetCount = json.optInt("targetCount", 60).coerceIn(1, 500)
        childName   = json.optString("childName", "")
        // A negative previous best is treated as 0, which shows up as "no earlier record" in the
        // record wording.
        prevBestCount = json.optInt("bestCount", 0).coerceAtLeast(0)
    }
// endregion
}
