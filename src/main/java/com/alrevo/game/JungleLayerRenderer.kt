/*
 * Builds and animates a side-scrolling jungle backdrop: three rows of trees, hanging vines, ground
 * plants, parrots, fireflies and butterflies, each kept as a mutable list of data-class instances.
 * initElements must run first, because it fills every list with random positions and stores the
 * screenW and groundY that update later uses when it moves elements. Each update call advances the
 * shared time counter and moves every element left by its own fraction of the game speed. Anything
 * that passes the left edge is moved to a new spot right of the screen. The draw methods only read
 * this state. They share two Paint objects and one Path, so the drawing code resets the shader,
 * alpha, style or path it relies on before using them.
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
import kotlin.math.sin

/**
 * Jungle parallax layer renderer.
 * Contains elements: hanging vines, jungle trees, special ground plants, parrots, fireflies and butterflies.
 */
class JungleLayerRenderer {

    // Jungle trees with two types: broad-leaf and palm
    data class Tree(var x: Float, var trunkH: Float, var canopyR: Float, var isPalm: Boolean,
                    var trunkColor: Int, var canopyColor: Int)
    /**
     * update scrolls these rows at 0.2, 0.4 and 0.7 of the game speed, far to near, which gives
     * the parallax. The far row is drawn only as a silhouette, so only its trees' x and canopyR
     * are read when drawing.
     */
    private val farTrees = mutableListOf<Tree>()
    private val midTrees = mutableListOf<Tree>()
    private val nearTrees = mutableListOf<Tree>()

    // Hanging vine data
    data class Vine(var x: Float, var length: Float, var phase: Float, var hasFlower: Boolean,
                    var leafCount: Int)
    /**
     * Vines hang from the top edge of the canvas. phase is set once and never changed, so it fixes
     * both the vine's sway offset and its flower colour.
     */
    private val vines = mutableListOf<Vine>()

    // Special ground plants
    data class GroundPlant(var x: Float, var size: Float, var type: Int) // type: 0=fern, 1=mushroom, 2=flower, 3=bush
    /**
     * initElements and update only ever pick a type from 0 to 3; drawGroundPlant draws nothing for
     * any other value.
     */
    private val groundPlants = mutableListOf<GroundPlant>()

    // Flying parrots adding motion to the sky
    data class Parrot(var x: Float, var y: Float, var bodyColor: Int, var wingColor: Int,
                      var wingPhase: Float, var speed: Float)
    /**
     * Parrot y is recomputed on every update, so the y given at creation lasts only until the
     * first update call.
     */
    private val parrots = mutableListOf<Parrot>()

    // Glowing fireflies
    data class Firefly(var x: Float, var y: Float, var phase: Float, var speed: Float)
    /**
     * phase drives both the glow alpha and the vertical drift.
     */
    private val fireflies = mutableListOf<Firefly>()

    // Colorful butterflies — ambient charm
    data class Butterfly(var x: Float, var y: Float, var wingPhase: Float, var color: Int, var speed: Float)
    /**
     * wingPhase drives both how far the wings open and the vertical bobbing.
     */
    private val butterflies = mutableListOf<Butterfly>()

    /**
     * Used for filled shapes, often with a shader; every draw step leaves its colour, alpha or
     * shader behind, so later steps set what they need.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used for strokes and small accents. Callers switch its style to STROKE for some shapes and
     * back to FILL afterwards, and strokeWidth keeps whatever value was set last.
     */
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch path reused by almost every shape; each shape resets it before building its outline.
     */
    private val path = Path()

    /**
     * Sum of every dt passed to update; the sine-based sway, wing, glow and scrolling-detail
     * animations read it, and initElements does not reset it.
     */
    private var time = 0f // Animation timer
    /**
     * screenW and groundY are stored by initElements for update's respawn ranges and for
     * drawGround's width; the other draw methods use their own width and groundY parameters.
     */
    private var screenW = 0f
    private var groundY = 0f

    // Jungle greens
    private val greens = intArrayOf(
        0xFF1B5E20.toInt(), 0xFF2E7D32.toInt(), 0xFF388E3C.toInt(), 0xFF4CAF50.toInt(), 0xFF66BB6A.toInt()
    )
    // Trunk browns
    private val trunkBrowns = intArrayOf(
        0xFF3E2723.toInt(), 0xFF4E342E.toInt(), 0xFF5D4037.toInt()
    )
    // Butterfly wing colors
    private val butterflyColors = intArrayOf(
        0xFFFF6F00.toInt(), 0xFF2196F3.toInt(), 0xFFE91E63.toInt(), 0xFFFFEB3B.toInt()
    )

