/*
 * Draws a paged two-by-two grid of topic cards and, in multi mode, a second tab of maximum-number
 * buttons, and records each element's hit rectangle so handleTouch can map a tap back to it.
 * Touches are tested against the rectangles filled by the most recent draw or drawInto, so drawing
 * must happen before touches are handled. Enabled topics are stored in shared preferences as a
 * bitmask, and the maximum number is stored beside it. Multi mode toggles mask bits, while single
 * mode reports the tapped ordinal through onTopicChosen and then calls onDone.
 */
package com.alrevo.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

class TopicPicker(context: Context, private val screenWidth: Float, private val screenHeight: Float) {
    private val prefs = context.getSharedPreferences(EnabledTopics.PREFS, Context.MODE_PRIVATE)
    private val ui = ScreenUi(screenWidth, screenHeight)
    /**
     * Indexed by topic ordinal, not by grid slot, so after drawGrid only the cards on the current
     * page are non-empty.
     */
    private val cardRects = Array(8) { RectF() }
    private val maxRects = Array(6) { RectF() }
    private val tabs = Array(2) { RectF() }
    private val doneRect = RectF()
    private val prevRect = RectF()
    private val nextRect = RectF()

    private var page = 0
    private var tab = 0
    /**
     * Seconds left to show the keep-topic hint in the header; toggle sets it to 3 when a change
     * would leave no topic enabled, and update counts it down.
     */
    private var feedback = 0f

    var onTopicChosen: ((Int) -> Unit)? = null
    var onDone: (() -> Unit)? = null
    var onClickSound: (() -> Unit)? = null

    companion object {
        const val MODE_MULTI = 0
        const val MODE_SINGLE = 1
    }

    var mode = MODE_MULTI

    private fun clearTargets() { cardRects.forEach { it.setEmpty() }; maxRects.forEach { it.setEmpty() } }

    fun draw(canvas: Canvas, title: String) {
        // Mirrors a left edge for right-to-left layouts.
        fun mirroredX(left: Float, width: Float) = if (L10n.isRtl()) ui.w - left - width else left

        clearTargets()
        ui.header(canvas, title, L10n.t(if (feedback > 0f) "ui_keep_topic" else if (mode == MODE_MULTI) "ui_topics_hint" else "ui_choose_topic"))
        if (mode == MODE_MULTI) {
            ui.tabs(canvas, listOf("ui_subjects", "max_number_title"), tabs, tab)
        } else {
            // Single mode has no tabs, so a maximum-number tab left open from multi mode is reset
            // and its tab targets are emptied.
            tab = 0; tabs.forEach { it.setEmpty() }
        }
        if (tab == 0) drawGrid(canvas, ui.rect(18f, if (mode == MODE_MULTI) 128f else 80f, ui.w - 36f, if (mode == MODE_MULTI) 160f else 208f))
        else {
            // Three columns across the width: 18 of margin on each side plus two gaps of 10
            // account for the 56 that is subtracted.
            val bw = (ui.w - 56f) / 3f
            for (i in maxRects.indices) {
                val col = if (L10n.isRtl()) 2 - i % 3 else i % 3
                // i / 3 selects the row; in right-to-left layouts the column order is reversed.
                ui.set(maxRects[i], (bw + 10f) * col + 18f, 138f + i / 3 * 72f, bw, 62f)
                val n = EnabledTopics.MAX_CHOICES[i]
                ui.button(canvas, maxRects[i], (if (n == maxNumber()) "✓  " else "") + n, n == maxNumber())
            }
        }
        ui.set(doneRect, if (L10n.isRtl()) ui.w - 154f else 18f, 306f, 136f, 44f)
        ui.button(canvas, doneRect, L10n.t(if (mode == MODE_MULTI) "ui_done" else "back"))
        prevRect.setEmpty(); nextRect.setEmpty()
        if (tab == 0) {
            ui.set(prevRect, mirroredX(ui.w - 360f, 110f), 306f, 110f, 44f)
            ui.set(nextRect, mirroredX(ui.w - 140f, 122f), 306f, 122f, 44f)
            ui.button(canvas, prevRect, L10n.t("ui_previous"), enabled = page > 0)
            // The last page index is (topics() - 1) / 4, which is 1 for both 7 and 8 topics, and
            // the page count (topics() + 3) / 4 is 2 for both.
            ui.button(canvas, nextRect, L10n.t("ui_next"), enabled = page < (topics() - 1) / 4)
            ui.text(canvas, "${page + 1} / ${(topics() + 3) / 4}", ui.rect(mirroredX(ui.w - 245f, 100f), 306f, 100f, 44f), center = true)
        }
    }

