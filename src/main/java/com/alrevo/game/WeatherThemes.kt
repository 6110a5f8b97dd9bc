package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.sin

/**
 * Occasional weather / time-of-day THEMES layered over the run: rain with fog,
 * a moonlit night with stars, and a sunset. One theme (or CLEAR) is chosen per
 * run and fades in smoothly instead of flipping. Particle arrays are
 * pre-allocated and positions kept as separate float arrays for a SoA layout
 * (no per-frame allocations).
 */
class WeatherThemes(
    private val screenWidth: Float,
    private val screenHeight: Float
) {

    enum class Mode { CLEAR, RAIN, NIGHT, SUNSET }

    /**
     * Chosen theme for the current run; CLEAR means leave the scene untouched.
     * Setting it restarts the fade-in and reseeds the particles for RAIN / NIGHT.
     */
    var mode: Mode = Mode.CLEAR
        set(m) {
            // Any assignment restarts the fade from zero, even when the same theme is set again.
            field = m
            ramp = 0f
            time = 0f
            // seedParticles refills rain, fog and stars alike; SUNSET and CLEAR keep the previous
            // positions because they draw none of them.
            if (m == Mode.RAIN || m == Mode.NIGHT) seedParticles()
        }

    /** 0..1 blend so the theme fades in smoothly. */
    private var ramp = 0f

    /**
     * Ground line at 82% of height, e.g. 820 px on a 1000 px screen; the sunset gradient, fog band
     * and star field are all placed relative to it.
     */
    private val groundY = screenHeight * 0.82f
    private var time = 0f

    // Tiny xorshift64 RNG seeded from the clock so themes vary on each run.
    private var rngState = 0x9E3779B97F4A7C15uL.toLong() xor System.nanoTime()

    // ---- Particles / celestial bodies (SoA, pre-allocated) ----
    private val RAIN_COUNT = 90
    private val rainX = FloatArray(RAIN_COUNT)
    private val rainY = FloatArray(RAIN_COUNT)
    private val rainLen = FloatArray(RAIN_COUNT)
    private val rainSpd = FloatArray(RAIN_COUNT)

    private val FOG_COUNT = 6
    private val fogX = FloatArray(FOG_COUNT)
    private val fogY = FloatArray(FOG_COUNT)
    private val fogR = FloatArray(FOG_COUNT)

    // Stars for the NIGHT theme (SoA, pre-allocated like the rain particles).
    private val STAR_COUNT = 46
    private val starX = FloatArray(STAR_COUNT)
    private val starY = FloatArray(STAR_COUNT)
    private val starR = FloatArray(STAR_COUNT)
    private val starPh = FloatArray(STAR_COUNT)

    // Reused paints — no allocations in the render loop.
    private val tintPaint = Paint()
    private val gradientPaint = Paint()
    private val rainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB0BBD4E6.toInt()
        strokeWidth = 1.8f * GameConstants.scaleFactor
        strokeCap = Paint.Cap.ROUND
    }
    private val fogPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val moonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val moonGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sunPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sunGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Cached gradients.
    private val sunsetShader = LinearGradient(
        0f, 0f, 0f, groundY,
        intArrayOf(0xFFFFCE8A.toInt(), 0xFFFF9E63.toInt(), 0x00FF9E63),
        floatArrayOf(0f, 0.55f, 1f),
        Shader.TileMode.CLAMP
    )
    // Dark blue wash for the moonlit night sky (full screen height).
    private val nightShader = LinearGradient(
        0f, 0f, 0f, screenHeight,
        intArrayOf(0xCC0B1636.toInt(), 0x77122048),
        null,
        Shader.TileMode.CLAMP
    )
    // Celestial geometry: moon and sun both sit in the top-right of the sky.
    private val moonCx = screenWidth * 0.82f
    private val moonCy = screenHeight * 0.20f
    private val moonR = 0.055f * screenHeight
    private val sunCx = screenWidth * 0.80f
    /**
     * Sun sits at 42% of the ground line, e.g. 344 px when groundY is 820.
     */
    private val sunCy = groundY * 0.42f
    private val sunR = 0.09f * screenHeight
    /**
     * The glow is later drawn with this same radius, so the gradient reaches full transparency
     * exactly at the circle's edge.
     */
    private val moonGlowShader = RadialGradient(
        moonCx, moonCy, moonR * 2.6f,
        0x66FFFDE0, 0x00FFFDE0,
        Shader.TileMode.CLAMP
    )
    private val sunGlowShader = RadialGradient(
        sunCx, sunCy, sunR * 3.2f,
        0x55FFD27A, 0x00FFD27A,
        Shader.TileMode.CLAMP
    )

    init {
        moonGlowPaint.shader = moonGlowShader
        sunGlowPaint.shader = sunGlowShader
        moonPaint.color = 0xFFFDF6D8.toInt()
        sunPaint.color = 0xFFFFE7A8.toInt()
        seedParticles()
    }

    /** Xorshift RNG step — 0f..1f uniform. */
    private fun nextRnd(): Float {
        var x = rngState
        x = x xor (x shl 13)
        x = x xor (x ushr 7)
        x = x xor (x shl 17)
        rngState = x
        // The top 24 bits divided by 2^24 give 0 up to but excluding 1, e.g. 0xFFFFFF becomes
        // 0.99999994.
        return ((x ushr 40).toInt() and 0xFFFFFF) / 16_777_216f
    }

    private fun seedParticles() {
        for (i in 0 until RAIN_COUNT) {
            rainX[i] = nextRnd() * screenWidth
            rainY[i] = nextRnd() * screenHeight
            // Streaks are 10..24 px long (scaled) and fall at 900..1600 px/s.
            rainLen[i] = (10f + nextRnd() * 14f) * GameConstants.scaleFactor
            rainSpd[i] = 900f + nextRnd() * 700f
        }
        for (i in 0 until FOG_COUNT) {
            fogX[i] = nextRnd() * screenWidth
            // Fog banks sit low, between 55% and 95% of the ground line.
            fogY[i] = (nextRnd() * 0.4f + 0.55f) * groundY
            // Fog radius is 60..150 px, scaled.
            fogR[i] = (60f + nextRnd() * 90f) * GameConstants.scaleFactor
        }
        for (i in 0 until STAR_COUNT) {
            starX[i] = nextRnd() * screenWidth
            // Stars stay in the top 70% of the sky, e.g. above 574 px when groundY is 820.
            starY[i] = nextRnd() * groundY * 0.7f
            starR[i] = (1f + nextRnd() * 2f) * GameConstants.scaleFactor
            // 6.283 is about 2π, so phases cover a full twinkle cycle.
            starPh[i] = nextRnd() * 6.283f  // twinkle phase
        }
    }

    /** Pick a theme for the upcoming run from the distribution. */
    fun pickForRun() {
        // Cumulative thresholds give CLEAR 55%, RAIN 15%, NIGHT 15%, SUNSET 15%.
        val r = nextRnd()
        mode = when {
            r < 0.55f -> Mode.CLEAR    // mostly sunny
            r < 0.70f -> Mode.RAIN
            r < 0.85f -> Mode.NIGHT
            else -> Mode.SUNSET
        }
    }

    /**
     * @param speed the current scroll speed, reused here so the rain and fog
     *   drift past faster as the run speeds up.
     */
    fun update(dt: Float, speed: Float) {
        // CLEAR advances neither time nor ramp; the mode setter zeroes both when a theme is chosen
        // anyway.
        if (mode == Mode.CLEAR) return
        time += dt
        // Full opacity after 1.5 s, e.g. about 0.0107 per frame at dt 0.016.
        if (ramp < 1f) ramp = (ramp + dt / 1.5f).coerceAtMost(1f)  // ~1.5s fade-in

        when (mode) {
            Mode.RAIN -> {
                // Near-vertical fall with a light wind blow-off, at the scroll pace.
                val fall = 120f + speed * 0.10f
                val wind = -(fall) * dt
                for (i in 0 until RAIN_COUNT) {
                    rainY[i] += rainSpd[i] * dt
                    rainX[i] += wind
                    if (rainY[i] > screenHeight) {
                        // Respawning at minus the length lets the streak enter from above the
                        // screen instead of popping in.
                        rainY[i] = -rainLen[i]
                        // Spawning up to 1.2 widths out lets drops that start past the right edge
                        // drift in with the wind.
                        rainX[i] = screenWidth * 1.2f * nextRnd()
                    }
                    // Adding width + 40 moves a drop from 20 px past the left edge to 20 px past
                    // the right.
                    if (rainX[i] < -20f) rainX[i] += screenWidth + 40f
                }
                driftFog(dt, speed)
            }
            // Fog also moves at night; SUNSET has nothing to animate.
            Mode.NIGHT -> driftFog(dt, speed)
            else -> Unit
        }
    }

    private fun driftFog(dt: Float, speed: Float) {
        // At speed 500 the fog drifts 48 px/s to the left.
        val drift = -(speed * 0.06f + 18f)
        for (i in 0 until FOG_COUNT) {
            fogX[i] += drift * dt
            // Recycled only once fully off the left edge, re-entering just beyond the right.
            if (fogX[i] < -fogR[i]) fogX[i] = screenWidth + fogR[i]
        }
    }

    /** Draws the tint/sky wash + far atmosphere — BEFORE the world. */
    fun drawBehind(canvas: Canvas) {
        if (mode == Mode.CLEAR) return
        when (mode) {
            Mode.RAIN -> {
                // Grey overcast wash at partial opacity so the scene stays readable.
                tintPaint.shader = null
                // Setting the colour replaces the alpha, so the faded alpha must be set after it.
                tintPaint.color = 0xFF4A5A6A.toInt()
                // Peaks at 70/255, about 27% opacity.
                tintPaint.alpha = (70 * ramp).toInt().coerceIn(0, 255)
                canvas.drawRect(0f, 0f, screenWidth, screenHeight, tintPaint)
                // tintPaint is shared with SUNSET, so it is left opaque after each use.
                tintPaint.alpha = 255
            }
            Mode.NIGHT -> {
                gradientPaint.shader = nightShader
                // Paint alpha scales the shader's own 0xCC / 0x77 alpha during the fade.
                gradientPaint.alpha = (255 * ramp).toInt().coerceIn(0, 255)
                canvas.drawRect(0f, 0f, screenWidth, screenHeight, gradientPaint)
                // Cleared so the shared gradientPaint doesn't carry the night shader into SUNSET.
                gradientPaint.shader = null
                gradientPaint.alpha = 255
            }
            Mode.SUNSET -> {
                // Warm gradient over the sky down to the ground line, then the
                // ground is tinted warm below.
                gradientPaint.shader = sunsetShader
                // Peaks at 200/255; the shader itself fades to transparent at groundY.
                gradientPaint.alpha = (200 * ramp).toInt().coerceIn(0, 255)
                canvas.drawRect(0f, 0f, screenWidth, groundY, gradientPaint)
                gradientPaint.shader = null
                gradientPaint.alpha = 255

                tintPaint.shader = null
                tintPaint.color = 0xFFB5651D.toInt()
                // Ground tint peaks at 46/255, about 18%.
                tintPaint.alpha = (46 * ramp).toInt().coerceIn(0, 255)
                canvas.drawRect(0f, groundY, screenWidth, screenHeight, tintPaint)
                tintPaint.alpha = 255
            }
            else -> Unit
        }
    }

    /** Draws particles on top of everything (rain/fog in front of the sprites). */
    fun drawFront(canvas: Canvas) {
        if (mode == Mode.CLEAR) return
        when (mode) {
            Mode.RAIN -> {
                // 176 is 0xB0, the alpha built into rainPaint's colour.
                rainPaint.alpha = (176 * ramp).toInt().coerceIn(0, 255)
                // Streaks lean left by the slant, the same direction as the wind drift.
                val slant = 6f * GameConstants.scaleFactor
                for (i in 0 until RAIN_COUNT) {
                    canvas.drawLine(rainX[i], rainY[i], rainX[i] - slant, rainY[i] + rainLen[i], rainPaint)
                }
                rainPaint.alpha = 255
                drawFog(canvas, ramp * 0.6f, 0xFFB9C4CE.toInt())
            }
            Mode.NIGHT -> {
                // Glow, moon, a couple of simple crater spots, and twinkling stars.
                // Paint alpha scales the glow's shader, so the glow fades in with the theme.
                val moonAlpha = (255 * ramp).toInt().coerceIn(0, 255)
                moonGlowPaint.alpha = moonAlpha
                canvas.drawCircle(moonCx, moonCy, moonR * 2.6f, moonGlowPaint)
                moonPaint.alpha = moonAlpha
                canvas.drawCircle(moonCx, moonCy, moonR, moonPaint)
                moonPaint.color = 0xFFE9E0BE.toInt()
                // Setting the colour made the paint opaque; the craters fade in with the disc.
                moonPaint.alpha = moonAlpha
                canvas.drawCircle(moonCx - moonR * 0.30f, moonCy - moonR * 0.20f, moonR * 0.22f, moonPaint)
                canvas.drawCircle(moonCx + moonR * 0.35f, moonCy + moonR * 0.25f, moonR * 0.16f, moonPaint)
                // Restores the disc colour for the next frame after the crater colour was used.
                moonPaint.color = 0xFFFDF6D8.toInt()

                for (i in 0 until STAR_COUNT) {
                    // tw runs from 0 to 1 with a period of about 2.86 s (2π / 2.2).
                    val tw = (sin(time * 2.2f + starPh[i]) + 1f) * 0.5f
                    // Twinkle between alpha 60 and 255, scaled by the fade-in.
                    starPaint.alpha = ((tw * 195f + 60f) * ramp).toInt().coerceIn(0, 255)
                    canvas.drawCircle(starX[i], starY[i], starR[i], starPaint)
                }
                starPaint.alpha = 255
                drawFog(canvas, ramp * 0.5f, 0xFF223052.toInt())
            }
            Mode.SUNSET -> {
                sunGlowPaint.alpha = (255 * ramp).toInt().coerceIn(0, 255)
                canvas.drawCircle(sunCx, sunCy, sunR * 3.2f, sunGlowPaint)
                sunPaint.alpha = (235 * ramp).toInt().coerceIn(0, 255)
                canvas.drawCircle(sunCx, sunCy, sunR, sunPaint)
                sunPaint.alpha = 255
            }
            else -> Unit
        }
    }

    private fun drawFog(canvas: Canvas, opacity: Float, tint: Int) {
        // Rain fog peaks at 42 × 0.6 = 25; early in the fade the value truncates to 0 and nothing
        // is drawn.
        val alpha = (42 * opacity).toInt().coerceIn(0, 255)
        if (alpha <= 0) return
        fogPaint.shader = null
        // Keep the tint's RGB, override the alpha.
        fogPaint.color = (alpha shl 24) or (tint and 0x00FFFFFF)
        for (i in 0 until FOG_COUNT) {
            canvas.drawCircle(fogX[i], fogY[i], fogR[i], fogPaint)
        }
    }
}