    /**
     * Clears every list before refilling it, so a second call, for example after a size change,
     * replaces the scene instead of adding to it.
     */
    fun initElements(screenWidth: Float, screenHeight: Float, gY: Float) {
        this.screenW = screenWidth
        this.groundY = gY

        farTrees.clear(); midTrees.clear(); nearTrees.clear()
        vines.clear(); groundPlants.clear(); parrots.clear(); fireflies.clear(); butterflies.clear()

        // Far jungle layer — dense dark canopy
        var x = -30f
        // Each step is canopyR times 0.6 to 1.1, so neighbouring canopies overlap into a dense
        // band; for example canopyR 40 with a random of 0.4 steps by 40 × 0.8 = 32.
        while (x < screenWidth + 120f) {
            val canopyR = 25f + (Math.random() * 40).toFloat()
            // Far trees get trunk height 0 and are never palms, because drawFarLayer draws only
            // their canopy outline.
            farTrees.add(Tree(x, 0f, canopyR, false, greens[(Math.random() * 2).toInt()], greens[0]))
            x += canopyR * (0.6f + Math.random().toFloat() * 0.5f)
        }

        // Mid layer — mix of tree species
        x = -20f
        while (x < screenWidth + 150f) {
            // About 40% of mid trees are palms (random above 0.6); the near row uses 0.7, giving
            // about 30%.
            val palm = Math.random() > 0.6
            val trunkH = if (palm) 50f + (Math.random() * 40).toFloat() else 40f + (Math.random() * 30).toFloat()
            val canopyR = if (palm) 18f + (Math.random() * 10).toFloat() else 20f + (Math.random() * 20).toFloat()
            midTrees.add(Tree(x, trunkH, canopyR, palm,
                trunkBrowns[(Math.random() * trunkBrowns.size).toInt()],
                greens[1 + (Math.random() * 3).toInt()]))
            x += 50f + (Math.random() * 60).toFloat()
        }

        // Near layer — large trees
        x = -20f
        while (x < screenWidth + 200f) {
            val palm = Math.random() > 0.7
            val trunkH = if (palm) 60f + (Math.random() * 40).toFloat() else 50f + (Math.random() * 35).toFloat()
            val canopyR = if (palm) 22f + (Math.random() * 12).toFloat() else 25f + (Math.random() * 25).toFloat()
            nearTrees.add(Tree(x, trunkH, canopyR, palm,
                trunkBrowns[(Math.random() * trunkBrowns.size).toInt()],
                greens[2 + (Math.random() * 3).toInt()]))
            x += 70f + (Math.random() * 80).toFloat()
        }

        // Hanging vines
        for (i in 0 until 10) {
            // Vines and ground plants are spread over 1.5 screen widths, so some start off the
            // right edge and scroll in later.
            vines.add(Vine(
                (Math.random() * screenWidth * 1.5f).toFloat(),
                30f + (Math.random() * 40).toFloat(),
                (Math.random() * Math.PI * 2).toFloat(),
                Math.random() > 0.5,
                2 + (Math.random() * 3).toInt()
            ))
        }

        // Special ground plants
        for (i in 0 until 15) {
            groundPlants.add(GroundPlant(
                (Math.random() * screenWidth * 1.5f).toFloat(),
                8f + (Math.random() * 8).toFloat(),
                (Math.random() * 4).toInt()
            ))
        }

        // Parrots
        parrots.add(Parrot(screenWidth * 0.7f, groundY * 0.2f, 0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0f, 0.5f)) // Red parrot
        // The second parrot starts at 1.4 screen widths, off-screen, so the two appear at
        // different times.
        parrots.add(Parrot(screenWidth * 1.4f, groundY * 0.15f, 0xFF43A047.toInt(), 0xFFFDD835.toInt(), Math.PI.toFloat(), 0.4f)) // Green & yellow parrot

        // Fireflies
        for (i in 0 until 8) {
            // Firefly y falls in the band from 0.2 to 0.8 of groundY; respawn uses the same band.
            fireflies.add(Firefly(
                (Math.random() * screenWidth).toFloat(),
                (groundY * 0.2f + Math.random() * groundY * 0.6f).toFloat(),
                (Math.random() * Math.PI * 2).toFloat(),
                0.3f + (Math.random() * 0.4f).toFloat()
            ))
        }

        // Butterflies
        for (i in 0 until 3) {
            // Butterflies use a narrower band, from 0.3 to 0.7 of groundY.
            butterflies.add(Butterfly(
                (Math.random() * screenWidth * 1.3f).toFloat(),
                (groundY * 0.3f + Math.random() * groundY * 0.4f).toFloat(),
                (Math.random() * Math.PI * 2).toFloat(),
                butterflyColors[(Math.random() * butterflyColors.size).toInt()],
                0.3f + (Math.random() * 0.3f).toFloat()
            ))
        }
    }

    /**
     * Every element moves left by speed times its own factor times dt, so a speed of 0 leaves the
     * scenery still while time-based sway continues.
     */
    fun update(dt: Float, speed: Float) {
        time += dt
        updateTrees(farTrees, speed * 0.2f * dt)
        updateTrees(midTrees, speed * 0.4f * dt)
        updateTrees(nearTrees, speed * 0.7f * dt)

        for (v in vines) {
            v.x -= speed * 0.45f * dt
            if (v.x < -20f) {
                // Recycling a vine moves it 0 to 80 px past the right edge and rerolls its length,
                // flower and leaf count; phase is kept, so its flower colour index stays the same.
                v.x = screenW + (Math.random() * 80).toFloat()
                v.length = 30f + (Math.random() * 40).toFloat()
                v.hasFlower = Math.random() > 0.5
                v.leafCount = 2 + (Math.random() * 3).toInt()
            }
        }
        for (gp in groundPlants) {
            gp.x -= speed * 0.75f * dt
            if (gp.x < -15f) {
                // A recycled plant gets a new type but keeps its size.
                gp.x = screenW + (Math.random() * 60).toFloat()
                gp.type = (Math.random() * 4).toInt()
            }
        }

        // Parrots fly with a sine-wave altitude
        for (p in parrots) {
            p.x -= p.speed * speed * dt
            // wingPhase grows by 10 per unit of dt; drawParrot feeds it to sin for the flap.
            p.wingPhase += dt * 10f
            // Gentle smooth tracking wave altitude
            p.y = groundY * 0.18f + sin(p.x * 0.01f + time * 1.5f) * 15f
            if (p.x < -30f) {
                p.x = screenW + (Math.random() * 200).toFloat()
            }
        }

        // Smooth responsive hovering of fireflies
        for (firefly in fireflies) {
            firefly.x -= firefly.speed * speed * dt
            firefly.phase += dt * 3f
            // This nudge is applied per call and is not scaled by dt, moving y by at most 0.3 px
            // each time; respawn puts y back inside the band.
            firefly.y += sin(time * 2 + firefly.phase) * 0.3f
            if (firefly.x < -10f) {
                firefly.x = screenW + (Math.random() * 50).toFloat()
                firefly.y = (groundY * 0.2f + Math.random() * groundY * 0.6f).toFloat()
            }
        }

        // Butterflies loop screen
        for (butterfly in butterflies) {
            butterfly.x -= butterfly.speed * speed * dt
            butterfly.wingPhase += dt * 8f
            // Same bobbing as the fireflies, with up to 0.5 px per call.
            butterfly.y += sin(time * 2.5f + butterfly.wingPhase) * 0.5f
            if (butterfly.x < -15f) {
                butterfly.x = screenW + (Math.random() * 100).toFloat()
                butterfly.y = (groundY * 0.3f + Math.random() * groundY * 0.4f).toFloat()
                // A recycled butterfly also gets a new random wing colour.
                butterfly.color = butterflyColors[(Math.random() * butterflyColors.size).toInt()]
            }
        }
    }

