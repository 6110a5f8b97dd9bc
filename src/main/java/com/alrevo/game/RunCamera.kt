/*
 * Eases a camera offset toward targets set by speed (leftward) and jump height (upward) at a
 * frame-rate-independent rate; reduced motion pins it to zero.
 */
package com.alrevo.game

import kotlin.math.exp

class RunCamera {
    var x = 0f
        private set
    var y = 0f
        private set

    fun reset() {
        x = 0f
        y = 0f
    }

    fun update(dt: Float, speedRatio: Float, jumpHeight: Float, scale: Float, reducedMotion: Boolean) {
        if (reducedMotion) { reset(); return }
        val blend = 1f - exp(-dt.coerceAtLeast(0f) * 5f)
        x += (-speedRatio.coerceIn(0f, 1f) * 28f * scale - x) * blend
        y += (jumpHeight.coerceIn(0f, 600f * scale) * 0.045f - y) * blend
    }
}
