/*
 * Awards milestone certificates to a child and draws and shares them. Each award is paired with a
 * rule (a predicate over solve stats and the day streak) and a rank. eligibleAward grants at most
 * one new award per call and records it in a private SharedPreferences file, so later calls move
 * on to the next best award. drawCertificate lays out the diploma in units of one hundredth of the
 * card height and animates it from animT, reusing shared paints, rects and unit-space gradients
 * between calls. renderToBitmap draws a finished frame (animT = 1) onto a dark background, and
 * shareCertificate writes it as a PNG and sends it through the system chooser, with a text-only
 * share as the fallback.
 */
package com.alrevo.game

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.sin

/**
 * Milestone certificates. [eligibleAward] scans progress, records grants in
 * SharedPreferences, and returns the best newly-granted award; [drawCertificate]
 * paints a gilded parchment diploma; [renderToBitmap] / [shareCertificate] export it.
 */
class Certificate(context: Context) {

    /**
     * tier is 1-based and selects the accent colour in tierColors; titleKey and subtitleKey are
     * passed to L10n.t to get the text shown.
     */
    data class Award(val id: String, val titleKey: String, val subtitleKey: String, val tier: Int)

    /**
     * met receives the stats and the day streak; when several unearned rules are met, the one with
     * the highest rank is granted.
     */
    class Rule(
        val award: Award,
        val rank: Int,
        val met: (MathStats, Int) -> Boolean
    )

    /**
     * Holds only the granted_<id> flags that this class writes.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Built once per instance, so the rule order is fixed and decides ties between equal ranks.
     */
    private val rules: List<Rule> = buildRules()

    // Accent colour per tier: bronze, silver, gold, pale blue.
    private val tierColors = intArrayOf(0xFFCD7F32.toInt(), 0xFFC7CBD4.toInt(), 0xFFFFD700.toInt(), 0xFF7FE7FF.toInt())

    // ---- typefaces ----
    private val serif: Typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
    private val serifBold: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    private val script: Typeface = Typeface.create("cursive", Typeface.BOLD_ITALIC)

