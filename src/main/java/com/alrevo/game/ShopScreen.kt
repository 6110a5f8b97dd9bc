/*
 * Runs a three-tab shop (heroes, upgrades, cosmetics) that shows one page of cards at a time. Each
 * draw renders the current tab and also rebuilds the hit rectangles and per-column action
 * closures. handleTouch then tests touches only against what the last draw recorded. Choosing
 * something that costs coins goes through buy, which stores a pending purchase closure; while it
 * is set, draw shows a confirm dialog instead of the cards and handleTouch only answers the Yes
 * and No buttons. Results appear in the header through feedback, which shows a message until
 * update counts messageTime down to zero.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.RectF

class ShopScreen(
    private val screenWidth: Float,
    private val screenHeight: Float,
    private val shopManager: CoinShopManager,
    private val characterSelectManager: CharacterSelectManager
) {
    private val ui = ScreenUi(screenWidth, screenHeight)
    var onBack: (() -> Unit)? = null

    /**
     * Tab index follows the labels passed to ui.tabs: 0 heroes, 1 boosts, 2 style; page counts
     * groups of as many cards as the tab has columns.
     */
    private var tab = 0
    private var page = 0
    private var message = ""
    private var messageTime = 0f
    private var anim = 0f
    /**
     * Non-null means the confirm dialog is open; the closure performs the purchase and reports
     * success.
     */
    private var pending: (() -> Boolean)? = null
    private var pendingName = ""
    private var pendingPrice = 0
    /**
     * Hit areas are indexed by column slot, not by item; they are filled during draw and emptied
     * by clearActions so a stale closure cannot fire.
     */
    private val tabs = Array(3) { RectF() }
    private val actionRects = Array(3) { RectF() }
    private val actions = arrayOfNulls<(() -> Unit)?>(3)
    private val backBtnRect = RectF()
    private val prevRect = RectF()
    private val nextRect = RectF()
    private val yesRect = RectF()
    private val noRect = RectF()

    private val hats = Cosmetics.Hat.values().filter { it != Cosmetics.Hat.NONE }
    private val trails = Cosmetics.Trail.values().filter { it != Cosmetics.Trail.NONE }
    private val upgradeKeys = listOf("up_shield", "up_magnet", "up_double", "up_slow")

    fun onEnter() {
        pending = null
        messageTime = 0f
        clearActions()
    }

    fun showHero(type: CharacterType) {
        tab = 0
        // The heroes tab shows three cards per page, so ordinal 4 lands on page 1.
        page = type.ordinal / 3
        onEnter()
    }

    fun update(dt: Float) {
        anim += dt
        messageTime = (messageTime - dt).coerceAtLeast(0f)
    }

    fun draw(c: Canvas) {
        // Slots not drawn this frame, such as empty slots on a partial last page, are left with no
        // rect and no action.
        clearActions()
        ui.header(c, L10n.t("shop_title"), if (messageTime > 0f) message else L10n.t("ui_balance").format(shopManager.getSpendableCoins()))
        if (pending != null) {
            // Tab rects are emptied so they cannot match until the cards are drawn again.
            tabs.forEach { it.setEmpty() }
            ui.text(c, pendingName, ui.rect(60f, 88f, ui.w - 120f, 48f), size = 24f, bold = true, center = true)
            ui.text(
                c,
                L10n.t("ui_purchase_confirm").format(pendingPrice, shopManager.getSpendableCoins() - pendingPrice),
                ui.rect(80f, 140f, ui.w - 160f, 72f), size = 20f, center = true
            )
            ui.set(noRect, ui.w / 2f - 190f, 230f, 180f, 52f)
            ui.set(yesRect, ui.w / 2f + 10f, 230f, 180f, 52f)
            ui.button(c, noRect, L10n.t("ui_cancel"))
            ui.button(c, yesRect, L10n.t("ui_buy_price").format(pendingPrice), true)
            return
        } else {
            yesRect.setEmpty()
            noRect.setEmpty()
        }
        ui.tabs(c, listOf("tab_heroes", "tab_boosts", "tab_style"), tabs, tab)

        val cols = if (tab == 0) 3 else 2
        val gap = 10f
        // 18 units of margin on each side plus the gaps; with ui.w = 800 and three columns, (800 -
        // 36 - 20) / 3 = 248.
        val cardW = (ui.w - 36f - (cols - 1) * gap) / cols
        val total = when (tab) { 0 -> 6; 1 -> 4; else -> hats.size + trails.size }
        // Ceiling division: 5 style items in 2 columns give 3 pages.
        val pages = (total + cols - 1) / cols
        // Pulls page back into range after a tab switch, showHero or a page button that went too
        // far.
        page = page.coerceIn(0, pages - 1)

        for (col in 0 until cols) {
            val index = page * cols + col
            // The last page may hold fewer cards than columns.
            if (index >= total) break
            // Cards are laid out right to left in RTL locales
            val visual = if (L10n.isRtl()) cols - 1 - col else col
            // visual is the on-screen slot, while col still indexes actionRects and actions, so
            // touches follow the drawn card in either direction.
            val x0 = 18f + visual * (cardW + gap)
            ui.panel(c, ui.rect(x0, 128f, cardW, 164f))
            ui.set(actionRects[col], x0 + 8f, 240f, cardW - 16f, 44f)
            when (tab) {
                0 -> {
                    val hero = CharacterType.values()[index]
                    val label = L10n.t("ui_hero_$index")
                    val owned = shopManager.isUnlocked(hero)
                    val selected = characterSelectManager.selectedCharacter == hero
                    ui.text(c, label, ui.rect(x0 + 6f, 131f, cardW - 12f, 27f), size = 18f, bold = true, center = true)
                    val size = 78f * ui.unit
                    // The hero sprite and hat drawing take positions multiplied by ui.unit, unlike
                    // the ui helper calls.
                    CharacterRenderer.draw(c, hero, (cardW / 2f + x0) * ui.unit - size / 2f, 160f * ui.unit, size, size, AnimState(anim, (anim * 12).toInt() % 4, anim * 8f, 0f, false, true, 0f))
                    val action = if (owned) L10n.t(if (selected) "ui_selected" else "ui_choose") else L10n.t("ui_buy_price").format(shopManager.getPrice(hero))
                    ui.button(c, actionRects[col], (if (selected) "✓  " else "") + action, selected)
                    // Owned heroes are selected at once; unowned ones go through buy, and a
                    // successful purchase also selects the hero.
                    actions[col] = { if (owned) { characterSelectManager.selectedCharacter = hero; feedback("ui_selected") } else buy(label, shopManager.getPrice(hero)) { shopManager.purchase(hero).also { if (it) characterSelectManager.selectedCharacter = hero } } }
                }
                1 -> {
                    val type = CoinShopManager.UPGRADABLE[index]
                    val name = L10n.t(upgradeKeys[index])
                    val level = shopManager.getUpgradeLevel(type)
                    ui.text(c, name, ui.rect(x0 + 8f, 132f, cardW - 16f, 34f), size = 19f, bold = true, center = true)
                    // Level 3 is treated as the maximum; the shown value is level × 2, so level 2
                    // shows 2 and 4.
                    val description = if (level >= 3) UxText.t("max_upgrade").format(level * 2) else L10n.t("ui_upgrade_detail").format(level, level * 2)
                    ui.text(c, description, ui.rect(x0 + 12f, 169f, cardW - 24f, 60f), size = 16f, color = 0xFFCED8E7.toInt(), center = true)
                    // The button is disabled at max level, and the closure below repeats the level
                    // check.
                    ui.button(c, actionRects[col], if (level == 3) L10n.t("ui_max_level") else L10n.t("ui_buy_price").format(shopManager.getUpgradeCost(type)), false, level < 3)
                    actions[col] = { if (level < 3) buy(name, shopManager.getUpgradeCost(type)) { shopManager.purchaseUpgrade(type) } }
                }
                else -> {
                    val hat = hats.getOrNull(index)
                    // Indexes past the hats continue into trails: with 3 hats, index 4 is
                    // trails[1].
                    val trail = if (hat == null) trails[index - hats.size] else null
                    val name = L10n.t(hat?.labelKey ?: trail!!.labelKey)
                    val price = hat?.price ?: trail!!.price
                    val owned = if (hat != null) shopManager.isHatOwned(hat) else shopManager.isTrailOwned(trail!!)
                    val equipped = if (hat != null) Cosmetics.hat == hat else Cosmetics.trail == trail
                    ui.text(c, name, ui.rect(x0 + 8f, 134f, cardW - 16f, 34f), size = 20f, bold = true, center = true)
                    if (hat != null) Cosmetics.drawHat(c, hat, (cardW / 2f + x0) * ui.unit, 223f * ui.unit, 64f * ui.unit)
                    else ui.text(c, when (trail) { Cosmetics.Trail.FIRE -> "🔥"; Cosmetics.Trail.RAINBOW -> "🌈"; else -> "★" }, ui.rect(x0, 174f, cardW, 52f), size = 36f, color = 0xFF75E3D1.toInt(), center = true)
                    ui.button(c, actionRects[col], if (owned) L10n.t(if (equipped) "ui_remove" else "ui_equip") else L10n.t("ui_buy_price").format(price), equipped)
                    actions[col] = { cosmeticAction(owned, equipped, hat, trail, { if (hat != null) shopManager.equipHat(hat) else shopManager.equipTrail(trail!!) }, name, price) }
                }
            }
        }
        // Bottom-row positions are given for left-to-right and mirrored for RTL.
        ui.set(backBtnRect, mirrorX(18f, 136f), 306f, 136f, 44f)
        ui.set(prevRect, mirrorX(ui.w - 360f, 110f), 306f, 110f, 44f)
        ui.set(nextRect, mirrorX(ui.w - 140f, 122f), 306f, 122f, 44f)
        ui.button(c, backBtnRect, L10n.t("back"))
        ui.button(c, prevRect, L10n.t("ui_previous"), false, page > 0)
        ui.button(c, nextRect, L10n.t("ui_next"), false, page < pages - 1)
        ui.text(c, "${page + 1} / $pages", ui.rect(mirrorX(ui.w - 245f, 100f), 306f, 100f, 44f), center = true)
    }
    // Owned items toggle between equipped and removed; others ask for purchase and equip once bought
    private fun cosmeticAction(owned: Boolean, equipped: Boolean, hat: Cosmetics.Hat?, trail: Cosmetics.Trail?, select: () -> Unit, name: String, price: Int) {
        // Removing an equipped cosmetic equips NONE of the same kind.
        if (owned && equipped) { if (hat != null) shopManager.equipHat(Cosmetics.Hat.NONE) else shopManager.equipTrail(Cosmetics.Trail.NONE) }
        else if (owned) select() else buy(name, price) { (if (hat != null) shopManager.purchaseHat(hat) else shopManager.purchaseTrail(trail!!)).also { if (it) select() } }
    }
    private fun buy(name: String, price: Int, action: () -> Boolean) {
        // The balance is checked before the dialog opens; the stored closure's own result decides
        // success at confirm time.
        if (shopManager.getSpendableCoins() < price) { feedback("ui_not_enough"); return }
        pendingName = name; pendingPrice = price; pending = action; clearActions()
    }

    fun handleTouch(x: Float, y: Float): Boolean {
        // While a purchase is pending, every touch is consumed, whether or not it hits Yes or No.
        pending?.let {
            if (noRect.contains(x, y)) { pending = null; clearActions() }
            else if (yesRect.contains(x, y)) { pending = null; feedback(if (it()) "ui_purchased" else "ui_not_enough"); clearActions() }
            return true
        }
        // Switching tabs restarts at page 0.
        tabs.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }?.let { tab = it; page = 0; clearActions(); return true }
        if (backBtnRect.contains(x, y)) { onBack?.invoke(); return true }
        if (prevRect.contains(x, y)) { page = (page - 1).coerceAtLeast(0); clearActions(); return true }
        // The next draw clamps page to the real page count.
        if (nextRect.contains(x, y)) { page = (page + 1).coerceAtMost(if (tab == 0 || tab == 1) 1 else 3); clearActions(); return true }
        actionRects.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }?.let { actions[it]?.invoke(); return true }
        return false
    }

    /**
     * Back closes an open dialog first; returning false lets the caller handle back otherwise.
     */
    fun handleBack(): Boolean { if (pending != null) { pending = null; clearActions(); return true }; return false }
    /**
     * The message stays for 3 units of the dt passed to update.
     */
    private fun feedback(key: String) { message = L10n.t(key); messageTime = 3f }
    private fun clearActions() { actionRects.forEach { it.setEmpty() }; actions.fill(null) }
    // Mirrors a left-to-right x position for right-to-left layouts
    private fun mirrorX(lx: Float, width: Float): Float = if (L10n.isRtl()) ui.w - lx - width else lx
}
