/*
 * Draws a scrolling desert backdrop in three parallax depths plus a ground strip, and moves every
 * scenery object across it. initElements fills the dune height tables and object lists and stores
 * the screen width. update advances a shared clock, the three dune offsets and each object's x at
 * its own fraction of speed, and sends objects that leave on the left back in past the right edge
 * with new random sizes. drawFarLayer, drawMidLayer, drawNearLayer and drawGround read that state
 * and share one path and two paints, whose color, shader and style each step sets before drawing.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/**
 * 사막 레이어 렌더러.
 * 모래 언덕 3레이어 + 피라미드 + 선인장 3종 + 낙타 + 회전초 + 해골 + 바위 + 태양.
 */
class DesertLayerRenderer {

    /**
     * Main fill paint. The shape helpers put a gradient shader on it and set it back to null
     * afterwards, because a leftover shader would override the plain colors that later steps set.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Paint for strokes, spines and small details. Steps that switch it to STROKE set it back to
     * FILL, and the later circle and oval details depend on that.
     */
    private val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch path shared by every shape; each use of it begins with reset.
     */
    private val path = Path()

    /**
     * Sum of every dt given to update. It drives the sun rays, heat haze, ground patterns and
     * camel tail, so these keep animating even when speed is zero.
     */
    private var time = 0f
    /**
     * Set only by initElements. update uses it as the respawn x, and drawDuneLayer and drawGround
     * use it as the drawing width.
     */
    private var screenW = 0f
    private var groundY = 0f

    // 레이어별 스크롤 오프셋
    private var farOffset = 0f
    /**
     * These grow without limit while speed is positive. drawDuneLayer only uses them modulo the
     * dune width and divided by it.
     */
    private var midOffset = 0f
    private var nearOffset = 0f

    // 언덕 높이 비율 (각 레이어 진폭에 곱함)
    private val farDuneHeights = FloatArray(20)
    /**
     * The sizes 20, 15 and 10 set how many dunes pass before a layer's heights repeat.
     */
    private val midDuneHeights = FloatArray(15)
    private val nearDuneHeights = FloatArray(10)

    // 요소 목록
    data class Cactus(var x: Float, var height: Float, var hasLeftArm: Boolean, var hasRightArm: Boolean, var armHeight: Float, var type: Int) // type 0:사와로, 1:통선인장, 2:가는 선인장
    /**
     * Mid-layer cacti move with midDelta and are drawn at scale 0.8.
     */
    private val cacti = mutableListOf<Cactus>()
    /**
     * Near-layer cacti move with nearDelta and are drawn at scale 1.0.
     */
    private val nearCacti = mutableListOf<Cactus>()

    /**
     * rotation is in radians. update adds 5 per unit of dt, and drawTumbleweed converts it to
     * degrees for the canvas.
     */
    data class Tumbleweed(var x: Float, var radius: Float, var rotation: Float)
    private val tumbleweeds = mutableListOf<Tumbleweed>()

    /**
     * scale multiplies every camel dimension except the tail sway. legPhase is in radians and
     * drives both the leg swing and the tail phase.
     */
    data class Camel(var x: Float, var scale: Float, var legPhase: Float, var hasSaddle: Boolean)
    private val camels = mutableListOf<Camel>()

    /**
     * x is the left corner of the base, so the apex sits at x + baseW / 2. Sizes are in pixels and
     * do not depend on screen size.
     */
    data class Pyramid(var x: Float, var baseW: Float, var height: Float)
    private val pyramids = mutableListOf<Pyramid>()

    /**
     * x is the rock's center; w and h are its full width and height.
     */
    data class DesertRock(var x: Float, var w: Float, var h: Float)
    private val desertRocks = mutableListOf<DesertRock>()

    /**
     * size is in pixels; the cranium spans 2 × size across.
     */
    data class Skull(var x: Float, var size: Float)
    private val skulls = mutableListOf<Skull>()

