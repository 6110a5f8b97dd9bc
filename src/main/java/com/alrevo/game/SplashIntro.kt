/*
 * Plays a timed splash animation: `update(dt)` advances one clock and the dust particles, and
 * `draw(canvas)` renders a whole frame from that clock, so call `update` then `draw` each frame.
 * Layers are painted back to front: gradient background and glow, ground with scrolling dashes,
 * dust, the hero easing in from the left, the title popping in with a starburst, glint and
 * tagline, then a vignette and an opening fade from black. The clock stops at `duration`, which
 * sets `done`; `skip()` jumps straight there.
 */
package com.alrevo.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.sin

/**
 * Short branded intro:
 *
 *   the selected hero character runs in from off-screen and kicks up dust,
 *   the title pops in over it with a starburst and a glint sweep,
 *   and the tagline fades in beneath it.
 *
 * Draws with the same Render3D / CharacterRenderer used in-game.
 */
class SplashIntro(
    private val context: Context,
    private val screenWidth: Int,
    private val screenHeight: Int,
) {
    /**
     * Becomes true when the clock reaches `duration` or `skip()` runs; only this class can set it.
     */
    var done = false
        private set

    // ── Timing ─────────────────────────────────────────────────────────────
    private var time = 0f
    /**
     * Total length in seconds. The starburst fade-out is keyed to its last 0.35 s (1.85 to 2.2 s).
     */
    private val duration = 2.2f

    private val fullWidth = screenWidth.toFloat()
    private val fullHeight = screenHeight.toFloat()
    private val scale = GameConstants.scaleFactor

    // The hero shown on the splash.
    var heroType: CharacterType = CharacterType.CORAL_BLOB

    // Sprite box.
    private val heroH = fullHeight * 0.32f
    private val heroW = heroH * 0.78f
    private val groundY = fullHeight * 0.74f
    private val heroRestX = fullWidth * 0.5f - heroW * 0.5f   // where the hero settles
    private val titleY = fullHeight * 0.34f

    // ── Reused paints / rects ──────────────────────────────────────────────
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val groundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dustPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sweepPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; color = 0xFFBFC6D2.toInt()
    }
    private val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG)   // measures the title ribbon width
    private val fadePaint = Paint()
    private val tmp = RectF()
    private val groundRect = RectF(0f, groundY, fullWidth, fullHeight)

    // Cached shaders
    private val bgShader = LinearGradient(
        0f, 0f, 0f, fullHeight,
        intArrayOf(0xFF16213E.toInt(), 0xFF141634.toInt(), 0xFF0D0D2B.toInt()),
        floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
    private val glowShader = RadialGradient(
        fullWidth * 0.5f, groundY - heroH * 0.5f, kotlin.math.max(1f, heroH * 1.35f),
        intArrayOf(0x552E6BFF, 0x22203A66, 0x00000000),
        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    private val groundShader = LinearGradient(
        0f, groundY, 0f, fullHeight, 0xFF2A2350.toInt(), 0xFF17132E.toInt(), Shader.TileMode.CLAMP)

    // ── Dust particles (fixed capacity) ────────────────────────────────────
    private val dustCount = 20
    private val dustPosX = FloatArray(dustCount)
    private val dustPosY = FloatArray(dustCount)
    private val dustVelX = FloatArray(dustCount)
    private val dustVelY = FloatArray(dustCount)
    private val dustLife = FloatArray(dustCount)      // remaining life; negative = free slot
    private val dustMaxLife = FloatArray(dustCount)
    private val dustSize = FloatArray(dustCount)
    /**
     * Must start nonzero, since xorshift of 0 stays 0 forever.
     */
    private var seed = -1640531527

    init {
        bgPaint.shader = bgShader
        glowPaint.shader = glowShader
        groundPaint.shader = groundShader
        dashPaint.color = 0x33FFFFFF
        subtitlePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Every slot starts free (negative life), so the first update can spawn into any of them.
        for (i in 0 until dustCount) dustLife[i] = -1f
    }

    /**
     * Returns 0 at x = 0 and 1 at x = 1, overshooting in between: x = 0.5 gives about 1.088, so
     * the title briefly draws slightly larger than full size.
     */
    private fun easeOutBack(x: Float): Float {
        val c = 1.70158f
        val c3 = c + 1f
        return 1f + c3 * (x - 1f) * (x - 1f) * (x - 1f) + c * (x - 1f) * (x - 1f)
    }
    /**
     * Fast start, slow finish: x = 0.5 gives 0.875.
     */
    private fun easeOutCubic(x: Float) = 1f - (1f - x) * (1f - x) * (1f - x)
    /**
     * Takes the upper 24 bits of the 32-bit state and divides by 2^24, giving a value in [0, 1).
     */
    private fun rnd(): Float {                  // deterministic xorshift, allocation-free
        seed = seed xor (seed shl 13); seed = seed xor (seed ushr 17); seed = seed xor (seed shl 5)
        return ((seed ushr 8) and 0xFFFFFF) / 16_777_216f
    }

    /**
     * Returns true while the intro is still running. It returns false on the frame that finishes
     * it and on every later call. Clamping `time` keeps `draw` on the final pose.
     */
    fun update(dt: Float): Boolean {
        if (done) return false
        time += dt
        if (time >= duration) { time = duration; done = true }

        // Matches the 0.55 s run-in in `draw`; no dust spawns before the hero arrives.
        val runInDone = time > 0.55f
        // Spawn dust behind the hero once it has arrived
        val heroBack = heroRestX + heroW * 0.28f
        for (i in 0 until dustCount) {
            if (dustLife[i] < 0f) {
                // Each free slot spawns with 35% chance per update call, so spawn density depends
                // on the frame rate.
                if (runInDone && rnd() < 0.35f) {
                    dustPosX[i] = heroBack + (rnd() - 0.5f) * heroW * 0.4f
                    dustPosY[i] = groundY - rnd() * 6f * scale
                    dustVelX[i] = -(40f + rnd() * 90f) * scale
                    dustVelY[i] = -(30f + rnd() * 70f) * scale
                    dustMaxLife[i] = 0.4f + rnd() * 0.5f
                    dustLife[i] = dustMaxLife[i]
                    dustSize[i] = (3f + rnd() * 5f) * scale
                }
            } else {
                dustLife[i] -= dt
                dustPosX[i] += dustVelX[i] * dt
                dustPosY[i] += dustVelY[i] * dt
                // Gravity of 240·scale px/s² turns the initial upward velocity into a fall.
                // Horizontal speed loses 6% per call.
                dustVelY[i] += 240f * scale * dt
                dustVelX[i] *= 0.94f
            }
        }
        return !done
    }

    fun draw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, fullWidth, fullHeight, bgPaint)
        canvas.drawRect(0f, 0f, fullWidth, fullHeight, glowPaint)
        canvas.drawRect(groundRect, groundPaint)

        // Scrolling ground dashes
        val scroll = (time * 620f * scale) % (240f * scale)
        val dashLen = 120f * scale
        dashPaint.color = 0x2AFFFFFF
        var dx = -scroll
        while (dx < fullWidth) {
            tmp.set(dx, groundY + 10f * scale, dx + dashLen, groundY + 18f * scale)
            canvas.drawRect(tmp, dashPaint)
            dx += dashLen * 2f
        }

        // Dust behind the hero
        for (i in 0 until dustCount) {
            if (dustLife[i] < 0f) continue
            // 1 at spawn, falling to 0. Alpha fades from 150 while the radius grows from 0.6× to
            // 1.5× dustSize.
            val lifePct = (dustLife[i] / dustMaxLife[i]).coerceIn(0f, 1f)
            val a = (150f * lifePct).toInt().coerceIn(0, 150)
            dustPaint.color = Color.argb(a, 210, 205, 190)
            canvas.drawCircle(dustPosX[i], dustPosY[i], dustSize[i] * (0.6f + (1f - lifePct) * 0.9f), dustPaint)
        }

        // ── Hero run-in ──
        val runPct = (time / 0.55f).coerceIn(0f, 1f)
        val easedRun = easeOutCubic(runPct)
        val startX = -heroW                      // fully off-screen left
        // Moves from -heroW to heroRestX. At time 0.275 s, runPct is 0.5, eased to 0.875, so the
        // hero is 87.5% of the way there.
        val heroX = startX + (heroRestX - startX) * easedRun
        // Bob once it stops
        val landing = runPct >= 1f
        // abs(sin) makes only upward hops, of up to 5% of heroH, repeating about every 0.31 s.
        val bob = if (landing) -abs(sin(time * 10f)) * heroH * 0.05f else 0f
        // Rebuilt from `time` each frame. animFrame cycles 0 to 3 at 12 steps per second.
        val state = AnimState(
            animTimer = time,
            eyeBlink = 0f,
            animFrame = (time * 12).toInt() % 4,
            scarfAngle = time * 8f,
            isDucking = false,
            isOnGround = true,
            runPhase = time * 15f,
            velocityY = 0f,
        )
        Render3D.softShadowEllipse(canvas, heroX + heroW * 0.5f, groundY + heroH * 0.02f,
            heroW * 0.42f, heroH * 0.09f, alpha = 120)

        // save/restore limits the bob offset to the hero and leaves the shadow on the ground.
        canvas.save()
        canvas.translate(0f, bob)
        CharacterRenderer.draw(canvas, heroType, heroX, groundY - heroH, heroW, heroH, state)
        canvas.restore()

        // ── Logo pop ──
        val title = L10n.t("app_title")
        val titleSize = fullHeight * 0.13f
        measurePaint.textSize = titleSize
        // At least 2.2 × titleSize, so a short title still gets a wide burst and glint range.
        val ribbonHalfW = kotlin.math.max(measurePaint.measureText(title) * 0.55f, titleSize * 2.2f)
        // Ramps from 0 to 1 between 0.7 s and 1.25 s.
        val logoIn = ((time - 0.7f) / 0.55f).coerceIn(0f, 1f)
        if (logoIn > 0f) {
            val cx = fullWidth * 0.5f
            val pop = 0.35f + 0.65f * easeOutBack(logoIn)
            val halo = (logoIn / 0.35f).coerceIn(0f, 1f)
            // Stays 1 until 1.85 s, then drops to 0 at 2.2 s. Multiplied by halo, this gives the
            // burst a fade-in and a fade-out.
            val haloFadeOut = (1f - ((time - (duration - 0.35f)) / 0.35f).coerceIn(0f, 1f))
            val burstAlpha = (halo * haloFadeOut)
            if (burstAlpha > 0.01f) {
                val discR = ribbonHalfW * (0.9f + 0.25f * sin(time * 3f))
                Render3D.starburst(canvas, cx, titleY - titleSize * 0.32f, discR, time * 40f,
                    Render3D.withAlpha(0xFFFFD700.toInt(), (200f * burstAlpha).toInt()), 12)
            }
            canvas.save()
            canvas.translate(cx, titleY)
            // Scaling about the translated origin makes the title grow from its own anchor, not
            // from the screen corner.
            canvas.scale(pop, pop, 0f, 0f)
            Render3D.goldText(canvas, title, 0f, 0f, titleSize)
            canvas.restore()

            // A glint sweep across the title
            val sweepT = (time - 0.85f) / 0.5f
            if (sweepT in 0f..1f) {
                val left = cx - ribbonHalfW
                val right = cx + ribbonHalfW
                // Travels from half a titleSize left of the ribbon to half past its right end, so
                // the band enters and leaves the clip fully.
                val glintX = left + (right - left + titleSize) * sweepT - titleSize * 0.5f
                canvas.save()
                // The clip is set before the rotate, so only the band is tilted and it stays cut
                // to the title strip.
                canvas.clipRect(left, titleY - titleSize * 0.95f, right, titleY + titleSize * 0.2f)
                // Alpha peaks at 110 when sweepT is 0.5 and falls to 0 at both ends.
                sweepPaint.color = Color.argb(((1f - abs(sweepT - 0.5f) * 2f) * 110).toInt().coerceIn(0, 110),
                    255, 255, 255)
                canvas.rotate(18f, glintX, titleY)
                tmp.set(glintX - titleSize * 0.14f, titleY - titleSize * 1.4f,
                    glintX + titleSize * 0.14f, titleY + titleSize * 0.6f)
                canvas.drawRect(tmp, sweepPaint)
                canvas.restore()
            }

            // Tagline beneath the wordmark
            if (halo > 0f) {
                subtitlePaint.textSize = fullHeight * 0.032f
                subtitlePaint.alpha = (230 * halo).toInt()
                canvas.drawText(L10n.t("splash_tagline"), cx, titleY + titleSize * 0.55f, subtitlePaint)
                // The paint is reused every frame, so its alpha is restored here.
                subtitlePaint.alpha = 255
            }
        }

        // Gentle vignette so the logo pops
        Render3D.vignette(canvas, fullWidth, fullHeight, strength = 0.55f)

        // Fade in from black so there's no hard cut
        if (time < 0.18f) {
            // At 0.09 s, fp is 0.5, so the black overlay has alpha 127.
            val fp = time / 0.18f
            fadePaint.color = Color.argb(((1f - fp) * 255).toInt().coerceIn(0, 255), 0, 0, 0)
            canvas.drawRect(0f, 0f, fullWidth, fullHeight, fadePaint)
        }
    }

    /**
     * Because `time` is set to `duration`, the next `draw` shows the final frame and `update`
     * returns false immediately.
     */
    fun skip() {
        done = true
        time = duration
    }
}
