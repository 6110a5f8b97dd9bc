package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Per-topic mastery dashboard.
 *
 * Mastery blends three signals:
 *   - accuracy  (success rate on the topic)
 *   - volume    (more solved problems => a more trustworthy rating, ramping to full at ~30 solved)
 *   - speed     (faster average solve time => higher fluency; ~5s is instant, ~25s+ is slow)
 *
 * Only topics with at least one attempt get a row.
 */
object MasteryMeter {

    // Fixed topic hues so a subject keeps its color across every screen.
    private val TOPIC_COLOR = intArrayOf(
        0xFF4FC3F7.toInt(),
        0xFFBA68C8.toInt(),
        0xFF4DB6AC.toInt(),
        0xFFFF8A65.toInt(),
        0xFFFFD54F.toInt(),
        0xFF7986CB.toInt(),
        0xFF81C784.toInt(),
        0xFFF06292.toInt()
    )

    private const val STAR_FULL = "\u2605" // ★
    private const val STAR_EMPTY = "\u2606" // ☆
    const val MAX_STARS = 5
    private const val SOLVED_FULL = 30f     // ~solved problems to fully trust the volume signal
    private const val FAST_SEC = 5f         // ≤ this is a fully fast solve
    private const val SLOW_SEC = 25f        // ≥ this is effectively slow
    private const val W_ACCURACY = 0.45f
    private const val W_VOLUME = 0.35f
    private const val W_SPEED = 0.20f

    /**
     * A getter, so a layout-direction change applies on the next draw.
     */
    private val rtl: Boolean get() = L10n.isRtl()

    private const val LRM = "\u200E"

    // Medium for the empty-state text, Heavy for header and labels.
    private val mediumFont = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val heavyFont = Typeface.create("sans-serif-black", Typeface.NORMAL)

    /**
     * Read once when the object is first used; later changes to the scale factor are not picked
     * up.
     */
    private val s = GameConstants.scaleFactor