    /**
     * Rebuilds every list from scratch, so calling it again throws away current positions. Objects
     * placed past screenWidth, such as the second pyramid at 1.3 widths, enter from the right once
     * scrolling starts.
     */
    fun initElements(screenWidth: Float, screenHeight: Float, gY: Float) {
        screenW = screenWidth; groundY = gY

        // 레이어별 모래 언덕 패턴 다양화 (normalized 0~1)
        for (i in farDuneHeights.indices) farDuneHeights[i] = 0.4f + Math.random().toFloat() * 0.6f
        // Nearer layers get a higher minimum and a narrower range (0.6, 0.5, 0.4 wide), so their
        // dunes differ less in height.
        for (i in midDuneHeights.indices) midDuneHeights[i] = 0.5f + Math.random().toFloat() * 0.5f
        for (i in nearDuneHeights.indices) nearDuneHeights[i] = 0.6f + Math.random().toFloat() * 0.4f

        // 피라미드
        pyramids.clear()
        // update replaces these sizes with new random values whenever a pyramid respawns.
        pyramids.add(Pyramid(screenWidth * 0.6f, 90f, 70f))
        pyramids.add(Pyramid(screenWidth * 1.3f, 65f, 50f))

        // 선인장 (넓은 간격 + 타입 다양화)
        cacti.clear()
        for (i in 0 until 5) {
            // x falls between 0.2 and 1.4 screen widths. The left arm appears with probability 0.7
            // and the right with 0.6. (Math.random() * 3).toInt() gives type 0, 1 or 2 with equal
            // chance.
            cacti.add(Cactus(screenWidth * 0.2f + Math.random().toFloat() * screenWidth * 1.2f, 25f + Math.random().toFloat() * 25f, Math.random() > 0.3, Math.random() > 0.4, 0.25f + Math.random().toFloat() * 0.3f, (Math.random() * 3).toInt()))
        }

        nearCacti.clear()
        for (i in 0 until 3) {
            // Near cacti are taller, from 35 to 65 px, and each arm appears with probability 0.7.
            nearCacti.add(Cactus(screenWidth * 0.3f + Math.random().toFloat() * screenWidth * 1.3f, 35f + Math.random().toFloat() * 30f, Math.random() > 0.3, Math.random() > 0.3, 0.3f + Math.random().toFloat() * 0.25f, (Math.random() * 3).toInt()))
        }

        // 회전초
        tumbleweeds.clear()
        for (i in 0 until 3) {
            // Each tumbleweed starts unrotated somewhere within the first 1.5 screen widths.
            tumbleweeds.add(Tumbleweed(Math.random().toFloat() * screenWidth * 1.5f, 5f + Math.random().toFloat() * 5f, 0f))
        }

        // 낙타
        camels.clear()
        camels.add(Camel(screenWidth * 0.8f, 0.9f + Math.random().toFloat() * 0.3f, 0f, Math.random() > 0.5))
        // The second camel starts at phase π, so its legs and tail swing opposite to the first
        // camel's.
        camels.add(Camel(screenWidth * 1.6f, 0.8f + Math.random().toFloat() * 0.4f, Math.PI.toFloat(), Math.random() > 0.5))

        // 모래 바위
        desertRocks.clear()
        for (i in 0 until 4) {
            desertRocks.add(DesertRock(Math.random().toFloat() * screenWidth * 1.5f, 8f + Math.random().toFloat() * 10f, 5f + Math.random().toFloat() * 6f))
        }

        // 해골 (1개)
        skulls.clear()
        skulls.add(Skull(screenWidth * 1.1f, 7f + Math.random().toFloat() * 3f))
    }

    /**
     * Moves each layer left by speed × factor × dt. With speed 300 and dt 0.016, the far dunes
     * move 0.96 px, the mid dunes 1.92 px and the near dunes 3.36 px. Factors from slowest to
     * fastest: pyramids 0.15, far dunes 0.2, camels 0.35, mid 0.4, skulls 0.6, rocks 0.65, near
     * 0.7, tumbleweeds 0.8.
     */
    fun update(dt: Float, speed: Float) {
        time += dt
        farOffset += speed * 0.2f * dt
        // The cacti reuse these deltas so they move exactly with their own dune layer.
        val midDelta = 0.4f * speed * dt
        midOffset += midDelta
        val nearDelta = 0.7f * speed * dt
        nearOffset += nearDelta

        // 피라미드 이동
        pyramids.forEach { p ->
            p.x -= speed * 0.15f * dt
            // A pyramid respawns once its whole base is 100 px past the left edge. It reappears 0
            // to 200 px past the right edge with a new random width and height.
            if (p.x + p.baseW < -100) { p.x = screenW + Math.random().toFloat() * 200; p.baseW = 55f + Math.random().toFloat() * 45f; p.height = 40f + Math.random().toFloat() * 35f }
        }

        // 선인장 이동
        cacti.forEach { c ->
            c.x -= midDelta
            // Only x, height and type are re-rolled. The arms and armHeight carry over, so a
            // cactus keeps its arm layout, or a barrel its flower, across respawns.
            if (c.x < -30) { c.x = screenW + Math.random().toFloat() * 100; c.height = 25f + Math.random().toFloat() * 25f; c.type = (Math.random() * 3).toInt() }
        }
        nearCacti.forEach { c ->
            c.x -= nearDelta
            if (c.x < -30) { c.x = screenW + Math.random().toFloat() * 120; c.height = 35f + Math.random().toFloat() * 30f; c.type = (Math.random() * 3).toInt() }
        }

        // 회전초 이동
        tumbleweeds.forEach { tw ->
            tw.x -= speed * 0.8f * dt
            // Spins at a fixed 5 rad per unit of dt, whatever the speed.
            tw.rotation += dt * 5f
            if (tw.x + tw.radius < -20) { tw.x = screenW + Math.random().toFloat() * 80; tw.radius = 5f + Math.random().toFloat() * 5f }
        }

        // 낙타 이동
        camels.forEach { c ->
            c.x -= speed * 0.35f * dt
            c.legPhase += dt * 4f
            // Only x and the saddle are re-rolled on respawn; scale and legPhase carry over.
            if (c.x < -60) { c.x = screenW + Math.random().toFloat() * 300; c.hasSaddle = Math.random() > 0.5 }
        }

        // 모래 바위 + 해골 이동
        desertRocks.forEach { r ->
            r.x -= speed * 0.65f * dt
            // A rock gets a new size each time it wraps, so the repeating rocks do not look
            // identical.
            if (r.x < -20) { r.x = screenW + Math.random().toFloat() * 150; r.w = 8f + Math.random().toFloat() * 10f; r.h = 5f + Math.random().toFloat() * 6f }
        }
        skulls.forEach { s ->
            s.x -= speed * 0.6f * dt
            // Only x changes on respawn. The 0 to 400 px gap spaces the skull's returns more
            // widely than the rocks' 0 to 150 px.
            if (s.x < -20) { s.x = screenW + Math.random().toFloat() * 400 }
        }
    }

