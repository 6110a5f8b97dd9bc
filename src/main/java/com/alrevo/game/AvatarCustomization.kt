package com.alrevo.game

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/**
 * Dress-up items for the hero ("Dress up" screen): a hat, sunglasses and a glow tint, bought
 * with coins and worn one per slot. The Player draws the worn ones with [drawOnHero].
 *
 * A hat from the shop ([Cosmetics.hat]) comes first: the dress-up hat shows only while no shop
 * hat is worn, so two hats never stack.
 */
class AvatarCustomization(context: Context) {

    enum class Slot { HAT, GLASSES, TINT }

    /** [color] is the glow colour of a tint, unused for the others. */
    enum class Item(val labelKey: String, val slot: Slot, val price: Int, val color: Int = 0) {
        HAT_PARTY("avatar_hat_party", Slot.HAT, 250),
        CROWN("avatar_crown", Slot.HAT, 400),
        GLASSES("avatar_glasses", Slot.GLASSES, 300),
        TINT_BLUE("avatar_tint_blue", Slot.TINT, 200, 0xFF40C4FF.toInt()),
        TINT_PINK("avatar_tint_pink", Slot.TINT, 200, 0xFFFF4FA3.toInt()),
        TINT_GOLD("avatar_tint_gold", Slot.TINT, 200, 0xFFFFD700.toInt())
    }

    private val appContext = context.applicationContext ?: context
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pixel_runner_avatar", Context.MODE_PRIVATE)

    /** Every item, in shop order. */
    val items: List<Item> = Item.entries

    /** What is worn per slot, read on every hero draw, so kept in memory. */
    @Volatile private var worn: Map<Slot, Item> = Slot.entries.mapNotNull { slot ->
        prefs.getString("worn_${slot.name}", null)
            ?.let { name -> Item.entries.firstOrNull { it.name == name && it.slot == slot } }
            ?.let { slot to it }
    }.toMap()

    fun isOwned(item: Item): Boolean = prefs.getBoolean("owned_${item.name}", false)

    fun isWorn(item: Item): Boolean = worn[item.slot] == item

    fun wornIn(slot: Slot): Item? = worn[slot]

    /**
     * Buys [item] with spendable coins. False when it is already owned or the coins don't reach;
     * nothing is spent then.
     */
    fun buy(item: Item): Boolean = synchronized(CoinShopManager.BALANCE_LOCK) {
        if (isOwned(item)) return false
        if (!CoinShopManager(appContext).spend(item.price)) return false
        prefs.edit().putBoolean("owned_${item.name}", true).apply()
        true
    }

    /**
     * Puts an owned [item] on, replacing whatever its slot held, or takes it off when it is
     * already worn. Returns whether it is worn afterwards; an item not owned stays off.
     */
    fun wear(item: Item): Boolean {
        if (!isOwned(item)) return false
        val on = !isWorn(item)
        worn = if (on) worn + (item.slot to item) else worn - item.slot
        prefs.edit().apply {
            if (on) putString("worn_${item.slot.name}", item.name) else remove("worn_${item.slot.name}")
        }.apply()
        return on
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lens = RectF()
    private var glow: RadialGradient? = null
    private var glowR = 0f
    private var glowColor = 0
    private val glowMatrix = Matrix()

    /**
     * Draws the worn items over a hero drawn in the box [cx] ± [w]/2, [top]..[top]+[h]: the tint
     * as a soft glow, the glasses on the face ([HeroArt.face] places them for each hero and
     * pose), the hat on the head while standing, as the Player draws shop hats.
     */
    fun drawOnHero(canvas: Canvas, cx: Float, top: Float, w: Float, h: Float, type: CharacterType, ducking: Boolean) {
        val current = worn
        if (current.isEmpty()) return
        val left = cx - w / 2f

        current[Slot.TINT]?.let { tint ->
            val cy = top + h / 2f
            val r = maxOf(w, h) * 0.65f
            // Built at the origin and moved with its local matrix, so it is rebuilt only when the
            // size or the colour changes, not as the hero moves.
            val g = glow?.takeIf { r == glowR && tint.color == glowColor }
                ?: RadialGradient(0f, 0f, r, (tint.color and 0x00FFFFFF) or 0x66000000, tint.color and 0x00FFFFFF, Shader.TileMode.CLAMP)
                    .also { glow = it; glowR = r; glowColor = tint.color }
            glowMatrix.setTranslate(cx, cy)
            g.setLocalMatrix(glowMatrix)
            paint.shader = g
            canvas.drawCircle(cx, cy, r, paint)
            paint.shader = null
        }

        if (current[Slot.GLASSES] != null) {
            val face = HeroArt.face(type, ducking)
            val fx = left + face.x * w
            val fy = top + face.y * h
            val fw = face.width * w
            val lensW = fw * 0.36f
            val lensH = fw * 0.22f
            canvas.save()
            canvas.rotate(face.tilt, fx, fy)
            paint.color = 0xFF1A1A2E.toInt()
            lens.set(fx - fw * 0.44f, fy - lensH / 2f, fx - fw * 0.44f + lensW, fy + lensH / 2f)
            canvas.drawRoundRect(lens, lensH * 0.4f, lensH * 0.4f, paint)
            lens.offset(fw * 0.88f - lensW, 0f)
            canvas.drawRoundRect(lens, lensH * 0.4f, lensH * 0.4f, paint)
            // Bridge between the lenses, then a shine on each lens.
            canvas.drawRect(fx - fw * 0.1f, fy - lensH * 0.3f, fx + fw * 0.1f, fy - lensH * 0.1f, paint)
            paint.color = 0x66FFFFFF
            canvas.drawCircle(fx - fw * 0.44f + lensW * 0.3f, fy - lensH * 0.15f, lensH * 0.15f, paint)
            canvas.drawCircle(lens.left + lensW * 0.3f, fy - lensH * 0.15f, lensH * 0.15f, paint)
            canvas.restore()
        }

        val hat = current[Slot.HAT]
        if (hat != null && !ducking && Cosmetics.hat == Cosmetics.Hat.NONE) {
            val which = if (hat == Item.CROWN) Cosmetics.Hat.CROWN else Cosmetics.Hat.PARTY
            Cosmetics.drawHat(canvas, which, left + w * 0.55f, top + h * 0.08f, w * 0.5f)
        }
    }
}
