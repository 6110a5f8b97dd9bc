/*
 * Short-lived visual particles for a 2D Android canvas, each with position, velocity, colour, size
 * and lifetime, drawn as glow, confetti, spark, smoke or dust. The companion factories build
 * bursts and set each particle's kind and motion fields; callers then advance every particle with
 * update(dt) and render it with draw(canvas) until isAlive turns false. Opacity and size come from
 * the life fraction p = age / lifetime. All instances share one Paint and one RectF from the
 * companion, so each draw routine sets style, colour and alpha itself before drawing.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class Particle(
    var x: Float,
    var y: Float,
    private var vx: Float,
    private var vy: Float,
    private var color: Int,
    private var size: Float,
    private var lifetime: Float,
    private val hasGravity: Boolean = false
) {
    /**
     * Seconds lived so far. It grows by dt in update, and isAlive compares it against lifetime.
     */
    private var age = 0f
    /**
     * Picks both the fade curve in alphaAt and the draw routine. It stays glow unless a factory
     * overrides it.
     */
    private var kind = K_GLOW

    // Kind-specific state.
    private var growth = 0f        // relative puff growth over the lifetime (smoke, dust)
    private var drag = 0f          // linear velocity damping rate per second
    private var spinPhase = 0f     // current visual spin angle in radians (confetti flutter)
    private var spinSpeed = 0f     // radians per second
    /**
     * Rotation in degrees, because it goes straight to canvas.rotate. rotSpeed is in degrees per
     * second, unlike the radian spin fields.
     */
    private var rot = 0f
    private var rotSpeed = 0f

    /**
     * Maps the life fraction p to an alpha of 0–255. For example, confetti at p=0.86 gives
     * 0.14/0.28*255 = 127, and a spark at p=0.5 gives 0.8*0.5*255 = 102.
     */
    private fun alphaAt(p: Float): Int {
        val a = when (kind) {
            K_CONFETTI -> {
                // Solid until 72% of life, then a quick fade so scraps vanish cleanly.
                if (p < 0.72f) 255f else ((1f - p) / 0.28f * 255f)
            }
            K_SMOKE, K_DUST -> {
                // Quick fade-in, then a quadratic fade: a puff that thins out rather than lingering.
                val f = 1f - p
                // At p=0.0625 the fade-in factor is still 0.5, giving 0.5*230*0.879 ≈ 101. At
                // p=0.5 the result is 230*0.25 = 57.
                min(1f, p * 8f) * 230f * (f * f)
            }
            K_SPARK -> (1f - p * 0.4f) * (1f - p) * 255f
            else -> (1f - p) * 255f
        }
        return a.toInt().coerceIn(0, 255)
    }

    /**
     * Fakes a tumbling flat plate by scaling its width with |cos(spinPhase)|. Near spinPhase = π/2
     * the plate collapses to zero width, so only the edge strip shows.
     */
    private fun drawConfetti(canvas: Canvas, alpha: Int) {
        val cosA = cos(spinPhase)
        val facing = kotlin.math.abs(cosA)            // 0 edge-on, 1 flat to camera
        val hw = size * 0.5f * facing                 // apparent plate half-width (tumble)
        val hh = size * 0.62f
        // The strip half-width never drops below 0.7 px. For size 10 that floor wins over 0.55.
        val minW = max(0.7f, size * 0.055f)

        // Translating and rotating inside save/restore lets the rects be set around the origin. It
        // also keeps the shared canvas transform from leaking into later draws.
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(rot)

        paint.style = Paint.Style.FILL
        // Front-facing shows the plate colour, back-facing a darkened edge glimpse.
        paint.color = Render3D.shade(color, if (cosA >= 0f) 0.10f else -0.45f)
        paint.alpha = alpha
        rect.set(-hw, -hh, hw, hh)
        canvas.drawRect(rect, paint)

        // Highlight on the upper half only on the front-facing frames, so the tumble strobes.
        if (cosA > 0f && hw > minW) {
            paint.color = Render3D.shade(color, 0.80f)
            paint.alpha = (alpha * 0.45f * cosA).toInt().coerceIn(0, 255)
            rect.set(-hw, -hh, hw, -hh * 0.5f)
            canvas.drawRect(rect, paint)
        }

        // Bright edge strip that is strongest while the plate is edge-on.
        val spark = (1f - facing) * alpha * 0.95f
        paint.color = Render3D.shade(color, 0.95f)
        paint.alpha = spark.toInt().coerceIn(0, 255)
        rect.set(-minW, -hh, minW, hh)
        canvas.drawRect(rect, paint)
        canvas.restore()
    }

    /**
     * Draws three stacked circles: a halo at 2.1× radius, a core, and a shifted small centre. The
     * radius shrinks to half by the end of life.
     */
    private fun drawGlow(canvas: Canvas, alpha: Int, p: Float) {
        val r = size * (1f - p * 0.5f)
        // Radii at or below 0.2 px are skipped entirely. The same cutoff appears in the puff and
        // spark routines.
        if (r <= 0.2f) return
        paint.style = Paint.Style.FILL
        // Soft halo
        paint.color = color
        paint.alpha = (alpha * 0.32f).toInt()
        canvas.drawCircle(x, y, r * 2.1f, paint)
        // Bright core
        paint.color = color
        paint.alpha = alpha
        canvas.drawCircle(x, y, r, paint)
        // Hot centre
        paint.color = Render3D.shade(color, 0.85f)
        paint.alpha = (alpha * 0.75f).toInt()
        canvas.drawCircle(x - r * 0.28f, y - r * 0.30f, r * 0.38f, paint)
    }

    /**
     * Radius grows linearly with growth. Smoke with growth 1.9 ends at 2.9× its starting size.
     */
    private fun drawPuff(canvas: Canvas, alpha: Int, p: Float, rings: Int) {
        val r = size * (1f + growth * p)
        if (r <= 0.2f) return
        paint.style = Paint.Style.FILL
        paint.color = color
        // Concentric rings: outer wisps faintest, inner core densest.
        for (k in 0 until rings) {
            // With three rings, t is 0, 1/3 and 2/3. That gives alpha fractions of 0.22, 0.287 and
            // 0.353 and radii of r, 0.833r and 0.667r, so the smaller inner rings overlap into a
            // denser core.
            val t = k.toFloat() / rings
            paint.alpha = ((alpha * (0.22f + 0.20f * t)).toInt()).coerceIn(0, 255)
            val rr = r * (1f - t * 0.5f)
            canvas.drawCircle(x, y, rr, paint)
        }
        // Offset lighter highlight keeps it from reading as a flat disc.
        paint.color = Render3D.shade(color, 0.50f)
        paint.alpha = (alpha * 0.22f).toInt().coerceIn(0, 255)
        canvas.drawCircle(x - r * 0.22f, y - r * 0.26f, r * 0.42f, paint)
    }

    /**
     * Draws a trail along the direction opposite to the current velocity, followed by a glow dot
     * and a core dot.
     */
    private fun drawSpark(canvas: Canvas, alpha: Int, p: Float) {
        val speed = sqrt(vx * vx + vy * vy)
        val r = size * (1f - p * 0.45f)
        if (r <= 0.2f) return
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // Sparks moving at 1 unit/s or slower skip the trail, which also keeps the division by
        // speed away from zero.
        if (speed > 1f) {
            // The trail length is capped at 9× size. For example, speed 400 with size 5 gives
            // min(45, 18) = 18, then shortens by up to 60% over the lifetime.
            val len = min(size * 9f, speed * 0.045f) * (1f - p * 0.6f)
            val nx = vx / speed
            val ny = vy / speed
            val tx = x - nx * len
            val ty = y - ny * len
            paint.color = color
            paint.alpha = (alpha * 0.42f).toInt()
            paint.strokeWidth = r * 2.0f
            canvas.drawLine(x, y, tx, ty, paint)
            paint.color = Render3D.shade(color, 0.90f)
            paint.alpha = alpha
            paint.strokeWidth = max(1f, r * 0.7f)
            canvas.drawLine(x, y, tx, ty, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.alpha = (alpha * 0.5f).toInt()
        canvas.drawCircle(x, y, r * 1.7f, paint)
        paint.color = Render3D.shade(color, 0.95f)
        paint.alpha = alpha
        canvas.drawCircle(x, y, r * 0.6f, paint)
    }

    fun draw(canvas: Canvas) {
        if (!isAlive) return
        // A lifetime of zero or less makes isAlive false, so this division is never reached for
        // such particles.
        val p = age / lifetime
        val alpha = alphaAt(p)
        // Skips any work for fully faded frames, such as confetti near the end of life.
        if (alpha <= 0) return

        when (kind) {
            K_CONFETTI -> drawConfetti(canvas, alpha)
            K_SPARK -> drawSpark(canvas, alpha, p)
            K_SMOKE -> drawPuff(canvas, alpha, p, 3)
            K_DUST -> drawPuff(canvas, alpha, p, 2)
            else -> drawGlow(canvas, alpha, p)
        }
    }

    val isAlive: Boolean get() = age < lifetime

    /**
     * Uses explicit Euler integration. Position moves with the velocity from before this frame's
     * gravity and drag are applied.
     */
    fun update(dt: Float) {
        age += dt
        x += vx * dt
        y += vy * dt
        // GRAVITY is positive and Android canvas y points down, so gravity pulls particles
        // downward on screen.
        if (hasGravity) vy += GRAVITY * dt
        // Linear velocity damping; the particle stops once the factor reaches zero.
        if (drag > 0f) {
            // A factor of 1 - drag*dt is applied per frame. With drag 2.4 and dt 0.016 that gives
            // 0.9616. Once dt reaches 1/drag (about 0.42 s here) the velocity is zeroed rather
            // than reversed.
            var f = 1f - drag * dt
            if (f > 0f) { vx *= f; vy *= f } else { vx = 0f; vy = 0f }
        }
        if (rotSpeed != 0f) rot += rotSpeed * dt
        if (spinSpeed != 0f) spinPhase += spinSpeed * dt
    }

    companion object {
        // Particle kinds.
        private const val K_GLOW = 0
        private const val K_CONFETTI = 1
        private const val K_SPARK = 2
        private const val K_SMOKE = 3
        private const val K_DUST = 4

        /**
         * Shared by every particle. Draw routines overwrite colour, alpha, style and stroke width
         * on each call.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()

        /**
         * These are getters rather than stored values, so each call reads the current
         * GameConstants.scaleFactor.
         */
        private val s: Float get() = GameConstants.scaleFactor
        private val GRAVITY: Float get() = GameConstants.scaleFactor * 800f

        private fun rnd(): Float = Math.random().toFloat()
        /**
         * Returns a uniform value in [a, b), because Math.random() is in [0, 1).
         */
        private fun rnd(a: Float, b: Float): Float = a + Math.random().toFloat() * (b - a)

        // Death burst: a few smoke puffs plus a spray of falling sparks.
        fun createDeathParticles(x: Float, y: Float): List<Particle> {
            // Builds 20 particles: indices 0–5 are smoke and 6–19 are sparks.
            val particles = mutableListOf<Particle>()
            val sparkColors = intArrayOf(-38037, -10172161, -10496, -11751600, -6543440, -26624)
            // Smoke: slow puffs that swell and fade out.
            val smokeColors = intArrayOf(-6642760, -4669488, -8484968)
            for (i in 0 until 6) {
                val angle = rnd() * PI * 2
                val spd = rnd(30f, 110f) * s
                particles.add(Particle(
                    x, y,
                    (cos(angle) * spd).toFloat(),
                    (sin(angle) * spd).toFloat() - 40f * s,
                    smokeColors[(rnd() * smokeColors.size).toInt()],
                    rnd(10f, 20f) * s, rnd(0.7f, 1.1f)
                ).also { it.kind = K_SMOKE; it.growth = 1.9f; it.drag = 2.4f })
            }
            for (i in 6 until 20) {
                val angle = rnd() * PI * 2
                // Unlike the smoke, this speed is unscaled here, and s is applied after the trig
                // below.
                val spd = rnd() * 300f + 100f
                particles.add(Particle(
                    x, y,
                    (cos(angle) * spd).toFloat() * s,
                    (sin(angle) * spd).toFloat() * s - 200f * s,
                    sparkColors[(rnd() * sparkColors.size).toInt()],
                    rnd(4f, 10f) * s, 1.2f, true
                ).also { it.kind = K_SPARK })
            }
            return particles
        }

        // Confetti shower of tumbling plates.
        fun createConfettiParticles(x: Float, y: Float): List<Particle> {
            // Each of the 32 plates gets a random heading and speed from 280 to 800. A 420 upward
            // kick and gravity then make them rise and fall.
            val particles = mutableListOf<Particle>()
            val colors = intArrayOf(
                -48060, -12285697, -10496, -12268476, -30516,
                -3390209, -30720, -12255233, -1
            )
            repeat(32) {
                val angle = rnd() * PI * 2
                val spd = rnd() * 520f + 280f
                val c = colors[(rnd() * colors.size).toInt()]
                particles.add(Particle(
                    x + rnd(-100f, 100f) * s, y,
                    (cos(angle) * spd).toFloat() * s,
                    (sin(angle) * spd).toFloat() * s - 420f * s,
                    c, rnd(9f, 20f) * s, 2.4f, true
                ).also {
                    it.kind = K_CONFETTI
                    it.rot = rnd() * 360f
                    it.rotSpeed = rnd(-260f, 260f)
                    it.spinPhase = rnd() * 6.28f
                    // Flutter speed is 6–14 radians per second, with a random sign so plates spin
                    // both ways.
                    it.spinSpeed = rnd(6f, 14f) * (if (rnd() > 0.5f) 1f else -1f)
                    it.drag = 0.35f
                })
            }
            return particles
        }

        // Coin collect burst: a small ring of gold sparkles that drag softly.
        fun createCoinParticles(x: Float, y: Float): List<Particle> {
            val particles = mutableListOf<Particle>()
            repeat(GameConstants.COIN_PARTICLE_COUNT) { i ->
                val angle = i.toDouble() / GameConstants.COIN_PARTICLE_COUNT * PI * 2 + rnd(-0.25f, 0.25f)
                val spd = (rnd() * 150f + 80f) * s
                // Every fourth particle (i = 0, 4, 8, …) becomes a glow. The rest become sparks.
                val gold = i % 4 == 0
                particles.add(Particle(
                    x, y,
                    (cos(angle) * spd).toFloat(),
                    (sin(angle) * spd).toFloat(),
                    if (gold) -3408 else -10496,
                    rnd(3f, 6f) * s, rnd(0.45f, 0.7f)
                ).also {
                    it.kind = if (gold) K_GLOW else K_SPARK
                    it.drag = 2f
                })
            }
            return particles
        }

        fun createDustParticles(x: Float, y: Float): List<Particle> {
            val particles = mutableListOf<Particle>()
            // Dust mostly moves left (vx from -50 to 10) and up (vy from -80 to -20), then stops
            // quickly under drag 3.2.
            repeat(GameConstants.DUST_COUNT) {
                particles.add(Particle(
                    x + rnd(-4f, 4f) * s, y + rnd(-3f, 3f) * s,
                    rnd(-50f, 10f) * s, rnd(-80f, -20f) * s,
                    if (Math.random() > 0.5) -3626878 else -2968436,
                    rnd(3f, 6f) * s, rnd(0.35f, 0.5f)
                ).also { it.kind = K_DUST; it.growth = 1.1f; it.drag = 3.2f })
            }
            return particles
        }

        fun createSparkleParticles(x: Float, y: Float, color: Int): List<Particle> {
            val particles = mutableListOf<Particle>()
            // Sparkle burst
            repeat(8) { i ->
                val angle = i.toFloat() / 8 * PI * 2 + rnd(-0.18f, 0.18f)
                val spd = (rnd() * 170f + 110f) * s
                particles.add(Particle(
                    x, y,
                    (cos(angle) * spd).toFloat(),
                    (sin(angle) * spd).toFloat(),
                    color, rnd(2.5f, 5f) * s, rnd(0.35f, 0.6f)
                ).also { it.kind = K_SPARK; it.drag = 3.5f })
            }
            // Glow wisps
            repeat(3) {
                particles.add(Particle(
                    x + rnd(-10f, 10f) * s, y + rnd(-10f, 10f) * s,
                    rnd(-30f, 30f) * s, rnd(-70f, -20f) * s,
                    Render3D.shade(color, 0.6f), rnd(3f, 6f) * s, rnd(0.4f, 0.7f)
                ).also { it.kind = K_GLOW })
            }
            return particles
        }

        /**
         * Returns a single leftward-moving glow placed inside the given w×h box. Its size is 0.16w
         * to 0.24w and it lives 0.15–0.27 s.
         */
        fun createSpeedTrail(x: Float, y: Float, w: Float, h: Float, color: Int): Particle {
            return Particle(
                x + rnd(0.2f, 0.8f) * w, y + h * rnd(0.15f, 0.85f),
                rnd(-70f, -35f) * s, rnd(-20f, 20f) * s,
                color, rnd() * w * 0.08f + 0.16f * w, rnd(0.15f, 0.27f)
            ).also { it.kind = K_GLOW }
        }
    }
}
