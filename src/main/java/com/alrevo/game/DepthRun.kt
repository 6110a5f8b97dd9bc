/*
 * Simulates an endless runner: update clamps the frame time and runs simulate in 1/120 s substeps.
 * Each substep ages timers, spawns hazards from the beat table, integrates the jump, checks hits
 * and clears, and culls far hazards. jump starts a jump on the ground or buffers it for 0.14 s so
 * that landing relaunches. Pausing, losing the last life and reaching the target distance all call
 * clearInput.
 */
package com.alrevo.game

/**
 * Endless-runner model: hazards spawn on a beat pattern and scroll towards the
 * hero, who can jump or duck. The run ends when lives reach zero or the target
 * distance is covered.
 */
class DepthRun {
    data class Hazard(var x: Float, val kind: Int, var passed: Boolean = false)

    val hazards = mutableListOf<Hazard>()
    var lives = 3
        private set
    var cleared = 0
        private set
    var invulnerable = 0f
        private set
    var paused = false
        set(value) {
            field = value
            if (value) clearInput()
        }
    var finished = false
        private set
    var hitPulse = 0f
        private set
    var clearPulse = 0f
        private set
    private var nextSpawn = 1.2f
    private var nextBeat = 0
    private var bufferedJump = 0f
    private val beats = intArrayOf(0, 1, 0, 2, 1, 2, 0, 1)
    val heroX = -4f
    val speed = 6f

    fun reset() {
        hazards.clear()
        distance = 0f
        time = 0f
        height = 0f
        velocity = 0f
        duck = false
        lives = 3
        cleared = 0
        invulnerable = 0f
        paused = false; finished = false; nextSpawn = 1.2f; nextBeat = 0
        bufferedJump = 0f; hitPulse = 0f; clearPulse = 0f
    }

    fun update(dt: Float) {
        if (paused || finished) return
        if (dt.isNaN() || dt.isInfinite()) return
        // Clamp the frame time and advance in fixed substeps.
        var remaining = dt.coerceIn(0f, 0.25f)
        val step = 1 / 120f
        // The epsilon keeps float residue from looping; for example, dt 0.05 runs six 1/120 s
        // substeps, and a substep that ends the run skips the rest.
        while (remaining > 0.000001f && !finished) {
            val chunk = minOf(remaining, step)
            simulate(chunk)
            remaining -= chunk
        }
    }

    private fun simulate(dt: Float) {
        time += dt
        distance += speed * dt
        nextSpawn -= dt
        invulnerable = (invulnerable - dt).coerceAtLeast(0f)
        hitPulse = (hitPulse - dt).coerceAtLeast(0f)
        clearPulse = (clearPulse - dt).coerceAtLeast(0f)
        if (nextSpawn <= 0f) {
            hazards.add(Hazard(12f, beats[nextBeat % beats.size]))
            nextBeat++
            nextSpawn += when {
                nextBeat % 4 == 0 -> 4.3f
                nextBeat < 4 -> 3.5f
                else -> 3.0f
            }
        }

        if (height > 0f || velocity > 0f) {
            velocity -= gravity * dt; height = (height + velocity * dt).coerceAtLeast(0f)
            if (height == 0f) {
                velocity = 0f
                // A jump pressed up to 0.14 s before landing fires here.
                if (bufferedJump > 0f) { velocity = jumpVelocity; bufferedJump = 0f }
            }
        }
        bufferedJump = (bufferedJump - dt).coerceAtLeast(0f)

        for (h in hazards) {
            h.x -= speed * dt
            val bottom = hazardBottom(h)
            val top = bottom + when (h.kind) { 2 -> 0.50f; else -> 0.70f }
            // Ducking only counts on the ground, lowering the hero's top from 1.65 to 0.88.
            val heroTop = height + if (duck && height == 0f) 0.88f else 1.65f
            // A hit needs a horizontal gap under 0.65, overlap between the hero's span
            // (height+0.16 to heroTop) and the hazard, and no invulnerability. Marking it passed
            // keeps it out of the cleared count.
            if (!h.passed && kotlin.math.abs(h.x - heroX) < 0.65f && height + 0.16f < top && heroTop > bottom && invulnerable == 0f) {
                lives -= 1; invulnerable = 1.8f; hitPulse = 0.65f; h.passed = true
                if (lives == 0) { finished = true; clearInput(); break }
            }
            if (!h.passed && h.x < heroX - 0.8f) {
                h.passed = true; cleared += 1; clearPulse = 0.65f
            }
        }
        hazards.removeAll { it.x < -18f }
        if (distance >= targetDistance) { distance = targetDistance; finished = true; clearInput() }
    }

    fun jump() {
        if (paused || finished) return
        if (height == 0f && velocity <= 0f) { velocity = jumpVelocity; bufferedJump = 0f }
        else bufferedJump = 0.14f
    }

    var distance = 0f
        private set
    var time = 0f
        private set
    var height = 0f
        private set
    var velocity = 0f
        private set
    var duck = false

    fun upcoming(): Hazard? = hazards.firstOrNull { !it.passed && it.x >= heroX - 0.65f }

    /**
     * Seconds until the hazard enters the 0.65 hit range; negative once inside it.
     */
    fun arrivalSeconds(h: Hazard): Float = ((h.x - heroX) - 0.65f) / speed

    fun clearInput() { bufferedJump = 0f; duck = false }

    /**
     * Kind 2 floats near 1.6 with a small sway, kind 0 bobs between 0 and 0.16, and other kinds
     * sit on the ground, all driven by the shared time.
     */
    fun hazardBottom(h: Hazard) = when (h.kind) { 2 -> 1.6f + kotlin.math.sin(time * 2.4f) * 0.08f; 0 -> kotlin.math.abs(kotlin.math.sin(time * 3f)) * 0.16f; else -> 0f }

    private companion object {
        const val gravity = 18f
        const val jumpVelocity = 7.8f
        const val targetDistance = 360f
    }
}
