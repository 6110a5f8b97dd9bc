/*
 * Draws a two-page character picker, three hero cells per page, and turns taps into a selection
 * change, a page change, a back action or a locked-character callback. draw lays out the current
 * page and fills cellRects and the nav button rects, and handleTouch hit-tests against those same
 * rects, so a tap only lands on what the last draw produced. Selection is read from and written
 * back to CharacterSelectManager, and CoinShopManager decides what is unlocked. onEnter resyncs
 * selection and page, and update advances the timer that drives the hero animations.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.RectF

/**
 * Character selection menu, paged three characters per page.
 * Unlocked characters are selectable; locked ones fire the
 * [onLockedTapped] callback.
 */
class CharacterSelectScreen(
    private val screenWidth: Float,
    private val screenHeight: Float,
    private val characterSelectManager: CharacterSelectManager,
    private val shopManager: CoinShopManager
) {
    private val ui = ScreenUi(screenWidth, screenHeight)

    var selectedType: CharacterType = characterSelectManager.selectedCharacter
        private set

    private val characters = CharacterType.entries

    /**
     * One rect per character, indexed like characters; draw fills only the three on the current
     * page and the rest stay empty.
     */
    private val cellRects = Array(characters.size) { RectF() }
    private val backBtnRect = RectF()
    private val prevRect = RectF()
    private val nextRect = RectF()
    /**
     * Only 0 or 1 is ever assigned, matching the two pages of the six characters.
     */
    private var page = 0
    var onBack: (() -> Unit)? = null
    var onLockedTapped: ((CharacterType) -> Unit)? = null
    private var animTimer = 0f

    init {
        // If the persisted selection is locked, fall back to the default character.
        if (!shopManager.isUnlocked(selectedType)) {
            selectedType = CharacterType.CORAL_BLOB
            characterSelectManager.selectedCharacter = selectedType
        }
    }

    // Mirrors a horizontal position for right-to-left layouts.
    private fun mirrorX(x: Float, width: Float) = if (L10n.isRtl()) ui.w - x - width else x

    /**
     * An empty RectF contains no point, so this stops taps landing on cells from a page that is no
     * longer drawn.
     */
    private fun clearTargets() {
        cellRects.forEach { it.setEmpty() }
    }

    fun draw(c: Canvas) {
        clearTargets()
        ui.header(c, L10n.t("select_character"), L10n.t("ui_hero_hint"))

        val spacing = 10f
        // Two 18px margins plus two 10px gaps plus three cells fill the width; for example, ui.w =
        // 800 gives cellW = 248.
        val cellW = (ui.w - 56f) / 3f
        for (col in 0..2) {
            // Index into characters, for example page 1, col 2 gives 5, the last of the six
            // entries.
            val i = page * 3 + col
            val type = characters[i]
            // In right-to-left layouts the first character of the page is drawn in the rightmost
            // slot.
            val visualCol = if (L10n.isRtl()) 2 - col else col
            val cellX = 18f + visualCol * (cellW + spacing)
            val cellY = 78f
            val isSelected = type == selectedType
            val unlocked = shopManager.isUnlocked(type)

            ui.panel(c, ui.rect(cellX, cellY, cellW, 214f), isSelected)

            // Name
            val name = L10n.t("ui_hero_$i")
            ui.text(c, name, ui.rect(cellX + 8f, cellY + 4f, cellW - 16f, 30f), 19f, bold = true, center = true)

            // Hero art
            val charSize = ui.unit * minOf(125f, cellW - 24f)
            val centerX = ui.unit * (cellX + cellW / 2f)
            val topY = ui.unit * 118f
            val animState = AnimState(
                animTimer = animTimer,
                animFrame = ((animTimer * 12).toInt()) % 4,
                scarfAngle = animTimer * 8f,
                eyeBlink = 0f,
                isDucking = false,
                isOnGround = true,
                velocityY = 0f,
                runPhase = if (isSelected) animTimer * 9f else 0f
            )
            CharacterRenderer.draw(c, type, centerX - charSize / 2f, topY, charSize, charSize, animState)

            // Stored at index i so handleTouch can map a hit back to characters[i].
            ui.set(cellRects[i], cellX + 8f, 240f, cellW - 16f, 44f)
            ui.button(
                c,
                cellRects[i],
                when {
                    isSelected -> L10n.t("ui_selected").let { "✓  $it" }
                    unlocked -> L10n.t("ui_choose")
                    else -> L10n.t("ui_shop_price").format(shopManager.getPrice(type))
                },
                selected = isSelected
            )
        }

        // mirrorX flips these positions for RTL; for example, with ui.w = 800 the back button
        // moves from x = 18 to 646.
        ui.set(backBtnRect, mirrorX(18f, 136f), 306f, 136f, 44f)
        ui.set(prevRect, mirrorX(ui.w - 360f, 110f), 306f, 110f, 44f)
        ui.set(nextRect, mirrorX(ui.w - 140f, 122f), 306f, 122f, 44f)
        ui.button(c, backBtnRect, L10n.t("back"))
        ui.button(c, prevRect, L10n.t("ui_previous"), enabled = page > 0)
        ui.button(c, nextRect, L10n.t("ui_next"), enabled = page < 1)
        ui.text(
            c,
            "${page + 1} / 2",
            ui.rect(mirrorX(ui.w - 245f, 100f), 306f, 100f, 44f),
            center = true
        )
    }

    fun handleTouch(x: Float, y: Float): Boolean {
        if (backBtnRect.contains(x, y)) {
            onBack?.invoke()
            return true
        }

        if (prevRect.contains(x, y)) {
            page = 0
            clearTargets()
            return true
        }

        if (nextRect.contains(x, y)) {
            page = 1
            clearTargets()
            return true
        }

        // Scans every index, but only the current page's rects are non-empty after a draw.
        for (i in characters.indices) {
            if (cellRects[i].contains(x, y)) {
                if (shopManager.isUnlocked(characters[i])) {
                    selectedType = characters[i]
                    characterSelectManager.selectedCharacter = selectedType
                } else {
                    onLockedTapped?.invoke(characters[i])
                }
                return true
            }
        }

        return false
    }
    
    fun onEnter() {
        selectedType = characterSelectManager.selectedCharacter
        // Opens on the page holding the selection; for example, ordinal 4 gives page 1.
        page = selectedType.ordinal / 3
        clearTargets()
    }

    fun update(dt: Float) {
        animTimer += dt
    }
}
