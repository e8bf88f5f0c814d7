/*
 * Plays the app's short sound effects and its spoken lines, and owns the speech fallback chain.
 * Tone effects are synthesized as PCM on a background executor, cached as WAV files and loaded
 * into a SoundPool. Speech first tries a bundled mp3 asset through MediaPlayer, then the system
 * TextToSpeech, walking through the other installed engines when one fails, and finally hands the
 * text to a listener that can route it to a cloud request. TTS state and the pending text are
 * changed on the main thread. A sequence counter lets newer requests, muting or release cancel
 * playback that is still in flight.
 */
package com.lanrarex.child

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import org.json.JSONObject

/**
 * 原生音效与语音引擎：
 * - SoundPool 播放短音效
 * - 离线合成并导出 WAV，再由 SoundPool 加载
 * - TTS 支持中文优先与引擎回退；内置 mp3 支持；支持异步云端语音回退
 */
class NativeSoundEngine(context: Context) {
    /**
     * One synthesized note. The envelope decays as exp(-decayRate * 4.5 * progress), so decayRate
     * 0.5 ends the note at about 0.105 of its starting level, and gain scales its share before
     * peak normalization.
     */
    data class ToneNote(
        val freqHz: Double,
        val durSec: Double,
        val gain: Double,
        val decayRate: Double
    )

    /**
     * The application context is kept rather than the caller's, so holding this engine does not
     * keep a short-lived context alive.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Assigned in init before any effect is loaded into it.
     */
    private val soundPool: SoundPool
    /**
     * TTS creation, init callbacks, retries and delayed re-inits are all posted here; release()
     * removes every pending callback at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so WAV generation and SoundPool loading stay off the main thread and run in
     * a fixed order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * The one MediaPlayer currently playing an mp3 asset or a cloud audio file. Each new playback
     * stops and releases the previous one first.
     */
    private var voicePlayer: MediaPlayer? = null
    /**
     * Built on first use on API 26 and newer and reused for every later focus request.
     */
    private var audioFocusReq: AudioFocusRequest? = null
    private var tts: TextToSpeech? = null

    // 本地 TTS 不可用时接收待读文本
    @Volatile
    var onDynamicTtsUnavailableListener: ((String) -> Unit)? = null

    // 云端语音回退
    private var cloudApiRef: ApiClient? = null
    /**
     * Receives a human-readable reason string whenever cloud speech cannot be requested, fetched
     * or played.
     */
    private var cloudUnavailableCallback: ((String) -> Unit)? = null
    /**
     * Generation counter. It is bumped by speak(), by muting and by each cloud request, and a
     * cloud response whose id no longer matches is dropped.
     */
    @Volatile
    private var cloudTtsSeq: Long = 0L