    /**
     * Two passes: the first moves every tree, and the second swaps the trees that have left the
     * screen for new ones placed past the rightmost canopy. An empty list does nothing.
     */
    private fun updateTrees(trees: MutableList<Tree>, dx: Float) {
        var lastRight = 0f
        // lastRight starts at 0, so if every tree is left of x = 0 the first replacement lands 40
        // to 90 px from the left edge.
        for (t in trees) { t.x -= dx; if (t.x + t.canopyR > lastRight) lastRight = t.x + t.canopyR }
        // New trees are collected here and added after the loop, because adding to the list while
        // its iterator is live would throw ConcurrentModificationException on the next iterator
        // call.
        val toAdd = mutableListOf<Tree>()
        val iter = trees.iterator()
        while (iter.hasNext()) {
            val t = iter.next()
            // A tree is removed only once x + 2 × canopyR is below -50, which is after its canopy,
            // centred on x with radius canopyR, has fully left the view.
            if (t.x + t.canopyR * 2 < -50f) {
                iter.remove()
                // Replacements use the mid-row size ranges and a 40% palm chance whichever row is
                // being updated, and their canopy colour comes from greens index 1 to 4.
                val palm = Math.random() > 0.6
                val trunkH = if (palm) 50f + (Math.random() * 40).toFloat() else 40f + (Math.random() * 30).toFloat()
                val canopyR = if (palm) 18f + (Math.random() * 12).toFloat() else 20f + (Math.random() * 25).toFloat()
                // For example, with lastRight = 800 and a random of 0.5, newX = 800 + 40 + 25 =
                // 865.
                val newX = lastRight + 40f + (Math.random() * 50).toFloat()
                toAdd.add(Tree(newX, trunkH, canopyR, palm, trunkBrowns[(Math.random() * trunkBrowns.size).toInt()],
                    greens[1 + (Math.random() * (greens.size - 1)).toInt()]))
                // Advancing lastRight means several trees replaced in one call line up in a row
                // instead of stacking; with canopyR 30 the next one starts after 895.
                lastRight = newX + canopyR
            }
        }
        trees.addAll(toAdd)
    }

    fun drawFarLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Paint alpha scales the gradients below; the last frame's layers leave it translucent.
        paint.alpha = 255

        // The vector silhouette is drawn only when SpriteManager returns no JUNGLE background.
        if (SpriteManager.getBackground(BackgroundType.JUNGLE) == null) {
            // Dark forest silhouette with gradient
            path.reset()
            // The outline starts at the bottom left on the ground line, climbs to each visible
            // tree's canopy in turn, and is later closed back to the ground.
            path.moveTo(0f, groundY)
            for (t in farTrees) {
                // Trees more than about 10 px outside the screen are skipped, so the outline joins
                // the visible ones directly.
                if (t.x + t.canopyR * 2 < -10 || t.x - t.canopyR > screenWidth + 10) continue
                // topY ranges from 0.17 to 0.33 of groundY; because it depends on t.x, each bump
                // rises and falls as the trees scroll.
                val topY = groundY * 0.25f + Math.sin(t.x * 0.02).toFloat() * groundY * 0.08f
                path.lineTo(t.x - t.canopyR, topY + t.canopyR * 0.3f)
                // Each canopy is a single arch from its left edge to its right edge, with the
                // control point half a radius above topY.
                path.quadTo(t.x, topY - t.canopyR * 0.5f, t.x + t.canopyR, topY + t.canopyR * 0.3f)
            }
            // Extending 50 px past the right edge keeps the closing line from showing inside the
            // screen.
            path.lineTo(screenWidth + 50f, groundY); path.close()
            paint.shader = LinearGradient(0f, groundY * 0.1f, 0f, groundY,
                0xFF1B5E20.toInt(), 0xFF0D3B0D.toInt(), Shader.TileMode.CLAMP)
            canvas.drawPath(path, paint); paint.shader = null
        }

        // Atmospheric depth overlay
        paint.shader = LinearGradient(0f, groundY * 0.6f, 0f, groundY,
            0x00000000, 0x33000000, Shader.TileMode.CLAMP)
        // Darkens the lowest 40% of the sky area toward the ground line.
        canvas.drawRect(0f, groundY * 0.6f, screenWidth, groundY, paint)
        paint.shader = null

        // Soft light band filtered between leaves
        val rayOffset = Math.sin(time * 0.5).toFloat() * 10f
        paint.shader = LinearGradient(
            0f, groundY * 0.3f + rayOffset, 0f, groundY * 0.55f + rayOffset,
            0x14FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, groundY * 0.25f, screenWidth, groundY * 0.6f, paint)
        paint.shader = null

