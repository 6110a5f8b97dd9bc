/*
 * Spawns, moves and draws floating decorations that drift leftward across the sky band above the
 * ground line. Each update call may add a coin on a wall-clock interval, shifts every item left by
 * the scroll speed scaled by its own depth, advances its animation clock and drops items that have
 * left the screen. Each draw call adds a sine bob to the stored y and renders coins one way, and
 * gift-type items as a balloon, butterfly or sun picked from the current theme. The paint objects
 * are shared by every draw routine, so each routine sets color and alpha before it draws. reset
 * empties the list and rearms the spawn timer.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Background decoration items that float in the sky/atmosphere layer.
 * Coins are always drawn as coins; gift items are themed:
 * balloons (city), butterflies (jungle), suns (desert/space).
 */
class DecoItems(
    private val screenWidth: Float,
    private val screenHeight: Float,
    private val groundY: Float
) {
    enum class DecoType { COIN, GIFT }

    /**
     * The defaults are rolled once per item: time starts at a random phase in [0, 6.28) so items
     * do not bob in step, bobSpeed falls in [1.5, 3.5), bobAmount in [4, 12) and rotSpeed in [2,
     * 5).
     */
    data class DecoItem(
        var x: Float,
        var y: Float,
        val size: Float,
        val type: DecoType,
        val depth: Float,       // parallax factor
        val alpha: Int,
        var time: Float = (Math.random() * 6.28f).toFloat(),
        val bobSpeed: Float = 1.5f + (Math.random() * 2).toFloat(),
        val bobAmount: Float = 4f + (Math.random() * 8).toFloat(),
        val rotSpeed: Float = 2f + (Math.random() * 3).toFloat()
    )

    /**
     * update and spawnDecoItem add items, draw iterates them, and only update and reset remove
     * them.
     */
    private val items = mutableListOf<DecoItem>()
    private val coinPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val giftPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ribbonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Bitmap filtering smooths the coin sprite as it is scaled into spriteRect and squeezed
     * horizontally.
     */
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused for each sprite draw so that no rectangle is allocated per frame.
     */
    private val spriteRect = RectF()
    /**
     * Wall-clock milliseconds of the last spawn attempt, not of the last successful spawn.
     */
    private var lastSpawnTime = 0L
    private val giftColors = intArrayOf(
        0xFFFF6B6B.toInt(), 0xFF4CAF50.toInt(), 0xFF2196F3.toInt(),
        0xFFFF9800.toInt(), 0xFF9C27B0.toInt(), 0xFFE91E63.toInt()
    )

    /**
     * Read on every draw, so a change restyles the gift items already on screen.
     */
    var theme: BackgroundType = BackgroundType.CITY

    /**
     * Spawn a deco item at a random position.
     */
    private fun spawnDecoItem(type: DecoType) {
        val sf = GameConstants.scaleFactor
        // depth falls in [0.1, 0.4) and scales horizontal speed, size and opacity together, so
        // nearer items are bigger, faster and more opaque.
        val depth = 0.1f + Math.random().toFloat() * 0.3f // far = slow, near = faster
        // At depth 0.1 alpha is 60 + 30 = 90, and at depth 0.39 it is 60 + 117 = 177, so the clamp
        // only guards the range.
        val alpha = (60 + depth * 300).toInt().coerceIn(60, 180)

        val size = when (type) {
            // A coin with base 40, depth 0.2 and scaleFactor 1 gets size 40 × 0.7 = 28. The
            // drawing code treats size as a half-width, so that coin is 56 px across.
            DecoType.COIN -> (34f + Math.random().toFloat() * 24f) * ((0.5f + depth) * sf)
            DecoType.GIFT -> (42f + Math.random().toFloat() * 30f) * ((0.5f + depth) * sf)
        }

        val minY = groundY * 0.15f
        // This keeps the whole item above groundY. If maxY falls below minY, the random term turns
        // negative and y lands between maxY and minY instead.
        val maxY = groundY - size * 2f
        val y = minY + (Math.random() * (maxY - minY)).toFloat()

        // Items start just past the right edge, staggered by up to 200 × scaleFactor px, so they
        // slide into view.
        items.add(
            DecoItem(
                x = screenWidth + Math.random().toFloat() * 200f * sf,
                y = y,
                size = size,
                type = type,
                depth = depth,
                alpha = alpha
            )
        )
    }

    /**
     * Update deco items: parallax movement, bobbing, despawning.
     */
    fun update(dt: Float, speed: Float) {
        // Spawning runs on wall-clock time, not dt. With lastSpawnTime at 0, the first update always
        // tries to spawn.
        val now = System.currentTimeMillis()

        // Spawn coins periodically
        if (now - lastSpawnTime > GameConstants.DECO_SPAWN_INTERVAL) { // Every 1.2s
            // The timestamp moves even when the 70% roll fails, so a failed roll waits a full
            // interval before the next try.
            lastSpawnTime = now
            // Only coins count toward the cap, so gift items never block coin spawns.
            val coinCount = items.count { it.type == DecoType.COIN }
            if (coinCount < GameConstants.DECO_COIN_MAX && Math.random() < 0.7) { // At most 8 coins, 70% chance
                spawnDecoItem(DecoType.COIN)
            }
        }

        // Update positions and time
        for (item in items) {
            // This is the parallax step. With speed 600, dt 0.016 and depth 0.25, an item moves
            // 2.4 px in that frame.
            item.x -= speed * dt * item.depth
            item.time += dt
        }

        // Remove off-screen items
        items.removeAll { it.isOffscreen() }
    }

    /**
     * Items only enter from the right and move left, so only the left edge is tested. The 2 × size
     * margin plus 20 px keeps an item in the list until its drawn shape is fully gone.
     */
    private fun DecoItem.isOffscreen(): Boolean = x + size * 2 < -20f

    /**
     * Draw deco items. If sprites are loaded, coins use the sprite bitmap.
     */
    fun draw(canvas: Canvas) {
        for (item in items) {
            // The bob is applied only at draw time, so the stored y never changes after spawn.
            val bobOffset = sin(item.time * item.bobSpeed) * item.bobAmount
            val drawY = item.y + bobOffset

            when (item.type) {
                DecoType.COIN -> drawDecoCoin(canvas, item, drawY)
                DecoType.GIFT -> when (theme) {
                    BackgroundType.JUNGLE -> drawDecoButterfly(canvas, item, drawY)
                    BackgroundType.CITY -> drawDecoBalloon(canvas, item, drawY)
                    BackgroundType.DESERT, BackgroundType.SPACE -> drawDecoSun(canvas, item, drawY)
                }
            }
        }
    }

    private fun drawDecoCoin(canvas: Canvas, item: DecoItem, drawY: Float) {
        val half = item.size
        val cx = item.x

        val bmp = SpriteManager.getCoinBitmap()
        if (bmp != null) {
            // Sprite-based with Y-axis rotation
            val spinAngle = item.time * item.rotSpeed
            // |cos| simulates a coin spinning about its vertical axis. The 0.3 floor keeps the
            // coin from collapsing to a line, and scaling around (cx, drawY) keeps it centered.
            val spinScale = abs(cos(spinAngle)).coerceAtLeast(0.3f)
            canvas.save()
            canvas.scale(spinScale, 1f, cx, drawY)
            spritePaint.alpha = item.alpha
            spriteRect.set(cx - half, drawY - half, cx + half, drawY + half)
            canvas.drawBitmap(bmp, null, spriteRect, spritePaint)
            canvas.restore()
            // spritePaint is shared, so its alpha is put back to opaque after the faded draw.
            spritePaint.alpha = 255
        } else {
            // Fallback: draw from scratch
            val spinAngle = item.time * item.rotSpeed
            val spinScale = abs(cos(spinAngle)).coerceAtLeast(0.3f)
            canvas.save()
            canvas.scale(spinScale, 1f, cx, drawY)
            coinPaint.color = 0xFFFFD700.toInt()
            // Setting color also replaces alpha, so alpha must be applied after every color
            // change.
            coinPaint.alpha = item.alpha
            canvas.drawCircle(cx, drawY, half, coinPaint)
            coinPaint.color = 0xFFDAA520.toInt()
            coinPaint.alpha = item.alpha
            canvas.drawCircle(cx, drawY, half * 0.7f, coinPaint)
            shinePaint.alpha = (item.alpha * 0.5f).toInt()
            canvas.drawCircle(cx - half * 0.2f, drawY - half * 0.2f, half * 0.2f, shinePaint)
            canvas.restore()
        }
    }

    private fun drawDecoGift(canvas: Canvas, item: DecoItem, drawY: Float) {
        val halfSize = item.size
        val cx = item.x

        // Pick a gift color based on position
        val colorIdx = ((drawY * 3 + item.x * 7).toInt() and 0x7FFFFFFF) % giftColors.size
        val boxColor = giftColors[colorIdx]

        // Gift box body
        giftPaint.color = boxColor
        giftPaint.alpha = item.alpha
        val boxRect = RectF(cx - halfSize, drawY - halfSize * 0.8f, cx + halfSize, drawY + halfSize)
        canvas.drawRoundRect(boxRect, halfSize * 0.15f, halfSize * 0.15f, giftPaint)

        // Darker bottom half
        giftPaint.color = ShadowRenderer.darkenColor(boxColor, 0.2f)
        giftPaint.alpha = item.alpha
        val bottomRect = RectF(cx - halfSize, drawY + halfSize * 0.1f, cx + halfSize, drawY + halfSize)
        canvas.drawRoundRect(bottomRect, halfSize * 0.15f, halfSize * 0.15f, giftPaint)

        // Ribbon horizontal
        ribbonPaint.color = 0xFFFFD700.toInt()
        ribbonPaint.alpha = item.alpha
        canvas.drawRect(cx - halfSize, drawY - halfSize * 0.05f,
            cx + halfSize, drawY + halfSize * 0.1f, ribbonPaint)

        // Ribbon vertical
        canvas.drawRect(cx - halfSize * 0.08f, drawY - halfSize * 0.8f,
            cx + halfSize * 0.08f, drawY + halfSize, ribbonPaint)

        // Bow
        ribbonPaint.alpha = item.alpha
        canvas.drawCircle(cx - halfSize * 0.2f, drawY - halfSize * 0.8f, halfSize * 0.18f, ribbonPaint)
        canvas.drawCircle(cx + halfSize * 0.2f, drawY - halfSize * 0.8f, halfSize * 0.18f, ribbonPaint)
        giftPaint.color = 0xFFDAA520.toInt()
        giftPaint.alpha = item.alpha
        canvas.drawCircle(cx, drawY - halfSize * 0.8f, halfSize * 0.1f, giftPaint)

        // Shine
        shinePaint.alpha = (item.alpha * 0.35f).toInt()
        canvas.drawRoundRect(RectF(cx - halfSize * 0.7f, drawY - halfSize * 0.6f,
            cx - halfSize * 0.3f, drawY - halfSize * 0.2f),
            halfSize * 0.1f, halfSize * 0.1f, shinePaint)
    }

    // ---- Themed decorative drawing ----

    /** Jungle: colorful butterflies */
    private fun drawDecoButterfly(canvas: Canvas, item: DecoItem, drawY: Float) {
        val size = item.size * 0.75f
        val cx = item.x
        // flap swings between 0.5 and 1.0, and abs(sin) gives two wing beats per sine period, so
        // the wing width pulses between half and full size.
        val flap = 0.5f + abs(sin(item.time * 8f)) * 0.5f
        val wingW = size * flap
        val wingH = size * 0.6f

        val colorIdx = ((item.x * 5).toInt() and 0x7FFFFFFF) % giftColors.size
        val wingColor = giftColors[colorIdx]

        // Left wing
        giftPaint.color = wingColor
        giftPaint.alpha = item.alpha
        canvas.drawOval(RectF(cx - wingW, drawY - wingH, cx - size * 0.05f, drawY + wingH), giftPaint)
        // Right wing
        canvas.drawOval(RectF(cx + size * 0.05f, drawY - wingH, cx + wingW, drawY + wingH), giftPaint)

        // Body
        giftPaint.color = 0xFF4E342E.toInt()
        giftPaint.alpha = item.alpha
        canvas.drawOval(RectF(cx - size * 0.08f, drawY - size * 0.5f, cx + size * 0.08f, drawY + size * 0.5f), giftPaint)
    }

    /** City: colorful balloons */
    private fun drawDecoBalloon(canvas: Canvas, item: DecoItem, drawY: Float) {
        val size = item.size
        val cx = item.x

        val colorIdx = ((drawY * 3 + item.x * 7).toInt() and 0x7FFFFFFF) % giftColors.size
        val balloonColor = giftColors[colorIdx]

        // Balloon body
        giftPaint.color = balloonColor
        giftPaint.alpha = item.alpha
        canvas.drawOval(RectF(cx - size * 0.7f, drawY - size, cx + size * 0.7f, drawY + size * 0.7f), giftPaint)

        // String
        giftPaint.strokeWidth = 2f
        canvas.drawLine(cx, drawY + size * 0.7f, cx + size * 0.2f, drawY + size * 1.6f, giftPaint)

        // Highlight
        shinePaint.alpha = (item.alpha * 0.5f).toInt()
        canvas.drawCircle(cx - size * 0.25f, drawY - size * 0.4f, size * 0.18f, shinePaint)
    }

    /** Desert/Space: glowing sun/star */
    private fun drawDecoSun(canvas: Canvas, item: DecoItem, drawY: Float) {
        val size = item.size * 0.8f
        val cx = item.x
        // Rays run from 1.25 × size to 1.7 × size, so they start outside the glow disc of radius
        // size.
        val rayInnerRadius = size * 1.25f

        // Glow
        giftPaint.color = 0xFFFFC107.toInt()
        giftPaint.alpha = (item.alpha * 0.8f).toInt()
        canvas.drawCircle(cx, drawY, size, giftPaint)

        // Rays
        giftPaint.strokeWidth = 2.5f
        // The eight rays are spaced PI/4 (45°) apart, and the whole set turns at rotSpeed radians
        // per second. For example, ray 2 sits at PI/2 plus time × rotSpeed.
        for (i in 0 until 8) {
            val angle = (i * PI / 4.0) + item.time * item.rotSpeed
            val x1 = cx + (cos(angle).toFloat() * rayInnerRadius)
            val y1 = drawY + (sin(angle).toFloat() * rayInnerRadius)
            val x2 = cx + (cos(angle).toFloat() * size * 1.7f)
            val y2 = drawY + (sin(angle).toFloat() * size * 1.7f)
            canvas.drawLine(x1, y1, x2, y2, giftPaint)
        }
    }

    fun reset() {
        // Clearing here drops every item at once, with no slide-off.
        items.clear()
        // With lastSpawnTime at 0, the next update tries to spawn at once.
        lastSpawnTime = 0L
    }
}
