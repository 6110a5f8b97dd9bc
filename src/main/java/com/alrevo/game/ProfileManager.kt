/*
 * Keeps up to MAX_PROFILES child profiles and a paged picker for them. A small global prefs file
 * holds the active slot, the existence flags and the names. Switching copies every file listed in
 * GAME_PREFS between the live files and per-slot copies named by slotName. profiles() serves a
 * cached list that each mutation marks dirty. drawPicker lays out the hit rectangles each frame
 * and handleTouch tests taps against them, so a tap only lands correctly after a draw; deletion
 * waits in pendingDelete until it is confirmed.
 */
package com.alrevo.game

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.widget.EditText
import kotlin.math.sin

/**
 * Multi-child profile switching.
 *
 * Keeps the profile list in its own prefs file and stores each profile's
 * game data in a dedicated set of SharedPreferences files. Switching
 * profiles copies the slot files in and out of the live game files.
 */
class ProfileManager(private val context: Context) {

    companion object {
        /**
         * Returned by handleTouch when the back button is tapped; it lies outside the profile ids
         * 0 until MAX_PROFILES, so callers can tell it apart from a switch request.
         */
        const val BACK = -1
        private const val GLOBAL = "pixel_runner_profiles"
        private const val KEY_ACTIVE = "active"
        private const val KEY_EXISTS = "exists_"   // exists_<i> = Boolean
        private const val KEY_NAME   = "name_"     // name_<i>   = String
        const val MAX_PROFILES = 4

        /**
         * Indexed by profile id modulo its size; with four entries and MAX_PROFILES at 4, each
         * slot gets its own avatar.
         */
        private val AVATARS = arrayOf("\uD83E\uDD8A", "\uD83D\uDC30", "\uD83D\uDC3C", "\uD83E\uDD84")
        /**
         * Picked the same way as AVATARS, by id modulo size, so a slot keeps its colour wherever
         * its card is drawn.
         */
        private val CARD_COLORS = intArrayOf(
            0xFFFF7043.toInt(), 0xFF425AF5.toInt(), 0xFF66BB6A.toInt(), 0xFFAB47BC.toInt()
        )

        // Prefs files that hold per-profile game data.
        private val GAME_PREFS = arrayOf(
            "pixel_runner_achievements", "pixel_runner_daily", "pixel_runner_adaptive",
            "pixel_runner_avatar", "pixel_runner_character", "pixel_runner_shop",
            "pixel_runner_dailygoal", "pixel_runner_dailychallenge", "pixel_runner_child_name", "pixel_runner_runsave",
            "pixel_runner_leaderboard", "pixel_runner_mathstats", "pixel_runner_missions",
            "pixel_runner_stickers", "pixel_runner_streak", "pixel_runner_weeklyreport",
            "pixel_runner_settings", "pixel_runner_topics"
        )
    }

    /**
     * Also used for empty slots: profiles() fills those with exists = false and the default name.
     */
    data class ProfileInfo(
        val id: Int,
        val name: String,
        val avatarEmoji: String,
        val exists: Boolean
    )