    // Draws only the topic grid into the given rect, without header, tabs or buttons.
    fun drawInto(canvas: Canvas, rect: RectF) {
        clearTargets()
        // Buttons and tabs that draw showed earlier are not drawn here, so they catch no touch.
        doneRect.setEmpty(); prevRect.setEmpty(); nextRect.setEmpty(); tabs.forEach { it.setEmpty() }
        drawGrid(canvas, rect)
    }

    private fun drawGrid(canvas: Canvas, area: RectF) {
        val gap = ui.unit * 10f; val w = (area.width() - gap) / 2f; val h = (area.height() - gap) / 2f
        // topics() depends on the current language, so the page is clamped again before the loop
        // uses it.
        page = page.coerceIn(0, (topics() - 1) / 4)
        for (i in page * 4 until minOf(topics(), page * 4 + 4)) {
            val slot = i % 4
            val col = if (L10n.isRtl()) 1 - slot % 2 else slot % 2; val row = slot / 2
            // Only rectangles for this page's ordinals are set; the others stay empty from
            // clearTargets and catch no touch.
            val r = cardRects[i]; r.set(area.left + col * (w + gap), area.top + row * (h + gap), area.left + col * (w + gap) + w, area.top + row * (h + gap) + h)
            val selected = mode == MODE_MULTI && isEnabled(i)
            ui.panel(canvas, r, selected)
            ui.text(canvas, MathTopics.topicLabel(MathTopic.values()[i]), RectF(r.left + ui.unit * 12f, r.top + ui.unit * 4f, r.right - ui.unit * 12f, r.centerY() + ui.unit * 3f), 19f, bold = true, center = true)
            val state = if (mode == MODE_SINGLE) "ui_choose" else if (selected) "ui_included" else "ui_add_topic"
            ui.text(canvas, (if (selected) "✓  " else "+  ") + L10n.t(state), RectF(r.left + ui.unit * 12f, r.centerY() + ui.unit * 3f, r.right - ui.unit * 12f, r.bottom - ui.unit * 5f), 15f, 0xFFCED8E7.toInt(), center = true)
        }
    }
    /**
     * The eighth topic is offered only when HebrewReading is available for the current language.
     */
    private fun topics() = if (HebrewReading.availableFor(L10n.lang)) 8 else 7

    fun handleTouch(x: Float, y: Float): Boolean {
        when {
            doneRect.contains(x, y) -> { onClickSound?.invoke(); onDone?.invoke(); return true }
            // Targets are cleared so cards or buttons from the previous tab cannot be hit before
            // the next draw.
            tabs.any { it.contains(x, y) } -> { tab = tabs.indexOfFirst { it.contains(x, y) }; clearTargets(); return true }
            prevRect.contains(x, y) -> { page = (page - 1).coerceAtLeast(0); clearTargets(); return true }
            nextRect.contains(x, y) -> { page = (page + 1).coerceAtMost((topics() - 1) / 4); clearTargets(); return true }
            // The preference and MathTopics.maxNumber are written together, so the in-memory value
            // matches the stored one.
            maxRects.any { it.contains(x, y) } -> { val choice = EnabledTopics.MAX_CHOICES[maxRects.indexOfFirst { it.contains(x, y) }]; prefs.edit().putInt(EnabledTopics.KEY_MAX_NUMBER, choice).apply(); MathTopics.maxNumber = choice; onClickSound?.invoke(); return true }
        }
        cardRects.indexOfFirst { it.contains(x, y) }.let {
            if (it >= 0) { onClickSound?.invoke(); if (mode == MODE_MULTI) toggle(it) else { onTopicChosen?.invoke(it); onDone?.invoke() }; return true }
        }
        return false
    }

    /**
     * Masking with ALL_MASK drops any stray high bits that were stored; when nothing is stored,
     * every topic is enabled.
     */
    fun enabledMask() = prefs.getInt(EnabledTopics.KEY_MASK, EnabledTopics.ALL_MASK) and EnabledTopics.ALL_MASK
    fun maxNumber() = prefs.getInt(EnabledTopics.KEY_MAX_NUMBER, EnabledTopics.DEFAULT_MAX)
    fun isEnabled(topicOrdinal: Int) = topicOrdinal in 0..7 && enabledMask() and (1 shl topicOrdinal) != 0
    fun toggle(topicOrdinal: Int): Boolean {
        if (topicOrdinal !in 0 until topics()) return false
        val next = enabledMask() xor (1 shl topicOrdinal)
        // Only the bits of visible topics count. For example, with 7 topics a mask whose only set
        // bit is 7 counts as empty, so the toggle is refused.
        if (next and ((1 shl topics()) - 1) == 0) { feedback = 3f; return false }
        prefs.edit().putInt(EnabledTopics.KEY_MASK, next).apply()
        return true
    }

    fun update(dt: Float) { feedback = (feedback - dt).coerceAtLeast(0f) }
}
