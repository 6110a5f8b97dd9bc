/*
 * Spawns, scrolls and draws small product sprites that drift right to left above the ground line.
 * update() adds an item at most once per spawn interval while under the count cap, moves each item
 * left by its depth tier's share of the game speed, and drops items past the left edge. draw()
 * paints them back to front, each in local coordinates centred on its position. All draw routines
 * share three paints and one path, so each routine sets the colour, shader and stroke width it
 * needs before drawing.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import kotlin.random.Random

class ProductPlacementManager(
    private val screenWidth: Float,
    private val screenHeight: Float,
    private val groundY: Float
) {
    /**
     * Live items in spawn order; draw() sorts a copy by depth and leaves this order alone.
     */
    private val items = mutableListOf<ProductItem>()
    /**
     * Wall-clock milliseconds of the last spawn; 0 makes the first update() after construction or
     * reset() spawn at once, because the elapsed value is then the whole epoch time.
     */
    private var lastSpawnTime = 0L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by every outline and line drawing; routines set its colour and width each time, while
     * the round cap stays fixed.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    /**
     * Reused for every shape; each routine calls reset() before building a new one.
     */
    private val path = Path()

    private val types = ProductType.values()

    fun reset() {
        items.clear()
        lastSpawnTime = 0
    }

    fun update(dt: Float, speed: Float) {
        val now = System.currentTimeMillis()
        // Spawning runs on the wall clock rather than dt. When the list is full the timer is not
        // rearmed, so a new item spawns as soon as one leaves.
        if (now - lastSpawnTime > GameConstants.PRODUCT_SPAWN_INTERVAL && items.size < GameConstants.PRODUCT_MAX_COUNT) {
            spawnProduct()
            lastSpawnTime = now
        }

        for (item in items) {
            // Farther tiers have smaller factors. At speed 400 and dt 0.016, a front item moves
            // 400*0.35*0.016 = 2.24 units, while a back one moves 0.96.
            item.x -= speed * item.parallaxSpeed * dt
        }

        // Items are removed once they are more than 100 units past the left edge.
        items.removeAll { it.x < -100f }
    }

    private fun spawnProduct() {
        val type = types[(Math.random() * types.size).toInt()]
        val heightTier = Random.nextInt(0, 3)
        // Each tier gives height above ground, parallax factor, scale and alpha, destructured in
        // that order from one Float array. For example, groundY 1000 and tier 0 give a y of 860 to
        // 890, motion at 0.15 of speed, half size and alpha 90.
        val (spawnY, parallax, scale, alpha) = when (heightTier) {
            0 -> arrayOf(groundY - 110f - (Math.random() * 30).toFloat(), 0.15f, 0.5f, 90f)
            1 -> arrayOf(groundY - 55f - (Math.random() * 20).toFloat(), 0.25f, 0.7f, 130f)
            else -> arrayOf(groundY - 15f - (Math.random() * 15).toFloat(), 0.35f, 0.9f, 180f)
        }
        // Items start 50 to 150 units right of the screen so they slide in, with a tilt from -10
        // to 10 degrees.
        items.add(ProductItem(
            x = screenWidth + 50f + (Math.random() * 100).toFloat(),
            y = spawnY,
            type = type,
            scale = scale,
            parallaxSpeed = parallax,
            alpha = alpha.toInt(),
            rotation = (Math.random() * 20 - 10).toFloat()
        ))
    }

    fun draw(canvas: Canvas) {
        // Slowest parallax is the farthest tier, so an ascending sort paints far items first and
        // nearer ones over them.
        val sorted = items.sortedBy { it.parallaxSpeed }
        for (item in sorted) {
            drawProduct(canvas, item)
        }
    }

    private fun drawProduct(canvas: Canvas, item: ProductItem) {
        canvas.save()
        canvas.translate(item.x, item.y)
        // Scale and rotation pivot on the item's position because the origin was moved there
        // first. The routines then draw in unscaled units around (0, 0).
        canvas.scale(item.scale, item.scale)
        canvas.rotate(item.rotation, 0f, 0f)
        // Each draw routine sets opaque colours, which would reset a paint's alpha, so the tier's
        // alpha fades the whole item through a layer around it (shapes reach about 30 units).
        canvas.saveLayerAlpha(-40f, -40f, 40f, 40f, item.alpha)

        when (item.type) {
            ProductType.COCA_COLA_CAN -> drawCocaCola(canvas)
            ProductType.ENERGY_DRINK -> drawEnergyDrink(canvas)
            ProductType.SHAMPOO_BOTTLE -> drawShampoo(canvas)
            ProductType.PERFUME_BOTTLE -> drawPerfume(canvas)
            ProductType.PIZZA_SLICE -> drawPizza(canvas)
            ProductType.HAMBURGER -> drawHamburger(canvas)
            ProductType.DONUT -> drawDonut(canvas)
            ProductType.ICE_CREAM_CONE -> drawIceCream(canvas)
            ProductType.COFFEE_CUP -> drawCoffeeCup(canvas)
            ProductType.SPAGHETTI_PLATE -> drawSpaghetti(canvas)
        }

        // Back to opaque so the next item, or any later use of these paints, does not inherit a
        // translucent colour set above.
        paint.alpha = 255
        detailPaint.alpha = 255
        strokePaint.alpha = 255
        // The first restore composites the faded layer, and the second undoes translate, scale and
        // rotate.
        canvas.restore()
        canvas.restore()
    }

    private fun drawCocaCola(canvas: Canvas) {
        paint.shader = LinearGradient(-12f, -20f, 12f, 20f, 0xFFEE0000.toInt(), 0xFFAA0000.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(-12f, -20f, 12f, 20f), 4f, 4f, paint)
        // A set shader overrides paint.color, so without this the later plain fills with paint
        // would keep the gradient.
        paint.shader = null

        detailPaint.color = 0xFFC0C0C0.toInt()
        canvas.drawRoundRect(RectF(-12f, -20f, 12f, -16f), 4f, 4f, detailPaint)
        canvas.drawRoundRect(RectF(-12f, 16f, 12f, 20f), 4f, 4f, detailPaint)

        strokePaint.color = 0xFFFFFFFF.toInt()
        strokePaint.strokeWidth = 2.5f
        path.reset()
        path.moveTo(-12f, 0f)
        path.quadTo(-4f, -6f, 0f, 0f)
        path.quadTo(4f, 6f, 12f, 0f)
        canvas.drawPath(path, strokePaint)

        detailPaint.color = 0xFF666666.toInt()
        canvas.drawOval(RectF(-6f, -22f, 6f, -18f), detailPaint)
    }

    /**
     * A narrower can with a dark blue gradient, a yellow bolt built as one closed polygon, and a
     * tab on top.
     */
    private fun drawEnergyDrink(canvas: Canvas) {
        paint.shader = LinearGradient(-9f, -24f, 9f, 24f, 0xFF1A237E.toInt(), 0xFF000033.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(-9f, -24f, 9f, 24f), 4f, 4f, paint)
        paint.shader = null

        detailPaint.color = 0xFFC0C0C0.toInt()
        canvas.drawRoundRect(RectF(-9f, -24f, 9f, -20f), 4f, 4f, detailPaint)
        canvas.drawRoundRect(RectF(-9f, 20f, 9f, 24f), 4f, 4f, detailPaint)

        paint.color = 0xFFFFEB3B.toInt()
        path.reset()
        path.moveTo(2f, -14f)
        path.lineTo(-4f, -2f)
        path.lineTo(0f, -2f)
        path.lineTo(-2f, 12f)
        path.lineTo(4f, 0f)
        path.lineTo(0f, 0f)
        path.close()
        canvas.drawPath(path, paint)

        detailPaint.color = 0xFF666666.toInt()
        canvas.drawOval(RectF(-4f, -26f, 4f, -22f), detailPaint)
    }

    /**
     * Bottle body, darker cap, white label with two light lines, and a drop above the cap made
     * from two mirrored curves.
     */
    private fun drawShampoo(canvas: Canvas) {
        paint.shader = LinearGradient(-10f, -18f, 10f, 18f, 0xFF42A5F5.toInt(), 0xFF1565C0.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(-10f, -10f, 10f, 18f), 5f, 5f, paint)
        paint.shader = null

        paint.color = 0xFF0D47A1.toInt()
        canvas.drawRoundRect(RectF(-7f, -18f, 7f, -8f), 3f, 3f, paint)

        detailPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(RectF(-7f, -2f, 7f, 10f), 2f, 2f, detailPaint)

        strokePaint.color = 0xFF90CAF9.toInt()
        strokePaint.strokeWidth = 1f
        canvas.drawLine(-4f, 2f, 4f, 2f, strokePaint)
        canvas.drawLine(-3f, 5f, 3f, 5f, strokePaint)

        paint.color = 0xFF64B5F6.toInt()
        path.reset()
        path.moveTo(0f, -22f)
        path.quadTo(3f, -19f, 0f, -17f)
        path.quadTo(-3f, -19f, 0f, -22f)
        canvas.drawPath(path, paint)
    }

    /**
     * Flask with straight shoulders and two curves meeting at the bottom, filled with a gradient,
     * then the neck, gold cap and knob.
     */
    private fun drawPerfume(canvas: Canvas) {
        paint.shader = LinearGradient(-10f, -10f, 10f, 16f, 0xFFE1BEE7.toInt(), 0xFF9C27B0.toInt(), Shader.TileMode.CLAMP)
        path.reset()
        path.moveTo(-4f, -10f)
        path.lineTo(-10f, 2f)
        path.quadTo(-12f, 16f, 0f, 18f)
        path.quadTo(12f, 16f, 10f, 2f)
        path.lineTo(4f, -10f)
        path.close()
        canvas.drawPath(path, paint)
        paint.shader = null

        paint.color = 0xFFCE93D8.toInt()
        canvas.drawRoundRect(RectF(-3f, -16f, 3f, -8f), 2f, 2f, paint)

        paint.color = 0xFFFFD700.toInt()
        canvas.drawRoundRect(RectF(-5f, -20f, 5f, -15f), 2f, 2f, paint)
        canvas.drawCircle(0f, -22f, 3f, paint)

        // The top byte 0x30 is alpha, about 19 percent, so the bubbles stay faint even before the
        // tier fade.
        detailPaint.color = 0x30B39DDB
        canvas.drawCircle(6f, -24f, 3f, detailPaint)
        canvas.drawCircle(10f, -26f, 2.5f, detailPaint)
        canvas.drawCircle(4f, -28f, 2f, detailPaint)
    }

    /**
     * Three nested triangles for crust, sauce and cheese are drawn largest first, so each earlier
     * one shows as a rim around the next.
     */
    private fun drawPizza(canvas: Canvas) {
        paint.color = 0xFFE8C872.toInt()
        path.reset()
        path.moveTo(0f, -18f)
        path.lineTo(-16f, 16f)
        path.lineTo(16f, 16f)
        path.close()
        canvas.drawPath(path, paint)

        paint.color = 0xFFCC3300.toInt()
        path.reset()
        path.moveTo(0f, -12f)
        path.lineTo(-12f, 12f)
        path.lineTo(12f, 12f)
        path.close()
        canvas.drawPath(path, paint)

        paint.color = 0xFFFFB300.toInt()
        path.reset()
        path.moveTo(0f, -10f)
        path.lineTo(-10f, 10f)
        path.lineTo(10f, 10f)
        path.close()
        canvas.drawPath(path, paint)

        detailPaint.color = 0xFFAA2200.toInt()
        canvas.drawCircle(-3f, 2f, 3f, detailPaint)
        canvas.drawCircle(4f, 6f, 2.5f, detailPaint)
        canvas.drawCircle(-1f, -5f, 2f, detailPaint)

        strokePaint.color = 0xFFDEB860.toInt()
        strokePaint.strokeWidth = 4f
        canvas.drawLine(-16f, 16f, 16f, 16f, strokePaint)
    }

    /**
     * Layers are painted from the bottom up: lower bun, patty, lettuce, cheese corner, then the
     * domed top bun and its seeds.
     */
    private fun drawHamburger(canvas: Canvas) {
        paint.color = 0xFFD4A056.toInt()
        canvas.drawRoundRect(RectF(-18f, 5f, 18f, 14f), 5f, 5f, paint)

        paint.color = 0xFF6B3A00.toInt()
        canvas.drawRoundRect(RectF(-16f, 0f, 16f, 7f), 3f, 3f, paint)

        paint.color = 0xFF4CAF50.toInt()
        path.reset()
        path.moveTo(-18f, 2f)
        // For i from 0 to 6, x runs -18, -12, ..., 18, and y alternates between -1 at even i and 2
        // at odd i, giving the zigzag edge.
        for (i in 0..6) {
            val px = -18f + i * 6f
            val py = if (i % 2 == 0) -1f else 2f
            path.lineTo(px, py)
        }
        path.lineTo(18f, 3f)
        path.close()
        canvas.drawPath(path, paint)

        paint.color = 0xFFFFC107.toInt()
        path.reset()
        path.moveTo(14f, 1f)
        path.lineTo(20f, 4f)
        path.lineTo(14f, 6f)
        path.close()
        canvas.drawPath(path, paint)

        paint.color = 0xFFD4A056.toInt()
        // Start 180 and sweep 180 take the upper half of an oval centred at y -5, so the dome
        // spans y -14 to -5, and useCenter fills it as a half-disc.
        canvas.drawArc(RectF(-18f, -14f, 18f, 4f), 180f, 180f, true, paint)

        detailPaint.color = 0xFFFFF8E1.toInt()
        canvas.drawOval(RectF(-6f, -11f, -2f, -8f), detailPaint)
        canvas.drawOval(RectF(3f, -10f, 7f, -7f), detailPaint)
        canvas.drawOval(RectF(-2f, -13f, 2f, -10f), detailPaint)
    }

    private fun drawDonut(canvas: Canvas) {
        // Donut base
        paint.color = 0xFFD4A056.toInt()
        paint.style = Paint.Style.FILL
        canvas.drawCircle(0f, 0f, 14f, paint)

        // Hole
        paint.color = 0xFFD4A056.toInt()
        detailPaint.color = Color.TRANSPARENT
        detailPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        detailPaint.xfermode = null
        detailPaint.color = 0xFF191932.toInt()
        // The hole is a dark filled circle of radius 5 drawn over the base.
        canvas.drawCircle(0f, 0f, 5f, detailPaint)

        // Glazing
        paint.color = 0xFFFF80AB.toInt()
        path.reset()
        path.addArc(RectF(-14f, -14f, 14f, 14f), 180f, 180f)
        path.quadTo(-14f, 2f, -8f, 4f)
        path.quadTo(-2f, -2f, 4f, 3f)
        path.quadTo(10f, 0f, 14f, 0f)
        path.close()
        canvas.drawPath(path, paint)

        // Sprinkles
        val sprinkleColors = intArrayOf(0xFFFF1744.toInt(), 0xFF2979FF.toInt(), 0xFFFFEA00.toInt(), 0xFF00E676.toInt())
        strokePaint.strokeWidth = 2f
        // Each entry holds x, y and a rotation in degrees for one sprinkle, matched by index to
        // the colour above.
        val sprinklePos = arrayOf(floatArrayOf(-8f, -6f, 15f), floatArrayOf(-2f, -10f, -20f), floatArrayOf(5f, -8f, 30f), floatArrayOf(8f, -3f, -10f))
        for (i in 0..3) {
            strokePaint.color = sprinkleColors[i]
            // Rotating about the sprinkle's own centre, then restoring, keeps each angle from
            // adding to the next.
            canvas.save()
            canvas.rotate(sprinklePos[i][2], sprinklePos[i][0], sprinklePos[i][1])
            canvas.drawLine(sprinklePos[i][0] - 2f, sprinklePos[i][1], sprinklePos[i][0] + 2f, sprinklePos[i][1], strokePaint)
            canvas.restore()
        }
    }

    private fun drawIceCream(canvas: Canvas) {
        // Waffle cone
        paint.color = 0xFFD4A056.toInt()
        path.reset()
        path.moveTo(-10f, 2f)
        path.lineTo(0f, 22f)
        path.lineTo(10f, 2f)
        path.close()
        canvas.drawPath(path, paint)

        strokePaint.color = 0xFFC89040.toInt()
        strokePaint.strokeWidth = 1f
        canvas.drawLine(-6f, 6f, 3f, 18f, strokePaint)
        canvas.drawLine(6f, 6f, -3f, 18f, strokePaint)
        canvas.drawLine(-4f, 10f, 4f, 10f, strokePaint)

        // Scoops
        paint.color = 0xFF8D6E63.toInt()
        canvas.drawCircle(0f, -2f, 10f, paint)
        paint.color = 0xFFFF80AB.toInt()
        canvas.drawCircle(-2f, -12f, 9f, paint)

        // Drips
        paint.color = 0xFFFF80AB.toInt()
        path.reset()
        path.moveTo(-8f, -4f)
        path.quadTo(-10f, 2f, -8f, 6f)
        path.quadTo(-6f, 2f, -8f, -4f)
        // The drip is an open lens of two curves, and filling closes it.
        canvas.drawPath(path, paint)

        // Cherry
        detailPaint.color = 0xFFD32F2F.toInt()
        canvas.drawCircle(-1f, -20f, 3.5f, detailPaint)
        strokePaint.color = 0xFF4CAF50.toInt()
        strokePaint.strokeWidth = 1.5f
        canvas.drawLine(-1f, -22f, 1f, -25f, strokePaint)
    }

    /**
     * Trapezoid cup, wider at the top, with a liquid band, a darker rim and two steam curves.
     */
    private fun drawCoffeeCup(canvas: Canvas) {
        // Cup
        paint.color = 0xFFF5F5F5.toInt()
        path.reset()
        path.moveTo(-10f, -14f)
        path.lineTo(-8f, 14f)
        path.lineTo(8f, 14f)
        path.lineTo(10f, -14f)
        path.close()
        canvas.drawPath(path, paint)

        // Coffee liquid
        paint.color = 0xFF8D6E63.toInt()
        path.reset()
        path.moveTo(-9.5f, -2f)
        path.lineTo(-8.5f, 8f)
        path.lineTo(8.5f, 8f)
        path.lineTo(9.5f, -2f)
        path.close()
        canvas.drawPath(path, paint)

        // Rim
        paint.color = 0xFF616161.toInt()
        canvas.drawRoundRect(RectF(-11f, -18f, 11f, -12f), 3f, 3f, paint)

        // Steam
        strokePaint.color = 0x55FFFFFF
        strokePaint.strokeWidth = 1.5f
        path.reset()
        path.moveTo(-3f, -20f)
        path.quadTo(-5f, -26f, -2f, -30f)
        canvas.drawPath(path, strokePaint)

        path.reset()
        path.moveTo(3f, -20f)
        path.quadTo(5f, -25f, 2f, -28f)
        canvas.drawPath(path, strokePaint)
    }

    private fun drawSpaghetti(canvas: Canvas) {
        // Plate
        paint.color = 0xFFF5F5F5.toInt()
        canvas.drawOval(RectF(-20f, 2f, 20f, 16f), paint)
        paint.color = 0xFFE0E0E0.toInt()
        canvas.drawOval(RectF(-16f, 4f, 16f, 14f), paint)

        // Noodles
        strokePaint.color = 0xFFFFE4B5.toInt()
        strokePaint.strokeWidth = 2f
        // Noodles start at x -10, -6, ..., 10 and each ends 6 units right, with the end y going
        // from -4 at i 0 down to -1.5 at i 5.
        for (i in 0..5) {
            path.reset()
            val ox = -10f + i * 4f
            path.moveTo(ox, 0f)
            path.quadTo(ox + 3f, -8f, ox + 6f, -4f + i * 0.5f)
            canvas.drawPath(path, strokePaint)
        }

        // Meatballs
        detailPaint.color = 0xFFCC3300.toInt()
        canvas.drawCircle(0f, -4f, 4f, detailPaint)
        canvas.drawCircle(-5f, -2f, 2.5f, detailPaint)
        canvas.drawCircle(5f, -1f, 2f, detailPaint)

        // Fork
        strokePaint.color = 0xFFBDBDBD.toInt()
        strokePaint.strokeWidth = 1.5f
        // The handle sits at x 18 from y -8 to 8, with tines at 16, 18 and 20 over its top five
        // units.
        canvas.drawLine(18f, -8f, 18f, 8f, strokePaint)
        canvas.drawLine(16f, -8f, 16f, -3f, strokePaint)
        canvas.drawLine(18f, -8f, 18f, -3f, strokePaint)
        canvas.drawLine(20f, -8f, 20f, -3f, strokePaint)
    }
}
