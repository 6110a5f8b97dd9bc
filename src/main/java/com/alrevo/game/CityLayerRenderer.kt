/*
 * Draws and animates a scrolling city backdrop: three parallax layers of building silhouettes, a
 * ground strip, and a street with cars, pedestrians, lane dashes and lamp posts. initElements must
 * run first, because it records the screen width and ground line and fills every building, car and
 * person list. update then advances a shared clock, scrolls each layer at its own rate and
 * recycles anything that leaves the screen. The draw methods read the same lists and clock. All
 * drawing reuses three Paint objects, so each step sets the colour, shader or stroke it needs, and
 * fills unless a step sets otherwise.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.sin

/**
 * 背景城市建筑剪影渲染器
 * 分远景/中景/近景三层建筑，近景层附带街道元素（车辆、行人、路灯）
 */
class CityLayerRenderer {

    /**
     * Set only by initElements and read by updateBuildings to size recycled buildings. The draw
     * methods use the groundY they are passed instead.
     */
    private var groundY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val windowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Sum of every dt passed to update. It drives the roof beacon blink, the lane dash offset and
     * the lamp post scroll.
     */
    private var time = 0f
    /**
     * Used as the right edge for culling and as the ground width. It stays 0 until initElements
     * runs.
     */
    private var screenW = 0f

    private val farBuildings = mutableListOf<Building>()
    private val midBuildings = mutableListOf<Building>()
    private val nearBuildings = mutableListOf<Building>()
    private val cars = mutableListOf<Car>()
    private val people = mutableListOf<Person>()

    private val carColors = intArrayOf(
        0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFFFFFFFF.toInt(),
        0xFF212121.toInt(), 0xFFFDD835.toInt(), 0xFF43A047.toInt()
    )
    private val buildingColors = intArrayOf(
        0xFF5C6BC0.toInt(), 0xFF78909C.toInt(), 0xFF8D6E63.toInt(), 0xFF7E57C2.toInt(), 0xFF546E7A.toInt(), 0xFF455A64.toInt(),
        0xFF616161.toInt(), 0xFF795548.toInt(), 0xFF5D4037.toInt(), 0xFF37474F.toInt(), 0xFF424242.toInt(), 0xFF3E2723.toInt()
    )
    private val shirtColors = intArrayOf(
        0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(),
        0xFFFDD835.toInt(), 0xFFFF9800.toInt(), 0xFF9C27B0.toInt()
    )

    /**
     * windowsOn is a row-major grid of windowCols * windowRows flags, read at row * windowCols +
     * col. rooftopType is 0 to 3, and 0 draws no roof detail.
     */
    data class Building(var x: Float, var width: Float, var height: Float, var color: Int, var windowsOn: BooleanArray, var windowCols: Int, var windowRows: Int, var rooftopType: Int)
    /**
     * direction is +1 or -1. update subtracts speed times direction from x, so +1 moves left and
     * -1 moves right.
     */
    data class Car(var x: Float, var color: Int, var width: Float, var direction: Int)
    /**
     * legPhase is an angle in radians that update advances by 8 per unit of dt.
     */
    data class Person(var x: Float, var height: Float, var legPhase: Float, var shirtColor: Int)

    private fun createBuilding(x: Float, w: Float, h: Float, isFar: Boolean): Building {
        // One window column per 8 px of width (far) or 11 px (other layers), with at least 2. For
        // example, a 40 px near building gets 40 / 11 = 3.6, which truncates to 3 columns.
        val winCols = max(2, (w / if (isFar) 8f else 11f).toInt())
        val winRows = max(2, (h / if (isFar) 10f else 14f).toInt())
        // Each window is lit with about 75% chance, fixed for the life of the building.
        val windowsOn = BooleanArray(winCols * winRows) { Math.random() > 0.25 }
        val color = if (isFar) {
            // Far buildings are gray 50 to 84, with up to 19 extra blue for a cool tint. Nearer
            // layers pick from the palette.
            val gray = 50 + (Math.random() * 35).toInt()
            Color.rgb(gray, gray, gray + (Math.random() * 20).toInt())
        } else {
            buildingColors[(Math.random() * buildingColors.size).toInt()]
        }
        // Random rooftop type in 0..3.
        return Building(x, w, h, color, windowsOn, winCols, winRows, (Math.random() * 4).toInt())
    }

