package com.alrevo.game

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.Semaphore
import kotlin.math.sin

/**
 * Synthesized sound using Android's AudioTrack (no temp files).
 *
 * - Haptics: vibrates only when haptics are enabled
 * - All sounds are synthesized at runtime into 16-bit PCM buffers
 */
class SoundManager(private val context: Context) {
    private var vibrator: Vibrator? = null

    var soundEnabled: Boolean = true
    var hapticEnabled: Boolean = true

    // Per-character pitch multiplier applied to the jump and double-jump sounds.
    var characterPitch: Float = 1f

    /**
     * Shared by the generator and the AudioTrack format. If they differed, pitch and duration
     * would both shift.
     */
    private val sampleRate = 22050

    // Audio attributes: game usage with sonification content.
    private val audioAttrs: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    // Cap concurrent one-shot SFX players — prevents CPU/handle blowups if a
    // sound fires faster than it can play (rapid taps, spammed buy buttons).
    private val sfxSlots = Semaphore(6)

    // ── Sounds ──────────────────────────────────────────────────────────
    // Waveform: 0 = sine, 1 = square, 2 = sawtooth.

    // ── Interactive / feedback ──────────────────────────────────────────
    fun playClick() = playRaw(generateTone(1400f, 900f, 35, volume = 0.25f, waveform = 0))

    // ── Coin pickup ──
    fun playCoin() = playRaw(generateTone(900f, 1800f, 75, volume = 0.42f, waveform = 0))  // bright sine sweep

    // Point milestone — warm major fanfare at mid-range (separate register)
    fun playMilestone() = playSequence(
        listOf(
            Triple(262f, 262f, 80), Triple(330f, 330f, 80),
            Triple(392f, 392f, 80), Triple(523f, 523f, 80),
            Triple(659f, 659f, 120),
        ),
        volumeEach = 0.42f,
        waveform = 0)

    // ── Menu / purchase ────────────────────────────────────────────────
    fun playPurchase() = playSequence(
        listOf(Triple(660f, 665f, 70), Triple(880f, 885f, 120)),
        volumeEach = 0.40f, waveform = 0)

    // ── GAMEPLAY — all as raw AudioTrack tones ──────────────────────────

    fun playJump() = playRaw(generateTone(300f * characterPitch, 620f * characterPitch, 110, volume = 0.40f, waveform = 0))

    /**
     * characterPitch scales both sweep ends, so only the jump sounds follow the character; landing
     * keeps a fixed pitch.
     */
    fun playDoubleJump() = playRaw(generateTone(520f * characterPitch, 1050f * characterPitch, 90, volume = 0.36f, waveform = 0))

    fun playLand() = playRaw(generateTone(180f, 90f, 60, volume = 0.22f, waveform = 0))

    // Obstacle death — falling sawtooth crunch
    fun playDeath() = playRaw(generateTone(380f, 60f, 450, volume = 0.58f, waveform = 2))

    // Speed boost — saw whoosh going up (aggressive)
    fun playSpeedBurst() = playRaw(generateTone(180f, 900f, 170, volume = 0.50f, waveform = 2))

    // Revive — triumphant swell
    fun playRevive() = playRaw(generateTone(220f, 880f, 350, volume = 0.50f, waveform = 0))

    // Near-miss — sharp sing
    fun playNearMiss() = playRaw(generateTone(1600f, 400f, 70, volume = 0.20f, waveform = 2))

    // Countdown
    fun playCountdownBeep(last: Boolean) = playRaw(
        generateTone(if (last) 1200f else 800f,
            if (last) 1200f else 800f, 90, volume = 0.40f, waveform = 0))

    // Combo — ascending magical chime
    fun playCombo() = playSequence(
        listOf(Triple(523f, 530f, 65), Triple(659f, 666f, 65),
            Triple(784f, 792f, 65), Triple(1047f, 1060f, 90)),
        volumeEach = 0.36f,
        waveform = 0)

    // Slow-mo — long dreamy drop
    fun playSlowMo() = playRaw(generateTone(780f, 280f, 280, volume = 0.42f, waveform = 0))

    // Ghost activation — floating whoosh
    fun playGhost() = playRaw(generateTone(500f, 900f, 240, volume = 0.30f, waveform = 0))

    // Chest bonus — 4 bright ascending notes
    fun playChestBonus() = playSequence(
        listOf(
            Triple(784f, 790f, 60), Triple(988f, 995f, 60),
            Triple(1175f, 1180f, 60), Triple(1568f, 1575f, 110)),
        volumeEach = 0.40f, waveform = 0)

    // Shield hit — loud metallic clash
    fun playShieldHit() = playRaw(generateTone(700f, 250f, 140, volume = 0.50f, waveform = 1))

    // Rocket — long punchy boost
    fun playRocket() = playRaw(generateTone(90f, 700f, 500, volume = 0.50f, waveform = 2))