    // ═══════ 원경 ═══════
    fun drawFarLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Sky band for this layer is 20 % of groundY. It sets the dune amplitude and lifts the
        // pyramid base. For example, groundY 1000 gives dunes up to 200 px and a pyramid base at
        // 940.
        val skyH = groundY * 0.2f

        // 태양
        val sunX = screenWidth * 0.78f; val sunY = groundY * 0.16f
        // 태양 후광
        paint.shader = RadialGradient(sunX, sunY, 60f, 0x44FFF176, 0x00FFF176, Shader.TileMode.CLAMP)
        // Three stacked circles of radius 60, 32 and 16 make a faint halo, a graded disk and a
        // solid core. The shader is cleared after each gradient so the core can use paint.color.
        canvas.drawCircle(sunX, sunY, 60f, paint); paint.shader = null
        paint.shader = RadialGradient(sunX, sunY, 32f, 0xFFFFF9C4.toInt(), 0x88FFF176.toInt(), Shader.TileMode.CLAMP)
        canvas.drawCircle(sunX, sunY, 32f, paint); paint.shader = null
        paint.color = 0xFFFFFDE7.toInt(); canvas.drawCircle(sunX, sunY, 16f, paint)

        // 태양 광선 8개
        detailPaint.color = 0x22FFF176; detailPaint.strokeWidth = 2f
        // Eight rays 45° apart turn together at 15° per unit of time. Each runs from radius 20 to
        // 40, so it starts inside the 32 px disk.
        for (i in 0 until 8) {
            val angle = Math.toRadians((time * 15 + i * 45).toDouble())
            val x1 = sunX + (Math.cos(angle) * 20).toFloat(); val y1 = sunY + (Math.sin(angle) * 20).toFloat()
            val x2 = sunX + (Math.cos(angle) * 40).toFloat(); val y2 = sunY + (Math.sin(angle) * 40).toFloat()
            canvas.drawLine(x1, y1, x2, y2, detailPaint)
        }

        // 사막 열기 아지랑이
        detailPaint.color = 0x15FFFFFF; detailPaint.strokeWidth = 2f; detailPaint.style = Paint.Style.STROKE
        // A wavy stroke at half of groundY, sampled every 5 px with a 3 px sine amplitude. Adding
        // time * 2 to the phase makes the wave travel.
        path.reset(); path.moveTo(0f, groundY * 0.5f)
        var hx = 0f
        while (hx < screenWidth) {
            val y = groundY * 0.5f + kotlin.math.sin((hx * 0.03 + time * 2)).toFloat() * 3f
            path.lineTo(hx, y); hx += 5f
        }
        // Style goes back to FILL because later helpers draw filled shapes with detailPaint.
        canvas.drawPath(path, detailPaint); detailPaint.style = Paint.Style.FILL

        // 피라미드
        for (p in pyramids) {
            if (p.x > screenWidth + 10 || p.x + p.baseW < -10) continue
            // Pyramids are drawn before the far dunes so the dunes cover their bases.
            drawPyramid(canvas, p, groundY - skyH * 0.3f)
        }