    private val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = heavyFont }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = heavyFont }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    private val barBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
    private val barFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = mediumFont; textAlign = Paint.Align.CENTER; color = 0xFF8890A8.toInt()
    }
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }

    /** 0..5 whole stars for a topic, derived from [masteryFraction]. */
    fun masteryLevel(stats: MathStats, topic: Int): Int =
        (masteryFraction(stats, topic) * MAX_STARS).roundToInt().coerceIn(0, MAX_STARS)

    /** 0..1 blended accuracy + volume + speed signal; 0 means nothing solved on the topic. */
    fun masteryFraction(stats: MathStats, topic: Int): Float {
        val solved = stats.solvedTopic(topic)
        // Failures alone score 0, so a topic with attempts but no solves still gets a row, with
        // empty stars and no bar fill.
        if (solved <= 0) return 0f
        // A negative percentage counts as 0 accuracy rather than pulling the blend below zero.
        val accuracy = (stats.successPctTopic(topic).coerceAtLeast(0)) / 100f
        val volume = min(1f, solved / SOLVED_FULL)
        val avg = stats.avgSecondsTopic(topic)
        // Linear between the two limits, e.g. a 15s average gives 1 - (15 - 5) / (25 - 5) = 0.5.
        val speed = when {
            avg < 0 -> 0.5f // no recorded time -> neutral speed
            avg <= FAST_SEC -> 1f
            avg >= SLOW_SEC -> 0f
            else -> 1f - (avg - FAST_SEC) / (SLOW_SEC - FAST_SEC)
        }
        // The weights sum to 1, so in-range inputs already stay in 0..1; the clamp also covers an
        // accuracy above 100%. Example: 80% accuracy, 15 solved and a 15s average give 0.36 +
        // 0.175 + 0.1 = 0.635, which is 3 stars.
        return (accuracy * W_ACCURACY + volume * W_VOLUME + speed * W_SPEED)
            .coerceIn(0f, 1f)
    }

    /**
     * Reused on every draw so that drawing each frame allocates no rectangles.
     */
    private val rRow = RectF()
    private val rBar = RectF()
    private val rBarFill = RectF()

    /** Draws the per-topic mastery panel into [rect]. */
    fun draw(canvas: Canvas, rect: RectF, stats: MathStats) {
        Render3D.glassPanel(canvas, rect, 0xFF20203F.toInt(), 26f * s, 1f)

        val pad = 22f * s
        // Title in gold, with room below the panel rim.
        headerPaint.apply {
            textSize = 28f * s
            color = 0xFFFFD700.toInt()
            textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        }
        val titleX = if (rtl) rect.right - pad else rect.left + pad
        canvas.drawText(L10n.t("mastery_title"), titleX, rect.top + 42f * s, headerPaint)

        // Count topics with any attempt; only those get a row.
        var activeTopics = 0
        for (i in 0 until 8) {
            // Uses the same attempt test as the drawing loop below, so the row count matches the
            // rows actually drawn.
            if (stats.solvedTopic(i) + stats.failedTopic(i) > 0) activeTopics++
        }
        if (activeTopics == 0) {
            emptyPaint.textSize = s * 24f
            canvas.drawText(L10n.t("mastery_empty"), rect.centerX(), rect.centerY(), emptyPaint)
            return
        }

        val rowTop = rect.top + 62f * s
        // Cannot divide by zero, because the empty case returned above. The height left after the
        // title area is split evenly among the active rows.
        val rowH = (rect.bottom - 14f * s - rowTop) / activeTopics

        var row = 0
        for (i in 0 until 8) {
            if (stats.solvedTopic(i) + stats.failedTopic(i) > 0) {
                val top = rowTop + row * rowH
                val r = rRow.apply {
                    set(rect.left + pad, top, rect.right - pad, top + rowH)
                }
                drawTopicRow(canvas, i, stats, r)
                row++
            }
        }
    }

    private fun drawTopicRow(canvas: Canvas, topic: Int, stats: MathStats, r: RectF) {
        val cy = r.centerY()
        // The icon takes half the row height, capped at 38 scaled units on tall rows.
        val slotWidth = r.height() * 0.5f
        val iconSize = slotWidth.coerceAtMost(38f * s)
        val iconX = if (rtl) r.right - iconSize * 0.7f else r.left + iconSize * 0.7f

        iconPaint.textSize = iconSize
        canvas.drawText(MathTopics.topicIcon(MathTopic.values()[topic]), iconX, cy + iconSize * 0.36f, iconPaint)

        // Topic label next to the icon.
        labelPaint.apply {
            textSize = 24f * s
            color = 0xFFFFFFFF.toInt()
            textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        }
        val labelX = if (rtl) iconX - iconSize * 0.9f else iconX + iconSize * 0.9f
        canvas.drawText(MathTopics.topicLabel(MathTopic.values()[topic]), labelX, cy - 8f * s, labelPaint)

        // ── Mastery stars: the blended signal rounded to whole stars (0 for fresh subjects).
        val level = masteryLevel(stats, topic)
        val starSize = 26f * s
        val starGap = starSize * 1.02f
        starPaint.textSize = starSize
        // Stars sit at the row edge opposite the icon.
        var sx = if (rtl) r.left else r.right - starGap * MAX_STARS
        repeat(MAX_STARS) { i ->
            val lit = i < level
            starPaint.color = if (lit) 0xFFFFD700.toInt() else 0xFF4A4F6E.toInt()
            canvas.drawText(
                if (lit) STAR_FULL else STAR_EMPTY,
                sx, cy - 6f * s,
                starPaint
            )
            sx += starGap
        }

        // ── Mastery bar: the blended accuracy/volume/speed signal in the topic's hue.
        val frac = masteryFraction(stats, topic)
        val barH = 16f * s
        val barY = cy + 6f * s
        val barInset = 12f * s
        // The bar runs from the label's anchor to the inset at the opposite edge.
        val barLeft = if (rtl) r.left + barInset else labelX
        val barRight = if (rtl) labelX else r.right - barInset
        rBar.set(barLeft, barY, barRight, barY + barH)
        canvas.drawRoundRect(rBar, barH / 2f, barH / 2f, barBgPaint)
        // At zero the fill is skipped entirely instead of drawing an empty round rect.
        if (frac > 0f) {
            val fillW = rBar.width() * frac
            // RTL: fill grows leftward from the bar's right edge so it still reads right-to-left.
            if (rtl) rBarFill.set(rBar.right - fillW, rBar.top, rBar.right, rBar.bottom)
            else rBarFill.set(rBar.left, rBar.top, rBar.left + fillW, rBar.bottom)
            barFillPaint.color = TOPIC_COLOR[topic]
            canvas.drawRoundRect(rBarFill, barH / 2f, barH / 2f, barFillPaint)
        }

        // Hairline divider under each row.
        canvas.drawLine(r.left, r.bottom, r.right, r.bottom, dividerPaint)
    }
}