    /**
     * Exceptions from a player in a bad state are swallowed, so the field is cleared even when
     * stop or release throws.
     */
    private fun stopVoicePlayer() {
        try {
            voicePlayer?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {}
        voicePlayer = null
    }

    /**
     * Returns false and calls onFailure on the caller's thread when muted, released, or the file
     * is missing or empty. Otherwise it replaces any current speech with the file and returns true
     * once playback has started. Errors during playback release the player and post onFailure to
     * the main thread.
     */
    fun playAudioFile(file: File, onFailure: (() -> Unit)? = null): Boolean {
        if (muted || released || !file.exists() || file.length() == 0L) {
            onFailure?.invoke()
            return false
        }
        var player: MediaPlayer? = null
        return try {
            // Dropping the pending text stops a TTS engine that finishes initializing later from
            // speaking over this file.
            pendingTtsText = null
            pendingFallbackOnFail = false
            tts?.stop()
            stopVoicePlayer()
            requestSpeechAudioFocus()
            player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.setVolume(1f, 1f)
            // The field is cleared only if it still points to this player, so a newer player
            // started meanwhile is not lost.
            player.setOnCompletionListener(SoundCompletionListener(this, 1))
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener for the same player.
            player.setOnErrorListener { mp, _, _ ->
                runCatching { mp.release() }
                if (voicePlayer === mp) voicePlayer = null
                mainHandler.post(SoundActionRunnable(onFailure, 0))
                true
            }
            // prepare() is synchronous and blocks the calling thread. A bad or unreadable file
            // throws here and reaches the catch below.
            player.prepare()
            player.start()
            voicePlayer = player
            true
        } catch (_: Exception) {
            // Setup failures release the player and report synchronously, while playback errors
            // report through a post to the main thread.
            runCatching { player?.release() }
            onFailure?.invoke()
            false
        }
    }

    /** A finished asset mp3 or audio file player is released and forgotten if it is still current. */
    fun onVoiceCompleted(mp: MediaPlayer) {
        mp.release()
        if (voicePlayer === mp) voicePlayer = null
    }

    /** 绑定云端语音：本地 TTS 不可用时改走云端合成并播放 */
    fun bindCloudTts(api: ApiClient, onFallbackUnavailable: ((String) -> Unit)? = null) {
        // Overwrites any listener the caller set earlier. From now on, text that local TTS cannot
        // speak goes to requestCloudTtsAndPlay.
        cloudApiRef = api
        cloudUnavailableCallback = onFallbackUnavailable
        onDynamicTtsUnavailableListener = { text ->
            requestCloudTtsAndPlay(text)
        }
    }

    /**
     * Mixes the notes into one buffer and peak-normalizes it. Worked example for the jump tick
     * (0.025 s and 0.045 s with overlap 0.015): total about 0.055 s, or roughly 2425 samples. The
     * first note covers samples 0 to about 1101. The second starts at 441 (0.01 s) and runs about
     * 1984 samples, ending at the buffer end.
     */
    private fun synthToneSequence(notes: List<ToneNote>, overlapSec: Double = 0.0): ShortArray {
        // Each gap between adjacent notes shortens the total by overlapSec. One note therefore
        // gets no reduction.
        val totalSec = notes.sumOf { it.durSec } - overlapSec * maxOf(0, notes.size - 1)
        // At least one sample, even for an empty or zero-length note list.
        val total = max(1, (totalSec * SAMPLE_RATE).toInt())
        val buf = DoubleArray(total)

        var tSec = 0.0
        for (n in notes) {
            val start = (tSec * SAMPLE_RATE).toInt().coerceAtLeast(0)
            val len = max(1, (n.durSec * SAMPLE_RATE).toInt())
            for (i in 0 until len) {
                val idx = start + i
                // Rounding can make a late note overrun the buffer, and samples past the end are
                // dropped.
                if (idx >= total) break
                val time = i.toDouble() / SAMPLE_RATE
                // Goes from 0 to just under 1 across the note and drives both the tail ramp and
                // the exponential decay.
                val progress = i.toDouble() / len
                // 音头包络：前 176 个采样线性渐入
                val attack = if (i < 176) i.toDouble() / 176 else 1.0
                // 尾部按时长比例收敛
                val tailStart = 0.78
                // Over the last 22 percent of the note the level ramps linearly to zero. At
                // progress 0.89 the factor is 0.5.
                val tailFactor = if (progress > tailStart) {
                    ((1.0 - progress) / 0.22).coerceAtLeast(0.0)
                } else {
                    1.0
                }
                // The attack reaches 1.0 after 176 samples, about 4 ms at 44100 Hz. For decayRate
                // 0.4 the exponential part is exp(-1.8), about 0.165, at the end of the note.
                val env = attack * tailFactor * exp(-n.decayRate * 4.5 * progress)

                val f = n.freqHz
                // 基音叠加二、三次泛音
                val v = sin(2.0 * Math.PI * f * time) * 0.68 +
                        sin(2.0 * Math.PI * f * 2.0 * time) * 0.22 +
                        sin(2.0 * Math.PI * f * 3.0 * time) * 0.10
                // Overlapping notes add together here, so raw values can exceed 1.0 until
                // normalization below.
                buf[idx] += v * env * n.gain
            }
            // The step never drops below 10 ms, so notes do not pile onto the same start even if
            // the overlap is as long as a note.
            tSec += (n.durSec - overlapSec).coerceAtLeast(0.01)
        }

        // peak normalize with slight headroom
        var peak = 0.0
        for (i in buf.indices) peak = max(peak, abs(buf[i]))
        // Scales the loudest sample to 0.94 of full scale. A near-silent buffer is left unscaled
        // rather than divided by almost zero.
        val scale = if (peak > 1e-6) (0.94 / peak) else 1.0

        // Converts to signed 16-bit and clamps so rounding cannot wrap around.
        return ShortArray(total) { i ->
            ((buf[i] * scale) * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /**
     * Writes a 44-byte PCM header followed by little-endian samples. For 1000 samples the data
     * chunk is 2000 bytes and the RIFF size field holds 2036.
     */
    private fun writeWav16Mono(file: File, samples: ShortArray, sampleRate: Int) {
        val pcmBytes = samples.size * 2
        // The RIFF size counts everything after its own 8-byte chunk header: 36 header bytes plus
        // the data.
        val totalSize = 36 + pcmBytes
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(totalSize)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16) // PCM header size
            putShort(1) // PCM format
            putShort(1) // mono
            putInt(sampleRate)
            // Two bytes per mono 16-bit frame, so 88200 bytes per second at 44100 Hz.
            putInt(sampleRate * 2) // byte rate
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcmBytes)
        }
        val body = ByteBuffer.allocate(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).apply {
            samples.forEach { putShort(it) }
        }
        // An existing file is overwritten.
        FileOutputStream(file).use {
            it.write(header.array())
            it.write(body.array())
        }
    }

    /**
     * SoundPool sample ids are 0 until prepareAllWavEffects assigns them, and playId skips id 0.
     * They are volatile because the executor writes them and the UI side reads them.
     */
    @Volatile
    private var sfxJumpTick = 0
    @Volatile
    private var sfxPat = 0
    @Volatile
    private var sfxFeed = 0
    @Volatile
    private var sfxWin = 0
    @Volatile
    private var sfxVictoryFanfare = 0
    @Volatile
    private var sfxError = 0
    @Volatile
    private var sfxCountdown = 0
    @Volatile
    private var sfxStart = 0

    /**
     * Package of the engine that last initialized successfully. It is added to triedEngines when
     * an utterance on it fails.
     */
    private var activeEnginePkg: String? = null
    /**
     * True only after the current instance reported a successful init.
     */
    @Volatile
    private var ttsReady = false
    /**
     * Set once no engine is left to try. speak() then starts a retry instead of queuing text.
     */
    @Volatile
    private var ttsFailedAllEngines = false
    /**
     * This and the next two fields feed only getTtsDiagnostics.
     */
    @Volatile
    private var lastInitStatus: Int? = null
    @Volatile
    private var lastDefaultEngine: String = ""
    @Volatile
    private var lastDiscoveredEngines: List<String> = emptyList()
    /**
     * Limits the full restart after every engine has failed to one. retryTtsIfFailed resets it.
     */
    private var coldInitRetryCount = 0
    /**
     * Packages already tried and failed, kept in insertion order and passed to rankFallbackEngines
     * when it picks the next engine.
     */
    private val triedEngines = LinkedHashSet<String>()
    /**
     * Text to speak as soon as the next successful init finishes. It is cleared whenever other
     * playback takes over, so only the latest request survives.
     */
    @Volatile
    private var pendingTtsText: String? = null
    /**
     * Whether pending text goes to onDynamicTtsUnavailableListener if initialization ends in total
     * failure.
     */
    private var pendingFallbackOnFail = false
    /**
     * Kept so handleUtteranceFailure can speak the same text again on another engine.
     */
    private var lastSpokenCleanText: String? = null
    /**
     * Allows one engine switch per speak() call after an utterance error. speak() resets it.
     */
    private var retriedUtteranceError = false
    /**
     * Allows one re-init after speak() itself returns an error. It is reset by speak() and by a
     * successful init.
     */
    private var rebindingAfterSpeakError = false
    /**
     * Only increments, so utterance ids never repeat within this engine.
     */
    private var utteranceSeq: Long = 0L
    /**
     * Set by onStart. Once audio has started, a later error does not trigger a retry.
     */
    private var utteranceStartedForCurrent = false
    /**
     * Once true it never goes back to false. Every entry point and every delayed callback checks
     * it.
     */
    @Volatile
    private var released = false


    /**
     * Setting true cancels in-flight cloud audio, drops pending text and stops both TTS and the
     * voice player. Setting false only clears the flag and resumes nothing.
     */
    @Volatile
    @get:JvmName("isMuted")
    var muted: Boolean = false
        set(value) {
            field = value
            if (value) {
                cloudTtsSeq += 1
                pendingTtsText = null
                pendingFallbackOnFail = false
                tts?.stop()
                stopVoicePlayer()
            }
        }

    /**
     * At most 6 effects can sound at once. Effect generation is queued on the executor while TTS
     * initialization starts straight away, or is posted when the constructor runs off the main
     * thread.
     */
    init {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(attrs)
            .build()
        ioExecutor.execute(SoundEngineTask(this, 0))
        initTtsEngine(null, true)
    }

    /**
     * Reuses cached WAVs from the cache directory. A file shorter than 64 bytes holds no more than
     * the 44-byte header plus ten samples, so it is treated as incomplete and regenerated.
     */
    fun prepareAllWavEffects() {
        val dir = File(appContext.cacheDir, "gb_sfx_v2")
        dir.mkdirs()
        fun loadOrGen(name: String, gen: () -> ShortArray): Int {
            val f = File(dir, "$name.wav")
            if (!f.exists() || f.length() < 64) {
                writeWav16Mono(f, gen(), SAMPLE_RATE)
            }
            // load() returns the id right away with priority 1. Decoding continues inside
            // SoundPool.
            return soundPool.load(f.absolutePath, 1)
        }

        sfxJumpTick = loadOrGen("jump_tick") {
            synthToneSequence(
                listOf(
                    ToneNote(1174.66, 0.025, 0.95, 1.0),
                    ToneNote(1760.0, 0.045, 0.85, 0.6)
                ),
                overlapSec = 0.015
            )
        }
        // A single note, so no overlap applies: 0.110 s gives about 4851 samples.
        sfxCountdown = loadOrGen("countdown") {
            synthToneSequence(
                listOf(ToneNote(987.77, 0.110, 0.95, 0.45)) // B5 滴答
            )
        }
        sfxStart = loadOrGen("start") {
            synthToneSequence(
                listOf(
                    ToneNote(783.99, 0.075, 0.90, 0.40),  // G5
                    ToneNote(1046.50, 0.075, 0.92, 0.40), // C6
                    ToneNote(1567.98, 0.160, 0.96, 0.50), // G6
                ),
                overlapSec = 0.010
            )
        }
        sfxFeed = loadOrGen("feed") {
            synthToneSequence(
                listOf(
                    ToneNote(659.25, 0.085, 0.92, 0.45),
                    ToneNote(880.0, 0.095, 0.94, 0.45),
                    ToneNote(1318.51, 0.140, 0.90, 0.55)
                ),
                overlapSec = 0.015
            )
        }
        sfxPat = loadOrGen("pat") {
            synthToneSequence(
                listOf(
                    ToneNote(587.33, 0.070, 0.88, 0.50),
                    ToneNote(880.00, 0.090, 0.90, 0.55)
                ),
                overlapSec = 0.015
            )
        }
        // Four notes total 0.51 s minus three overlaps of 0.015 s, about 0.465 s or roughly 20500
        // samples.
        sfxWin = loadOrGen("win") {
            synthToneSequence(
                listOf(
                    ToneNote(523.25, 0.090, 0.90, 0.40),
                    ToneNote(659.25, 0.090, 0.92, 0.40),
                    ToneNote(783.99, 0.090, 0.94, 0.40),
                    ToneNote(1046.50, 0.240, 0.96, 0.50)
                ),
                overlapSec = 0.015
            )
        }
        // 成长里程碑/升级欢呼：多音号角式旋律
        sfxVictoryFanfare = loadOrGen("victory_fanfare") {
            // Six notes with five 0.012 s overlaps, about 0.765 s. playVictoryFanfare falls back
            // to the win effect while this id is still 0.
            synthToneSequence(
                listOf(
                    ToneNote(523.25, 0.085, 0.92, 0.38),
                    ToneNote(659.25, 0.085, 0.93, 0.38),
                    ToneNote(783.99, 0.085, 0.94, 0.38),
                    ToneNote(1046.50, 0.140, 0.98, 0.42),
                    ToneNote(783.99, 0.090, 0.92, 0.38),
                    ToneNote(1046.50, 0.340, 1.00, 0.50)
                ),
                overlapSec = 0.012
            )
        }
        // The same synthesis at lower pitches. Normalization still brings the peak to 0.94, so
        // loudness comes from the play volume of 0.9.
        sfxError = loadOrGen("error") {
            synthToneSequence(
                listOf(
                    ToneNote(311.13, 0.080, 0.80, 0.40), // Eb4
                    ToneNote(233.08, 0.120, 0.80, 0.40)  // Bb3
                ),
                overlapSec = 0.010
            )
        }
    }

    /**
     * setLanguage returns a non-negative code on success and a negative one for missing data or an
     * unsupported language; a thrown exception is counted as LANG_NOT_SUPPORTED. The first locale
     * accepted wins. Otherwise the best Chinese voice is tried, and failing that the device default
     * locale is set and false is returned.
     */
    private fun configureChineseLanguageAndVoice(tts: TextToSpeech): Boolean {
        // 优先 zh-CN；失败则退到通用 zh；再尝试挑选最优中文音色。
        val primary = listOf(Locale.SIMPLIFIED_CHINESE, Locale.forLanguageTag("zh-CN"), Locale.CHINESE, Locale.TRADITIONAL_CHINESE)
        primary.forEach { loc ->
            val r = runCatching { tts.setLanguage(loc) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
            if (r >= 0) return true
        }
        // 再尝试：从可用音色里找中文（优先 zh-CN、离线、质量高）
        val voice = runCatching {
            tts.voices.orEmpty()
                .filter { v ->
                    val lang = v.locale?.language.orEmpty()
                    // Matches both the generic zh code and cmn, since a voice may report either
                    // one.
                    lang.equals("zh", ignoreCase = true) || lang.equals("cmn", ignoreCase = true)
                }
                .sortedWith(
                    compareBy<Voice>(
                        { if (it.locale?.country == "CN") 0 else 1 },
                        { if (it.isNetworkConnectionRequired) 1 else 0 },
                        { -it.quality }
                    )
                )
                .firstOrNull()
        }.getOrNull()
        // Voices are ordered mainland China first, offline before network-only, then higher
        // quality first.
        if (voice != null && runCatching { tts.setVoice(voice) }.getOrDefault(TextToSpeech.ERROR) == TextToSpeech.SUCCESS) {
            return true
        }
        // 最后兜底
        runCatching { tts.setLanguage(Locale.getDefault()) }
        return false
    }

    /**
     * Combines engines reported by the instance with packages that answer the TTS service intent.
     * Duplicates are removed in first-seen order. Each source is wrapped separately, so one that
     * fails still leaves the other's results, and a null instance uses only the package manager.
     */
    private fun discoverInstalledEnginePackages(tts: TextToSpeech?): List<String> {
        val out = mutableListOf<String>()
        runCatching {
            tts?.engines?.mapNotNull { it.name }?.let { out += it }
        }
        runCatching {
            val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
            appContext.packageManager.queryIntentServices(intent, 0)
                .mapNotNull { it.serviceInfo?.packageName }
                .filter { it.isNotBlank() }
                .let { out += it }
        }
        return out.distinct()
    }

    /**
     * Always runs on the main thread and reposts itself otherwise. Any existing instance is shut
     * down first. When there was one, creation waits 250 ms, and released is checked again when
     * the delayed runnable fires.
     */
    fun initTtsEngine(enginePackage: String?, allowFallback: Boolean) {
        if (released) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(SoundPlayRunnable(this, enginePackage, allowFallback, 0))
            return
        }
        val hadOld = tts != null
        shutdownTtsInstanceOnly()
        ttsReady = false
        val create = fun() {
            if (released) return
            createTtsInstanceInternal(enginePackage, allowFallback)
        }
        if (hadOld) {
            mainHandler.postDelayed(SoundActionRunnable(create, 1), 250L)
        } else {
            create()
        }
    }

    /**
     * Creates a TextToSpeech bound to the given package, or the default engine when it is blank.
     * Success or failure arrives in onInit, which decides whether to fall back, retry, give up or
     * speak the pending text.
     */
    private fun createTtsInstanceInternal(enginePackage: String?, allowFallback: Boolean) {
        if (released) return
        val created = arrayOfNulls<TextToSpeech>(1)
        // The body is posted to the main thread, so by the time it runs, both created and tts have
        // been assigned, even if the engine calls back straight away.
        val onInit = TextToSpeech.OnInitListener { st ->
            mainHandler.post(SpeechTask(this, created, enginePackage, allowFallback, st))
        }
        // Constructor exceptions become null and take the same path as an engine that cannot be
        // created.
        created[0] = if (!enginePackage.isNullOrBlank()) {
            runCatching { TextToSpeech(appContext, onInit, enginePackage) }.getOrNull()
        } else {
            runCatching { TextToSpeech(appContext, onInit) }.getOrNull()
        }
        // Creation itself failed, so no onInit will arrive. The next ranked engine is scheduled
        // after 250 ms, or the pending text is passed on.
        if (created[0] == null) {
            lastInitStatus = TextToSpeech.ERROR
            if (!enginePackage.isNullOrBlank()) triedEngines.add(enginePackage)
            val discovered = discoverInstalledEnginePackages(null)
            if (discovered.isNotEmpty()) lastDiscoveredEngines = discovered
            val next = if (allowFallback) TtsTextHelper.rankFallbackEngines(discovered, triedEngines).firstOrNull() else null
            if (next != null) {
                scheduleTtsInit(next, allowFallback = true, delayMs = 250L)
                return
            }
            ttsFailedAllEngines = true
            ttsReady = false
            val toSpeak = pendingTtsText
            val cloudOnFail = pendingFallbackOnFail
            pendingTtsText = null
            pendingFallbackOnFail = false
            if (cloudOnFail && !toSpeak.isNullOrBlank() && !muted) {
                mainHandler.post(DispatchRunnable(this, 7, toSpeak))
            }
            return
        }
        // Stored only on success. onInit compares its instance against this field.
        tts = created[0]
    }

    /**
     * The onInit outcome, on the main thread: created[0] is the instance it belongs to.
     */
    fun runTtsInitCallback(created: Array<TextToSpeech?>, enginePackage: String?, allowFallback: Boolean, st: Int) {
        val inst = created[0]
        if (inst == null) return
        // Only the instance currently stored in tts may change state. A callback from a
        // replaced instance just shuts that instance down.
        if (released || tts !== inst) {
            // 已释放或旧实例的晚到回调：关闭该实例，不改动状态
            runCatching { inst.stop(); inst.shutdown() }
            return
        }
        val discovered = discoverInstalledEnginePackages(inst)
        val defPkg = runCatching { inst.defaultEngine }.getOrNull().orEmpty()
        // The requested package, or the default engine when none was given. This is the
        // name recorded as tried on failure.
        val pkgForTry = enginePackage?.takeIf { it.isNotBlank() } ?: defPkg
        lastInitStatus = st
        if (defPkg.isNotBlank()) lastDefaultEngine = defPkg
        if (discovered.isNotEmpty()) lastDiscoveredEngines = discovered
        if (st != TextToSpeech.SUCCESS) {
            if (pkgForTry.isNotBlank()) triedEngines.add(pkgForTry)
            // Without allowFallback no other engine is tried, and the failure goes
            // straight to the cold retry.
            val next = if (allowFallback) TtsTextHelper.rankFallbackEngines(discovered, triedEngines).firstOrNull() else null
            if (next != null) {
                // 换引擎前停止旧实例
                initTtsEngine(next, allowFallback = true)
                return
            }
            // 所有引擎都失败：清空已试列表，延迟重试一次
            if (coldInitRetryCount < 1) {
                coldInitRetryCount++
                triedEngines.clear()
                scheduleTtsInit(null, allowFallback = true, delayMs = 1000L)
                return
            }
            ttsFailedAllEngines = true
            ttsReady = false
            val toSpeak = pendingTtsText
            val cloudOnFail = pendingFallbackOnFail
            pendingTtsText = null
            pendingFallbackOnFail = false
            // Pending text is handed over only if the caller asked for fallback and the
            // engine is not muted.
            if (cloudOnFail && !toSpeak.isNullOrBlank() && !muted) {
                // 本地 TTS 完全不可用：把待读文本交给上层回调
                onDynamicTtsUnavailableListener?.invoke(toSpeak)
            }
            return
        }
        // The result is ignored. An engine without Chinese still counts as ready and
        // speaks in the default locale.
        configureChineseLanguageAndVoice(inst)
        activeEnginePkg = pkgForTry.takeIf { it.isNotBlank() }
        ttsFailedAllEngines = false
        ttsReady = true
        rebindingAfterSpeakError = false
        applySpeechSettings(inst)
        val savedPending = pendingTtsText
        val cloudOnFail = pendingFallbackOnFail
        pendingTtsText = null
        pendingFallbackOnFail = false
        if (!muted && !savedPending.isNullOrBlank()) {
            // Flushes so the deferred text replaces anything queued meanwhile. A false
            // result leads to the fallback listener only if fallback was requested.
            val ok = speakTtsNow(savedPending, flushQueue = true)
            if (!ok && cloudOnFail) {
                onDynamicTtsUnavailableListener?.invoke(savedPending)
            }
        }
    }

    /**
     * Pitch and rate are both 1.10, 10 percent above the normal 1.0. Everything sits in one
     * runCatching, so a setter that throws skips the steps after it, including the progress
     * listener.
     */
    private fun applySpeechSettings(tts: TextToSpeech) {
        runCatching {
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            tts.setPitch(1.10f)
            tts.setSpeechRate(1.10f)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    // Marks that audio actually started for the current text, which stops retries
                    // for it.
                    utteranceStartedForCurrent = true
                }

                override fun onDone(utteranceId: String?) {}

                @Suppress("DEPRECATION")
                override fun onError(utteranceId: String?) {
                    handleUtteranceFailure()
                }

                // Both error overloads lead to the same handler, whichever one the engine calls.
                override fun onError(utteranceId: String?, errorCode: Int) {
                    handleUtteranceFailure()
                }
            })
        }
    }

    /** 朗读出错且尚未开始播放时：换下一个引擎重试一次，没有可用引擎则交给上层回调 */
    private fun handleUtteranceFailure() {
        // Progress callbacks can come on other threads, so the work is posted to the main thread.
        // It retries only once per speak(), only before audio started, and only when there is text
        // to repeat.
        mainHandler.post(SoundEngineTask(this, 1))
    }

    fun retryUtteranceOnNextEngine() {
        if (released || muted) return
        if (retriedUtteranceError) return
        if (utteranceStartedForCurrent) return
        val t = lastSpokenCleanText ?: return
        retriedUtteranceError = true
        // Marks the failing engine as tried so ranking skips it.
        activeEnginePkg?.takeIf { it.isNotBlank() }?.let { triedEngines.add(it) }
        val discovered = discoverInstalledEnginePackages(tts)
        if (discovered.isNotEmpty()) lastDiscoveredEngines = discovered
        val next = TtsTextHelper.rankFallbackEngines(discovered, triedEngines).firstOrNull()
        // No engine is left. The state is marked failed and the text goes to the listener,
        // which after bindCloudTts is the cloud path.
        if (next == null) {
            ttsFailedAllEngines = true
            ttsReady = false
            onDynamicTtsUnavailableListener?.invoke(t)
            return
        }
        // Re-initializing on the next engine speaks this text once init succeeds, with
        // fallback enabled if that also fails.
        pendingTtsText = t
        pendingFallbackOnFail = true
        initTtsEngine(next, allowFallback = true)
    }

    /**
     * Clears the field before shutting down, so a late onInit from the old instance fails the
     * identity check. The readiness flags are left to the caller.
     */
    private fun shutdownTtsInstanceOnly() {
        val t = tts
        tts = null
        if (t != null) {
            runCatching {
                t.stop()
                t.shutdown()
            }
        }
    }

    /**
     * Posts a delayed init, checking released both when scheduling and when the post fires.
     */
    private fun scheduleTtsInit(enginePackage: String?, allowFallback: Boolean, delayMs: Long) {
        if (released) return
        mainHandler.postDelayed(SoundPlayRunnable(this, enginePackage, allowFallback, 1), delayMs)
    }

    /**
     * Each effect plays at its own fixed volume on both channels.
     */
    fun playStart() = playId(sfxStart, 1f)

    fun playJumpTick() = playId(sfxJumpTick, 1f)

    fun playCountdown() = playId(sfxCountdown, 1f)

    fun playFeed() = playId(sfxFeed, 1f)

    fun playPat() = playId(sfxPat, 0.95f)

    fun playWin() = playId(sfxWin, 1f)

    /** 成长阶段胜利 / 升级庆贺专用；未加载时退回 [playWin] 的音效。 */
    fun playVictoryFanfare() = playId(if (sfxVictoryFanfare != 0) sfxVictoryFanfare else sfxWin, 1f)

    fun playError() = playId(sfxError, 0.9f)

    /**
     * 读取系统媒体音量是否为 0（静音/静默）。
     */
    fun isMediaVolumeZero(): Boolean {
        // Reads the media stream volume, the same stream that speech parameters request.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0
    }

    /** TTS 是否可用（引擎已成功初始化）。 */
    val isTtsAvailable: Boolean
        get() = !ttsFailedAllEngines && ttsReady

    /**
     * Priority 1, no loop, normal rate. Muting and unloaded ids return silently.
     */
    private fun playId(id: Int, volume: Float) {
        if (muted || id == 0) return
        soundPool.play(id, volume, volume, 1, 0, 1f)
    }

    /**
     * Returns true when speech was queued, deferred to the main thread, or handed to a re-init.
     * Returns false when nothing will be spoken. From other threads it reposts and returns true
     * without knowing the outcome.
     */
    fun speakTtsNow(text: String, flushQueue: Boolean): Boolean {
        if (released || muted) return false
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(SoundPlayRunnable(this, text, flushQueue, 2))
            return true
        }
        val eng = tts
        // No instance: the text is stored and an init started. Fallback-on-fail is not set here,
        // so a total failure drops this text silently.
        if (eng == null) {
            pendingTtsText = text
            initTtsEngine(null, allowFallback = true)
            return true
        }
        if (flushQueue) {
            // 打断内置语音
            stopVoicePlayer()
            runCatching { eng.stop() }
        }
        requestSpeechAudioFocus()
        // Remembered for handleUtteranceFailure, and the started flag is reset so a failure can
        // trigger a retry.
        lastSpokenCleanText = text
        utteranceStartedForCurrent = false
        val chunks = TtsTextHelper.splitIntoChunks(text, 120)
        // With an empty chunk list nothing is queued and false is returned, after any earlier
        // speech was already stopped.
        if (chunks.isEmpty()) return false
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
        }
        for (i in chunks.indices) {
            // Only the first chunk of a flushing call clears the queue. Later chunks append in
            // order.
            val mode = if (flushQueue && i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            val id = "gb_${++utteranceSeq}"
            val r = runCatching { eng.speak(chunks[i], mode, params, id) }.getOrDefault(TextToSpeech.ERROR)
            // On the first error since the last speak() or successful init, the engine is rebuilt
            // and the text kept pending; a repeat error returns false.
            if (r != TextToSpeech.SUCCESS) {
                if (!rebindingAfterSpeakError) {
                    rebindingAfterSpeakError = true
                    pendingTtsText = text
                    pendingFallbackOnFail = true
                    initTtsEngine(null, allowFallback = true)
                    return true
                }
                return false
            }
        }
        return true
    }

    /**
     * Transient focus that lets other audio duck, requested before every voice playback.
     * Exceptions are swallowed.
     */
    private fun requestSpeechAudioFocus() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = audioFocusReq ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .build()
                    .also { audioFocusReq = it }
                audioManager.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            }
        }
    }

    /** 所有引擎都已失败时：清除失败标记并尝试重新初始化 TTS */
    fun retryTtsIfFailed() {
        // Does nothing unless every engine has failed. It clears the tried list, the cold-retry
        // count and any pending text, then starts a fresh init.
        if (released) return
        if (!ttsFailedAllEngines) return
        triedEngines.clear()
        coldInitRetryCount = 0
        ttsFailedAllEngines = false
        pendingTtsText = null
        pendingFallbackOnFail = false
        initTtsEngine(null, allowFallback = true)
    }

    /**
     * Returns true when an mp3 started, TTS queued, or the text was kept for an engine still
     * initializing. Bumping cloudTtsSeq first drops any cloud audio still in flight.
     */
    fun speak(text: String, flushQueue: Boolean = true, allowBuiltInVoice: Boolean = true): Boolean {
        if (muted || text.isBlank() || released) return false
        cloudTtsSeq += 1
        retriedUtteranceError = false
        rebindingAfterSpeakError = false

        // 内置语句优先播放 assets 中的 mp3，播放失败再走 TTS
        val builtInFile = if (allowBuiltInVoice) resolveBuiltInVoice(text) else null
        // If the asset fails to play, the text continues to TTS.
        if (builtInFile != null && playBuiltInVoice(builtInFile)) {
            return true
        }

        val clean = TtsTextHelper.sanitizeForTts(text)
        if (clean.isBlank()) return false
        // Without a flush the mp3 keeps playing while TTS queues.
        if (flushQueue) stopVoicePlayer()

        // 所有引擎都已失败：触发重试，本次不朗读
        if (ttsFailedAllEngines) {
            // The retry clears pending text, so this text is not spoken even when the retry
            // succeeds.
            retryTtsIfFailed()
            return false
        }
        val engineReady = ttsReady && tts != null
        if (!engineReady) {
            // Replaces any earlier deferred text, with fallback enabled.
            pendingTtsText = clean
            pendingFallbackOnFail = true
            // 引擎尚未就绪：先记下文本，初始化完成后再朗读
            return true
        }
        return speakTtsNow(clean, flushQueue)
    }

    /**
     * 动态、变化文字：跳过内置 mp3，直接走 TTS。
     */
    fun speakDynamic(text: String, flushQueue: Boolean = true): Boolean = speak(text, flushQueue, allowBuiltInVoice = false)

    /** 先本地朗读；失败时改走云端语音。 */
    fun speakWithCloudFallback(
        text: String,
        allowBuiltInVoice: Boolean = false,
        flushQueue: Boolean = true
    ): Boolean {
        // The cloud is asked only when speak() returns false. Deferred text returns true here and
        // reaches the cloud only through the listener.
        if (muted || released || text.isBlank()) return false
        if (speak(text, flushQueue = flushQueue, allowBuiltInVoice = allowBuiltInVoice)) return true
        val clean = TtsTextHelper.sanitizeForTts(text)
        if (clean.isBlank()) return false
        return requestCloudTtsAndPlay(clean)
    }

    private fun resolveBuiltInVoice(rawText: String): String? {
        val text = rawText.trim()
        // A bare number maps to a number clip when it is 1 to 3, or a multiple of 10 from 10 to
        // 150: "40" gives num_40.mp3, while "45" falls through to the phrase checks.
        val amountOnly = Regex("""^(\d+)$""").matchEntire(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (amountOnly != null && (amountOnly in 1..3 || (amountOnly in 10..150 && amountOnly % 10 == 0))) {
            return "num_${amountOnly}.mp3"
        }
        // The first matching branch wins, so order matters: text that contains both 已达标 and 挑战成功
        // gets rope_pass.mp3.
        return when {
            text == "嘿嘿，摸头好舒服呀！" -> "pat_0.mp3"
            text == "今天也要元气满满哦~" -> "pat_1.mp3"
            text == "你真棒，我会一直陪着你的！" -> "pat_2.mp3"
            text == "完成任务就能喂我吃零食啦！" -> "pat_3.mp3"
            text == "一起加油向下一阶进化吧！" -> "pat_4.mp3"
            text == GrowthMeta.LEVELS[0].talk -> "lv_0.mp3"
            text == GrowthMeta.LEVELS[1].talk -> "lv_1.mp3"
            text == GrowthMeta.LEVELS[2].talk -> "lv_2.mp3"
            text == GrowthMeta.LEVELS[3].talk -> "lv_3.mp3"
            text == GrowthMeta.LEVELS[4].talk -> "lv_4.mp3"
            text == GrowthMeta.LEVELS[5].talk -> "lv_5.mp3"
            text.startsWith("呼呼……") && text.contains("没见到你了") -> "sleep.mp3"
            text.endsWith("就能恢复活力！") && text.contains("有点虚弱了") -> "weak.mp3"
            text.endsWith("就能康复！") && text.contains("生病了") -> "sick.mp3"
            text == "开始专注，加油" -> "focus_start.mp3"
            text == "太棒了，专注挑战完成！" -> "focus_win.mp3"
            text == "太棒了，拖延怪被击败啦！" -> "adv_win.mp3"
            text.startsWith("太棒了，") && text.contains("进化成") -> "evolve.mp3"
            text.contains("领养了新伙伴") -> "adopt.mp3"
            text == "开始" -> "rope_start.mp3"
            text.contains("已达标") -> "rope_pass.mp3"
            text.contains("最后十秒") -> "rope_last10.mp3"
            text.contains("挑战成功") -> "rope_win.mp3"
            text.startsWith("时间到") -> "rope_timeout.mp3"
            else -> null
        }
    }

    /**
     * Plays voices/<fileName> from assets and returns false on any exception so the caller can
     * fall back to TTS. The descriptor can be closed once setDataSource has returned.
     */
    private fun playBuiltInVoice(fileName: String): Boolean {
        return try {
            pendingTtsText = null
            tts?.stop()
            stopVoicePlayer()
            val afd = appContext.assets.openFd("voices/$fileName")
            val player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                setVolume(1f, 1f)
                setOnCompletionListener(SoundCompletionListener(this@NativeSoundEngine, 0))
                prepare()
                start()
            }
            voicePlayer = player
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Sets released first, so callbacks already running return early, then removes queued posts
     * and frees the player, pool, TTS instance and executor. Nothing can be played afterwards.
     */
    fun release() {
        released = true
        pendingTtsText = null
        mainHandler.removeCallbacksAndMessages(null)
        stopVoicePlayer()
        soundPool.release()
        shutdownTtsInstanceOnly()
        ioExecutor.shutdownNow()
    }

    /** TTS 引擎诊断串。 */
    fun getTtsDiagnostics(): String {
        // Before any init is recorded this returns "status=-99,def=none,engines=[]".
        val st = lastInitStatus ?: -99
        val def = lastDefaultEngine.ifBlank { "none" }
        val inst = lastDiscoveredEngines
        val instPart = if (inst.isEmpty()) "[]" else inst.joinToString(",")
        return "status=$st,def=$def,engines=$instPart"
    }

    companion object {
        /**
         * Used both when synthesizing and when writing the WAV header, so the two always agree.
         */
        private const val SAMPLE_RATE = 44100
    }

    /**
     * Returns true once the request is sent; the result arrives later through the callback. Each
     * request writes its own cache file named after its sequence id. Without a bound client, the
     * reason is reported and false returned.
     */
    private fun requestCloudTtsAndPlay(text: String): Boolean {
        if (muted || released || text.isBlank()) return false
        val api = cloudApiRef ?: run {
            val reason = "未检测到可用系统中文语音引擎（${getTtsDiagnostics()}）"
            cloudUnavailableCallback?.invoke(reason)
            return false
        }
        cloudTtsSeq += 1
        val requestId = cloudTtsSeq
        val out = File(appContext.cacheDir, "gb_cloud_tts_$requestId.audio")
        val body = JSONObject().put("text", text)
        api.postJsonForBinaryFile("/api/child/ai/tts", body, out) { ok, reason ->
            if (requestId != cloudTtsSeq || released || muted) {
                runCatching { out.delete() }
                return@postJsonForBinaryFile
            }
            if (ok) {
                // A started player keeps the file open, so the cache copy is removed at once.
                if (playAudioFile(out) {
                    runCatching { out.delete() }
                    val reason = "未检测到可用系统中文语音引擎，且云端音频播放失败（${getTtsDiagnostics()}）"
                    cloudUnavailableCallback?.invoke(reason)
                }) runCatching { out.delete() }
            } else {
                runCatching { out.delete() }
                // An empty reason from the client is replaced with a fixed hint before being
                // reported.
                val uiReason = reason?.takeIf { it.isNotBlank() } ?: "请检查后台 AI 模型配置"
                val reasonWithDiag = "未检测到可用系统中文语音引擎，且云端语音暂不可用（$uiReason | ${getTtsDiagnostics()}）"
                cloudUnavailableCallback?.invoke(reasonWithDiag)
            }
        }
        return true
    }
}