    // ── Synth engine ──────────────────────────────────────────────────────
    // Generates PCM shorts directly. Lets us:
    //  - lerp the FREQUENCY across the duration (sweeps)
    //  - choose the WAVEFORM (sine / square / saw)
    //  - apply per-sample attack/release envelope to kill digital clicks
    // freqStart == freqEnd produces a flat tone.
    private fun generateTone(
        freqStart: Float,
        freqEnd: Float,
        durationMs: Int,
        volume: Float = 0.45f,
        waveform: Int = 0,
    ): ShortArray {
        // Integer division drops fractional samples, e.g. 22050 * 110 / 1000 = 2425. A zero
        // duration gives an empty array and the loop never runs.
        val sampleCount = (sampleRate * durationMs / 1000)
        val out = ShortArray(sampleCount)
        var phase = 0.0
        for (i in 0 until sampleCount) {
            // t runs from 0 to (n-1)/n and never quite reaches 1. The coerceAtLeast(1) keeps the
            // division defined.
            val t = i.toFloat() / sampleCount.coerceAtLeast(1)
            val freq = freqStart + (freqEnd - freqStart) * t
            // Phase is accumulated rather than computed as freq * time, so a sweep changes pitch
            // without jumps in the wave. Phase grows without bound; sin copes, and the saw wraps
            // it with a modulo.
            phase += 2.0 * Math.PI * freq / sampleRate
            val raw = when (waveform) {
                1 -> if (sin(phase) > 0) 1.0 else -1.0   // square
                // Phase mod 2π divided by π gives 0..2; minus 1 maps it to -1..1.
                2 -> ((phase % (2.0 * Math.PI)) / Math.PI) - 1.0  // saw
                else -> sin(phase)                       // sine
            }
            // Per-sample attack (4%) + release (25%) envelope — kills clicks
            val env = when {
                // Attack ramps 0 to 1 over the first 4% of samples.
                t < 0.04f -> (t / 0.04f).toDouble()
                // Release falls from 1 at t = 0.75 toward 0, e.g. t = 0.875 gives 0.5.
                t > 0.75f -> 1.0 - (t - 0.75) / 0.25
                else -> 1.0
            }
            // Scale to the full 16-bit range and clamp.
            val amp = raw * env * volume * Short.MAX_VALUE.toDouble()
            // With volume ≤ 1 the product already fits in a Short; the clamp only matters for
            // louder volumes.
            out[i] = amp.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    // Play one tone through a static AudioTrack. Returns immediately — playback
    // runs on a daemon worker thread.
    private fun playRaw(samples: ShortArray) {
        // Checked when a sound is requested; sounds already playing finish.
        if (!soundEnabled) return
        // Non-blocking cap: if we're already at max concurrent SFX, drop this
        // one. Better to lose a sound than freeze gameplay under load.
        if (!sfxSlots.tryAcquire()) return
        kotlin.concurrent.thread(start = true, isDaemon = true) {
            try {
                val minBuf = AudioTrack.getMinBufferSize(
                    sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // Two bytes per 16-bit sample. A static track must hold the whole clip, and the
                // size never drops below the device minimum.
                val bufBytes = (samples.size * 2).coerceAtLeast(minBuf)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(audioAttrs)
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(bufBytes)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                try {
                    // In MODE_STATIC the data has to be written before play().
                    track.write(samples, 0, samples.size)
                    track.play()
                    // Wait for the sound's duration plus a short tail
                    val durationMs = (samples.size.toLong() * 1000) / sampleRate
                    // Static playback runs asynchronously, so the thread sleeps until the clip
                    // ends before stopping, e.g. 2425 samples ≈ 109 ms + 60 ms tail.
                    Thread.sleep(durationMs + 60)
                } finally {
                    // Separate try blocks, so a failing stop() still lets release() run.
                    try { track.stop() } catch (_: Exception) {}
                    try { track.release() } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                // Audio backend failure — silently ignore, game continues
            } finally {
                // Lives in the outer finally, so the slot comes back even when building the track
                // throws.
                sfxSlots.release()
            }
        }
    }

    // Play a sequence of notes one after another from a worker thread.
    // Milestone fanfare etc. Notes play back-to-back with a tiny gap so they
    // feel like a phrase, not a chord.
    private fun playSequence(
        tones: List<Triple<Float, Float, Int>>,
        volumeEach: Float = 0.38f,
        waveform: Int = 0,
    ) {
        if (!soundEnabled) return
        // This thread takes no slot itself. Each note goes through playRaw, so a note is dropped
        // when all six slots are busy.
        kotlin.concurrent.thread(start = true, isDaemon = true) {
            try {
                for ((fStart, fEnd, dur) in tones) {
                    playRaw(generateTone(fStart, fEnd, dur, volumeEach, waveform))  // returns immediately; the sleep below spaces the notes
                    // Each note holds its slot for dur + 60 ms but the next starts after dur + 15
                    // ms, so neighbouring notes briefly hold two slots.
                    Thread.sleep((dur + 15).toLong())
                }
            } catch (_: Exception) {}
        }
    }

    fun vibrate(durationMs: Long) {
        if (!hapticEnabled) return
        try {
            // No-op until init() has set the vibrator.
            vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    fun vibratePattern(pattern: LongArray) {
        if (!hapticEnabled) return
        try {
            // A repeat index of -1 plays the pattern once.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Exception) {}
    }

    /**
     * Must run before vibrate/vibratePattern have any effect.
     */
    fun init() {
        // From API 31 the vibrator is reached through VibratorManager.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun release() {
        // Nothing to release — AudioTrack instances are per-call and self-cleaned
        // in the playRaw worker.
    }
}
