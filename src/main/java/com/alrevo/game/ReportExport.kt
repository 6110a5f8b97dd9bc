/*
 * Draws a fixed-size progress card onto a bitmap and shares it. renderToBitmap paints the
 * background and card, then drawHeader, then two glass columns filled row by row by
 * drawLevelsColumn with drawLevelRow and drawMasteryColumn with drawTopicRow, then the footer and
 * a vignette. Every helper reuses the same Paint and RectF fields, so each one sets the paint
 * properties it relies on before drawing, and a scratch rect is only valid until its next set
 * call. share writes the bitmap to a cached PNG and offers it through a chooser, falling back to a
 * text-only share if any step throws.
 */
package com.alrevo.game

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the progress report as a card image (levels and topic mastery side by side)
 * and shares it through the system share sheet.
 */
class ReportExport(
    context: Context
) {
    /**
     * Output is fixed at 1600 by 1000 pixels, so with ARGB_8888 each render holds 1600 × 1000 × 4
     * = 6,400,000 bytes.
     */
    private val exportW = 1600
    private val exportH = 1000

    private val heavyFont: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val mediumFont: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /**
     * Shared by the background gradient and the header separator, so its shader has to be cleared
     * before any solid-color fill.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = heavyFont }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = mediumFont }
    /**
     * Centered because icons are drawn at a center x; its size, color and alpha are set again at
     * each use.
     */
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Translucent track drawn under every level bar, including levels with no attempts.
     */
    private val barBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
    private val barFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangles reused across calls so no RectF is allocated per row; rRow is overwritten
     * on each loop iteration before its row is drawn.
     */
    private val rCard = RectF()
    private val rCol = RectF()
    private val rRow = RectF()
    private val rBar = RectF()
    private val rBarFill = RectF()

    /**
     * Read on every access, so a language switch between renders changes which side each element
     * lands on.
     */
    private val rtl get() = L10n.isRtl()

    // Gauge colors by level.
    private val levelColors = intArrayOf(0xFF4FC3F7.toInt(), 0xFFFFD54F.toInt(), 0xFFFF8A65.toInt())

    // Topic accent colors.
    private val topicColors = intArrayOf(
        0xFF4FC3F7.toInt(),
        0xFFBA68C8.toInt(),
        0xFF4DB6AC.toInt(),
        0xFFFF8A65.toInt(),
        0xFFFFD54F.toInt(),
        0xFF7986CB.toInt(),
        0xFF81C784.toInt(),
        0xFFF06292.toInt()
    )

    /**
     * Draws the title, the name-and-date line, an optional streak badge and a thin separator;
     * every vertical offset is measured from the card's top edge.
     */
    private fun drawHeader(c: Canvas, card: RectF, childName: String, dayStreak: Int) {
        val cx = card.centerX()
        // כותרת בזהב
        Render3D.goldText(c, L10n.t("report_export_title"), cx, card.top + 96f, 64f)
        // LRM marks around the middle dot keep the separator in place under RTL.
        // Fall back to the localized default name when none was set.
        val nameDisp = if (childName.isBlank()) L10n.t("child_name_default") else childName
        subPaint.typeface = mediumFont
        subPaint.textAlign = Paint.Align.CENTER
        subPaint.textSize = 36f
        subPaint.color = 0xFFFFFFFF.toInt()
        c.drawText("$nameDisp  \u200e·\u200e  ${formatToday()}", cx, card.top + 150f, subPaint)
        if (dayStreak > 0) {
            // The badge sits 84 px inside the trailing edge, on the right for left-to-right and on
            // the left for RTL, and is skipped when the streak is zero or less.
            val sx = if (rtl) card.left + 84f else card.right - 84f
            val sy = card.top + 90f
            Render3D.sphere(c, sx, sy, 40f, 0xFFFF7043.toInt())
            iconPaint.textSize = 40f
            iconPaint.color = Color.WHITE
            c.drawText("🔥", sx, sy + 14.400001f, iconPaint)
            subPaint.textAlign = Paint.Align.CENTER
            subPaint.textSize = 26f
            subPaint.color = 0xFFFFD700.toInt()
            // The count is drawn 70 px below the center of the 40 px-radius sphere, with an LRM so
            // its digits keep their order.
            c.drawText("\u200e$dayStreak", sx, sy + 40f + 30f, subPaint)
        }
        // קו מפריד עדין
        fillPaint.shader = null
        // Clearing the shader just above keeps this 2 px strip, inset 60 px from each card edge, a
        // solid color.
        fillPaint.color = 0x22FFFFFF
        c.drawRect(card.left + 60f, card.top + 190f, card.right - 60f, card.top + 192f, fillPaint)
    }

    /**
     * Draws one level: a caption with the 1-based level number, solved and failed counts with the
     * percentage at the opposite edge, and a bar beneath; rows with no attempts use dimmer colors.
     */
    private fun drawLevelRow(c: Canvas, level: Int, stats: MathStats, r: RectF) {
        val cy = r.centerY()
        val solved = stats.solved(level)
        val failed = stats.failed(level)
        val pct = stats.successPct(level)
        val has = (solved + failed) > 0
        labelPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        labelPaint.textSize = 27f
        labelPaint.color = if (has) 0xFFFFFFFF.toInt() else 0xFF6B7089.toInt()
        val labelX = if (rtl) r.right else r.left
        c.drawText("${L10n.t("report_export_level")} \u200e${level + 1}", labelX, cy - 16f, labelPaint)

        subPaint.typeface = mediumFont
        subPaint.textAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
        subPaint.textSize = 24f
        subPaint.color = if (has) 0xFFB9C0D4.toInt() else 0xFF5A5F78.toInt()
        val statsX = if (rtl) r.left else r.right
        // A negative percentage is shown as a dash instead of a number.
        val pctTxt = if (pct < 0) "—" else "\u200e${pct}%"
        c.drawText("\u200e✓$solved  ✗$failed   $pctTxt", statsX, cy - 16f, subPaint)

        // progress bar
        val barH = 18f
        // Both text baselines sit 16 px above the row center, and the bar starts 6 px below it.
        val barTop = cy + 6f
        rBar.set(r.left, barTop, r.right, barTop + barH)
        c.drawRoundRect(rBar, 9f, 9f, barBgPaint)
        // A fill is drawn only for a positive percentage with at least one attempt; it grows from
        // the leading edge, e.g. 75% of a 630 px bar gives 472.5 px measured from the left, or
        // from the right in RTL.
        if (has && pct > 0) {
            val f = (pct / 100f).coerceIn(0f, 1f)
            val width = rBar.width() * f
            if (rtl) rBarFill.set(rBar.right - width, rBar.top, rBar.right, rBar.bottom)
            else rBarFill.set(rBar.left, rBar.top, rBar.left + width, rBar.bottom)
            // Levels past the palette reuse its last color, so level 5 maps to index 2.
            barFillPaint.color = levelColors[level.coerceIn(0, levelColors.size - 1)]
            c.drawRoundRect(rBarFill, 9f, 9f, barFillPaint)
        }
    }

    private fun drawLevelsColumn(c: Canvas, col: RectF, stats: MathStats) {
        Render3D.glassPanel(c, col, 0xFF20203E.toInt(), 28f, 1f)
        labelPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        labelPaint.textSize = 32f
        labelPaint.color = 0xFFFFD700.toInt()
        val capX = if (rtl) col.right - 30f else col.left + 30f
        c.drawText(L10n.t("report_export_levels"), capX, col.top + 52f, labelPaint)

        val top = col.top + 82f
        // Three equal rows share the span from 82 px below the column top to 20 px above its
        // bottom; in the default layout that is (860 − 20 − 352) / 3 ≈ 162.7 px each.
        val rowH = (col.bottom - 20f - top) / 3f
        for (i in 0 until 3) {
            rRow.set(col.left + 30f, top + i * rowH, col.right - 30f, top + (i + 1) * rowH)
            drawLevelRow(c, i, stats, rRow)
        }
    }

    private fun drawMasteryColumn(c: Canvas, col: RectF, stats: MathStats) {
        Render3D.glassPanel(c, col, 0xFF20203E.toInt(), 28f, 1f)
        labelPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        labelPaint.textSize = 32f
        labelPaint.color = 0xFFFFD700.toInt()
        val capX = if (rtl) col.right - 30f else col.left + 30f
        c.drawText(L10n.t("mastery_title"), capX, col.top + 52f, labelPaint)

        val top = col.top + 82f
        // Eight topic rows split the same span, so each is 488 / 8 = 61 px tall in the default
        // layout.
        val rowH = (col.bottom - 20f - top) / 8
        for (i in 0 until 8) {
            rRow.set(col.left + 30f, top + i * rowH, col.right - 30f, top + (i + 1) * rowH)
            drawTopicRow(c, i, stats, rRow)
        }
    }

    /**
     * Draws a topic icon, its label and a star rating; the icon and label positions mirror under
     * RTL.
     */
    private fun drawTopicRow(c: Canvas, topic: Int, stats: MathStats, r: RectF) {
        val cy = r.centerY()
        val has = stats.solvedTopic(topic) + stats.failedTopic(topic) > 0
        val stars = MasteryMeter.masteryLevel(stats, topic)
        // Icon size is 60% of the row height capped at 40 px, e.g. 0.6 × 61 = 36.6 px.
        val sz = (r.height() * 0.6f).coerceAtMost(40f)
        val cx = if (rtl) r.right - sz * 0.55f else r.left + sz * 0.55f
        // אמוג'י
        iconPaint.textSize = sz
        iconPaint.color = 0xFFFFFFFF.toInt()
        // Topics with no attempts get a faint icon; alpha is reset right after because iconPaint
        // is shared with the header badge.
        iconPaint.alpha = if (has) 255 else 90
        // topic is used as a MathTopic ordinal, and the mastery loop passes 0 through 7, so the
        // enum needs at least eight entries.
        c.drawText(MathTopics.topicIcon(MathTopic.values()[topic]), cx, cy + sz * 0.36f, iconPaint)
        iconPaint.alpha = 255
        // שם הנושא
        labelPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        labelPaint.textSize = 26f
        labelPaint.color = if (has) 0xFFFFFFFF.toInt() else 0xFF6B7089.toInt()
        // The label starts one icon size past the icon center, toward the trailing side.
        val tx = if (rtl) cx - sz else cx + sz
        c.drawText(MathTopics.topicLabel(MathTopic.values()[topic]), tx, cy + 9f, labelPaint)
        // כוכבי רמה
        starPaint.textSize = 30f
        // Each star advances 31.2 px, so the run spans MAX_STARS times that; it is right-aligned
        // in left-to-right layout and starts at the left edge in RTL, while stars are always drawn
        // left to right.
        val total = MasteryMeter.MAX_STARS * 31.199999f
        var sx = if (rtl) r.left else r.right - total
        starPaint.textAlign = Paint.Align.LEFT
        for (s in 0 until MasteryMeter.MAX_STARS) {
            // Stars below the mastery level are filled and the rest are outlined.
            val filled = s < stars
            starPaint.color = if (filled) 0xFFFFD700.toInt() else 0xFF4A4F6E.toInt()
            c.drawText(if (filled) "★" else "☆", sx, cy + 10f, starPaint)
            sx += 31.199999f
        }
    }

    /**
     * Formats the current date in the app language's locale; any failure yields an empty string,
     * leaving only the name and separator.
     */
    private fun formatToday(): String {
        return try {
            SimpleDateFormat("d MMM yyyy", localeForLang()).format(Date())
        } catch (e: Exception) {
            ""
        }
    }

    // A locale matching the active app language, so the date renders in its script.
    private fun localeForLang(): Locale = when (L10n.lang) {
        "he" -> Locale("he")
        "ar" -> Locale("ar")
        "ru" -> Locale("ru")
        "fr" -> Locale.FRENCH
        else -> Locale.ENGLISH
    }

    /**
     * Builds the one-line summary used as extra text with the image and as the whole message in
     * the fallback; the streak part is left out when it is zero or less.
     */
    private fun shareText(stats: MathStats, childName: String, dayStreak: Int): String {
        val name = if (childName.isBlank()) L10n.t("child_name_default") else childName
        val solved = stats.totalSolved()
        val streak = if (dayStreak > 0) "  🔥$dayStreak" else ""
        return "$name — ${L10n.t("report_export_title")}: \u200e✓$solved$streak"
    }

    /**
     * The caller owns the returned bitmap; share recycles it once the PNG is written.
     */
    fun renderToBitmap(stats: MathStats, childName: String, dayStreak: Int): Bitmap = run {
        val bmp = Bitmap.createBitmap(exportW, exportH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val w = exportW.toFloat()
        val h = exportH.toFloat()

        // Vertical gradient over the full height, painted before everything else; the shader is
        // removed right after so later fills are solid.
        val bg = LinearGradient(0f, 0f, 0f, h, 0xFF141432.toInt(), 0xFF0E0E28.toInt(), Shader.TileMode.CLAMP)
        fillPaint.shader = bg
        canvas.drawRect(0f, 0f, w, h, fillPaint)
        fillPaint.shader = null

        val margin = 44f
        // A 44 px inset gives a card spanning 44 to 1556 horizontally and 44 to 956 vertically.
        rCard.set(margin, margin, w - margin, h - margin)
        Render3D.glassPanel(canvas, rCard, 0xFF23234A.toInt(), 38f, 1.4f)

        drawHeader(canvas, rCard, childName, dayStreak)

        // Two columns with a 40px gap and 46px side margins; RTL swaps their sides.
        val colTop = rCard.top + 226f
        // In the default layout columns run from y 270 to 860, leaving room for the footer below.
        val colBotMax = rCard.bottom - 96f
        val gap = 40f
        val columnMargin = 46f
        // With a 1512 px card, (1512 − 92 − 40) / 2 = 690 px per column; left-to-right places
        // levels at x 90 and mastery at x 820.
        val colW = (rCard.width() - 2f * columnMargin - gap) / 2f
        val leftX = if (rtl) rCard.right - columnMargin - colW else rCard.left + columnMargin
        val rightX = if (rtl) rCard.left + columnMargin else rCard.right - columnMargin - colW

        // rCol is reused: drawLevelsColumn finishes with it before it is reset for the mastery
        // column.
        rCol.set(leftX, colTop, leftX + colW, colBotMax)
        drawLevelsColumn(canvas, rCol, stats)
        rCol.set(rightX, colTop, rightX + colW, colBotMax)
        drawMasteryColumn(canvas, rCol, stats)

        // תחתית
        subPaint.typeface = mediumFont
        subPaint.textAlign = Paint.Align.CENTER
        subPaint.textSize = 30f
        subPaint.color = 0xFFB9C0D4.toInt()
        canvas.drawText(L10n.t("report_export_footer"), rCard.centerX(), rCard.bottom - 42f, subPaint)

        // Drawn last, on top of everything else on the bitmap.
        Render3D.vignette(canvas, w, h, 0.35f)
        bmp
    }

    /**
     * Renders the report and hands it to the system share sheet through a FileProvider URI;
     * falls back to sharing a text summary if that fails.
     * Returns true if a share sheet was launched.
     */
    fun share(context: Context, stats: MathStats, childName: String, dayStreak: Int): Boolean = runCatching {
        val bmp = renderToBitmap(stats, childName, dayStreak)
        // The folder is created if missing, and the same file name is overwritten on every share.
        val dir = File(context.cacheDir, "certs").apply { mkdirs() }
        val out = File(dir, "progress_report.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Recycled as soon as the PNG is on disk, since only the file is used from here on.
        bmp.recycle()

        // The authority is the package name plus .fileprovider; if the provider cannot map this
        // file, the call throws and the text fallback runs.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
        val send = Intent(Intent.ACTION_SEND).apply {
            setType("image/png")
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, shareText(stats, childName, dayStreak))
            // Read permission is set on both the send intent and the chooser so the chosen app can
            // open the URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, L10n.t("report_share"))
        // NEW_TASK lets the chooser start even when context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(chooser)
        true
    }.getOrElse {
        // Image path failed — fall back to sharing the text summary.
        runCatching {
            val send = Intent(Intent.ACTION_SEND).apply {
                setType("text/plain")
                putExtra(Intent.EXTRA_TEXT, shareText(stats, childName, dayStreak))
            }
            val chooser = Intent.createChooser(send, L10n.t("report_share"))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        }.getOrDefault(false)
    }
}