    /**
     * Holds only the bookkeeping keys (active, exists_<i>, name_<i>), never game data.
     */
    private val global = context.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE)

    /**
     * Runs on every construction, so slot 0 is marked as existing before any list, switch or
     * delete call.
     */
    init { ensureFirstProfile() }

    // Ensure profile 0 exists
    private fun ensureFirstProfile() {
        try {
            // Only acts on a fresh install; the empty name later makes nameOf fall back to the
            // default label, and the active slot is set to 0 to match.
            if (!global.getBoolean(KEY_EXISTS + "0", false)) {
                // Profile 0's data stays in the live (unprefixed) prefs files; nothing to migrate.
                global.edit().putBoolean(KEY_EXISTS + "0", true).putString(KEY_NAME + "0", "").putInt(KEY_ACTIVE, 0).apply()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Clamps a stored value that is out of range, so 7 becomes 3 and -2 becomes 0; any read error
     * yields 0.
     */
    fun activeIndex(): Int = try {
        global.getInt(KEY_ACTIVE, 0).coerceIn(0, MAX_PROFILES - 1)
    } catch (_: Throwable) { 0 }

    /**
     * Counts the slots whose exists flag is set; deleteProfile uses it to refuse removing the last
     * profile.
     */
    private fun existingCount(): Int {
        var count = 0
        for (i in 0 until MAX_PROFILES) if (profileExists(i)) count++
        return count
    }

    /**
     * profiles() hands out this same list object and rebuildCache refills it in place, so a caller
     * holding the list sees later rebuilds.
     */
    private val cachedProfiles = ArrayList<ProfileInfo>(MAX_PROFILES)
    /**
     * Set by createProfile, renameProfile, deleteProfile and switchTo, so the next profiles() call
     * rereads the prefs.
     */
    private var profilesDirty = true

    fun profiles(): List<ProfileInfo> {
        if (profilesDirty) rebuildCache()
        return cachedProfiles
    }

    /**
     * Always yields MAX_PROFILES entries in slot order, existing or not; callers filter on exists.
     */
    private fun rebuildCache() {
        cachedProfiles.clear()
        for (i in 0 until MAX_PROFILES) {
            val exists = profileExists(i)
            cachedProfiles.add(ProfileInfo(i, if (exists) nameOf(i) else defaultName(i), avatarOf(i), exists))
        }
        profilesDirty = false
    }

    /**
     * Any prefs error counts as a missing profile.
     */
    private fun profileExists(i: Int) = try { global.getBoolean(KEY_EXISTS + i, false) } catch (_: Throwable) { false }
    private fun avatarOf(i: Int) = AVATARS[i % AVATARS.size]
    private fun nameOf(i: Int): String {
        val stored = try { global.getString(KEY_NAME + i, "") } catch (_: Throwable) { "" }
        // A stored "" (as written by ensureFirstProfile or createProfile("")) or a whitespace-only
        // name shows the numbered default instead.
        return stored.orEmpty().ifBlank { defaultName(i) }
    }
    /**
     * Numbers are 1-based, so slot 2 shows the localized label followed by 3; the U+200E
     * left-to-right mark keeps the digit's direction fixed next to right-to-left label text.
     */
    private fun defaultName(i: Int) = L10n.t("child_name_default") + " \u200e" + (i + 1)

    fun createProfile(name: String): Int {
        // Takes the lowest free slot: with slots 0 and 2 in use it returns 1; it returns -1 when
        // every slot is taken.
        val free = (0 until MAX_PROFILES).firstOrNull { !profileExists(it) } ?: return -1
        return try {
            // apply() writes asynchronously; the in-memory prefs already reflect the change, so
            // the rebuilt cache sees the new profile at once.
            global.edit().putBoolean(KEY_EXISTS + free, true).putString(KEY_NAME + free, name.trim()).apply()
            profilesDirty = true
            free
        } catch (_: Throwable) { -1 }
    }

    fun renameProfile(index: Int, name: String) {
        // Does not check that the slot exists, so an empty in-range slot can still get a name
        // stored.
        if (index !in 0 until MAX_PROFILES) return
        try {
            global.edit().putString(KEY_NAME + index, name.trim()).apply()
            profilesDirty = true
        } catch (_: Throwable) {}
    }

    fun deleteProfile(index: Int) {
        if (index !in 0 until MAX_PROFILES) return
        if (!profileExists(index)) return
        // The active profile's data lives in the live files, not in its slot, so clearing its slot
        // would not remove it; the guard keeps this case out.
        if (index == activeIndex()) return       // never delete the open profile
        if (existingCount() <= 1) return         // always keep at least one
        try {
            // Each file is cleared on its own with a synchronous commit, and a failure on one file
            // is ignored so the rest are still cleared.
            GAME_PREFS.forEach { file ->
                try { context.getSharedPreferences(slotName(index, file), Context.MODE_PRIVATE).edit().clear().commit() } catch (_: Throwable) {}
            }
            // Passes the slot index to LearningJournal.clearProfile as part of the same deletion.
            LearningJournal.clearProfile(context, index)
            // Clearing the flag frees the slot, so createProfile can pick it again; removing the
            // name stops an old name resurfacing on reuse.
            global.edit().putBoolean(KEY_EXISTS + index, false).remove(KEY_NAME + index).apply()
            profilesDirty = true
        } catch (_: Throwable) {}
    }

    // ── slot file storage ─────────────────────────────────────────────
    private fun slotName(i: Int, prefsName: String) = "prof${i}_$prefsName"

    private fun readAll(prefsName: String): Map<String, Any?> = try {
        // Copied into a new HashMap, so later writes to the same file cannot change this snapshot;
        // a failed read gives an empty map.
        HashMap(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).all)
    } catch (_: Throwable) { emptyMap() }

    /**
     * Replaces the file's whole content: clear() first drops keys missing from data. Values of
     * other types are skipped, and non-String members of a Set are dropped.
     */
    private fun writeAll(prefsName: String, data: Map<String, Any?>) {
        val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
        editor.clear()
        for ((k, v) in data) {
            when (v) {
                is String -> editor.putString(k, v)
                is Int -> editor.putInt(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Float -> editor.putFloat(k, v)
                is Long -> editor.putLong(k, v)
                is Set<*> -> editor.putStringSet(k, v.mapNotNull { it as? String }.toSet())
            }
        }
        // commit() is synchronous, so a readAll that follows sees the written values.
        editor.commit()
    }

    /**
     * Copy the open profile's live game data into its slot and bring
     * [index]'s slot data in, then make [index] active. On failure the
     * live files are restored from the snapshot.
     */
    fun switchTo(index: Int) {
        // The outgoing profile is the one whose data sits in the live files right now.
        val from = activeIndex()
        if (index == from) return
        // Empty slots cannot be switched to, since there would be no slot data to load.
        if (index !in 0 until MAX_PROFILES || !profileExists(index)) return
        // snapshot the live files first
        val incoming = HashMap<String, Map<String, Any?>>(GAME_PREFS.size)
        try {
            // The snapshot is taken before anything is written; it supplies both the outgoing slot
            // copy and the rollback data.
            for (f in GAME_PREFS) incoming[f] = readAll(f)
            // Order matters: the live data is saved into the outgoing slot before the target slot
            // overwrites the live files. Switching from 0 to 2 writes live to prof0_*, then
            // prof2_* to live, then sets active to 2.
            try {
                // save outgoing live data into its own slot
                for (f in GAME_PREFS) writeAll(slotName(from, f), incoming[f] ?: emptyMap())
                // load target slot into the live files
                for (f in GAME_PREFS) writeAll(f, readAll(slotName(index, f)))
                // Written only after both copy passes succeed, so a failure leaves the old index
                // pointing at the restored live data.
                global.edit().putInt(KEY_ACTIVE, index).commit()   // commit = synchronous
                profilesDirty = true
            } catch (_: Throwable) {
                // restore outgoing snapshot on failure (best effort)
                for (f in GAME_PREFS) writeAll(f, incoming[f] ?: emptyMap())
            }
        } catch (_: Throwable) {}
    }

    // ── UI ────────────────────────────────────────────────────────────
    private var profilePage = 0
    private val tileRects = Array(5) { RectF() }
    /**
     * drawPicker sets this to at most 2 visible tiles, and handleTouch only tests that many
     * entries.
     */
    private var tileCount = 0
    private val deleteRects = Array(5) { RectF() }
    /**
     * The id of the profile shown on each visible tile, or -1 for the add card.
     */
    private val tileIds = IntArray(5) { -1 }
    /**
     * True only where a delete button was drawn this frame, so a stale deleteRects entry cannot be
     * hit.
     */
    private val deleteShown = BooleanArray(5)
    private val backRect = RectF()
    /**
     * One rename button per visible tile; the index matches tileIds, and an empty rect never
     * reports a hit.
     */
    private val renameRects = Array(2) { RectF() }
    private val prevRect = RectF()
    private val nextRect = RectF()
    private val confirmRect = RectF()
    /**
     * The profile id waiting for delete confirmation; while set, the picker shows only the confirm
     * view and touches only cancel or confirm.
     */
    private var pendingDelete: Int? = null

    private val scale get() = GameConstants.scaleFactor
    private var lastNanos = 0L
    private var animTime = 0f

    private fun advanceAnim() {
        val now = System.nanoTime()
        // The first call only records the time; after that each step is capped at 0.1 s, so a long
        // pause cannot make the animation jump.
        if (lastNanos != 0L) animTime += ((now - lastNanos) / 1_000_000_000.0).toFloat().coerceIn(0f, 0.1f)
        lastNanos = now
    }

    private val bgPaint = Paint()
    private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    /**
     * Drawn as a stroke under the white namePaint text to outline it; drawProfileCard borrows it
     * for the active ring and then resets its colour.
     */
    private val nameOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCC120A22.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB8C0D8.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private var bgH = 0f

    fun handleBack(): Boolean {
        // Back is consumed only to cancel a pending delete; otherwise false lets the caller handle
        // it.
        if (pendingDelete != null) {
            pendingDelete = null
            return true
        }
        return false
    }

    /**
     * Returns a profile id the caller should switch to, BACK, or null when the tap was handled
     * here or missed. Checks run in order: confirm view, paging, rename, back, tiles.
     */
    fun handleTouch(x: Float, y: Float): Int? {
        if (pendingDelete != null) {
            if (backRect.contains(x, y)) pendingDelete = null
            else if (confirmRect.contains(x, y)) {
                pendingDelete?.let { deleteProfile(it) }
                pendingDelete = null
            }
            return null
        }
        if (prevRect.contains(x, y)) {
            // Paging forward has no upper bound here; drawPicker clamps profilePage on the next
            // frame.
            profilePage = (profilePage - 1).coerceAtLeast(0)
            return null
        }
        if (nextRect.contains(x, y)) {
            profilePage += 1
            return null
        }
        for (i in renameRects.indices) {
            if (renameRects[i].contains(x, y)) {
                rename(tileIds[i])
                return null
            }
        }
        if (backRect.contains(x, y)) return BACK
        for (i in 0 until tileCount) {
            if (deleteShown[i] && deleteRects[i].contains(x, y)) {
                val id = tileIds[i]
                // Only real profiles can be queued; the add card's -1 is ignored.
                if (id >= 0) pendingDelete = id
                return null
            }
            if (tileRects[i].contains(x, y)) {
                val id = tileIds[i]
                // The add card creates an unnamed profile, which shows the numbered default name,
                // and returns null, so no switch happens.
                if (id == -1) createProfile("")
                else return id
                return null
            }
        }
        return null
    }

    private fun rename(id: Int) {
        // Posted to the main looper so the AlertDialog is built and shown on the UI thread.
        Handler(Looper.getMainLooper()).post { showRenameDialog(this, id) }
    }

    private fun drawAddCard(canvas: Canvas, rect: RectF, r: Float) {
        Render3D.glassPanel(canvas, rect, 0xFF2A2A48.toInt(), r, 0.9f)
        val cx = rect.centerX()
        val ringC = rect.top + rect.height() * 0.36f
        val ringR = rect.width() * 0.3f
        badgePaint.color = 0x33FFFFFF
        canvas.drawCircle(cx, ringC, ringR, badgePaint)
        namePaint.textSize = ringR * 1.5f
        namePaint.color = 0xFF8FE3A0.toInt()
        canvas.drawText("\uFF0b", cx, ringC + ringR * 0.55f, namePaint)
        namePaint.color = 0xFFFFFFFF.toInt()
        nameOutlinePaint.style = Paint.Style.STROKE
        // Text size scales with card width within fixed bounds: a 180-wide card gives 18, which
        // stays as is at scale 1.
        val ns = (rect.width() * 0.1f).coerceIn(15f * scale, 22f * scale)
        namePaint.textSize = ns
        nameOutlinePaint.textSize = ns
        nameOutlinePaint.strokeWidth = ns * 0.22f
        val ty = rect.top + rect.height() * 0.78f
        canvas.drawText(L10n.t("profile_add"), rect.centerX(), ty, nameOutlinePaint)
        canvas.drawText(L10n.t("profile_add"), rect.centerX(), ty, namePaint)
    }

    private fun drawProfileCard(canvas: Canvas, rect: RectF, r: Float, p: ProfileInfo, isActive: Boolean, idx: Int) {
        val color = CARD_COLORS[p.id % CARD_COLORS.size]
        Render3D.glassPanel(canvas, rect, if (isActive) color else 0xFF3A3560.toInt(), r, if (isActive) 1.7f else 1.1f)
        // Each card bobs up to ±4·scale; the idx·0.8 phase offset keeps cards moving out of step.
        val bob = sin(idx * 0.8 + animTime * 2.2).toFloat() * 4f * scale
        val cx = rect.centerX()
        val ringC = rect.top + rect.height() * 0.36f + bob
        val ringR = rect.width() * 0.3f
        if (isActive) Render3D.starburst(canvas, cx, ringC, ringR * 1.7f, animTime * 16f, Render3D.withAlpha(0xFFFFD700.toInt(), 70), 10)
        Render3D.sphere(canvas, cx, ringC, ringR, color)
        emojiPaint.textSize = ringR * 1.15f
        canvas.drawText(p.avatarEmoji, cx, ringC + ringR * 0.4f, emojiPaint)
        if (isActive) {
            nameOutlinePaint.style = Paint.Style.STROKE
            nameOutlinePaint.color = Render3D.withAlpha(0xFFFFD700.toInt(), 220)
            nameOutlinePaint.strokeWidth = 4f * scale
            canvas.drawCircle(cx, ringC, ringR + 3f * scale, nameOutlinePaint)
            nameOutlinePaint.color = 0xCC120A22.toInt()
        }
        // As on the add card, but larger: at scale 1 a 200-wide card gives 23, within the 16 to 26
        // range.
        val ns = (rect.width() * 0.115f).coerceIn(16f * scale, 26f * scale)
        namePaint.textSize = ns
        nameOutlinePaint.textSize = ns
        nameOutlinePaint.strokeWidth = ns * 0.22f
        val ty = rect.top + rect.height() * 0.78f
        canvas.drawText(p.name, rect.centerX(), ty, nameOutlinePaint)
        canvas.drawText(p.name, rect.centerX(), ty, namePaint)
        if (isActive) {
            subPaint.color = 0xFFFFD700.toInt()
            subPaint.textSize = 17f * scale
            canvas.drawText("\u25CF " + L10n.t("profile_switch"), rect.centerX(), rect.bottom - rect.height() * 0.06f, subPaint)
            subPaint.color = 0xFFB8C0D8.toInt()
        }
    }

    /**
     * Every hit rectangle is reset before layout, so buttons from the previous frame or view
     * cannot catch taps.
     */
    fun drawPicker(canvas: Canvas, screenWidth: Float, screenHeight: Float) {
        val ui = ScreenUi(screenWidth, screenHeight)
        ui.header(canvas, L10n.t("profiles_title"), L10n.t("profile_switch"))
        tileRects.forEach { it.setEmpty() }
        deleteRects.forEach { it.setEmpty() }
        renameRects.forEach { it.setEmpty() }
        prevRect.setEmpty()
        nextRect.setEmpty()
        confirmRect.setEmpty()
        deleteShown.fill(false)
        ui.set(backRect, 18f, 306f, 160f, 44f)
        pendingDelete?.let { id ->
            val name = profiles().firstOrNull { it.id == id }?.name.orEmpty()
            // The delete_child template gets the profile's display name; an id with no match
            // formats an empty string.
            ui.text(canvas, UxText.t("delete_child").format(name), ui.rect(60f, 94f, ui.w - 120f, 160f), 22f, center = true, lines = 5)
            ui.button(canvas, backRect, L10n.t("ui_cancel"))
            ui.set(confirmRect, ui.w - 218f, 306f, 200f, 44f)
            ui.button(canvas, confirmRect, UxText.t("delete"))
            return
        }
        val existing = profiles().filter { it.exists }
        // One extra add card appears while a slot is free: 2 profiles give 3 cards and 2 pages,
        // and 4 profiles give 4 cards and no add card.
        val cardCount = existing.size + if (existing.size < MAX_PROFILES) 1 else 0
        val pageCount = (cardCount + 1) / 2
        // Pulls back a page index that handleTouch pushed past the end or that was left behind
        // after a deletion.
        profilePage = profilePage.coerceIn(0, pageCount - 1)
        // The last page may hold one tile: with 3 cards, page 1 shows 3 − 2 = 1 tile.
        tileCount = minOf(2, cardCount - profilePage * 2)
        val tileW = (ui.w - 46f) / 2
        for (i in 0 until tileCount) {
            // Indexes past the existing profiles return null, which marks the add card.
            val profile = existing.getOrNull(profilePage * 2 + i)
            // tiles are laid out from the left margin with a 10px gap, mirrored for RTL
            val x = 18f + (if (L10n.isRtl()) 1 - i else i) * (tileW + 10f)
            val rect = ui.rect(x, 82f, tileW, 204f)
            tileIds[i] = profile?.id ?: -1
            ui.panel(canvas, rect, profile?.id == activeIndex())
            ui.text(canvas, profile?.avatarEmoji ?: "+", ui.rect(x + 10f, 88f, tileW - 20f, 56f), 38f, center = true)
            ui.text(canvas, profile?.name ?: L10n.t("profile_add"), ui.rect(x + 10f, 144f, tileW - 20f, 36f), 21f, bold = true, center = true)
            ui.set(tileRects[i], x + 10f, 184f, tileW - 20f, 44f)
            ui.button(
                canvas, tileRects[i],
                if (profile == null) L10n.t("profile_add") else if (profile.id == activeIndex()) L10n.t("ui_selected") else L10n.t("ui_choose"),
                selected = profile?.id == activeIndex()
            )
            if (profile != null) {
                val actionW = (tileW - 30f) / 2
                ui.set(renameRects[i], x + 10f, 236f, actionW, 44f)
                ui.button(canvas, renameRects[i], UxText.t("edit"))
                // Mirrors deleteProfile's guards, so a delete button only appears when the
                // deletion can succeed.
                if (profile.id != activeIndex() && existing.size > 1) {
                    deleteShown[i] = true
                    ui.set(deleteRects[i], x + 20f + actionW, 236f, actionW, 44f)
                    ui.button(canvas, deleteRects[i], UxText.t("delete"))
                }
            }
        }
        ui.button(canvas, backRect, L10n.t("back"))
        ui.set(prevRect, ui.w - 290f, 306f, 130f, 44f)
        ui.button(canvas, prevRect, L10n.t("ui_previous"), enabled = profilePage > 0)
        ui.set(nextRect, ui.w - 150f, 306f, 132f, 44f)
        // Enabled while cards remain beyond this page: with 3 cards it is enabled on page 0, where
        // 2 < 3, and disabled on page 1.
        ui.button(canvas, nextRect, L10n.t("ui_next"), enabled = (profilePage + 1) * 2 < cardCount)
    }

    /**
     * Prefills the current display name and caps input at 24 characters; a blank entry is ignored,
     * and renameProfile trims whatever is saved.
     */
    private fun showRenameDialog(manager: ProfileManager, id: Int) {
        val input = EditText(manager.context).apply {
            setSingleLine()
            setText(manager.profiles().firstOrNull { it.id == id }?.name.orEmpty())
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(24))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        }
        AlertDialog.Builder(manager.context)
            .setTitle(UxText.t("edit"))
            .setView(input)
            .setNegativeButton(L10n.t("ui_cancel"), null)
            .setPositiveButton(L10n.t("done")) { _, _ -> if (input.text.isNotBlank()) manager.renameProfile(id, input.text.toString()) }
            .show()
    }
}