    // ---- reused paints (all field allocations, none in drawCertificate) ----
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val textOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        textAlign = Paint.Align.CENTER
        strokeJoin = Paint.Join.ROUND
    }

    // ---- reused rects / paths / gradients / matrix ----
    private val cardRect = RectF()
    private val borderRect = RectF()
    private val innerRect = RectF()
    private val ruleRect = RectF()
    private val ribbonPath = Path()
    private val matrix = Matrix()
    /**
     * Both gradients span 0..1 in local space and are stretched onto each rect by mapRect. A
     * parchmentH of -1 forces the first draw to build the parchment gradient.
     */
    private var goldStroke: LinearGradient? = null
    private var parchment: LinearGradient? = null
    private var parchmentH = -1f

    // =========================================================================
    // Awards
    // =========================================================================

    private fun buildRules(): List<Rule> {
        // 16 is the exact count: 5 solve rules, 3 streak rules and 8 topic-mastery rules.
        val out = ArrayList<Rule>(16)

        out += Rule(Award("solve_10", "cert_award_solve_10", "cert_award_solve_10_sub", 1), rank = 10) { s, _ -> s.totalSolved() >= 10 }
        out += Rule(Award("solve_50", "cert_award_solve_50", "cert_award_solve_50_sub", 2), rank = 20) { s, _ -> s.totalSolved() >= 50 }
        out += Rule(Award("solve_100", "cert_award_solve_100", "cert_award_solve_100_sub", 3), rank = 32) { s, _ -> s.totalSolved() >= 100 }
        out += Rule(Award("solve_250", "cert_award_solve_250", "cert_award_solve_250_sub", 4), rank = 42) { s, _ -> s.totalSolved() >= 250 }
        out += Rule(Award("solve_500", "cert_award_solve_500", "cert_award_solve_500_sub", 4), rank = 50) { s, _ -> s.totalSolved() >= 500 }

        out += Rule(Award("streak_3", "cert_award_streak_3", "cert_award_streak_3_sub", 1), rank = 12) { _, st -> st >= 3 }
        out += Rule(Award("streak_7", "cert_award_streak_7", "cert_award_streak_7_sub", 2), rank = 22) { _, st -> st >= 7 }
        out += Rule(Award("streak_30", "cert_award_streak_30", "cert_award_streak_30_sub", 4), rank = 40) { _, st -> st >= 30 }

        // One award per topic: at least 20 solved with a perfect success rate.
        for (topic in 0 until 8) {
            // All eight topic awards share the same title and subtitle keys, so their certificates
            // look alike and differ only in id (master_t0 to master_t7).
            out += Rule(
                Award("master_t$topic", "cert_award_master", "cert_award_master_sub", 3),
                rank = 30
            ) { s, _ -> s.solvedTopic(topic) >= 20 && s.successPctTopic(topic) == 100 }
        }

        return out
    }

    /** Returns the best not-yet-granted award the stats satisfy, persists the grant,
     *  or null if nothing new qualifies. */
    fun eligibleAward(stats: MathStats, dayStreak: Int): Award? {
        var best: Rule? = null
        for (rule in rules) {
            // Earned awards are skipped before ranks are compared, so an earned high-rank award
            // never blocks a lower one that is still unearned.
            if (isGranted(rule.award.id)) continue
            // The strict > keeps the first rule on a tie, so among several mastered topics the
            // lowest topic index wins. Example: 60 solved and a streak of 8 meet solve_10 (10),
            // streak_3 (12), solve_50 (20) and streak_7 (22), so streak_7 is picked.
            if (rule.met(stats, dayStreak) && (best == null || rule.rank > best.rank)) {
                best = rule
            }
        }
        val winner = best ?: return null
        // Only the winner is persisted; the other qualifying awards stay unearned and come back
        // one per call in rank order.
        grant(winner.award.id)
        return winner.award
    }

    /**
     * Keys look like granted_streak_7; an unknown id reads as not granted.
     */
    fun isGranted(id: String): Boolean = prefs.getBoolean("granted_$id", false)

    /** Persists a grant (also idempotent). */
    private fun grant(id: String) {
        // apply() updates the in-memory map at once and writes to disk in the background, so an
        // isGranted call right after this already sees true.
        prefs.edit().putBoolean("granted_$id", true).apply()
    }

    /** Clears every grant so all certificates can be earned again. */
    fun resetAll() {
        // clear() empties the whole PREFS file, not just a set of granted_ keys.
        prefs.edit().clear().apply()
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    private fun smooth(t: Float): Float = t * t * (3f - 2f * t)

    /**
     * Turns a unit-space gradient into rect space, scaling first and then translating. For a rect
     * at (100, 50) of size 800x600, the gradient runs from y = 50 to y = 650. maxOf(1f) keeps the
     * matrix invertible when the rect is empty.
     */
    private fun mapRect(sh: Shader, r: RectF) {
        matrix.setScale(maxOf(1f, r.width()), maxOf(1f, r.height()))
        matrix.postTranslate(r.left, r.top)
        sh.setLocalMatrix(matrix)
    }

    private fun drawSparkle(
        canvas: Canvas, r: RectF, fx: Float, fy: Float, u: Float, animT: Float, ph: Float, alpha: Int
    ) {
        // Brightness (0.7 to 1.0) and size (1.2u to 2.6u) come from the same sine, so a sparkle
        // peaks in brightness and size together; ph staggers the four sparkles.
        val tw = 0.7f + 0.3f * (0.5f + 0.5f * sin(2.2f * animT + ph))
        val twinkleAlpha = (alpha * tw).toInt().coerceIn(0, 255)
        val sizeFactor = 1.2f + 1.4f * (0.5f + 0.5f * sin(2.2f * animT + ph))
        Render3D.starburst(
            canvas, r.left + r.width() * fx, r.top + r.height() * fy,
            sizeFactor * u, 40f * animT + 30f * ph, Render3D.withAlpha(0xFFFFF6C8.toInt(), twinkleAlpha), 4
        )
    }

    private fun drawSeal(
        canvas: Canvas, sx: Float, sy: Float, r: Float, accent: Int, animT: Float
    ) {
        // While the seal is still growing, sealK can make r zero, and this returns before any path
        // is built.
        if (r < 1f) return
        val stemW = r * 0.42f
        val stemH = r * 1.9f
        // Each of the two subpaths is one ribbon tail, mirrored around sx. Each tail hangs down to
        // sy + 1.9r with a notch at 0.82 of that depth, and the tails are drawn first so the
        // medallion covers their tops.
        ribbonPath.rewind()
        ribbonPath.moveTo(sx - stemW, sy)
        ribbonPath.lineTo(sx - stemW * 2.1f, sy + stemH)
        ribbonPath.lineTo(sx - stemW * 1.1f, sy + stemH * 0.82f)
        ribbonPath.lineTo(sx - stemW * 0.2f, sy + stemH)
        ribbonPath.lineTo(sx + stemW * 0.1f, sy + r * 0.4f)
        ribbonPath.close()
        ribbonPath.moveTo(sx + stemW, sy)
        ribbonPath.lineTo(sx + stemW * 2.1f, sy + stemH)
        ribbonPath.lineTo(sx + stemW * 1.1f, sy + stemH * 0.82f)
        ribbonPath.lineTo(sx + stemW * 0.2f, sy + stemH)
        ribbonPath.lineTo(sx - stemW * 0.1f, sy + r * 0.4f)
        ribbonPath.close()
        // The paints are shared across every drawing step, so any shader left on them is cleared
        // before a solid-colour fill or stroke.
        fillPaint.shader = null
        fillPaint.color = Render3D.shade(accent, -0.18f)
        canvas.drawPath(ribbonPath, fillPaint)
        strokePaint.shader = null
        strokePaint.color = Render3D.shade(accent, -0.45f)
        strokePaint.strokeWidth = max(1f, r * 0.07f)
        canvas.drawPath(ribbonPath, strokePaint)

        // Medallion.
        Render3D.sphere(canvas, sx, sy, r, accent)
        Render3D.starburst(
            canvas, sx, sy, r * 0.62f, animT * 6f,
            Render3D.withAlpha(Render3D.shade(accent, -0.4f), 220), 5
        )
        strokePaint.color = Render3D.withAlpha(Render3D.shade(accent, 0.6f), 200)
        strokePaint.strokeWidth = max(1f, r * 0.08f)
        canvas.drawCircle(sx, sy, r * 0.92f, strokePaint)
    }

    /**
     * If formatting throws, the date comes back empty and the date line shows only its label.
     */
    private fun formatToday(): String = try {
        SimpleDateFormat("d MMM yyyy", localeForLang()).format(Date())
    } catch (e: Exception) {
        ""
    }

    /**
     * Paints the gilded diploma into [rect] (canvas space). [animT] drives the
     * intro pop-in and the animated starbursts and sparkles.
     */
    fun drawCertificate(canvas: Canvas, rect: RectF, award: Award, childName: String, animT: Float) {
        // smooth is smoothstep over the first 0.4 of animT. Example: animT 0.2 gives t = 0.5 and
        // intro = 0.5, so pop = 0.96 and alpha = 127; from animT 0.4 on, everything is at full
        // size and full opacity.
        val intro = smooth((animT / 0.4f).coerceIn(0f, 1f))
        val pop = 0.92f + 0.08f * intro
        val alpha = (255f * intro).toInt().coerceIn(0, 255)

        // Matched by the restore at the end, which undoes the pop scale for whatever the caller
        // draws next.
        canvas.save()
        // Scaling between two opposite translations grows the card around its own centre instead
        // of the canvas origin.
        canvas.translate(rect.centerX(), rect.centerY())
        canvas.scale(pop, pop)
        canvas.translate(-rect.centerX(), -rect.centerY())

        cardRect.set(rect)
        val w = cardRect.width()
        val h = cardRect.height()
        // All positions and sizes are in hundredths of the card height. For a 900 px card, u = 9,
        // so the title baseline sits 135 px below the top.
        val u = h / 100f
        val radius = 5f * u
        // Tiers outside 1..4 are clamped, so tier 0 is drawn bronze and tier 7 pale blue.
        val accent = tierColors[(award.tier - 1).coerceIn(0, tierColors.size - 1)]

        // 1) parchment, vertical gradient (cached LinearGradient).
        if (parchment == null || parchmentH != h) {
            // Rebuilt whenever the height differs from the one cached.
            parchment = LinearGradient(
                0f, 0f, 0f, 1f,
                intArrayOf(0xFFFBF3DC.toInt(), 0xFFF3E4BE.toInt(), 0xFFE9D3A0.toInt()),
                floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP
            )
            parchmentH = h
        }
        mapRect(parchment!!, cardRect)
        fillPaint.shader = parchment
        fillPaint.alpha = alpha
        canvas.drawRoundRect(cardRect, radius, radius, fillPaint)
        fillPaint.shader = null
        // Alpha is restored so the next user of fillPaint starts fully opaque.
        fillPaint.alpha = 255

        // 2) soft brown band, then two gold borders.
        strokePaint.shader = null
        // This band fades with 60 * intro, not the full alpha.
        strokePaint.color = Render3D.withAlpha(0xFF8A6A2A.toInt(), (60f * intro).toInt())
        // The stroke is centred on a rect inset by 3u, so a 6u width covers from the card edge to
        // 6u inside it.
        strokePaint.strokeWidth = 6f * u
        borderRect.set(cardRect)
        borderRect.inset(3f * u, 3f * u)
        canvas.drawRoundRect(borderRect, radius, radius, strokePaint)

        // Created once; the same gradient is remapped onto the outer and the inner border.
        if (goldStroke == null) {
            goldStroke = LinearGradient(
                0f, 0f, 0f, 1f,
                intArrayOf(0xFFFFF3C4.toInt(), 0xFFE8A317.toInt(), 0xFFB8860B.toInt()),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
            )
        }
        borderRect.set(cardRect)
        borderRect.inset(4.5f * u, 4.5f * u)
        mapRect(goldStroke!!, borderRect)
        strokePaint.shader = goldStroke
        // Set after the shader, so the gradient stroke fades in with the intro alpha.
        strokePaint.alpha = alpha
        strokePaint.strokeWidth = 2.6f * u
        canvas.drawRoundRect(borderRect, radius * 0.7f, radius * 0.7f, strokePaint)

        innerRect.set(cardRect)
        innerRect.inset(7.5f * u, 7.5f * u)
        // Remapped so the gold ramp spans the inner rect's own height, not the outer border's.
        mapRect(goldStroke!!, innerRect)
        strokePaint.strokeWidth = 1.1f * u
        canvas.drawRoundRect(innerRect, radius * 0.5f, radius * 0.5f, strokePaint)
        strokePaint.shader = null
        strokePaint.alpha = 255

        // 3) four rotating gold starbursts at the corners.
        val rota = animT * 18f
        // Top-left and bottom-right spin one way and the other two spin the opposite way.
        Render3D.starburst(canvas, innerRect.left, innerRect.top, 3.4f * u, rota, Render3D.withAlpha(0xFFFFD700.toInt(), alpha), 8)
        Render3D.starburst(canvas, innerRect.right, innerRect.top, 3.4f * u, -rota, Render3D.withAlpha(0xFFFFD700.toInt(), alpha), 8)
        Render3D.starburst(canvas, innerRect.left, innerRect.bottom, 3.4f * u, -rota, Render3D.withAlpha(0xFFFFD700.toInt(), alpha), 8)
        Render3D.starburst(canvas, innerRect.right, innerRect.bottom, 3.4f * u, rota, Render3D.withAlpha(0xFFFFD700.toInt(), alpha), 8)

        val cx = cardRect.centerX()
        var y: Float

        // 4) title + rule.
        textPaint.shader = null
        textPaint.typeface = serifBold
        textPaint.textSize = 4.6f * u
        textPaint.color = Render3D.withAlpha(0xFF7A5A1E.toInt(), alpha)
        canvas.drawText(L10n.t("cert_title"), cx, cardRect.top + 15f * u, textPaint)

        strokePaint.color = Render3D.withAlpha(accent, alpha)
        strokePaint.strokeWidth = 1.0f * u
        y = cardRect.top + 18.5f * u
        canvas.drawLine(cx - 22f * u, y, cx + 22f * u, y, strokePaint)

        // 5) award title in gold text.
        if (intro > 0.05f) {
            // Skipped until intro passes 0.05, which is around animT 0.054.
            Render3D.goldText(canvas, L10n.t(award.titleKey), cx, cardRect.top + 34f * u, 10.5f * u)
        }

        textPaint.typeface = serif
        textPaint.textSize = 4.2f * u
        textPaint.color = Render3D.withAlpha(0xFF6B4E16.toInt(), alpha)
        canvas.drawText(L10n.t("cert_congrats"), cx, cardRect.top + 43f * u, textPaint)

        textPaint.typeface = serifBold
        textPaint.textSize = 4.8f * u
        textPaint.color = Render3D.withAlpha(0xFF5A4212.toInt(), alpha)
        canvas.drawText(L10n.t(award.subtitleKey), cx, cardRect.top + 50f * u, textPaint)

        // 6) the child's name, big and flowing.
        val name = if (childName.isNotBlank()) childName else L10n.t("child_name_default")
        // The stroked copy is drawn first and the fill is drawn over it, so only a dark rim of the
        // stroke stays visible around the letters.
        textOutlinePaint.typeface = script
        textOutlinePaint.textSize = 12f * u
        textOutlinePaint.color = Render3D.withAlpha(0xFF3A2A08.toInt(), alpha)
        textOutlinePaint.strokeWidth = 1.4f * u
        textPaint.typeface = script
        textPaint.textSize = 12f * u
        textPaint.color = Render3D.withAlpha(0xFF7A3B12.toInt(), alpha)
        y = cardRect.top + 66f * u
        canvas.drawText(name, cx, y, textOutlinePaint)
        canvas.drawText(name, cx, y, textPaint)

        // underline sized to the measured name width, clamped to 70% of the card.
        textPaint.textSize = 12f * u
        val nameW = textPaint.measureText(name)
        // Example: on a card 1000 px wide with u = 9 and a name 400 px wide, lineW = min(700, 490)
        // = 490; a very long name is capped at 700.
        val lineW = minOf(w * 0.7f, nameW + 10f * u)
        strokePaint.color = Render3D.withAlpha(0xFF8A6A2A.toInt(), alpha)
        strokePaint.strokeWidth = 0.8f * u
        y = cardRect.top + 66f * u + 3f * u
        canvas.drawLine(cx - lineW / 2f, y, cx + lineW / 2f, y, strokePaint)

        // 7) date LTR.
        // Formatted on each draw, so the date follows the day and the language.
        val dateStr = formatToday()
        textPaint.typeface = serif
        textPaint.textSize = 3.8f * u
        textPaint.color = Render3D.withAlpha(0xFF6B4E16.toInt(), alpha)
        // The left-to-right marks on both sides keep the label and date in that order when the
        // language is Arabic or Hebrew.
        canvas.drawText("\u200E" + L10n.t("cert_date") + " " + dateStr + "\u200E", cx, cardRect.top + 76f * u, textPaint)

        // 8) seal bottom-right.
        if (intro > 0.35f) {
            // smooth(0.4) is about 0.352, so this block starts at about animT 0.16. sealK stays 0
            // until animT 0.25 and reaches 1 at 0.65, so the seal grows in after the card has
            // appeared.
            val sealK = smooth(((animT - 0.25f) / 0.4f).coerceIn(0f, 1f))
            drawSeal(
                canvas,
                cardRect.right - 22f * u, cardRect.top + 85f * u,
                9f * u * sealK, tierColors[(award.tier - 1).coerceIn(0, tierColors.size - 1)],
                animT
            )
        }

        // 9) sparkles.
        drawSparkle(canvas, cardRect, 0.16f, 0.30f, u, animT, 0.0f, alpha)
        drawSparkle(canvas, cardRect, 0.84f, 0.24f, u, animT, 1.7f, alpha)
        drawSparkle(canvas, cardRect, 0.24f, 0.72f, u, animT, 3.1f, alpha)
        drawSparkle(canvas, cardRect, 0.70f, 0.62f, u, animT, 4.4f, alpha)

        canvas.restore()
    }

    // =========================================================================
    // Export
    // =========================================================================

    fun renderToBitmap(award: Award, childName: String, wPx: Int, hPx: Int): Bitmap {
        // Keeps createBitmap away from zero or negative sizes.
        val w = wPx.coerceAtLeast(2)
        val h = hPx.coerceAtLeast(2)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // This dark vertical gradient fills the whole bitmap behind the card.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                0xFF14243F.toInt(), 0xFF0C1830.toInt(), Shader.TileMode.CLAMP
            )
        }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bg)
        // A 5% margin of the shorter side. For 1400x1000 that is 50 px, which gives a 1300x900
        // card and u = 9.
        val inset = minOf(w, h) * 0.05f
        // With animT = 1, intro, pop and sealK are all 1, so this is the fully revealed
        // certificate with full alpha and the full seal.
        drawCertificate(c, RectF(inset, inset, w - inset, h - inset), award, childName, 1f)
        return bmp
    }

    private fun shareText(award: Award, childName: String): String {
        val name = if (childName.isNotBlank()) childName else L10n.t("child_name_default")
        // Reads as name, em dash, award title with an exclamation mark, then the subtitle.
        return name + " \u2014 " + L10n.t(award.titleKey) + "! " + L10n.t(award.subtitleKey)
    }

    /** Renders a 1400x1000 PNG to cache/certs and opens the system chooser.
     *  Falls back to a text-only share on [Throwable]; returns false if both fail. */
    fun shareCertificate(context: Context, award: Award, childName: String): Boolean {
        return try {
            val bmp = renderToBitmap(award, childName, 1400, 1000)
            // The same file name is used on every call, so each share overwrites the previous
            // image.
            val dir = File(context.cacheDir, "certs").apply { mkdirs() }
            val f = File(dir, "certificate.png")
            // use closes the stream even if compress throws; PNG is lossless, so the quality value
            // of 100 has no effect.
            FileOutputStream(f).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
            // The bitmap is freed once its pixels are on disk, since only the file is shared.
            bmp.recycle()
            // The authority must match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the text-only share below is used.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, shareText(award, childName))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK lets startActivity work when the context is not an Activity, and the read
            // grant on the chooser passes on access to the content URI.
            context.startActivity(
                Intent.createChooser(send, L10n.t("cert_share"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            true
        } catch (t: Throwable) {
            // Catching Throwable also covers errors such as running out of memory while rendering,
            // not just I/O and URI failures.
            try {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText(award, childName))
                }
                context.startActivity(Intent.createChooser(send, L10n.t("cert_share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (t2: Throwable) {
                // False only when neither share could be started.
                false
            }
        }
    }

    // =========================================================================
    // Locale
    // =========================================================================

    /** Locale matching the active lang, for SimpleDateFormat. */
    private fun localeForLang(): Locale = when (L10n.lang) {
        "fr" -> Locale.FRENCH
        "ar" -> Locale("ar")
        "he" -> Locale("he")
        "ru" -> Locale("ru")
        else -> Locale.ENGLISH
    }

    companion object {
        /**
         * The SharedPreferences file that holds the grant flags.
         */
        private const val PREFS = "pixel_runner_certs"
    }
}