        // 먼 모래 언덕
        drawDuneLayer(canvas, farOffset, groundY, skyH, 0xFFDEB887.toInt(), 0xFFD2B48C.toInt(), screenWidth * 0.7f, farDuneHeights)
    }

    /**
     * Splits the triangle at the apex's x into a lit left half and a shaded right half, each its
     * own filled path. It then strokes a highlight along the left edge and adds four horizontal
     * courses.
     */
    private fun drawPyramid(canvas: Canvas, p: Pyramid, baseY: Float) {
        // 꼭짓점 x 좌표
        val apexX = p.x + p.baseW / 2f

        // 왼쪽 면 (밝은 톤)
        paint.shader = LinearGradient(p.x, baseY, apexX, baseY - p.height, 0xFFD4A84B.toInt(), 0xFFC8A96E.toInt(), Shader.TileMode.CLAMP)
        path.reset(); path.moveTo(apexX, baseY - p.height); path.lineTo(p.x, baseY); path.lineTo(apexX, baseY); path.close()
        canvas.drawPath(path, paint); paint.shader = null

        // 오른쪽 면 (어두운 톤)
        paint.shader = LinearGradient(apexX, baseY - p.height, p.x + p.baseW, baseY, 0xFFB8943A.toInt(), 0xFF9E7E30.toInt(), Shader.TileMode.CLAMP)
        path.reset(); path.moveTo(apexX, baseY - p.height); path.lineTo(p.x + p.baseW, baseY); path.lineTo(apexX, baseY); path.close()
        canvas.drawPath(path, paint); paint.shader = null

        // 모서리 하이라이트
        detailPaint.color = 0x44FFFFFF; detailPaint.strokeWidth = 1f; detailPaint.style = Paint.Style.STROKE
        canvas.drawLine(apexX, baseY - p.height, p.x, baseY, detailPaint)
        detailPaint.style = Paint.Style.FILL

        // 수평선 (꼭짓점에서 아래로 갈수록 넓어짐)
        detailPaint.color = 0x18000000; detailPaint.strokeWidth = 0.5f
        for (l in 1..4) {
            val lineY = (baseY - p.height) + p.height * l.toFloat() / 5
            val leftX = apexX + (p.x - apexX) * l.toFloat() / 5
            val rightX = apexX + (p.x + p.baseW - apexX) * l.toFloat() / 5
            canvas.drawLine(leftX, lineY, rightX, lineY, detailPaint)
        }
    }

    /**
     * Builds one filled silhouette of repeated dunes over a vertical gradient, from highColor at
     * the highest possible crest to lowColor at baseY, then strokes the same crest line again as a
     * faint highlight. The loop bound and closing edge use the screenW field, so initElements must
     * have run first.
     */
    private fun drawDuneLayer(canvas: Canvas, scrollOffset: Float, baseY: Float, amplitude: Float, highColor: Int, lowColor: Int, duneWidth: Float, duneHeights: FloatArray) {
        paint.shader = LinearGradient(0f, baseY - amplitude, 0f, baseY, highColor, lowColor, Shader.TileMode.CLAMP)

        path.reset(); path.moveTo(0f, baseY)
        // duneWidth is the width of one dune in pixels. Callers pass 0.7, 0.5
        // and 0.4 of the screen width for the far, mid and near layers.
        // Starting one full width left of the wrapped offset keeps the left edge covered while
        // scrolling. Example: width 700 and offset 1000 give 1000 % 700 = 300, so the first dune
        // starts at -1000.
        var duneX = -(scrollOffset % duneWidth) - duneWidth
        // Counted from the dunes scrolled past, so each dune keeps its height as it scrolls.
        val firstDune = (scrollOffset / duneWidth).toInt()
        var duneIdx = firstDune

        // Keeps adding dunes until two widths past the right edge, so the silhouette always
        // reaches the screen edge mid-scroll.
        while (duneX < screenW + duneWidth * 2) {
            // Heights repeat every duneHeights.size dunes.
            val dh = amplitude * duneHeights[duneIdx % duneHeights.size]
            // Each dune is two curves: up to a crest near its first quarter, then easing down
            // through 0.6, 0.15 and 0.05 of its height. This gives a steep front and a long tail
            // ending close to baseY.
            path.quadTo(duneX + duneWidth * 0.25f, baseY - dh, duneX + duneWidth * 0.5f, baseY - dh * 0.6f)
            path.quadTo(duneX + duneWidth * 0.75f, baseY - dh * 0.15f, duneX + duneWidth, baseY - dh * 0.05f)
            duneX += duneWidth
            duneIdx++
        }
        // Drops to baseY past the right edge and closes back to (0, baseY), so the fill covers
        // everything under the crests.
        path.lineTo(screenW + duneWidth, baseY); path.close()
        canvas.drawPath(path, paint); paint.shader = null

        // 모래 텍스처 (능선 곡선)
        detailPaint.color = 0x11FFFFFF; detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 1.5f
        // This path is never closed, so only the crest line is stroked, with no line along the
        // base.
        val texturePath = Path()
        texturePath.moveTo(0f, baseY)
        // Uses the same start x and index as the fill, so the highlight lies exactly on the
        // crests.
        var texX = -(scrollOffset % duneWidth) - duneWidth
        var texIdx = firstDune
        while (texX < screenW + duneWidth * 2) {
            val dh = amplitude * duneHeights[texIdx % duneHeights.size]
            texturePath.quadTo(texX + duneWidth * 0.25f, baseY - dh, texX + duneWidth * 0.5f, baseY - dh * 0.6f)
            texturePath.quadTo(texX + duneWidth * 0.75f, baseY - dh * 0.15f, texX + duneWidth, baseY - dh * 0.05f)
            texX += duneWidth
            texIdx++
        }
        canvas.drawPath(texturePath, detailPaint)
        detailPaint.style = Paint.Style.FILL
    }

    // ═══════ 지면 ═══════
    fun drawGround(canvas: Canvas, groundY: Float, screenHeight: Float, groundColor: Int) {
        // 그라데이션
        paint.shader = LinearGradient(0f, groundY, 0f, screenHeight, ShadowRenderer.darkenColor(groundColor, 0.05f), ShadowRenderer.lightenColor(groundColor, 0.1f), Shader.TileMode.CLAMP)
        // Fills from groundY to the bottom, blending from a slightly darker to a slightly lighter
        // shade of groundColor as computed by ShadowRenderer.
        canvas.drawRect(0f, groundY, screenW, screenHeight, paint); paint.shader = null

        // 모래 결 (곡선)
        detailPaint.color = 0x15000000; detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 0.8f
        // Grain rows scroll by time alone, at 30 px per unit of time, and wrap every 25 px. The
        // ground texture therefore moves at the same rate whatever the game speed.
        val grainStroke = 25f; val grainOff = (time * 30f) % grainStroke
        var gy = groundY + 4f
        // Rows run every 8 px from groundY + 4 down to screenHeight, each a chain of small bumps.
        while (gy < screenHeight) {
            path.reset(); path.moveTo(-grainOff, gy)
            var gx = -grainOff
            while (gx < screenW + grainStroke) {
                path.quadTo(gx + 6f, gy - 1.5f, gx + grainStroke * 0.5f, gy)
                gx += grainStroke
            }
            canvas.drawPath(path, detailPaint); gy += 8f
        }
        detailPaint.style = Paint.Style.FILL

        // 물결 패턴
        detailPaint.color = 0x18FFFFFF; detailPaint.strokeWidth = 1f
        val rowY = groundY + 4f
        // The unary minus applies before %, so ripples start in (-50, 0] and sit 50 px apart. Each
        // ripple's y comes from sin(rx * 0.05) and lies between rowY and rowY + 10, so a ripple
        // bobs as it moves.
        var rx = -(time * 60f) % 50f
        while (rx < screenW) {
            val wave = (kotlin.math.sin(rx * 0.05f) + 1f) * 5f + rowY
            path.reset()
            path.moveTo(rx, wave); path.quadTo(rx + 10f, wave - 2f, rx + 20f, wave)
            // STROKE is set only around this draw so the rest of the method still fills.
            detailPaint.style = Paint.Style.STROKE; canvas.drawPath(path, detailPaint); detailPaint.style = Paint.Style.FILL
            rx += 50f
        }

        // 모래 알갱이
        val grainColor = intArrayOf(0x33000000, 0x22553311, 0x22886644)
        // Grains start in (-60, 0], repeat every 60 px and move at 100 px per unit of time. g
        // cycles through the three colors and the radii 1.2, 1.5 and 1.8.
        var sx = -(time * 100f % 60f)
        var g = 0
        while (sx < screenW) {
            val gr = 1.2f + (g % 3) * 0.3f
            // sx * 0.3 % 10 scatters grains in depth. For example, sx = 100 gives 30 % 10 = 0, and
            // sx = 160 gives 48 % 10 = 8 px below groundY + 8.
            val sy = groundY + 8f + ((sx * 0.3f) % 10f)
            detailPaint.color = grainColor[g % 3]
            canvas.drawCircle(sx, sy, gr, detailPaint)
            sx += 60f
            g++
        }
    }

    // ═══════ 중경 ═══════
    fun drawMidLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Mid dunes reach 28 % of groundY, taller than the far (20 %) and near (18 %) layers.
        // Cacti stand 4.2 % of groundY above groundY, and camels 2.8 %.
        val skyH = groundY * 0.28f
        drawDuneLayer(canvas, midOffset, groundY, skyH, 0xFFD2B48C.toInt(), 0xFFC8A882.toInt(), screenWidth * 0.5f, midDuneHeights)

        // 선인장
        for (c in cacti) {
            if (c.x > screenWidth + 10 || c.x < -10) continue
            drawCactus(canvas, c, groundY - skyH * 0.15f, 0.8f)
        }

        // 낙타
        for (c in camels) {
            // Uses a wider 30 px margin because a camel reaches from x - 24 × scale (tail) to x +
            // 30 × scale (head).
            if (c.x > screenWidth + 30 || c.x < -30) continue
            drawCamel(canvas, c, groundY - skyH * 0.1f)
        }
    }

    // ═══════ 근경 ═══════
    fun drawNearLayer(canvas: Canvas, screenWidth: Float, groundY: Float) {
        // Near dunes are the lowest, at 18 % of groundY, and the near cacti stand 1.8 % of groundY
        // above it.
        val skyH = groundY * 0.18f

        // Everything up to restore draws into an offscreen layer bounded to the area above
        // groundY. It is then composited at alpha 0x8C, about 55 % opacity, so the near objects
        // blend as one. Anything below groundY, such as the bottom of the tumbleweed shadow, falls
        // outside the bounds.
        canvas.saveLayerAlpha(0f, 0f, screenWidth, groundY, 0x8C)
        drawDuneLayer(canvas, nearOffset, groundY, skyH, 0xFFC8A96E.toInt(), 0xFFBF9B5E.toInt(), screenWidth * 0.4f, nearDuneHeights)

        // 선인장
        for (c in nearCacti) {
            if (c.x > screenWidth + 10 || c.x < -10) continue
            drawCactus(canvas, c, groundY - skyH * 0.1f, 1.0f)
        }

        // 모래 바위
        for (r in desertRocks) {
            if (r.x > screenWidth + 10 || r.x < -10) continue
            drawDesertRock(canvas, r, groundY - 2f)
        }

        // 해골
        for (s in skulls) {
            if (s.x > screenWidth + 10 || s.x < -10) continue
            drawSkull(canvas, s, groundY - 2f)
        }

        // 회전초
        for (tw in tumbleweeds) {
            if (tw.x > screenWidth + 10 || tw.x < -10) continue
            drawTumbleweed(canvas, tw, groundY)
        }

        // Pops the layer opened by saveLayerAlpha. It must stay paired with it, or later drawing
        // would remain inside the half-transparent layer.
        canvas.restore()
    }

    // ═══════ 오브젝트 드로잉 ═══════
    private fun drawCactus(canvas: Canvas, c: Cactus, groundY: Float, scale: Float) {
        // Type 2 and any other value fall through to the thin cactus.
        when (c.type) {
            0 -> drawSaguaroCactus(canvas, c, groundY, scale)
            1 -> drawBarrelCactus(canvas, c, groundY, scale)
            else -> drawThinCactus(canvas, c, groundY, scale)
        }
    }

    private fun drawSaguaroCactus(canvas: Canvas, c: Cactus, groundY: Float, scale: Float) {
        // scale is a size factor; the mid layer passes 0.8 and the near layer
        // 1.0.
        val cx = c.x; val halfW = 4f * scale; val fullW = 8f * scale; val height = c.height * scale

        // A five-stop horizontal gradient, dark at both edges and lightest at 0.45, shades the
        // trunk as a cylinder lit slightly from the left. A corner radius equal to halfW fully
        // rounds the top.
        paint.shader = LinearGradient(cx - halfW, groundY, cx + halfW, groundY, intArrayOf(0xFF3B6E1E.toInt(), 0xFF6B8E23.toInt(), 0xFF8FAE3F.toInt(), 0xFF6B8E23.toInt(), 0xFF3B6E1E.toInt()), floatArrayOf(0f, 0.25f, 0.45f, 0.75f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(cx - halfW, groundY - height, cx + halfW, groundY), halfW, halfW, paint); paint.shader = null

        if (c.hasLeftArm) {
            // Left arm is a horizontal stub leaving the trunk at armHeight, then an upright piece
            // rising 0.25 of the height, capped by a lighter circle. With height 40, scale 1 and
            // armHeight 0.3, armY is groundY - 12 and the tip is at groundY - 22.
            val armY = groundY - c.armHeight * height; paint.color = 0xFF6B8E23.toInt()
            canvas.drawRoundRect(RectF(cx - halfW - fullW * 1.2f, armY, cx - halfW, armY + fullW * 0.7f), 3f, 3f, paint)
            val tipY = armY - height * 0.25f
            canvas.drawRoundRect(RectF(cx - halfW - fullW * 1.2f, tipY, cx - halfW - fullW * 0.5f, armY + fullW * 0.7f), 3f, 3f, paint)
            paint.color = 0xFF7BA830.toInt(); canvas.drawCircle(cx - halfW - fullW * 0.85f, tipY, fullW * 0.4f, paint)
        }

        if (c.hasRightArm) {
            // Right arm joins 0.15 higher and rises only 0.2, so the two arms are never level. The
            // same example gives armY groundY - 18 and the tip at groundY - 26.
            val armY = groundY - (c.armHeight + 0.15f) * height; paint.color = 0xFF6B8E23.toInt()
            canvas.drawRoundRect(RectF(cx + halfW, armY, cx + halfW + fullW * 1.2f, armY + fullW * 0.7f), 3f, 3f, paint)
            val tipY = armY - height * 0.2f
            canvas.drawRoundRect(RectF(cx + halfW + fullW * 0.5f, tipY, cx + halfW + fullW * 1.2f, armY + fullW * 0.7f), 3f, 3f, paint)
            paint.color = 0xFF7BA830.toInt(); canvas.drawCircle(cx + halfW + fullW * 0.85f, tipY, fullW * 0.4f, paint)
        }

        detailPaint.color = 0xFFE0E0E0.toInt(); detailPaint.strokeWidth = 0.8f * scale
        // Five pairs of spines sit from 0.15 to 0.87 of the height, 0.18 apart, each angled 2 px
        // upward.
        for (r in 0 until 5) {
            val y = groundY - 0.15f * height - r * height * 0.18f
            canvas.drawLine(cx - halfW - 1f, y, cx - halfW - fullW * 0.5f, y - 2f, detailPaint)
            canvas.drawLine(cx + halfW + 1f, y, cx + halfW + fullW * 0.5f, y - 2f, detailPaint)
        }
        // A faint vertical strip from 0.2 to 0.85 of the height adds a center highlight.
        detailPaint.color = 0x22FFFFFF; canvas.drawRoundRect(RectF(cx - 1f, groundY - height * 0.85f, cx + 1f, groundY - height * 0.2f), 1f, 1f, detailPaint)
    }

    private fun drawBarrelCactus(canvas: Canvas, c: Cactus, groundY: Float, scale: Float) {
        // The barrel is squat: half the cactus height and 20 × scale wide.
        val cx = c.x; val radius = 10f * scale; val height = c.height * 0.5f * scale

        paint.shader = RadialGradient(cx - radius * 0.15f, groundY - height * 0.5f, radius * 0.8f, 0xFF8FAE3F.toInt(), 0xFF3B6E1E.toInt(), Shader.TileMode.CLAMP)
        canvas.drawOval(RectF(cx - radius, groundY - height, cx + radius, groundY), paint); paint.shader = null

        detailPaint.color = 0x22000000; detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 0.8f
        // Five ribs spread slightly wider at the bottom (0.35 × radius per step) than at the top
        // (0.3).
        for (r in -2..2) {
            val x = cx + r * radius * 0.3f
            canvas.drawLine(x, groundY - height + 2f, cx + r * radius * 0.35f, groundY - 2f, detailPaint)
        }
        detailPaint.style = Paint.Style.FILL

        // When hasLeftArm is set, a two-color flower sits 2 × scale above the top of the barrel.
        if (c.hasLeftArm) {
            paint.color = 0xFFFF6F61.toInt(); canvas.drawCircle(cx, groundY - height - 2f * scale, 3f * scale, paint)
            paint.color = 0xFFFFF176.toInt(); canvas.drawCircle(cx, groundY - height - 2f * scale, 1.5f * scale, paint)
        }
    }

    private fun drawThinCactus(canvas: Canvas, c: Cactus, groundY: Float, scale: Float) {
        // The thin cactus is 1.2 × the cactus height but only 4 × scale wide.
        val cx = c.x; val halfW = 2f * scale; val height = c.height * 1.2f * scale

        paint.shader = LinearGradient(cx - halfW, groundY, cx + halfW, groundY, 0xFF3B6E1E.toInt(), 0xFF6B8E23.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(RectF(cx - halfW, groundY - height, cx + halfW, groundY), halfW, halfW, paint); paint.shader = null

        detailPaint.color = 0xCCE0E0E0.toInt(); detailPaint.strokeWidth = 0.6f * scale
        for (r in 0 until 7) {
            val y = groundY - 0.1f * height - r * height * 0.13f
            // Spines alternate sides: even rows point left and odd rows point right.
            val side = if (r % 2 == 0) -1f else 1f
            canvas.drawLine(cx + side * halfW, y, cx + side * (halfW + 3f * scale), y - 1.5f, detailPaint)
        }
    }

    /**
     * Rotates the canvas about the ball's center, radius + 2 px above ground, and draws the disks
     * and spokes in that frame. save and restore keep the rotation from leaking into later
     * drawing.
     */
    private fun drawTumbleweed(canvas: Canvas, tw: Tumbleweed, groundY: Float) {
        val cx = tw.x; val radius = tw.radius; val cy = groundY - radius - 2f

        // The ground shadow stays flat, so it is drawn before the rotation.
        paint.color = 0x22000000; canvas.drawOval(RectF(cx - radius, groundY - 2f, cx + radius, groundY + 1f), paint)
        canvas.save(); canvas.rotate(Math.toDegrees(tw.rotation.toDouble()).toFloat(), cx, cy)

        paint.color = 0xFF8B7355.toInt(); canvas.drawCircle(cx, cy, radius, paint)
        paint.color = 0xFF6B5335.toInt(); canvas.drawCircle(cx, cy, radius * 0.6f, paint)
        detailPaint.color = 0xFFA08860.toInt(); detailPaint.style = Paint.Style.STROKE; detailPaint.strokeWidth = 1f
        canvas.drawCircle(cx, cy, radius * 0.8f, detailPaint)
        canvas.drawLine(cx - radius * 0.7f, cy, cx + radius * 0.7f, cy, detailPaint)
        canvas.drawLine(cx, cy - radius * 0.7f, cx, cy + radius * 0.7f, detailPaint)
        canvas.drawLine(cx - radius * 0.5f, cy - radius * 0.5f, cx + radius * 0.5f, cy + radius * 0.5f, detailPaint)
        detailPaint.style = Paint.Style.FILL; canvas.restore()
    }

    private fun drawCamel(canvas: Canvas, camel: Camel, groundY: Float) {
        val cx = camel.x; val s = camel.scale

        // Shadow oval, 44 × scale wide, drawn first so the body and legs cover it.
        paint.color = 0x22000000; canvas.drawOval(RectF(cx - 22f * s, groundY + 1f, cx + 22f * s, groundY + 5f), paint)

        // A point 10 × scale above ground, inside the body oval that spans 14 to 2 × scale up. It
        // centers the body gradient and starts the neck.
        val bodyTop = groundY - 10f * s
        // The shadow's alpha would scale the body gradient.
        paint.alpha = 255
        paint.shader = RadialGradient(cx, bodyTop, 20f * s, 0xFFA0781E.toInt(), 0xFF8B6914.toInt(), Shader.TileMode.CLAMP)
        canvas.drawOval(RectF(cx - 18f * s, groundY - 14f * s, cx + 18f * s, groundY - 2f * s), paint); paint.shader = null

        paint.color = 0xFF8B6914.toInt(); path.reset()
        path.moveTo(cx - 8f * s, groundY - 14f * s)
        // Filling this open curve closes it along its chord, forming the hump.
        path.quadTo(cx - 2f * s, groundY - 22f * s, cx + 4f * s, groundY - 14f * s)
        canvas.drawPath(path, paint)

        detailPaint.color = 0x22FFFFFF; path.reset()
        path.moveTo(cx - 5f * s, groundY - 16f * s)
        path.quadTo(cx - 1f * s, groundY - 21f * s, cx + 2f * s, groundY - 16f * s)
        canvas.drawPath(path, detailPaint)

        // Red saddle with four gold studs along its lower edge, each 3 × scale apart.
        if (camel.hasSaddle) {
            paint.color = 0xFFCC3333.toInt(); canvas.drawRoundRect(RectF(cx - 8f * s, groundY - 16f * s, cx + 4f * s, groundY - 12f * s), 2f, 2f, paint)
            detailPaint.color = 0xFFFFD700.toInt()
            for (d in 0 until 4) canvas.drawCircle(cx - 7f * s + d * 3f * s, groundY - 12f * s + 1f, 0.8f * s, detailPaint)
        }

        paint.color = 0xFF8B6914.toInt(); path.reset()
        // The neck is a thick stroke from the body's right end up to the head. It is drawn with
        // detailPaint so its width can be 4 × scale.
        path.moveTo(cx + 14f * s, bodyTop)
        path.quadTo(cx + 22f * s, groundY - 22f * s, cx + 25f * s, groundY - 18f * s)
        detailPaint.color = 0xFF8B6914.toInt(); detailPaint.strokeWidth = s * 4f; detailPaint.style = Paint.Style.STROKE
        canvas.drawPath(path, detailPaint); detailPaint.style = Paint.Style.FILL

        paint.color = 0xFF9A7818.toInt(); canvas.drawOval(RectF(cx + 22f * s, groundY - 22f * s, cx + 30f * s, groundY - 16f * s), paint)
        detailPaint.color = 0xFF7A5B10.toInt(); canvas.drawOval(RectF(cx + 23f * s, groundY - 23f * s, cx + 25f * s, groundY - 20f * s), detailPaint)

        paint.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(cx + 27f * s, groundY - 19.5f * s, 1.8f * s, paint)
        detailPaint.color = 0xFF222222.toInt(); canvas.drawCircle(cx + 27.5f * s, groundY - 19.5f * s, 1f * s, detailPaint)

        detailPaint.color = 0xFF7A5B10.toInt(); detailPaint.strokeWidth = 3f * s
        // Legs 0 and 2 swing by +legOffset and legs 1 and 3 by -legOffset, giving an alternating
        // gait. At legPhase π/2 and scale 1 the feet shift 3 px either way.
        val legOffset = kotlin.math.sin(camel.legPhase.toDouble()).toFloat() * 3f * s
        val legXPositions = arrayOf(-10f * s, -3f * s, 5f * s, 12f * s); val legSwings = arrayOf(legOffset, -legOffset, legOffset, -legOffset)
        for (l in 0 until 4) {
            val lx = cx + legXPositions[l]; val ly = groundY + 2f
            canvas.drawLine(lx, groundY - 3f * s, lx + legSwings[l], ly, detailPaint)
            // The hoof color is swapped in and the leg color restored on each pass, since
            // detailPaint carries only one color.
            detailPaint.color = 0xFF3E2723.toInt(); canvas.drawCircle(lx + legSwings[l], ly, 1.5f * s, detailPaint)
            detailPaint.color = 0xFF7A5B10.toInt()
        }

        detailPaint.strokeWidth = 2f * s; detailPaint.color = 0xFF6B4D0C.toInt()
        // The tail sways with time and legPhase at a fixed 3 px, not multiplied by scale.
        val tailX = cx - 24f * s + kotlin.math.sin(time * 3 + camel.legPhase) * 3f
        canvas.drawLine(cx - 18f * s, groundY - 8f * s, tailX, groundY - 4f * s, detailPaint)
        canvas.drawCircle(tailX, groundY - 4f * s, 2f * s, detailPaint)
    }

    /**
     * The outline rises from the left base to a peak left of center at x - 0.1w, then slopes down
     * to the right base. A radial gradient centered up and to the left lights it, and a faint
     * circle adds a glint.
     */
    private fun drawDesertRock(canvas: Canvas, r: DesertRock, groundY: Float) {
        paint.shader = RadialGradient(r.x - r.w * 0.15f, groundY - r.h * 0.5f, r.w * 0.8f, 0xFFB8A88A.toInt(), 0xFF8B7355.toInt(), Shader.TileMode.CLAMP)

        path.reset(); path.moveTo(r.x - r.w / 2f, groundY)
        path.quadTo(r.x - r.w * 0.55f, groundY - r.h * 0.6f, r.x - r.w * 0.1f, groundY - r.h)
        path.quadTo(r.x + r.w * 0.3f, groundY - r.h * 0.9f, r.x + r.w / 2f, groundY)
        path.close(); canvas.drawPath(path, paint); paint.shader = null

        detailPaint.color = 0x22FFFFFF; canvas.drawCircle(r.x - r.w * 0.1f, groundY - r.h * 0.6f, r.w * 0.15f, detailPaint)
    }

    /**
     * Drawn back to front: cranium oval, narrower jaw oval, two sockets and a triangular nose, all
     * sized by size. cy sits 0.4 × size above the ground line passed in.
     */
    private fun drawSkull(canvas: Canvas, s: Skull, groundY: Float) {
        val cx = s.x; val cy = groundY - s.size * 0.4f
        paint.color = 0xFFE8DCC8.toInt(); canvas.drawOval(RectF(cx - s.size, cy - s.size * 0.6f, cx + s.size, cy + s.size * 0.4f), paint)

        paint.color = 0xFFD8C8B0.toInt(); canvas.drawOval(RectF(cx - s.size * 0.6f, cy + s.size * 0.1f, cx + s.size * 0.6f, cy + s.size * 0.6f), paint)

        detailPaint.color = 0xFF3E2723.toInt()
        canvas.drawCircle(cx - s.size * 0.3f, cy - s.size * 0.05f, s.size * 0.18f, detailPaint)
        canvas.drawCircle(cx + s.size * 0.3f, cy - s.size * 0.05f, s.size * 0.18f, detailPaint)

        // 코 (삼각형)
        path.reset(); path.moveTo(cx, cy + s.size * 0.1f)
        path.lineTo(cx - s.size * 0.1f, cy + s.size * 0.25f)
        path.lineTo(cx + s.size * 0.1f, cy + s.size * 0.25f)
        path.close(); canvas.drawPath(path, detailPaint)
    }
}