    private fun drawBuilding(canvas: Canvas, b: Building, groundY: Float, isFar: Boolean) {
        val topY = groundY - b.height
        // 完全在屏幕外的建筑不绘制
        if (b.x > screenW + 10 || b.x + b.width < -10) return

        // Vertical gradient, lighter at the roof and darker at the ground. A new shader is built
        // per building per frame.
        paint.shader = LinearGradient(b.x, topY, b.x, groundY, ShadowRenderer.lightenColor(b.color, 0.15f), ShadowRenderer.darkenColor(b.color, 0.1f), Shader.TileMode.CLAMP)
        canvas.drawRect(b.x, topY, b.x + b.width, groundY, paint)
        paint.shader = null
        // Translucent black over the right 30% of the building shades one side.
        paint.color = 0x22000000
        canvas.drawRect(b.x + b.width * 0.7f, topY, b.x + b.width, groundY, paint)

        // Thin highlight down the left edge, then a brighter line along the roof. Style is left as
        // FILL for the windows and rooftop shapes that follow.
        detailPaint.color = ShadowRenderer.lightenColor(b.color, 0.25f); detailPaint.strokeWidth = 1.5f
        detailPaint.style = Paint.Style.STROKE; canvas.drawLine(b.x + 1, topY, b.x + 1, groundY, detailPaint)
        detailPaint.style = Paint.Style.FILL; detailPaint.color = ShadowRenderer.lightenColor(b.color, 0.3f); detailPaint.strokeWidth = 2f
        canvas.drawLine(b.x, topY, b.x + b.width, topY, detailPaint)

        val winW = if (isFar) 3f else 4.5f; val winH = if (isFar) 3f else 5.5f
        // Leftover space is split into cols + 1 equal gaps. For example, width 40 with 3 near
        // windows of 4.5 px gives (40 - 13.5) / 4 = 6.625 px per gap. Vertically, 10 px of height
        // is held back first.
        val winGapX = (b.width - b.windowCols * winW) / (b.windowCols + 1); val winGapY = (b.height - 10f - b.windowRows * winH) / (b.windowRows + 1)

        for (row in 0 until b.windowRows) {
            for (col in 0 until b.windowCols) {
                if (b.windowsOn[row * b.windowCols + col]) {
                    // Rows start 5 px below the roof, using half of the 10 px held back above.
                    val wx = b.x + winGapX + col * (winW + winGapX); val wy = topY + 5f + winGapY + row * (winH + winGapY)
                    // Only the horizontal position is culled. Vertical position is not checked.
                    if (wx > -5 && wx < screenW + 5) {
                        windowPaint.color = 0xDDFFE082.toInt(); canvas.drawRect(wx, wy, wx + winW, wy + winH, windowPaint)
                        // A faint halo 1 px larger is drawn over each lit pane.
                        windowPaint.color = 0x22FFE082; canvas.drawRect(wx - 1, wy - 1, wx + winW + 1, wy + winH + 1, windowPaint)
                    }
                } else {
                    val wx = b.x + winGapX + col * (winW + winGapX); val wy = topY + 5f + winGapY + row * (winH + winGapY)
                    // Unlit windows get a single dark translucent pane with no halo.
                    if (wx > -5 && wx < screenW + 5) { windowPaint.color = 0x44000000; canvas.drawRect(wx, wy, wx + winW, wy + winH, windowPaint) }
                }
            }
        }

        // Type 1 is an antenna with a blinking light, type 2 a small tank on legs, and type 3 a
        // roof box. Type 0 adds nothing.
        when (b.rooftopType) {
            1 -> {
                detailPaint.color = 0xFF888888.toInt(); detailPaint.strokeWidth = 1.5f; val cx = b.x + b.width * 0.5f
                canvas.drawLine(cx, topY, cx, topY - 18f, detailPaint)
                // (time * 2) truncated flips parity every 0.5 time units, so the beacon alternates
                // bright and dark red at that pace.
                detailPaint.color = if ((time * 2).toInt() % 2 == 0) 0xFFFF0000.toInt() else 0xFF660000.toInt()
                canvas.drawCircle(cx, topY - 19f, 2.5f, detailPaint)
            }
            2 -> {
                detailPaint.color = 0xFF666666.toInt(); val cx = b.x + b.width * 0.6f; detailPaint.strokeWidth = 1.5f
                canvas.drawLine(cx - 4, topY, cx - 6, topY - 5f, detailPaint); canvas.drawLine(cx + 4, topY, cx + 6, topY - 5f, detailPaint)
                canvas.drawRoundRect(RectF(cx - 7f, topY - 14f, cx + 7f, topY - 5f), 3f, 3f, detailPaint)
            }
            3 -> {
                detailPaint.color = 0xFF999999.toInt(); val cx = b.x + b.width * 0.7f
                canvas.drawRect(cx - 5f, topY - 6f, cx + 5f, topY, detailPaint)
                detailPaint.color = 0xFF777777.toInt(); canvas.drawRect(cx - 4f, topY - 5f, cx + 4f, topY - 3f, detailPaint)
            }
        }
    }

