/*
 * Keeps a persisted album of twelve achievement stickers, plus the streak and practice counters
 * that some unlock rules read, and draws it as a paged grid with a single-sticker detail view.
 * Game events call onSolved, onWrongAttempt, onFailed and onPracticeSolved to move the counters,
 * and checkUnlocks then tests every still-locked sticker and stores any new ones. Each frame,
 * update advances animTime and draw lays out the page and refills the hit rectangles. handleTouch
 * and handleBack read those rectangles, so a touch only hits what the last draw call showed.
 */
package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

class StickerAlbum(context: Context) {

    /**
     * One album entry: id is what unlock checks and storage use, and nameKey and hintKey are
     * looked up through L10n when drawn.
     */
    data class Sticker(
        val id: String,
        val emoji: String,
        val nameKey: String,
        val hintKey: String
    )

    companion object {
        /**
         * List order is display order. Six per page gives pages 0 and 1 for these twelve entries,
         * and checkUnlocks returns new stickers in this order.
         */
        val STICKERS = listOf(
            Sticker("first_solve", "🎯", "sticker_first_solve",    "sticker_first_solve_hint"),
            Sticker("streak_5",    "🔥", "sticker_streak_5",       "sticker_streak_5_hint"),
            Sticker("solved_10",   "🧮", "sticker_solved_10",      "sticker_solved_10_hint"),
            Sticker("speedy",      "⏱️", "sticker_speedy",         "sticker_speedy_hint"),
            Sticker("streak_10",   "🌟", "sticker_streak_10",      "sticker_streak_10_hint"),
            Sticker("solved_25",   "🏅", "sticker_solved_25",      "sticker_solved_25_hint"),
            Sticker("hard_1",      "🚀", "sticker_hard_1",         "sticker_hard_1_hint"),
            Sticker("hard_10",     "🦉", "sticker_hard_10",        "sticker_hard_10_hint"),
            Sticker("solved_50",   "👑", "sticker_solved_50",      "sticker_solved_50_hint"),
            Sticker("clean_5",     "💎", "sticker_clean_5",        "sticker_clean_5_hint"),
            Sticker("all_levels",  "🎓", "sticker_all_levels",     "sticker_all_levels_hint"),
            Sticker("solved_100",  "🏆", "sticker_solved_100",     "sticker_solved_100_hint")
        )
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_stickers", Context.MODE_PRIVATE)

    /**
     * Stored as one comma-joined string, so ids must not contain commas. Splitting an empty stored
     * value gives one blank piece, which the filter drops, so the set starts empty.
     */
    private val unlockedIds: MutableSet<String> = (prefs.getString("unlocked", "") ?: "")
        .split(",").filter { it.isNotEmpty() }.toMutableSet()
    /**
     * These three counters are read from storage at construction and written back by the event
     * methods below after every change.
     */
    var streak: Int = prefs.getInt("streak", 0);   private set
    var cleanStreak: Int = prefs.getInt("clean", 0); private set
    var practiceCount: Int = prefs.getInt("practice", 0); private set

    private val scale = GameConstants.scaleFactor

    private var albumPage = 0
    private var detailIndex: Int? = null
    private val backRect = RectF()
    private val cellRect = RectF()
    private val albumRect = RectF()
    /**
     * Hit areas for the six grid slots of the current page, indexed by slot rather than by
     * sticker.
     */
    private val itemRects = Array(6) { RectF() }
    private val previousRect = RectF()
    private val nextRect = RectF()

    /**
     * Ids that checkUnlocks marks for the shine effect, with shineStart holding the animTime value
     * when they were marked.
     */
    private val shineIds = HashSet<String>()
    private var shineStart = -100f
    private var animTime = 0f
    private var bgShaderH = 0f

    private val badgeColors = intArrayOf(-7453488, -1531113, -12604939, -12007564, -38037, -16727353)

    private val bgPaint = Paint()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB8B8D8.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }

    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER;
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)  }
    private val nameOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCC120A22.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        style = Paint.Style.STROKE ; strokeWidth = 3.6f * scale; strokeJoin = Paint.Join.ROUND }
    private val lockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF14142A.toInt(); textAlign = Paint.Align.CENTER;
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)  }
    private val lockLipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x30FFFFFF; textAlign = Paint.Align.CENTER ;
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)  }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8888AA.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }

    private var countStr = ""
    private var countStrFor = -1

    private var shineShader: LinearGradient? = null

    private var socketShader: LinearGradient? = null
    private var socketBevelShader: LinearGradient? = null
    private val rTmp = RectF()
    private val matrix = Matrix()
    private fun drawShine(canvas: Canvas, rect: RectF, corner: Float, t: Float)
    {
        // The gradient is built once in unit space (x from 0 to 1) and cached, and each call only
        // repositions it through its local matrix.
        val shader = shineShader ?: LinearGradient(
            0f, 0f, 1f, 0f,
            intArrayOf(0x00FFFFFF, 0x8CFFFFFF.toInt(), 0x00FFFFFF),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        ).also { shineShader = it }
        // The band is 55% of the rect wide and travels from just off the left edge (t = 0) to
        // fully past the right edge (t = 1). For width 100: w = 55, xSpan = 210, and t = 0.5 gives
        // tx = left + 50, so the band covers left+50 to left+105.
        val w = rect.width() * 0.55f
        val xSpan = rect.width() + 2f * w
        val tx = rect.left - w + xSpan * t
        matrix.setScale(w, 1f)
        matrix.postTranslate(tx, 0f)
        // Clipping keeps the band inside the rect while it sweeps, and save/restore removes the
        // clip again.
        shader.setLocalMatrix(matrix)
        canvas.save()
        canvas.clipRect(rect)
        fillPaint.shader = shader
        // Fades in and out with sin(tπ): alpha is 0 at t = 0 and t = 1 and 255 at t = 0.5.
        fillPaint.alpha = (255f * sin(t * PI).toFloat()).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(rect, corner, corner, fillPaint)
        // fillPaint is shared, so shader and alpha go back to their defaults before other drawing
        // uses it.
        fillPaint.shader = null
        fillPaint.alpha = 255
        canvas.restore()
    }

    private fun drawSocket(canvas: Canvas, rect: RectF, corner: Float) {
        // A cached vertical gradient in unit space, stretched over the rect by mapRect.
        val shader = socketShader ?: LinearGradient(
            0f, 0f, 0f, 1f,
            intArrayOf(0xFF15152A.toInt(), 0xFF232342.toInt()),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        ).also { socketShader = it }
        mapRect(shader, rect)
        fillPaint.shader = shader
        fillPaint.alpha = 255
        canvas.drawRoundRect(rect, corner, corner, fillPaint)
        fillPaint.shader = null

        // A diagonal rim gradient, dark at the top-left and light at the bottom-right, drawn as a
        // stroke over the fill.
        val bevel = socketBevelShader ?: LinearGradient(
            0f, 0f, 1f, 1f,
            intArrayOf(0x8C000000.toInt(), 0x24000000, 0x00FFFFFF, 0x59FFFFFF),
            floatArrayOf(0f, 0.35f, 0.55f, 1f), Shader.TileMode.CLAMP
        ).also { socketBevelShader = it }
        // The stroke width scales with the corner radius, with a minimum of 1. Insetting by half
        // of it keeps the stroke inside the rect: corner 20 gives a stroke of 3.2 and an inset of
        // 1.6.
        val stroke = max(1f, corner * 0.16F); rTmp.set(rect); rTmp.inset(stroke * 0.5F, stroke * 0.5F)
        mapRect(bevel, rTmp); strokePaint.shader = bevel; strokePaint.strokeWidth = stroke
        strokePaint.alpha = 255; canvas.drawRoundRect(rTmp, corner, corner, strokePaint)
        strokePaint.shader = null
    }

    private fun mapRect(shader: Shader, rect: RectF) {
        // Stretches a unit-space gradient over the rect: a 100×40 rect at (10, 20) maps gradient 0
        // to 1 onto x 10 to 110 and y 20 to 60. The floor of 1 keeps the matrix from collapsing
        // when the rect has zero width or height.
        matrix.setScale(max(1f, rect.width()), max(1f, rect.height()))
        matrix.postTranslate(rect.left, rect.top)
        shader.setLocalMatrix(matrix)
    }

    // ── Unlock condition checks ────────────────────────────────────────────

    fun checkUnlocks(stats: MathStats, streak: Int, practiceCount: Int): List<Sticker> {
        // Stickers that are already unlocked are skipped, so no sticker is returned twice and
        // unlocks are never revoked here.
        val newlyUnlocked = mutableListOf<Sticker>()
        for (sticker in STICKERS) {
            if (sticker.id in unlockedIds) continue
            if (conditionMet(sticker.id, stats, streak, practiceCount)) {
                unlockedIds.add(sticker.id)
                newlyUnlocked.add(sticker)
            }
        }
        if (newlyUnlocked.isNotEmpty()) {
            // Storage is written only when something changed. The full set is saved again, not
            // just the new ids.
            prefs.edit().putString("unlocked", unlockedIds.joinToString(",")).apply()
            // Prime shine animation only for the stickers that just unlocked.
            shineIds.clear()
            for (sticker in newlyUnlocked) shineIds.add(sticker.id)
            shineStart = animTime
        }
        return newlyUnlocked
    }

    /**
     * Level stats are read by index 0, 1 and 2. clean_5 reads the cleanStreak field, while the
     * streak rules use the argument the caller passes. Unknown ids never unlock.
     */
    private fun conditionMet(id: String, stats: MathStats, streak: Int, practiceCount: Int): Boolean = when (id) {
        "first_solve" -> stats.totalSolved() >= 1
        "solved_10"   -> stats.totalSolved() >= 10
        "solved_25"   -> stats.totalSolved() >= 25
        "solved_50"   -> stats.totalSolved() >= 50
        "solved_100"  -> stats.totalSolved() >= 100
        "speedy"      -> stats.solved(0) >= 10 && stats.avgSeconds(0) <= 8
        "streak_5"    -> streak >= 5
        "streak_10"   -> streak >= 10
        "hard_1"      -> stats.solved(2) >= 1
        "hard_10"     -> stats.solved(2) >= 10
        "all_levels"  -> stats.solved(0) >= 1 && stats.solved(1) >= 1 && stats.solved(2) >= 1
        "clean_5"     -> cleanStreak >= 5
        else          -> false
    }

    // ── Streak updates ─────────────────────────────────────────────────────

    fun onSolved(@Suppress("UNUSED_PARAMETER") level: Int) {
        // A solve raises both streaks, and both values are saved in one edit.
        streak++
        cleanStreak++
        prefs.edit().putInt("streak", streak).putInt("clean", cleanStreak).apply()
    }

    fun onWrongAttempt() {
        // A wrong attempt clears only the clean streak, and the ordinary streak survives.
        cleanStreak = 0
        prefs.edit().putInt("clean", 0).apply()
    }

    fun onFailed() {
        // A failure clears both streaks.
        streak = 0
        cleanStreak = 0
        prefs.edit().putInt("streak", 0).putInt("clean", 0).apply()
    }

    fun onPracticeSolved() {
        practiceCount++
        prefs.edit().putInt("practice", practiceCount).apply()
    }

    // ── Getters ────────────────────────────────────────────────────────────

    fun isUnlocked(id: String): Boolean = id in unlockedIds
    fun unlockedCount(): Int = unlockedIds.size

    // ── Per-frame update ───────────────────────────────────────────────────

    fun update(dt: Float) {
        animTime += dt
    }

    // ── Drawing ────────────────────────────────────────────────────────────

    fun draw(canvas: Canvas, sw: Float, sh: Float) {
        val ui = ScreenUi(sw, sh)
        // Hit areas are cleared every frame so that any slot, button or view not drawn this time
        // cannot receive a touch. In the detail view, for example, the grid and page buttons stay
        // empty.
        for (rect in itemRects) rect.setEmpty()
        previousRect.setEmpty()
        nextRect.setEmpty()
        ui.header(canvas, L10n.t("stickers_album"), "${unlockedCount()} / ${STICKERS.size}")
        ui.set(backRect, 18f, 306f, 160f, 44f)
        ui.button(canvas, backRect, L10n.t("back"))

        val detail = detailIndex
        // The detail view shows one sticker's emoji, name and hint, and returns before the grid is
        // laid out. Unlocked stickers get a check mark before the hint.
        if (detail != null) {
            val item = STICKERS[detail]
            ui.text(canvas, item.emoji, RectF().also { ui.set(it, 36f, 76f, ui.w - 72f, 84f) }, 64f, center = true)
            ui.text(canvas, L10n.t(item.nameKey), RectF().also { ui.set(it, 48f, 164f, ui.w - 96f, 44f) }, 24f,
                bold = true, center = true)
            val prefix = if (isUnlocked(item.id)) "✓ " else ""
            ui.text(canvas, "$prefix${L10n.t(item.hintKey)}", RectF().also { ui.set(it, 64f, 218f, ui.w - 128f, 76f) },
                20f, center = true, lines = 3)
            return
        }

        // Three columns over the width less 56: margins of 18 on each side plus two gaps of 10.
        // With w = 640, cardW ≈ 194.7 and column 1 starts at x ≈ 222.7.
        val cardW = (ui.w - 56f) / 3f
        for (slot in 0 until 6) {
            val index = albumPage * 6 + slot
            // The last page may be partly filled, and its unused slots keep their empty rects.
            if (index >= STICKERS.size) break
            val item = STICKERS[index]
            // Right-to-left layouts mirror the column, so slot 0 sits in the rightmost column.
            val col = if (L10n.isRtl()) 2 - (slot % 3) else slot % 3
            // Rows are 106 apart, from a card height of 96 plus a gap of 10, starting at y = 82.
            // Slots 0 to 2 form row 0 and slots 3 to 5 form row 1.
            ui.set(itemRects[slot], (cardW + 10f) * col + 18f, 82f + (slot / 3) * 106f, cardW, 96f)
            ui.button(
                canvas,
                itemRects[slot],
                "${item.emoji}\n${L10n.t(item.nameKey)}",
                isUnlocked(item.id)
            )
        }
        ui.set(previousRect, ui.w - 300f, 306f, 136f, 44f)
        ui.button(canvas, previousRect, L10n.t("ui_previous"), enabled = albumPage > 0)
        ui.set(nextRect, ui.w - 154f, 306f, 136f, 44f)
        // Next is enabled while another page follows: page 0 gives 6 < 12 (enabled), and page 1
        // gives 12 < 12 (disabled).
        ui.button(canvas, nextRect, L10n.t("ui_next"), enabled = (albumPage + 1) * 6 < STICKERS.size)
    }

    /**
     * Returns true only if it closed an open detail view, otherwise false.
     */
    fun handleBack(): Boolean {
        if (detailIndex != null) {
            detailIndex = null
            return true
        }
        return false
    }

    fun handleTouch(x: Float, y: Float): Boolean {
        // With a detail view open, Back closes it and returns false. Otherwise it returns true,
        // the only touch that does.
        if (backRect.contains(x, y)) return !handleBack()
        // While the detail view is open, every touch other than Back is ignored.
        if (detailIndex != null) return false
        if (previousRect.contains(x, y)) albumPage = (albumPage - 1).coerceAtLeast(0)
        // The last page index is (size − 1) / 6, which is 11 / 6 = 1 for twelve stickers.
        if (nextRect.contains(x, y)) albumPage = (albumPage + 1).coerceAtMost((STICKERS.size - 1) / 6)
        // The detail index comes from the page and the slot, which both depend on the last draw.
        // Empty slot rects never match, so the index stays within STICKERS.
        for (slot in itemRects.indices) if (itemRects[slot].contains(x, y)) detailIndex = albumPage * 6 + slot
        return false
    }
}
