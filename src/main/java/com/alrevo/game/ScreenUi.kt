/*
 * Draws menu screens in a virtual space 360 units tall. rect and set scale unit coordinates to
 * pixels, and panel, text, button, header and tabs paint onto a Canvas with shared Paint objects.
 * Text goes through StaticLayout, cached by every input that changes the layout. Each drawn label
 * is also reported to MenuSemantics with whether it was truncated. fill and stroke are reassigned
 * on each call, so each method sets every paint property it needs before drawing.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils

class ScreenUi(val width: Float, val height: Float) {
    /**
     * Pixels per unit. On a 720-pixel-tall view this is 2, so the 10-unit gap draws 20 pixels.
     */
    val unit = height / 360f
    /**
     * Screen width in units. Height stays at 360 units, so only the width changes with aspect
     * ratio.
     */
    val w = width / unit
    val margin = 18f
    val gap = 10f
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val textOverflows = LinkedHashSet<String>()
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    // Access-ordered cache that drops the least recently used layout beyond 160 entries
    private val layouts = object : LinkedHashMap<String, StaticLayout>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, StaticLayout>?) = size > 160
    }

    fun background(c: Canvas) = c.drawColor(BG)
    fun rect(x: Float, y: Float, width: Float, height: Float) = RectF(x * unit, y * unit, (x + width) * unit, (y + height) * unit)
    fun set(r: RectF, x: Float, y: Float, width: Float, height: Float) = r.set(x * unit, y * unit, (x + width) * unit, (y + height) * unit)

    fun panel(c: Canvas, r: RectF, selected: Boolean = false, color: Int = PANEL) {
        fill.color = if (selected) SELECTED else color
        c.drawRoundRect(r, 10f * unit, 10f * unit, fill)
        stroke.strokeWidth = (if (selected) 2f else 1f) * unit
        stroke.color = if (selected) ACCENT else 0xFF46536C.toInt()
        c.drawRoundRect(r, 10f * unit, 10f * unit, stroke)
    }

    fun text(c: Canvas, value: String, r: RectF, size: Float = 17f, color: Int = Color.WHITE, bold: Boolean = false, center: Boolean = false, lines: Int = 2) {
        val textWidth = r.width().toInt().coerceAtLeast(1)
        // The key holds every input that shapes the layout, including language and font scale, so
        // changing either builds fresh layouts. Position is left out because it is applied by
        // translation at draw time.
        val key = "$value|$textWidth|${r.height()}|$size|$color|$bold|$center|$lines|${L10n.lang}|$fontScale"
        val layout = layouts.getOrPut(key) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                // The size is capped so a line fits the box. A 30-pixel-tall rect allows at most
                // 24 pixels of text.
                textSize = (size * unit * fontScale).coerceAtMost(r.height() / 1.25f); this.color = color
                typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            }
            // Lines that fit vertically, at least one. The smaller of this and the requested lines
            // limits the layout, and overflow is ellipsized at the end.
            val maxLines = (r.height() / (paint.fontMetrics.descent - paint.fontMetrics.ascent)).toInt().coerceAtLeast(1)
            StaticLayout.Builder.obtain(value, 0, value.length, paint, textWidth)
                .setAlignment(if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR).setIncludePad(false)
                .setMaxLines(lines.coerceAtMost(maxLines)).setEllipsize(TextUtils.TruncateAt.END).build()
        }
        // A label counts as truncated if any line dropped characters. MenuSemantics receives that
        // as both the truncation flag and the read-more flag.
        val ellipsized = (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 }
        MenuSemantics.add(value, r, ellipsized, readMore = ellipsized)
        // The clip keeps oversized layouts inside the rect, and the translation centres the layout
        // vertically. save and restore undo both for later drawing.
        c.save(); c.clipRect(r); c.translate(r.left, r.top + (r.height() - layout.height) / 2f); layout.draw(c); c.restore()
    }

    fun header(c: Canvas, title: String, subtitle: String = "") {
        background(c)
        text(c, title, rect(margin, 8f, w - margin * 2, 34f), 26f, bold = true, center = true, lines = 1)
        if (subtitle.isNotEmpty()) text(c, subtitle, rect(margin, 40f, w - margin * 2, 32f), 13f, MUTED, center = true)
    }

    fun button(c: Canvas, r: RectF, label: String, selected: Boolean = false, enabled: Boolean = true) {
        panel(c, r, selected)
        val labelRect = RectF(r)
        // Pads only horizontally, so the label keeps the full button height for vertical centring.
        labelRect.inset(9f * unit, 0f)
        text(c, label, labelRect, 16f, if (enabled) Color.WHITE else MUTED, bold = true, center = true)
        // Registers the full button bounds with the selected and enabled state, in addition to the
        // inner label entry that text adds.
        MenuSemantics.add(label, r, true, selected, enabled)
    }

    fun tabs(c: Canvas, keys: List<String>, rects: Array<RectF>, selected: Int, y: Float = 74f) {
        // Splits the width between the margins into equal slots. With w of 640 and three tabs,
        // each is (640 - 36 - 20) / 3, about 194.7 units.
        val itemWidth = (w - margin * 2 - gap * (keys.size - 1)) / keys.size
        for (index in keys.indices) {
            // In right-to-left languages the first key takes the rightmost slot. rects[index]
            // still pairs with keys[index].
            val slot = if (L10n.isRtl()) keys.lastIndex - index else index
            set(rects[index], margin + slot * (itemWidth + gap), y, itemWidth, 44f)
            val labelKey = keys[index]; button(c, rects[index], if (labelKey == "ux_comfort") UxText.t("comfort") else L10n.t(labelKey), selected == index)
        }
    }

    companion object {
        const val BG = 0xFF111B2C.toInt(); const val PANEL = 0xFF213149.toInt(); const val SELECTED = 0xFF124F57.toInt(); const val ACCENT = 0xFF75E3D1.toInt(); const val MUTED = 0xFFCED8E7.toInt()

        /**
         * Volatile, so a scale set from another thread is seen by the next draw. The scale is part
         * of the cache key, so old layouts are not reused.
         */
        @Volatile
        var fontScale = 1f
    }
}
