/*
 * Turns movement into limb angles: update must run each frame to ease crouch, set a landing
 * impulse and take stride phase from distance, which thigh, knee and arm then read.
 */
package com.alrevo.game

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

class GardenPose {
    var crouch = 0f; private set
    var phase = 0f; private set
    var impact = 0f; private set
    private var airborne = false

    fun update(dt: Float, distance: Float, height: Float, duck: Boolean, reduced: Boolean) {
        // Closes a share of the gap each frame; at dt 0.05 that share is 1 − e^−1.1 ≈ 0.67.
        crouch += ((if (duck && height == 0f) 1f else 0f) - crouch) * (1f - exp(-22f * dt.coerceAtLeast(0f)))
        if (airborne && height == 0f) impact = if (reduced) 0f else 1f
        airborne = height > 0f
        impact *= exp(-12f * dt.coerceAtLeast(0f))
        phase = distance * 4.8f
    }

    fun thigh(side: Float, height: Float) = if (height > 0f) -24f * side else sin(phase) * 31f * side + crouch * 65f
    fun knee(side: Float, height: Float) = if (height > 0f) 48f else (max(0f, -sin(phase) * side) * 42f + crouch * 48f)
    fun arm(side: Float, height: Float) = if (height > 0f) -48f else -sin(phase) * 28f * side - crouch * 35f
    fun reset() { crouch = 0f; impact = 0f; phase = 0f; airborne = false }
}
