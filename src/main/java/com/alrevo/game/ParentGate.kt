/*
 * Implements a modal gate that blocks an action until the player solves a times-table question or
 * types a stored four-digit PIN. open stores the pass callback, resets timers and entry, and picks
 * a challenge. The host then calls update each frame to run the countdowns, draw to paint the
 * overlay through ScreenUi, and handleTouch to route taps. Keypad taps go to onKey, which edits
 * the entry buffer or calls submit; a correct answer deactivates the gate before firing the
 * callback. draw rewrites padRects, answerRect and cancelRect every frame, so touches are
 * hit-tested against the rectangles from the latest draw.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

class ParentGate(private val sw: Float, private val sh: Float) {

    /**
     * Only open sets this true, and submit on success or cancel clears it; while it is false,
     * update and draw do nothing and handleTouch returns false.
     */
    var active = false
        private set

    // callbacks
    private var onPass: (() -> Unit)? = null
    /**
     * Invoked by handleTouch after a Cancel tap; calling cancel() directly does not fire it.
     */
    var onCancel: (() -> Unit)? = null

    // layout
    private var laidOut = false
    private val ui = ScreenUi(sw, sh)
    private val panelRect = RectF()
    private val cancelRect = RectF()
    private var panelCorner = 0f
    private var titleY = 0f
    private var promptY = 0f
    private var questionY = 0f
    private var infoCx = 0f
    private val answerRect = RectF()
    private var answerCorner = 0f
    private var titleSize = 0f
    private var promptSize = 0f
    private var questionSize = 0f
    private var answerSize = 0f
    private var padTextSize = 0f

    // keypad
    private val padRects = Array(12) { RectF() }
    /**
     * The index order matches the 3×4 grid read row by row: 0–8 are digits 1–9, 9 is backspace, 10
     * is zero and 11 submits.
     */
    private val padLabels = arrayOf("1","2","3","4","5","6","7","8","9","\u232B","0","\u2713")

    // state
    private var timeT = 0f
    /**
     * Seconds left of the retry prompt; it is set to 3 on a wrong answer and zeroed by any key
     * press.
     */
    private var errorTime = 0f
    private var shakeT = 0f
    private var pressIndex = -1
    private var pressT = 0f
    /**
     * These defaults agree with each other (7×8=56), but open calls newChallenge, which replaces
     * them before any answer is checked.
     */
    private var operandA = 7
    private var operandB = 8
    private var answer = 56
    private var questionStr = ""
    /**
     * When non-null, the gate asks for this exact string instead of a product, and the entry limit
     * rises from 3 to 4.
     */
    var pin: String? = null
    private val entry = StringBuilder(4)
    private var entryStr = ""   // mirror of entry (bidi-safe)

    // palette
    private val scrimColor = 0xC4000000.toInt()
    private val panelColor = 0xFF1C1C3C.toInt()
    private val digitColor = 0xFF3949AB.toInt()
    private val clearColor = 0xFFC0392B.toInt()
    private val okColor = 0xFF2E9E5B.toInt()
    private val answerBoxColor = 0xFF12122A.toInt()

    // paints
    private val heavyFont = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val scrimPaint = Paint()
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = heavyFont; textAlign = Paint.Align.CENTER; color = 0xFFFFFFFF.toInt()
    }
    private val promptPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER; color = 0xFFBFC6D2.toInt()
    }
    private val answerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = heavyFont; textAlign = Paint.Align.CENTER
    }
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Alternates every half second of timeT: 1.3 leaves 0.3 and gives an underscore, while 1.7
     * gives a space.
     */
    private fun blinkCaret(): String = if ((timeT % 1f) < 0.5f) "_" else " "

    // gold text via the shared Render3D.goldText
    private fun goldQuestion(canvas: Canvas, s: String, cx: Float, baseline: Float, textSize: Float) =
        Render3D.goldText(canvas, s, cx, baseline, textSize)

    private fun layout() {
        // panelH is the panel's vertical size and panelW its horizontal size. For example,
        // 1920×1080 gives panelH=928.8, panelW=1439.64, left=240.18, top=75.6.
        val panelH = minOf(sh * 0.86f, sw * 0.62f)
        val panelW = minOf(sw * 0.86f, panelH * 1.55f)
        val left = (sw - panelW) / 2f
        val top = (sh - panelH) / 2f
        panelRect.set(left, top, left + panelW, top + panelH)
        panelCorner = panelH * 0.06f

        val pad = panelH * 0.07f
        val innerLeft = left + pad
        val innerRight = left + panelW - pad
        val innerTop = top + pad
        val innerBottom = top + panelH - pad
        val innerW = innerRight - innerLeft
        val innerH = innerBottom - innerTop

        // left column holds the read-outs and answer box, right column the keypad
        val infoRight = innerLeft + innerW * 0.46f
        val keypadLeft = infoRight + innerW * 0.05f

        titleSize = panelH * 0.085f
        promptSize = panelH * 0.05f
        questionSize = panelH * 0.15f
        answerSize = panelH * 0.13f
        padTextSize = titleSize
        infoCx = (innerLeft + infoRight) / 2f   // centre of the left column

        titleY = innerTop + titleSize * 0.9f
        promptY = titleY + titleSize * 1.15f + promptSize * 1.4f

        // question baseline sits about a third of the way from the prompt to the panel's inner bottom
        questionY = questionSize * 0.35f + ((innerBottom - promptY) * 0.34f + promptY)

        val ansTop = questionY + questionSize * 0.55f
        // The answer box is capped at a fifth of panelH in height.
        val ansH = (innerBottom - ansTop).coerceAtMost(panelH * 0.2f)
        answerRect.set(innerLeft, ansTop, infoRight, ansTop + ansH)
        answerCorner = ansH * 0.28f

        // keypad grid: 3 cols × 4 rows
        val keypadW = innerRight - keypadLeft
        val gapX = keypadW * 0.06f
        val gapY = innerH * 0.05f
        val keyW = (keypadW - gapX * 2) / 3f
        val keyH = (innerH - gapY * 3) / 4f
        for (i in 0 until 12) {
            val col = i % 3
            val row = i / 3
            val kx = (keyW + gapX) * col + keypadLeft
            val ky = (keyH + gapY) * row + innerTop
            padRects[i].set(kx, ky, kx + keyW, ky + keyH)
        }
        // With a 1920×1080 screen, titleSize is 78.948 and keyH is about 169.7, so half the key
        // height (84.9) is larger and the title size is kept.
        padTextSize = minOf(padTextSize, keyH * 0.5f)
        laidOut = true
    }

    // ─── Challenge

    private fun maxEntryLen(): Int = if (pin != null) 4 else 3

    private fun newChallenge() {
        if (pin != null) {
            // parent has a PIN set — show masked input; answer is checked in submit()
            questionStr = "\u2022  \u2022  \u2022  \u2022"
            return
        }
        // a simple single-digit multiplication a parent can do in their head
        do {
            // (Math.random()*7).toInt() falls in 0..6, so each operand is 3..9. The loop only
            // retries the pair 3×3, which leaves products of 12..81 that fit the three-digit
            // limit.
            operandA = 3 + (Math.random() * 7).toInt()   // 3..9
            operandB = 3 + (Math.random() * 7).toInt()   // 3..9
        } while (operandA < 4 && operandB < 4)
        answer = operandA * operandB
        val raw = "$operandA \u00D7 $operandB = ?"
        // prefix U+200E so the digits/operators keep reading LTR inside an RTL layout
        questionStr = if (L10n.isRtl()) "\u200E" + raw else raw
    }

    // ─── Input

    private fun onKey(index: Int, sfx: SoundManager) {
        // Any key clears the retry prompt and starts a PRESS_DUR flash on the tapped key.
        errorTime = 0f
        pressIndex = index
        pressT = PRESS_DUR
        when (index) {
            11 -> submit(sfx)                 // OK / check
            9  -> {                           // backspace
                sfx.playClick()
                if (entry.isNotEmpty()) { entry.setLength(entry.length - 1); rebuildEntryStr() }
            }
            else -> {
                val ch = padLabels[index]
                // Digits past the limit are dropped with no click sound.
                if (entry.length < maxEntryLen()) {
                    sfx.playClick()
                    entry.append(ch); rebuildEntryStr()
                }
            }
        }
    }

    private fun rebuildEntryStr() {
        // the typed answer is a numeral string → a U+200E prefix keeps digits LTR in RTL
        entryStr = if (entry.isEmpty()) "" else if (L10n.isRtl()) "\u200E" + entry else entry.toString()
    }

    private fun submit(sfx: SoundManager) {
        val correct = if (pin != null) {
            entry.toString() == pin
        } else {
            // toIntOrNull accepts leading zeros, so "056" matches 56, and the emptiness check
            // rejects a blank submit.
            entry.isNotEmpty() && (entry.toString().toIntOrNull() == answer)
        }
        if (correct) {
            sfx.playPurchase()
            // The callback is captured and onPass is cleared before the call, so a callback that
            // calls open again keeps the new onPass it installs.
            val cb = onPass
            active = false
            onPass = null
            entry.setLength(0)
            cb?.invoke()
        } else {
            // wrong → shake + reject, then regenerate (or clear PIN entry)
            sfx.playNearMiss()
            shakeT = SHAKE_DUR
            entry.setLength(0)
            rebuildEntryStr()
            errorTime = 3f
            // In PIN mode the masked question stays; otherwise a fresh product replaces the missed
            // one.
            if (pin == null) newChallenge()
        }
    }

    // ─── Public API

    fun open(onPass: () -> Unit) {
        this.onPass = onPass
        active = true
        timeT = 0f
        errorTime = 0f
        shakeT = 0f
        pressIndex = -1; pressT = 0f
        entry.setLength(0); rebuildEntryStr()
        // Layout runs only once per instance because sw and sh are fixed at construction.
        if (!laidOut) layout()
        newChallenge()
    }

    fun cancel() {
        active = false
        onPass = null
        entry.setLength(0)
    }

    fun update(dt: Float) {
        if (!active) return
        timeT += dt
        // Clamping at zero makes the errorTime > 0 test in draw end exactly when the countdown
        // runs out.
        errorTime = (errorTime - dt).coerceAtLeast(0f)
        if (shakeT > 0f) shakeT = (shakeT - dt).coerceAtLeast(0f)
        if (pressT > 0f) {
            pressT -= dt
            // Resetting pressIndex when the flash ends means no key counts as pressed between
            // taps.
            if (pressT <= 0f) { pressT = 0f; pressIndex = -1 }
        }
    }

    fun draw(canvas: Canvas) {
        if (!active) return
        ui.header(canvas, L10n.t("gate_title"), L10n.t(if (errorTime > 0f) "ui_gate_retry" else "gate_prompt"))
        // Two columns share the width, and two 18 margins plus a 10 gap make up the 46; for
        // example, a ui.w of 640 gives a panelW of 297.
        val panelW = (ui.w - 46f) / 2f
        // In RTL the layout is mirrored, with the question column on the right and the keypad on
        // the left.
        val left = if (L10n.isRtl()) ui.w - 18f - panelW else 18f
        val right = if (L10n.isRtl()) 18f else ui.w - 18f - panelW
        ui.panel(canvas, ui.rect(left, 86f, panelW, 210f))
        ui.text(canvas, questionStr, ui.rect(left + 12f, 100f, panelW - 24f, 76f), 32f, 0xFF75E3D1.toInt(), bold = true)

        ui.set(answerRect, left + 16f, 192f, panelW - 32f, 78f)
        ui.panel(canvas, answerRect, true)
        // An empty entry shows an ellipsis, and PIN mode shows one bullet per typed digit instead
        // of the digits.
        ui.text(canvas, if (entryStr.isEmpty()) "\u2026" else if (pin != null) "\u2022".repeat(entry.length) else entryStr, answerRect, 30f, center = true)

        val keyW = (panelW - 16f) / 3f
        for (i in 0 until 12) {
            // Rows step by 54 (48 tall plus a 6 gap) from 86, so the fourth row spans 248 to 296
            // and Cancel sits below it at 306.
            ui.set(padRects[i], (keyW + 8f) * (i % 3) + right, 86f + (i / 3) * 54f, keyW, 48f)
            ui.button(canvas, padRects[i], if (i == 11) L10n.t("ui_continue") else padLabels[i], selected = i == 11)
        }
        ui.set(cancelRect, if (L10n.isRtl()) ui.w - 154f else 18f, 306f, 136f, 44f)
        ui.button(canvas, cancelRect, L10n.t("ui_cancel"))
    }

    fun handleTouch(x: Float, y: Float, soundManager: SoundManager): Boolean {
        // Cancel only acts while the gate is active, and it fires onCancel after cancel() has
        // cleared the state.
        if (active && cancelRect.contains(x, y)) {
            cancel()
            onCancel?.invoke()
            return true
        }
        if (!active) return false
        if (!laidOut) layout()

        for (i in 0 until 12) {
            if (padRects[i].contains(x, y)) { onKey(i, soundManager); return true }
        }
        // Returning true while active consumes every tap, even outside the keys, so nothing behind
        // the modal receives it.
        return true
    }

    private companion object {
        const val PRESS_DUR = 0.12f   // keypad tap-flash length
        const val SHAKE_DUR = 0.5f    // wrong-answer shake length
    }
}