    private fun drawStreetElements(canvas: Canvas, groundY: Float) {
        detailPaint.color = 0x88FFFFFF.toInt(); detailPaint.strokeWidth = 2f
        // The lane line drops further below the ground on wider screens. For example, width 1080
        // puts it at groundY + 18.8.
        val streetY = groundY + 8f + (screenW * 0.01f)
        // The dash start is the time offset taken modulo one dash period (40 px) and negated, so
        // it always lies in (-40, 0]. For example, time 0.3 gives 60 % 40 = 20, so dashes start at
        // -20 and scroll left by 200 px per time unit without a seam.
        val dashLen = 15f; val dashGap = 25f; var dashX = -(time * 200f % (dashLen + dashGap))
        while (dashX < screenW) { canvas.drawLine(dashX, streetY, dashX + dashLen, streetY, detailPaint); dashX += dashLen + dashGap }

        for (car in cars) {
            // A 30 px margin lets cars slide fully in and out before being skipped.
            if (car.x > screenW + 30 || car.x + car.width < -30) continue
            // 两条车道：向左行驶的车在上方车道，反向的在下方车道
            val baseY = groundY + 3f + if (car.direction > 0) 0f else 14f
            val carH = 9f

            // A translucent oval just under the body acts as a ground shadow.
            paint.color = 0x33000000; canvas.drawOval(RectF(car.x - 2, baseY + carH + 1, car.x + car.width + 2, baseY + carH + 4), paint)
            paint.shader = LinearGradient(car.x, baseY, car.x, baseY + carH, ShadowRenderer.lightenColor(car.color, 0.15f), car.color, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(RectF(car.x, baseY, car.x + car.width, baseY + carH), 3f, 3f, paint)
            paint.shader = null

            paint.color = ShadowRenderer.darkenColor(car.color, 0.2f)
            // The cabin spans 22% to 78% of the car width and rises 5 px above the body. A
            // light-blue window sits in its right half.
            canvas.drawRoundRect(RectF(car.x + car.width * 0.22f, baseY - 5f, car.x + car.width * 0.78f, baseY + 1f), 3f, 3f, paint)
            paint.color = 0xAA90CAF9.toInt(); canvas.drawRoundRect(RectF(car.x + car.width * 0.55f, baseY - 4f, car.x + car.width * 0.75f, baseY), 1f, 1f, paint)

            detailPaint.color = 0xFF222222.toInt()
            // Wheels sit at 20% and 80% of the width, centred on the body bottom, with a lighter
            // hub drawn over each.
            canvas.drawCircle(car.x + car.width * 0.2f, baseY + carH, 3f, detailPaint); canvas.drawCircle(car.x + car.width * 0.8f, baseY + carH, 3f, detailPaint)
            detailPaint.color = 0xFF555555.toInt()
            canvas.drawCircle(car.x + car.width * 0.2f, baseY + carH, 1.5f, detailPaint); canvas.drawCircle(car.x + car.width * 0.8f, baseY + carH, 1.5f, detailPaint)

            // The light goes on the right edge for direction +1 (pale yellow) and on the left edge
            // otherwise (red).
            val lightX = if (car.direction > 0) car.x + car.width else car.x
            detailPaint.color = if (car.direction > 0) 0xCCFFFF88.toInt() else 0xCCFF4444.toInt()
            canvas.drawCircle(lightX, baseY + 3.6f, 2f, detailPaint)
        }

        for (person in people) {
            // Only x is culled, with a 10 px margin, because people are thin figures.
            if (person.x > screenW + 10 || person.x < -10) continue
            val baseY = groundY + 2f
            detailPaint.color = 0xFFDEB887.toInt(); canvas.drawCircle(person.x, baseY - person.height, 3f, detailPaint)
            detailPaint.color = person.shirtColor; detailPaint.strokeWidth = 2.5f
            canvas.drawLine(person.x, baseY - person.height + 3f, person.x, baseY - 3f, detailPaint)
            detailPaint.color = 0xFF333333.toInt(); detailPaint.strokeWidth = 1.5f
            // The legs mirror each other around the hip and swing up to 3 px as legPhase advances.
            val legSwing = sin(person.legPhase.toDouble()).toFloat() * 3f
            canvas.drawLine(person.x, baseY - 3f, person.x - legSwing, baseY, detailPaint); canvas.drawLine(person.x, baseY - 3f, person.x + legSwing, baseY, detailPaint)
            detailPaint.color = person.shirtColor
            // The arms use the same phase shifted by 1.5 rad, so they lag the legs and swing up to
            // 2 px.
            val armSwing = sin(person.legPhase + 1.5).toFloat() * 2f
            canvas.drawLine(person.x, baseY - person.height + 5f, person.x - 3f - armSwing, baseY - person.height + 8f, detailPaint)
            canvas.drawLine(person.x, baseY - person.height + 5f, person.x + 3f + armSwing, baseY - person.height + 8f, detailPaint)
        }

        // Lamp posts repeat every 220 px and scroll at 150 px per time unit. The loop runs one
        // spacing past the right edge so a post can enter smoothly.
        detailPaint.strokeWidth = 2.5f; var lampX = -(time * 150f % 220f)
        while (lampX < screenW + 220f) {
            detailPaint.color = 0xFF444444.toInt(); canvas.drawLine(lampX, groundY, lampX, groundY - 35f, detailPaint)
            detailPaint.strokeWidth = 2f; canvas.drawLine(lampX, groundY - 35f, lampX + 10f, groundY - 35f, detailPaint)
            detailPaint.color = 0xFF666666.toInt(); canvas.drawRoundRect(RectF(lampX + 6f, groundY - 38f, lampX + 14f, groundY - 34f), 2f, 2f, detailPaint)
            // A radial glow fades from translucent yellow to transparent below each lamp head.
            paint.shader = RadialGradient(lampX + 10f, groundY - 33f, 18f, 0x44FFFF88, 0x00000000, Shader.TileMode.CLAMP)
            canvas.drawCircle(lampX + 10f, groundY - 28f, 18f, paint); paint.shader = null
            // Resets the pole stroke width, because the arm above switched it to 2.
            detailPaint.strokeWidth = 2.5f; lampX += 220f
        }
    }

    // 移动一层建筑，并把移出左侧的建筑替换为接在最右侧的新建筑
    private fun updateBuildings(list: MutableList<Building>, moveSpeed: Float, minH: Float, heightSpan: Float, isFar: Boolean) {
        for (b in list) b.x -= moveSpeed
        // This is the rightmost edge before any removal, floored at 0. If every building has
        // drifted left of the screen, replacements start from x = 0 instead of off screen.
        var maxX = (list.maxOfOrNull { it.x + it.width } ?: 0f).coerceAtLeast(0f)
        // Replacements are collected separately and appended after the loop. Adding to the list
        // while iterating it would break the iterator.
        val newBuildings = mutableListOf<Building>()
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val b = iterator.next()
            // A building is recycled only after it is 50 px fully past the left edge.
            if (b.x + b.width < -50f) {
                iterator.remove()
                // heightSpan > 0.15 separates the mid layer (0.2) from the near layer (0.13), so
                // each keeps the width and gap ranges it was first laid out with.
                val w = if (isFar) 25f + (Math.random() * 40f).toFloat() else if (heightSpan > 0.15f) 35f + (Math.random() * 50f).toFloat() else 45f + (Math.random() * 55f).toFloat()
                val maxH = groundY
                // Height is minH..minH+heightSpan of groundY, the same ratios initElements uses.
                // For near buildings with groundY = 600 this gives 72 + rand * 78, so 72 to 150 px.
                // groundY is only set by initElements, so heights are 0 until it runs.
                val h = minH * maxH + Math.random().toFloat() * (heightSpan * maxH)
                val gap = if (isFar) 12f + (Math.random() * 18f).toFloat() else if (heightSpan > 0.15f) 30f + (Math.random() * 40f).toFloat() else 50f + (Math.random() * 60f).toFloat()
                maxX += gap
                // Each replacement is placed after a random gap from the current right edge. maxX
                // then advances, so several removed in one frame line up one after another.
                newBuildings.add(createBuilding(maxX, w, h, isFar))
                maxX += w
            }
        }
        list.addAll(newBuildings)
    }

