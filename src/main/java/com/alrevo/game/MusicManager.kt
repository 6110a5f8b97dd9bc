package com.alrevo.game

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Background music, synthesised in code like [SoundManager]'s sounds: two short loops (a calm
 * one for the menus, a livelier one for the run) rendered once into 16-bit PCM by [initLoops]
 * and played on repeat from a static AudioTrack.
 *
 * Switched by [enabled], which is the Settings "Music" switch (SettingsManager.musicEnabled).
 */
class MusicManager(context: Context) {

    enum class Loop { MENU, RUN }

    private val settings = SettingsManager(context)
    private val sampleRate = 22050

    private val audioAttrs: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private val lock = Any()
    private val pcm = HashMap<Loop, ShortArray>()
    private var track: AudioTrack? = null
    private var playingLoop: Loop? = null
    /** The loop asked for by [start]; it begins as soon as its PCM exists. */
    private var wanted: Loop? = null
    private var paused = false

    /**
     * The Settings switch. Turning it off stops the music at once; turning it on starts the loop
     * last asked for.
     */
    var enabled: Boolean
        get() = settings.musicEnabled
        set(value) {
            settings.musicEnabled = value
            synchronized(lock) { if (value) startWanted() else stopTrack() }
        }

    /**
     * Renders both loops (up to a second of work: call it off the UI thread). A [start] made
     * before it ends takes effect when it does.
     */
    fun initLoops() {
        val menu = render(bpm = 96, bass = 0.16f, lead = 0.10f, arpeggio = true)
        val run = render(bpm = 132, bass = 0.18f, lead = 0.12f, arpeggio = false)
        synchronized(lock) {
            pcm[Loop.MENU] = menu
            pcm[Loop.RUN] = run
            startWanted()
        }
    }

    /** Plays [loop] on repeat, replacing the current one; a loop already playing goes on. */
    fun start(loop: Loop) = synchronized(lock) {
        wanted = loop
        paused = false
        startWanted()
    }

    /** Stops the music; [start] begins it again. */
    fun stop() = synchronized(lock) {
        wanted = null
        paused = false
        stopTrack()
    }

    /** Holds the music where it is (the app went to the background). */
    fun pause() = synchronized(lock) {
        if (track == null) return@synchronized
        paused = true
        try { track?.pause() } catch (_: Exception) {}
    }

    /** Goes on after [pause], if music is still switched on. */
    fun resume() = synchronized(lock) {
        if (!paused) return@synchronized
        paused = false
        if (!enabled) { stopTrack(); return@synchronized }
        try { track?.play() } catch (_: Exception) {}
    }

    fun release() = stop()

    // Caller holds lock.
    private fun startWanted() {
        val loop = wanted ?: return
        if (!enabled || paused) return
        if (playingLoop == loop && track != null) return
        val samples = pcm[loop] ?: return // initLoops has not finished yet
        stopTrack()
        try {
            val t = AudioTrack.Builder()
                .setAudioAttributes(audioAttrs)
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(samples.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            // In MODE_STATIC the data has to be written before play(); -1 loops for ever.
            t.write(samples, 0, samples.size)
            t.setLoopPoints(0, samples.size, -1)
            t.play()
            track = t
            playingLoop = loop
        } catch (_: Exception) {
            // Audio backend failure — the game goes on without music.
        }
    }

    // Caller holds lock.
    private fun stopTrack() {
        val t = track ?: return
        track = null
        playingLoop = null
        try { t.stop() } catch (_: Exception) {}
        try { t.release() } catch (_: Exception) {}
    }

    /**
     * Four bars of I–V–vi–IV in C, one chord per bar: a soft bass note on every beat and a lead
     * in eighth notes, either chord arpeggios or a pentatonic tune. The loop is a whole number of
     * beats and every note dies away inside its own slot, so the repeat has no click.
     */
    private fun render(bpm: Int, bass: Float, lead: Float, arpeggio: Boolean): ShortArray {
        val beat = sampleRate * 60 / bpm
        val eighth = beat / 2
        val out = FloatArray(beat * 16)
        for (bar in 0 until 4) {
            val chord = CHORDS[bar]
            for (b in 0 until 4) {
                val at = (bar * 4 + b) * beat
                // Bass: chord root two octaves down, a fifth on the off beats.
                val bassNote = if (b % 2 == 0) chord[0] - 24 else chord[0] - 17
                addNote(out, at, beat, midiHz(bassNote), bass, square = true)
                for (half in 0 until 2) {
                    val step = b * 2 + half
                    val note = if (arpeggio) chord[ARP[step]] + 12 else TUNE[bar * 8 + step]
                    if (note > 0) addNote(out, at + half * eighth, eighth, midiHz(note), lead, square = false)
                }
            }
        }
        return ShortArray(out.size) { i ->
            (out[i] * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    private fun midiHz(note: Int): Double = 440.0 * Math.pow(2.0, (note - 69) / 12.0)

    // Quick attack, exponential decay, and a short fade at the slot's end.
    private fun addNote(out: FloatArray, start: Int, length: Int, hz: Double, volume: Float, square: Boolean) {
        val attack = sampleRate / 200
        val fade = sampleRate / 100
        for (i in 0 until length) {
            val idx = start + i
            if (idx >= out.size) return
            val s = sin(2.0 * PI * hz * i / sampleRate)
            // The square is softened (a sine plus its third harmonic) so the bass stays round.
            val wave = if (square) s + sin(6.0 * PI * hz * i / sampleRate) / 3.0 else s
            val env = when {
                i < attack -> i.toDouble() / attack
                i > length - fade -> (length - i).toDouble() / fade
                else -> 1.0
            } * exp(-3.0 * i / length)
            out[idx] += (wave * env * volume).toFloat()
        }
    }

    private companion object {
        /** MIDI notes of C, G, Am and F (root, third, fifth). */
        val CHORDS = arrayOf(intArrayOf(60, 64, 67), intArrayOf(55, 59, 62), intArrayOf(57, 60, 64), intArrayOf(53, 57, 60))
        /** Chord-tone index for each eighth of a bar. */
        val ARP = intArrayOf(0, 1, 2, 1, 0, 1, 2, 1)
        /** 32 eighths of C-major pentatonic tune; 0 is a rest. */
        val TUNE = intArrayOf(
            72, 0, 76, 79, 76, 0, 74, 72,
            74, 0, 79, 0, 74, 76, 74, 0,
            76, 0, 72, 76, 81, 79, 76, 0,
            72, 74, 76, 0, 74, 72, 0, 0
        )
    }
}