        // Sunrays
        detailPaint.color = 0x08FFFFFF
        for (i in 0 until 4) {
            // Each ray drifts right by 5 px per unit of time and wraps within -20 to screenWidth +
            // 20. For example, with width 1000 at time 0, ray 0 sits at 150 - 20 = 130 and ray 3
            // at 810 - 20 = 790.
            val rx = (time * 5f + (i * screenWidth * 0.22f + screenWidth * 0.15f)) % (screenWidth + 40f) - 20f
            path.reset()
            // Each ray is a slanted quadrilateral, 5 px wide at 0.15 of groundY and 7 px wide at
            // 0.7, leaning right as it descends.
            path.moveTo(rx - 3f, groundY * 0.15f)
            path.lineTo(rx + 15f, groundY * 0.7f)
            path.lineTo(rx + 8f, groundY * 0.7f)
            path.lineTo(rx - 8f, groundY * 0.15f)
            path.close()
            canvas.drawPath(path, detailPaint)
        }
    }

    /**
     * Uses the stored screenW for its width, not a parameter, so initElements must have run.
     */
    fun drawGround(canvas: Canvas, groundY: Float, screenHeight: Float, groundColor: Int) {
        // Base gradient earth surface. The near trees leave a translucent alpha that would scale
        // it.
        paint.alpha = 255
        paint.shader = LinearGradient(0f, groundY, 0f, screenHeight,
            ShadowRenderer.darkenColor(groundColor, 0.1f), groundColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, groundY, screenW, screenHeight, paint)
        paint.shader = null

        // Cast shadow
        paint.shader = LinearGradient(0f, groundY, 0f, groundY + 4f,
            0x33000000, 0x00000000, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, groundY, screenW, groundY + 4f, paint)
        paint.shader = null

        // Grass tufts
        val tufts = intArrayOf(0x22228B22, 0x228B4513, 0x22556B2F)
        // The start offset lies in (-45, 0], which scrolls the tuft row at 80 px per unit of time
        // regardless of game speed. For example, at time 1 it is -(80 % 45) = -35.
        var gx = -(time * 80f % 45f)
        var ti = 0
        while (gx < screenW) {
            val bendAmt = Math.sin(gx * 0.1).toFloat() * 1f
            // Tuft height varies between 3 and 5 px with x.
            val th = 4f + bendAmt
            val ty = groundY + 3f - th
            // ti cycles through the three tuft colours in order.
            detailPaint.color = tufts[ti % 3]
            path.reset()
            path.moveTo(gx, ty)
            path.quadTo(gx + 3f, ty - 2f, gx + 6f, ty)
            path.quadTo(gx + 3f, ty + 1f, gx, ty)
            canvas.drawPath(path, detailPaint)
            gx += 45f; ti++
        }

        // Soil streaks
        detailPaint.color = 0x335D4037
        detailPaint.strokeWidth = 1.5f
        // Streaks repeat every 80 px and scroll at 90 px per unit of time; pebbles repeat every
        // 100 px at 85, so the three patterns slide at different rates.
        var tx = -(time * 90f % 80f)
        while (tx < screenW) {
            canvas.drawLine(tx, groundY + 5f, tx + 8f, groundY + 7f, detailPaint)
            tx += 80f
        }

        // Decorative little pebbles
        detailPaint.color = 0x228D6E63
        var sx = -(time * 85f % 100f) + 20f
        while (sx < screenW) {
            // The vertical offset comes from sx, so each pebble shifts by up to 5 px as it
            // scrolls.
            canvas.drawCircle(sx, groundY + 6f + (sx * 0.2f) % 5f, 1.5f, detailPaint)
            sx += 100f
        }
    }

    /**
     * Drawing order sets overlap: vines at the back, then mid trees, parrots, butterflies and
     * fireflies on top.
     */
    fun drawMidLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Hanging vines
        for (v in vines) {
            if (v.x > screenWidth + 10 || v.x < -10) continue
            drawVine(canvas, v)
        }
        // Mid trees
        for (t in midTrees) {
            if (t.x + t.canopyR * 2 < -20 || t.x - t.canopyR > screenWidth + 20) continue
            // Mid trees are drawn at 0.85 scale, which makes them smaller than the near row at
            // scale 1.
            drawTree(canvas, t, groundY, 0.85f)
        }
        // Parrots
        for (p in parrots) {
            if (p.x > screenWidth + 20 || p.x < -20) continue
            drawParrot(canvas, p)
        }
        // Butterflies
        for (butterfly in butterflies) {
            if (butterfly.x > screenWidth + 15 || butterfly.x < -15) continue
            drawButterfly(canvas, butterfly)
        }
        // Fireflies
        for (firefly in fireflies) {
            if (firefly.x > screenWidth + 10 || firefly.x < -10) continue
            drawFirefly(canvas, firefly)
        }
    }

    private fun drawVine(canvas: Canvas, v: Vine) {
        // The vine tip swings by up to ±4 px; lower points get larger fractions of sway, so the
        // vine bends more toward the tip.
        val sway = sin(time * 2f + v.phase) * 4f
        val vineColor = 0xFF33691E.toInt()

        // Vine stem
        detailPaint.color = vineColor
        detailPaint.strokeWidth = 2f
        // detailPaint is switched to STROKE for the stem and back to FILL right after, because
        // other shapes fill with it.
        detailPaint.style = Paint.Style.STROKE
        path.reset()
        path.moveTo(v.x, 0f)
        path.quadTo(v.x + sway, v.length * 0.4f, v.x + sway * 0.5f, v.length * 0.7f)
        path.quadTo(v.x + sway * 1.5f, v.length * 0.85f, v.x + sway, v.length)
        canvas.drawPath(path, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Lush leaves
        paint.color = 0xFF4CAF50.toInt()
        for (i in 0 until v.leafCount) {
            // Leaves sit at 0.2, 0.45, 0.7 and 0.95 of the length for leaf indices 0 to 3,
            // alternating left and right by 4 px.
            val ly = v.length * (0.2f + i * 0.25f)
            val lx = v.x + sway * (0.2f + i * 0.25f) + (if (i % 2 == 0) 4f else -4f)
            val sway2 = sin(time * 1.5f + i.toFloat()) * 1.5f
            path.reset()
            path.moveTo(lx, ly)
            path.quadTo(lx + (if (i % 2 == 0) 6f else -6f) + sway2, ly - 3f,
                lx + (if (i % 2 == 0) 4f else -4f) + sway2, ly + 3f)
            path.close()
            canvas.drawPath(path, paint)
        }

        // Seed / fruit
        paint.color = 0xFF66BB6A.toInt()
        // The fruit cluster is drawn at the swinging tip of the stem.
        canvas.drawCircle(v.x + sway, v.length, 4f, paint)
        paint.color = 0xFF4CAF50.toInt()
        canvas.drawCircle(v.x + sway - 2f, v.length + 2f, 3f, paint)

        // Flower
        if (v.hasFlower) {
            val fy = v.length * 0.55f
            val fx = v.x + sway * 0.5f
            val fc = intArrayOf(0xFFFF5722.toInt(), 0xFFE91E63.toInt(), 0xFFFFC107.toInt(), 0xFF9C27B0.toInt())
            // phase lies in [0, 2π), so phase × 10 is non-negative and the index is 0 to 3; for
            // example phase 1.3 gives 13 % 4 = 1.
            paint.color = fc[(v.phase * 10).toInt() % 4]
            for (i in 0 until 5) {
                // Five petals spaced 72° apart on a 3.5 px ring around the flower centre.
                val a = Math.toRadians((i * 72.0))
                canvas.drawCircle(fx + (Math.cos(a) * 3.5f).toFloat(), fy + (Math.sin(a) * 3.5f).toFloat(), 2.5f, paint)
            }
            detailPaint.color = 0xFFFFF176.toInt()
            canvas.drawCircle(fx, fy, 1.8f, detailPaint)
        }
    }

    /**
     * scale shrinks trunk width, heights and canopy size together; note that the palm trunk's top
     * and the broad-leaf trunk's top use scale in slightly different ways.
     */
    private fun drawTree(canvas: Canvas, t: Tree, groundY: Float, scale: Float) {
        val th = t.trunkH * scale
        val tw = if (t.isPalm) 6f * scale else 10f * scale
        // The previous tree ends with a translucent shadow, whose alpha would scale the trunk
        // gradient.
        paint.alpha = 255

        if (t.isPalm) {
            // Curved palm trunk
            paint.shader = LinearGradient(t.x - tw / 2, groundY - th, t.x + tw * 1.5f, groundY - th,
                ShadowRenderer.darkenColor(t.trunkColor, 0.15f), t.trunkColor, Shader.TileMode.CLAMP)
            path.reset()
            // The left edge curves from the base through a control point 15 × scale to the right,
            // halfway up, to the top at x + 5 × scale; the right edge repeats this shifted by tw.
            path.moveTo(t.x - tw / 2, groundY)
            path.quadTo(t.x + 15f * scale, groundY - t.trunkH * 0.5f * scale,
                t.x + 5f * scale, groundY - th)
            path.lineTo(t.x + 5f * scale + tw, groundY - th)
            path.quadTo(t.x + 15f * scale + tw, groundY - t.trunkH * 0.5f * scale,
                t.x + tw / 2, groundY)
            path.close()
            canvas.drawPath(path, paint)
            paint.shader = null

            // Trunk ring lines
            detailPaint.color = 0x18000000
            detailPaint.strokeWidth = 0.8f
            detailPaint.style = Paint.Style.STROKE
            // Four rings at 1/5 to 4/5 of the trunk height, each nudged sideways by a sine of its
            // y to follow the bend.
            for (i in 1..4) {
                val y = groundY - th * i / 5f
                val curve = Math.sin(y * 0.05).toFloat() * 5f * scale
                canvas.drawLine(t.x + curve - tw * 0.3f, y, t.x + curve + tw * 0.8f, y, detailPaint)
            }
            detailPaint.style = Paint.Style.FILL

            // Coconuts
            paint.color = 0xFF5D4037.toInt()
            // Coconuts hang just below the crown, one on each side of its centre.
            canvas.drawCircle(t.x + 5f * scale + tw / 2 - 3f, groundY - th + 4f, 3f * scale, paint)
            canvas.drawCircle(t.x + 5f * scale + tw / 2 + 4f, groundY - th + 3f, 2.8f * scale, paint)

            // Swaying fronds
            for (i in 0 until 6) {
                // Six fronds at -30° to 220° in 50° steps. Canvas y grows downward, so positive
                // angles droop below the crown and -30° points up and right.
                val angle = Math.toRadians((i * 50 - 30).toDouble()).toFloat()
                val leafSway = sin(time * 2f + i) * 3f
                val lr = t.canopyR * 1.8f * scale
                val tcx = t.x + 5f * scale + tw / 2
                // The frond tip rotates by 0.05 × leafSway radians (at most ±0.15) and is also
                // shifted sideways by leafSway px.
                val lex = tcx + (Math.cos((angle + 0.05f * leafSway).toDouble()) * lr).toFloat()
                val ley = groundY - th + (Math.sin((angle + 0.05f * leafSway).toDouble()) * lr).toFloat()
                // The control point sits at 0.6 of the frond length and 0.2 rad past the frond
                // angle, which gives each frond its curve.
                val leMx = tcx + (Math.cos((angle + 0.2f).toDouble()) * lr * 0.6f).toFloat()
                val leMy = groundY - th + (Math.sin((angle + 0.2f).toDouble()) * lr * 0.6f).toFloat()
                // Alternate fronds use a slightly darker shade so neighbouring leaves stay
                // distinct.
                paint.color = if (i % 2 == 0) t.canopyColor else ShadowRenderer.darkenColor(t.canopyColor, 0.08f)
                path.reset()
                path.moveTo(tcx, groundY - th)
                path.quadTo(leMx + leafSway, leMy, lex + leafSway, ley)
                path.quadTo(leMx - 3f + leafSway, leMy + 3f, tcx, groundY - th)
                canvas.drawPath(path, paint)
                // Frond vein
                detailPaint.color = 0x18000000; detailPaint.strokeWidth = 0.5f; detailPaint.style = Paint.Style.STROKE
                path.reset()
                path.moveTo(tcx, groundY - th)
                path.quadTo(leMx + leafSway, leMy, lex + leafSway, ley)
                canvas.drawPath(path, detailPaint)
                detailPaint.style = Paint.Style.FILL
            }
        } else {
            // Broad-leaf tree trunk
            paint.shader = LinearGradient(t.x - tw / 2, groundY - th, t.x + tw / 2, groundY - th,
                ShadowRenderer.darkenColor(t.trunkColor, 0.15f), ShadowRenderer.lightenColor(t.trunkColor, 0.1f), Shader.TileMode.CLAMP)
            val trunkCorner = tw / 3
            // The trunk starts 0.3 × canopyR below the canopy line, so its top is hidden inside
            // the canopy.
            canvas.drawRoundRect(RectF(t.x - tw / 2, groundY - th + t.canopyR * 0.3f * scale, t.x + tw / 2, groundY),
                trunkCorner, trunkCorner, paint)
            paint.shader = null

            // Root flares
            detailPaint.color = t.trunkColor
            // side -1 and 1 mirror a small flare at the base; each flare dips 3 px below the
            // ground line.
            for (side in -1..1) {
                val rx = t.x + side * tw * 0.4f
                path.reset()
                path.moveTo(rx, groundY)
                path.quadTo(rx + side * 4f * scale, groundY + 3f, rx + side * 6f * scale, groundY + 1f)
                path.lineTo(rx + side * 5f * scale, groundY)
                path.close()
                canvas.drawPath(path, detailPaint)
            }

            // Layered canopy
            val cr = t.canopyR * scale
            paint.color = ShadowRenderer.darkenColor(t.canopyColor, 0.15f)
            canvas.drawCircle(t.x + cr * 0.15f, groundY - th + cr * 0.35f, cr * 0.7f, paint)
            paint.shader = RadialGradient(t.x - cr * 0.2f, groundY - th - cr * 0.1f, cr * 1.2f,
                ShadowRenderer.lightenColor(t.canopyColor, 0.15f), t.canopyColor, Shader.TileMode.CLAMP)
            canvas.drawCircle(t.x, groundY - th + cr * 0.2f, cr, paint)
            paint.shader = null
            paint.color = ShadowRenderer.lightenColor(t.canopyColor, 0.12f)
            canvas.drawCircle(t.x - cr * 0.3f, groundY - th - cr * 0.05f, cr * 0.65f, paint)
            paint.color = ShadowRenderer.darkenColor(t.canopyColor, 0.08f)
            canvas.drawCircle(t.x + cr * 0.35f, groundY - th + cr * 0.3f, cr * 0.6f, paint)

            // Sunlight highlight
            detailPaint.color = 0x22FFFFFF
            canvas.drawCircle(t.x - cr * 0.2f, groundY - th - cr * 0.15f, cr * 0.25f, detailPaint)

            // Canopy shadow on the trunk
            paint.color = 0x22000000
            // This band is drawn with a translucent colour, which leaves paint translucent for the
            // next tree.
            canvas.drawRect(t.x - tw / 2, groundY - th + t.canopyR * 0.3f * scale,
                t.x + tw / 2, groundY - th + t.canopyR * 0.5f * scale, paint)
        }
    }

    fun drawNearLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Large trees in front, drawn semi-transparent
        canvas.saveLayerAlpha(0f, 0f, screenWidth, groundY, 130)
        for (t in nearTrees) {
            if (t.x + t.canopyR * 2 < -20 || t.x - t.canopyR > screenWidth + 20) continue
            drawTree(canvas, t, groundY, 1f)
        }
        // Special ground plants
        for (gp in groundPlants) {
            if (gp.x > screenWidth + 10 || gp.x < -10) continue
            drawGroundPlant(canvas, gp, groundY)
        }
        // Must pair with saveLayerAlpha; the group is blended onto the canvas only here.
        canvas.restore()
    }

    private fun drawGroundPlant(canvas: Canvas, gp: GroundPlant, groundY: Float) {
        // by is the plant base, 1 px above the ground line.
        val by = groundY - 1f
        when (gp.type) {
            0 -> { // Fern
                for (i in -2..2) {
                    // Five fronds at -140° to -40° in 25° steps; -90° points straight up because
                    // canvas y grows downward.
                    val angle = Math.toRadians((i * 25 - 90).toDouble())
                    val sway = sin(time * 1.5f + gp.x * 0.01f) * 2f
                    // i × 2 spreads the control points sideways, fanning the fronds.
                    val midX = i * 2f + (gp.x + (Math.cos(angle) * gp.size * 0.5f).toFloat()) + sway
                    val midY = by + (Math.sin(angle) * gp.size * 0.5f).toFloat()
                    path.reset()
                    path.moveTo(gp.x, by)
                    path.quadTo(midX, midY,
                        gp.x + (Math.cos(angle) * gp.size).toFloat() + sway,
                        by + (Math.sin(angle) * gp.size).toFloat())
                    path.quadTo(midX + 1f, midY + 1f, gp.x, by)
                    // The centre frond (i = 0) gets the lighter green.
                    paint.color = if (i == 0) 0xFF66BB6A.toInt() else 0xFF4CAF50.toInt()
                    canvas.drawPath(path, paint)
                }
                // Center curl
                detailPaint.color = 0xFF81C784.toInt()
                path.reset(); path.moveTo(gp.x, by)
                path.quadTo(gp.x + 1f, by - gp.size * 0.7f, gp.x + 3f, by - gp.size * 0.5f)
                detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 1.5f
                canvas.drawPath(path, detailPaint)
                detailPaint.style = Paint.Style.FILL
            }
            1 -> { // Mushroom
                // Stem
                paint.color = 0xFF8D6E63.toInt()
                // The stem is 3 px wide and half the plant size tall.
                canvas.drawRoundRect(RectF(gp.x - 1.5f, by - gp.size * 0.5f, gp.x + 1.5f, by), 1f, 1f, paint)
                // Red cap
                paint.shader = RadialGradient(gp.x - gp.size * 0.1f, by - gp.size * 0.65f, gp.size * 0.35f,
                    0xFFFF5252.toInt(), 0xFFD32F2F.toInt(), Shader.TileMode.CLAMP)
                // A 180° sweep starting at 180° draws the upper half of the oval, closed through
                // the centre, as the cap.
                canvas.drawArc(RectF(gp.x - gp.size * 0.4f, by - gp.size * 0.85f,
                    gp.x + gp.size * 0.4f, by - gp.size * 0.3f), 180f, 180f, true, paint)
                paint.shader = null
                // Spots
                detailPaint.color = 0xDDFFFFFF.toInt()
                canvas.drawCircle(gp.x - 1.5f, by - gp.size * 0.65f, 1.2f, detailPaint)
                canvas.drawCircle(gp.x + 2f, by - gp.size * 0.6f, 0.9f, detailPaint)
                canvas.drawCircle(gp.x + 0.5f, by - gp.size * 0.72f, 0.7f, detailPaint)
                // Gills
                detailPaint.color = 0x33FFFFFF
                // A single faint line under the cap stands in for the gills.
                canvas.drawLine(gp.x - gp.size * 0.2f, by - gp.size * 0.35f, gp.x + gp.size * 0.2f, by - gp.size * 0.35f, detailPaint)
            }
            2 -> { // Flower
                val sway = sin(time * 1.2f + gp.x * 0.02f) * 1.5f
                // Stem
                detailPaint.color = 0xFF2E7D32.toInt()
                detailPaint.strokeWidth = 1.5f
                canvas.drawLine(gp.x, by, gp.x + sway, by - gp.size, detailPaint)
                // Leaf
                paint.color = 0xFF4CAF50.toInt()
                path.reset(); path.moveTo(gp.x + sway * 0.5f, by - gp.size * 0.5f)
                path.quadTo(gp.x + sway * 0.5f + 4f, by - gp.size * 0.55f, gp.x + sway * 0.5f + 3f, by - gp.size * 0.4f)
                path.close(); canvas.drawPath(path, paint)
                // Blossom
                val bc = intArrayOf(0xFFFF5722.toInt(), 0xFFFFC107.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt())
                // The colour comes from the plant's current x, so it changes as the plant scrolls.
                // The extra + 4 and % 4 keep the index in 0 to 3 for negative x; for example x =
                // -1.2 gives -3 % 4 = -3, then (-3 + 4) % 4 = 1.
                val fc = bc[((gp.x * 3).toInt() % 4 + 4) % 4]
                val fx = gp.x + sway
                val fy = by - gp.size + sway * 0.3f
                paint.color = fc
                for (i in 0 until 5) {
                    val a = Math.toRadians((i * 72.0))
                    // Five 5 × 3 px oval petals, 72° apart on a 3.5 px ring.
                    canvas.drawOval(RectF(fx + (Math.cos(a) * 3.5f).toFloat() - 2.5f,
                        fy + (Math.sin(a) * 3.5f).toFloat() - 1.5f,
                        fx + (Math.cos(a) * 3.5f).toFloat() + 2.5f,
                        fy + (Math.sin(a) * 3.5f).toFloat() + 1.5f), paint)
                }
                detailPaint.color = 0xFFFFF176.toInt()
                canvas.drawCircle(fx, fy, 2f, detailPaint)
            }
            3 -> { // Green Bush
                val bc1 = 0xFF2E7D32.toInt(); val bc2 = 0xFF388E3C.toInt(); val bc3 = 0xFF4CAF50.toInt()
                val s = sin(time * 1f + gp.x * 0.015f) * 1f
                paint.color = bc2
                // Three overlapping circles of different shades, all shifted by the same ±1 px
                // sway.
                canvas.drawCircle(gp.x + s, by - gp.size * 0.3f, gp.size * 0.4f, paint)
                paint.color = bc3
                canvas.drawCircle(gp.x - 3f + s, by - gp.size * 0.35f, gp.size * 0.3f, paint)
                paint.color = bc1
                canvas.drawCircle(gp.x + 3f + s, by - gp.size * 0.25f, gp.size * 0.35f, paint)
                // Dew drop
                detailPaint.color = 0x22FFFFFF
                canvas.drawCircle(gp.x - 2f + s, by - gp.size * 0.4f, gp.size * 0.12f, detailPaint)
            }
        }
    }

    private fun drawFirefly(canvas: Canvas, firefly: Firefly) {
        // Maps sin(phase) from -1..1 to an alpha of 0..200; for example phase 0 gives 100 and
        // phase π/2 gives 200.
        val glowAlpha = ((sin(firefly.phase) + 1f) / 2f * 200).toInt().coerceIn(0, 200)

        // A new gradient is built for each firefly on each draw because its center moves. The
        // previous firefly's core alpha would scale it, so paint is made opaque first.
        paint.alpha = 255
        paint.shader = RadialGradient(firefly.x, firefly.y, 8f, Color.argb(glowAlpha, 200, 255, 50), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawCircle(firefly.x, firefly.y, 8f, paint)
        paint.shader = null

        // The core alpha is at most 200 × 1.2 = 240, so the cap at 255 is never reached for these
        // inputs.
        paint.color = Color.argb((glowAlpha * 1.2f).toInt().coerceAtMost(255), 255, 255, 100)
        canvas.drawCircle(firefly.x, firefly.y, 2f, paint)
    }

    private fun drawButterfly(canvas: Canvas, butterfly: Butterfly) {
        // Wing opening follows the wing phase
        val wFact = Math.abs(Math.sin(butterfly.wingPhase.toDouble())).toFloat()
        val bodyColor = 0xFF3E2723.toInt()

        detailPaint.color = bodyColor
        canvas.drawOval(RectF(butterfly.x - 1.5f, butterfly.y - 3f, butterfly.x + 1.5f, butterfly.y + 3f), detailPaint)

        paint.color = butterfly.color
        // Left and right wings
        val offset = wFact * 5f
        // Each wing oval spans from 0.5 px off the body to offset + 1.5 px out.
        canvas.drawOval(RectF(butterfly.x - offset - 1.5f, butterfly.y - 4f, butterfly.x - 0.5f, butterfly.y + 2f), paint)
        canvas.drawOval(RectF(butterfly.x + 0.5f, butterfly.y - 4f, butterfly.x + offset + 1.5f, butterfly.y + 2f), paint)

        // Wing highlights
        if (offset > 2f) {
            detailPaint.color = 0x55FFFFFF
            canvas.drawCircle(butterfly.x - offset * 0.5f - 0.5f, butterfly.y - 1.5f, 1.2f, detailPaint)
            canvas.drawCircle(butterfly.x + offset * 0.5f + 0.5f, butterfly.y - 1.5f, 1.2f, detailPaint)
        }

        // Antennae
        detailPaint.color = bodyColor; detailPaint.strokeWidth = 0.5f
        canvas.drawLine(butterfly.x - 1f, butterfly.y - 3f, butterfly.x - 3f, butterfly.y - 6f, detailPaint)
        canvas.drawLine(butterfly.x + 1f, butterfly.y - 3f, butterfly.x + 3f, butterfly.y - 6f, detailPaint)
    }

    private fun drawParrot(canvas: Canvas, p: Parrot) {
        // sin gives -1..1, so the wing tip moves between p.y - 7 and p.y - 17.
        val wFact = sin(p.wingPhase)
        // Shadow below
        paint.color = 0x15000000
        // A flat oval 6 to 8 px below the parrot acts as its shadow.
        canvas.drawOval(RectF(p.x - 6f, p.y + 6f, p.x + 6f, p.y + 8f), paint)

        // Compact body. Paint alpha scales a shader, so the shadow's alpha is put back first.
        paint.alpha = 255
        paint.shader = RadialGradient(p.x - 2f, p.y - 2f, 10f, ShadowRenderer.lightenColor(p.bodyColor, 0.15f), p.bodyColor, Shader.TileMode.CLAMP)
        canvas.drawOval(RectF(p.x - 8f, p.y - 5f, p.x + 8f, p.y + 5f), paint)
        paint.shader = null

        // Lighter belly
        paint.color = ShadowRenderer.lightenColor(p.bodyColor, 0.25f)
        canvas.drawOval(RectF(p.x - 4f, p.y, p.x + 4f, p.y + 4f), paint)

        // Flapping wing
        paint.shader = LinearGradient(p.x - 2f, p.y - 3f, p.x + 6f, p.y - 12f - 5f * wFact,
            p.wingColor, ShadowRenderer.darkenColor(p.wingColor, 0.2f), Shader.TileMode.CLAMP)
        path.reset(); path.moveTo(p.x - 2f, p.y - 3f)
        path.quadTo(p.x, p.y - 12f - 5f * wFact, p.x + 6f, p.y - 2f - 3f * wFact)
        path.close(); canvas.drawPath(path, paint)
        paint.shader = null

        // Wing feather line
        detailPaint.color = 0x33000000; detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 0.5f
        canvas.drawLine(p.x, p.y - 4f, p.x + 2f, p.y - 8f - 3f * wFact, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Tail trailing plumage
        paint.color = ShadowRenderer.darkenColor(p.bodyColor, 0.2f)
        // The tail zig-zags out from the body; the path is left open, and filling it closes it
        // implicitly.
        path.reset(); path.moveTo(p.x - 8f, p.y - 1f); path.lineTo(p.x - 16f, p.y + 2f); path.lineTo(p.x - 8f, p.y)
        path.lineTo(p.x - 14f, p.y + 5f); path.lineTo(p.x - 8f, p.y + 1f); path.lineTo(p.x - 13f, p.y + 8f); path.lineTo(p.x - 8f, p.y + 3f)
        canvas.drawPath(path, paint)
        detailPaint.color = ShadowRenderer.darkenColor(p.bodyColor, 0.3f); detailPaint.strokeWidth = 1.5f
        canvas.drawLine(p.x - 8f, p.y, p.x - 18f, p.y + 3f, detailPaint)

        // Beak
        val beak = Path().apply {
            moveTo(p.x + 8f, p.y - 1f); lineTo(p.x + 14f, p.y + 1f); lineTo(p.x + 8f, p.y + 2f); close()
        }
        paint.shader = LinearGradient(p.x + 8f, p.y - 1f, p.x + 14f, p.y + 2f, 0xFFFFEE58.toInt(), 0xFFF9A825.toInt(), Shader.TileMode.CLAMP)
        canvas.drawPath(beak, paint)
        paint.shader = null
        detailPaint.color = 0xFFF57F17.toInt(); detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 0.8f
        canvas.drawLine(p.x + 8f, p.y + 0.5f, p.x + 13f, p.y + 1f, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // Eye
        paint.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(p.x + 5f, p.y - 2f, 2.5f, paint)
        paint.color = 0xFF333333.toInt(); canvas.drawCircle(p.x + 5.5f, p.y - 2f, 1.5f, paint)
        paint.color = 0xFF000000.toInt(); canvas.drawCircle(p.x + 5.5f, p.y - 2f, 0.8f, paint)
        detailPaint.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(p.x + 5.8f, p.y - 2.5f, 0.7f, detailPaint)
    }
}