    // 远景建筑
    fun drawFarLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Layer alpha 160 of 255 fades the far skyline. The layer bounds also clip everything to
        // above the ground line.
        canvas.saveLayerAlpha(0f, 0f, screenWidth, groundY, 160)
        for (b in farBuildings) drawBuilding(canvas, b, groundY, true)
        canvas.restore()
    }

    // 地面绘制
    fun drawGround(canvas: Canvas, groundY: Float, screenHeight: Float, groundColor: Int) {
        // The ground width comes from screenW set by initElements, not from a parameter. It is
        // darker at the ground line and lightens downward.
        paint.shader = LinearGradient(0f, groundY, 0f, screenHeight, ShadowRenderer.darkenColor(groundColor, 0.15f), groundColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, groundY, screenW, screenHeight, paint)
        paint.shader = null
        // A faint white line just below groundY marks the kerb.
        detailPaint.color = 0x55FFFFFF; detailPaint.strokeWidth = 2.5f; canvas.drawLine(0f, groundY + 1f, screenW, groundY + 1f, detailPaint)
    }

    // 中景建筑
    fun drawMidLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Mid layer at alpha 180.
        canvas.saveLayerAlpha(0f, 0f, screenWidth, groundY, 180)
        for (b in midBuildings) drawBuilding(canvas, b, groundY, false)
        canvas.restore()
    }

    // 近景建筑
    fun drawNearLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // The near layer is the most transparent, at alpha 100.
        canvas.saveLayerAlpha(0f, 0f, screenWidth, groundY, 100)
        for (b in nearBuildings) drawBuilding(canvas, b, groundY, false)
        canvas.restore()
        // Street elements are drawn after restore, so they are at full opacity and not clipped to
        // above the ground.
        drawStreetElements(canvas, groundY)
    }

    fun initElements(screenWidth: Float, screenHeight: Float, gY: Float) {
        screenW = screenWidth
        groundY = gY
        farBuildings.clear()
        // Each layer starts 20 px left of the screen and is filled past the right edge, by 100,
        // 150 and 200 px, so nothing pops in at first.
        var curX = -20f
        while (curX < screenWidth + 100f) {
            val w = 25f + (Math.random() * 40f).toFloat()
            // Far heights are 20% to 45% of the ground Y. With gY = 600, that is 120 to 270 px.
            val h = 0.20f * gY + Math.random().toFloat() * (0.25f * gY)
            farBuildings.add(createBuilding(curX, w, h, true))
            curX += w + 12f + Math.random().toFloat() * 18f
        }

        midBuildings.clear()
        curX = -20f
        while (curX < screenWidth + 150f) {
            val w = 35f + (Math.random() * 50f).toFloat()
            // Mid heights are 20% to 40% of gY, with wider buildings and gaps than the far layer.
            val h = 0.20f * gY + Math.random().toFloat() * (0.20f * gY)
            midBuildings.add(createBuilding(curX, w, h, false))
            curX += w + 30f + Math.random().toFloat() * 40f
        }

        nearBuildings.clear()
        curX = -20f
        while (curX < screenWidth + 200f) {
            val w = 45f + (Math.random() * 55f).toFloat()
            // Near heights are 12% to 25% of gY. With gY = 600, that is 72 to 150 px.
            val h = 0.12f * gY + Math.random().toFloat() * (0.13f * gY)
            nearBuildings.add(createBuilding(curX, w, h, false))
            curX += w + 50f + Math.random().toFloat() * 60f
        }

        cars.clear()
        // Five cars, 24 to 36 px wide, spread over 1.5 screen widths, so some begin off the right
        // edge. Each has a random colour and direction.
        for (i in 0 until 5) cars.add(Car((Math.random() * screenWidth * 1.5f).toFloat(), carColors[(Math.random() * carColors.size).toInt()], 24f + (Math.random() * 12f).toFloat(), if (Math.random() > 0.5) 1 else -1))
        people.clear()
        // Six pedestrians, 10 to 14 px tall, each starting at a random phase so their steps
        // differ.
        for (i in 0 until 6) people.add(Person((Math.random() * screenWidth * 1.5f).toFloat(), 10f + (Math.random() * 4f).toFloat(), (Math.random() * Math.PI * 2).toFloat(), shirtColors[(Math.random() * shirtColors.size).toInt()]))
    }

    fun update(dt: Float, speed: Float) {
        // dt feeds the shared clock before anything moves, so the draw calls that follow see the
        // same time.
        time += dt
        // Parallax factors 0.2, 0.45 and 0.75 make nearer layers scroll faster. The minH and
        // heightSpan values must match initElements for each layer.
        updateBuildings(farBuildings, speed * 0.2f * dt, 0.2f, 0.25f, true)
        updateBuildings(midBuildings, speed * 0.45f * dt, 0.2f, 0.2f, false)
        updateBuildings(nearBuildings, speed * 0.75f * dt, 0.12f, 0.13f, false)

        for (car in cars) {
            // Cars move at 0.9 times speed. For example, speed 300 and dt 0.016 give 4.32 px per
            // frame, left for +1 and right for -1.
            car.x -= speed * dt * 0.9f * car.direction
            if (car.x + car.width < -50f || car.x > screenW + 50f) {
                // Cars more than 50 px off either edge wrap to the side they enter from:
                // left-movers just past the right edge, right-movers just past the left. A new
                // colour is picked on each wrap.
                car.x = if (car.direction > 0) screenW + 30f else -30f - car.width
                car.color = carColors[(Math.random() * carColors.size).toInt()]
            }
        }

        for (person in people) {
            // People only walk left, at 0.85 times speed, so they drift slowly against the street.
            person.x -= speed * dt * 0.85f
            person.legPhase += dt * 8f
            if (person.x < -20f) {
                // A person past -20 reappears 0 to 100 px beyond the right edge with a new height
                // and shirt colour.
                person.x = screenW + (Math.random() * 100f).toFloat()
                person.height = 10f + (Math.random() * 4f).toFloat()
                person.shirtColor = shirtColors[(Math.random() * shirtColors.size).toInt()]
            }
        }
    }
}
