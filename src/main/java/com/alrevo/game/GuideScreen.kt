/*
 * Shows a three-step guide: language, age group, then help text with buttons to start a run or
 * practice. draw places every button on each call, and touch tests those same rectangles, so it
 * only reacts to what the last draw showed.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.RectF

class GuideScreen(width: Float, height: Float, private val settings: SettingsManager,
                  private val firstRun: Boolean, private val onClose: () -> Unit,
                  private val onRun: () -> Unit, private val onPractice: () -> Unit) {
    private val ui = ScreenUi(width, height)
    /**
     * First runs start at language choice; others open directly on help, where back closes the
     * screen.
     */
    private var step = if (firstRun) 0 else 2
    private val options = Array(5) { RectF() }
    private val next = RectF()
    private val back = RectF()
    private val math = RectF()

    fun draw(c: Canvas) {
        // Emptied first so rectangles not drawn in this step cannot match a touch.
        options.forEach { it.setEmpty() }
        next.setEmpty(); back.setEmpty(); math.setEmpty()
        ui.header(c, UxText.t(if (firstRun) "welcome" else "help"), when (step) {
            0 -> UxText.t("choose_language"); 1 -> UxText.t("choose_age"); else -> ""
        })
        if (step < 2) {
            val names = if (step == 0) L10n.LANG_NAMES else listOf("3–5", "5–7", "8–10", "11+")
            val w = (ui.w - 46f) / 2
            names.indices.forEach { i ->
                ui.set(options[i], 10f + (i % 2) * (w + 18f), 80f + (i / 2) * 62f, w, 52f)
                ui.button(c, options[i], names[i], if (step == 0) L10n.lang == L10n.LANGS[i]
                else settings.mathAge == i)
            }
            ui.set(next, ui.w - 218f, 306f, 200f, 44f); ui.button(c, next, UxText.t("continue"))
        } else {
            ui.text(c, UxText.t("help_body"), ui.rect(60f, 76f, ui.w - 120f, 158f), 23f, lines = 6)
            val w = (ui.w - 46f) / 2
            ui.set(next, 18f, 244f, w, 52f); ui.button(c, next, UxText.t("try_run"))
            ui.set(math, 28f + w, 244f, w, 52f); ui.button(c, math, UxText.t("try_math"))
        }
        if (step > 0 || !firstRun) { ui.set(back, 18f, 306f, 160f, 44f); ui.button(c, back, L10n.t("back")) }
    }

    fun handleBack() {
        // On first run back only steps back and never closes; at step 0 it does nothing.
        if (firstRun) { if (step > 0) step-- } else onClose()
    }

    fun touch(x: Float, y: Float) {
        if (back.contains(x, y)) { handleBack(); return }
        if (step < 2) {
            options.indices.forEach { i ->
                if (options[i].contains(x, y)) {
                    if (step == 0) { L10n.lang = L10n.LANGS[i]; settings.language = L10n.lang }
                    else settings.mathAge = i
                }
            }
            if (next.contains(x, y)) step++
        } else if (next.contains(x, y) || math.contains(x, y)) {
            // Either button ends onboarding; only the run button also clears tutorialDone before
            // its callback.
            settings.onboardingDone = true
            val run = next.contains(x, y)
            if (run) settings.tutorialDone = false
            (if (run) onRun else onPractice)()
        }
    }
}
