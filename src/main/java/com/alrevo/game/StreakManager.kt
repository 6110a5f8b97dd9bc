/*
 * Counts consecutive correct answers, stores the current and best values, and turns the current
 * streak into a coin multiplier. onCorrect raises the streak and the best value, while onWrong and
 * onTimeout drop the current streak to zero and leave best unchanged. drawFlameBadge draws an
 * animated two-layer flame showing the number, from a streak of 2 upward.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.sin

/**
 * Tracks how many puzzles the player has solved in a row.
 * Small streaks have normal value, and bigger streaks increase coin rewards.
 */
class StreakManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_streak", Context.MODE_PRIVATE)

    var current: Int = prefs.getInt("current", 0)
        private set
    var best: Int = prefs.getInt("best", 0)
        private set

    fun onWrong() {
        reset()
    }

    fun onTimeout() {
        reset()
    }

    /**
     * Thresholds are checked from the highest down. With a base of 10: a streak of 10 gives 20, 5
     * gives 15, and 3 gives 12.5, which rounds to 13.
     */
    fun coinBonus(baseReward: Int): Int = when {
        current >= 10 -> baseReward * 2
        current >= 5  -> Math.round(baseReward * 1.5f)
        current >= 3  -> Math.round(baseReward * 1.25f)
        else          -> baseReward
    }

    private fun reset() {
        // Skips the storage write when there is nothing to clear.
        if (current == 0) return
        current = 0
        prefs.edit().putInt("current", 0).apply()
    }

    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF6D00.toInt()
        setShadowLayer(10f, 0f, 3f, 0x55000000)
    }
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD54F.toInt()
    }
    private val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        setShadowLayer(4f, 0f, 2f, 0x88000000.toInt())
    }

    private val flamePath = Path()
    /**
     * Builds a closed teardrop: the right side runs from the tip to the widest point, the rounded
     * base crosses to the left, and the left side returns to the tip. The tip sits 0.62 × height
     * above cy and the base bulges about 0.36 × height below it.
     */
    private fun buildFlame(cx: Float, cy: Float, size: Float, tipSway: Float, breathe: Float) {
        val height = size * breathe
        val width = size * 0.76f
        val tipX = cx + tipSway
        val tipY = cy - height * 0.62f
        flamePath.reset()
        flamePath.moveTo(tipX, tipY)
        flamePath.cubicTo(cx + width * 0.06f, cy - height * 0.28f,
            cx + width * 0.58f, cy - height * 0.18f,
            cx + width * 0.5f,  cy + height * 0.14f)
        flamePath.cubicTo(cx + width * 0.44f, cy + height * 0.42f,
            cx - width * 0.44f, cy + height * 0.42f,
            cx - width * 0.5f,  cy + height * 0.14f)
        flamePath.cubicTo(cx - width * 0.58f, cy - height * 0.18f,
            cx - width * 0.06f, cy - height * 0.28f,
            tipX, tipY)
        flamePath.close()
    }

    fun drawFlameBadge(canvas: Canvas, cx: Float, cy: Float, size: Float, animTime: Float) {
        if (current < 2) return
        // Mixing two sines at 9 and 23 radians per second keeps sway within −1 to 1. That moves
        // the tip by up to 6% of size and scales the height by up to 3%.
        val w1 = sin((animTime * 9f).toDouble())
        val w2 = sin((animTime * 23f).toDouble())
        val sway = (w1 * 0.6 + w2 * 0.4).toFloat()
        val tipSway = sway * size * 0.06f
        val breathe = 1f + sway * 0.03f
        buildFlame(cx, cy, size, tipSway, breathe)
        canvas.drawPath(flamePath, outerPaint)
        // The inner flame is 60% the size, sits 14% lower and sways the opposite way, and it
        // reuses flamePath, so the outer path must be drawn first.
        buildFlame(cx, cy + size * 0.14f, size * 0.6f, -sway * size * 0.05f, 1f - sway * 0.04f)
        canvas.drawPath(flamePath, innerPaint)
        numPaint.textSize = size * 0.40f
        canvas.drawText(current.toString(), cx, cy + size * 0.30f, numPaint)
    }

    fun onCorrect(): Int {
        // best only rises. Both values are saved together, and the new streak is returned.
        current++
        if (current > best) best = current
        prefs.edit().putInt("current", current).putInt("best", best).apply()
        return current
    }
}
