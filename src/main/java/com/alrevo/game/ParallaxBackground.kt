/*
 * Draws a scrolling, themed game backdrop: a gradient sky, twinkling stars, per-theme layers from
 * four renderers, atmospheric fog and ground. update advances time, the scroll offset and each
 * renderer, and moves a cross-fade forward once updateTheme has started one because the score
 * entered a new THEME_CHANGE_INTERVAL step. draw blends sky, fog and ground colours by
 * themeTransition and alpha-composites the old and new theme layers. currentThemeIndex changes
 * only when a fade completes, and the ground line sits at 82% of screen height throughout.
 */
package com.alrevo.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sin

class ParallaxBackground(private val screenW: Float, private val screenH: Float) {

    private val themes = BackgroundThemes.all
    /**
     * Random starting theme, an index in [0, themes.size).
     */
    private var currentThemeIndex = (Math.random() * themes.size).toInt()
    /**
     * draw reads this on every call, but while themeTransition is 0 every lerp returns the current
     * theme's colour, so its value only shows during a fade.
     */
    private var nextThemeIndex = 0
    /**
     * Goes from 0 to 1 at dt * 0.5 per update, so a fade lasts about two seconds.
     */
    private var themeTransition = 0f
    /**
     * Used as a flag: 1 while a fade runs, 0 otherwise, which blocks updateTheme from starting
     * another.
     */
    private var targetTransition = 0f

    /**
     * Grows by 15% of speed * dt and never wraps; the modulo steps in the drawing code turn it
     * into screen positions.
     */
    private var bgScrollOffset = 0f

    private val cityRenderer = CityLayerRenderer()
    private val desertRenderer = DesertLayerRenderer()
    private val jungleRenderer = JungleLayerRenderer()
    private val spaceRenderer = SpaceLayerRenderer()

    /**
     * Each star is [x, y, radius, phase], with y in the top 60% of the screen, radius 1 to 3 and
     * phase 0 to 2π.
     */
    private val stars = Array(GameConstants.STAR_COUNT) {
        floatArrayOf(
            (Math.random() * screenW).toFloat(),
            (Math.random() * screenH * 0.6f).toFloat(),
            (1 + Math.random() * 2).toFloat(),
            (Math.random() * Math.PI * 2).toFloat()
        )
    }
    private var time = 0f
    private var lastCheckedScore = 0

    // Cached sky gradient
    private var cachedSky: LinearGradient? = null
    /**
     * Holds both sky colours packed together, so the gradient is rebuilt only when one of them
     * changes.
     */
    private var skyKey = 0L

    private val skyPaint = Paint()
    private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33FFFFFF
        strokeWidth = 1.5f
    }

    // Bitmap background paint with filtering
    private val bgBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Parallax hill layers — Path + Paint reuse
    private val hillPath = Path()
    private val hillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // This must match the groundY computed in draw, or renderer elements would sit off the
        // drawn ground.
        val groundY = screenH * 0.82f
        cityRenderer.initElements(screenW, screenH, groundY)
        desertRenderer.initElements(screenW, screenH, groundY)
        jungleRenderer.initElements(screenW, screenH, groundY)
        spaceRenderer.initElements(screenW, screenH, groundY)
    }

    fun update(dt: Float, speed: Float) {
        time += dt
        bgScrollOffset += speed * dt * 0.15f

        cityRenderer.update(dt, speed)
        desertRenderer.update(dt, speed)
        jungleRenderer.update(dt, speed)
        spaceRenderer.update(dt, speed)

        if (targetTransition > 0f) {
            themeTransition += dt * 0.5f
            // On completion the next theme becomes current and the fade resets, so draw goes back
            // to the single-theme path.
            if (themeTransition >= 1f) {
                themeTransition = 0f
                targetTransition = 0f
                currentThemeIndex = nextThemeIndex
            }
        }
    }

    fun updateTheme(score: Int) {
        // The step changes whenever the score crosses a multiple of the interval: with an interval
        // of 1000, going from 1999 to 2003 gives steps 1 and 2.
        val scoreStep = score / GameConstants.THEME_CHANGE_INTERVAL
        val lastStep = lastCheckedScore / GameConstants.THEME_CHANGE_INTERVAL
        // The score is recorded even when a fade is running, so a boundary crossed mid-fade is
        // skipped, not queued.
        lastCheckedScore = score

        if (scoreStep != lastStep && targetTransition == 0f) {
            // Re-rolls until the pick differs from the current theme; with a single theme the loop
            // exits after one pick and fades to itself.
            do {
                nextThemeIndex = (Math.random() * themes.size).toInt()
            } while (nextThemeIndex == currentThemeIndex && themes.size > 1)
            targetTransition = 1f
        }
    }

    // ---- Bitmap rendering ----

    private fun drawScrollingBitmap(canvas: Canvas, bitmap: android.graphics.Bitmap, groundY: Float) {
        val bmpW = bitmap.width.toFloat()
        val bmpH = bitmap.height.toFloat()
        // The tile is scaled to fill the sky height: a 400x1000 bitmap with groundY 820 gives
        // scaledW 328.
        val scaledW = groundY / bmpH * bmpW
        val offset = bgScrollOffset
        val startTile = floor(offset / scaledW).toLong()
        // With offset 700 and scaledW 328, startTile is 2 and x starts at -44, so tiles land at
        // -44, 284, 612 and so on until x reaches screenW.
        var x = -(offset % scaledW)

        var tileIndex = startTile
        while (x < screenW) {
            val destRect = RectF(x, 0f, x + scaledW, groundY)
            // Odd world tiles are mirrored about their own centre, so neighbouring tile edges
            // match. Parity comes from the world index, so a tile keeps its orientation while it
            // scrolls.
            if (tileIndex % 2L != 0L) {
                canvas.save()
                canvas.scale(-1f, 1f, x + scaledW / 2f, 0f)
                canvas.drawBitmap(bitmap, null, destRect, bgBitmapPaint)
                canvas.restore()
            } else {
                canvas.drawBitmap(bitmap, null, destRect, bgBitmapPaint)
            }
            x += scaledW
            tileIndex++
        }
    }

    // ---- Parallax hill layers ----

    private fun drawParallaxHills(canvas: Canvas, theme: BackgroundTheme, groundY: Float,
                                  speedMul: Float, heightFraction: Float, alpha: Float) {
        val hillHeight = groundY * heightFraction
        val hillWidth = screenW * 0.55f
        // Dividing by 0.15 undoes the factor used in update, so this is the raw distance times
        // speedMul.
        val travelled = bgScrollOffset * speedMul / 0.15f
        val scroll = travelled % hillWidth

        hillPaint.color = ShadowRenderer.darkenColor(theme.groundColor, 0.45f)
        hillPaint.alpha = (alpha * 255).toInt()

        hillPath.reset()
        hillPath.moveTo(-hillWidth, groundY)
        // Starts one hill left of the visible edge so the partial hill there is still drawn.
        var x = -hillWidth - scroll
        while (x < screenW + hillWidth) {
            // Peak height is tied to the hill's position in the scrolled world
            val peakIdx = floor((x + travelled) / hillWidth).toInt()
            // h falls between 40% and 100% of hillHeight. The control point sits at 2h because a
            // quadratic curve's midpoint reaches half its control offset, which puts the apex
            // exactly h above the ground.
            val h = hillHeight * 0.4f + hillHeight * 0.6f *
                    abs(sin(peakIdx * 2.7)).toFloat()
            hillPath.quadTo(x + hillWidth / 2f, groundY - h * 2f, x + hillWidth, groundY)
            x += hillWidth
        }
        // Closes the shape 10px below groundY so the hill fill has no gap at the ground line.
        hillPath.lineTo(screenW + hillWidth, groundY + 10f)
        hillPath.lineTo(-hillWidth, groundY + 10f)
        hillPath.close()
        canvas.drawPath(hillPath, hillPaint)
    }

    // ---- Theme layer drawing ----

    private fun drawThemeLayers(canvas: Canvas, theme: BackgroundTheme, groundY: Float) {
        val bgBitmap = SpriteManager.getBackground(theme.type)
        // With no bitmap only the procedural renderer layers are drawn, with no tint and no hills.
        if (bgBitmap != null) {
            drawScrollingBitmap(canvas, bgBitmap, groundY)
            skyPaint.shader = null
            // Tint overlay in the sky top colour
            skyPaint.color = (theme.skyTop and 0x00FFFFFF) or 0x30000000
            canvas.drawRect(0f, 0f, screenW, groundY, skyPaint)
            if (theme.hasStars) {
                skyPaint.color = 0x77081020
                canvas.drawRect(0f, 0f, screenW, groundY, skyPaint)
            }
            // Parallax hill layers (far + near)
            drawParallaxHills(canvas, theme, groundY, 0.45f, 0.30f, 0.24f)
            drawParallaxHills(canvas, theme, groundY, 0.85f, 0.16f, 0.38f)
        }

        when (theme.type) {
            BackgroundType.CITY -> {
                cityRenderer.drawFarLayer(canvas, screenW, groundY)
                cityRenderer.drawMidLayer(canvas, screenW, groundY)
                cityRenderer.drawNearLayer(canvas, screenW, groundY)
            }
            BackgroundType.DESERT -> {
                desertRenderer.drawFarLayer(canvas, screenW, groundY)
                desertRenderer.drawMidLayer(canvas, screenW, groundY)
                desertRenderer.drawNearLayer(canvas, screenW, groundY)
            }
            BackgroundType.JUNGLE -> {
                jungleRenderer.drawFarLayer(canvas, screenW, groundY)
                jungleRenderer.drawMidLayer(canvas, screenW, groundY)
                jungleRenderer.drawNearLayer(canvas, screenW, groundY)
            }
            BackgroundType.SPACE -> {
                spaceRenderer.drawFarLayer(canvas, screenW, groundY)
                spaceRenderer.drawMidLayer(canvas, screenW, groundY)
                spaceRenderer.drawNearLayer(canvas, screenW, groundY)
            }
        }
    }

    /**
     * Lerps each ARGB channel on its own: at t = 0.25, red going from 0 to 200 gives 50.
     * Out-of-range t returns an endpoint directly.
     */
    private fun lerpColor(c1: Int, c2: Int, t: Float): Int {
        if (t <= 0f) return c1
        if (t >= 1f) return c2
        return Color.argb(
            (Color.alpha(c1) * (1 - t) + Color.alpha(c2) * t).toInt(),
            (Color.red(c1) * (1 - t) + Color.red(c2) * t).toInt(),
            (Color.green(c1) * (1 - t) + Color.green(c2) * t).toInt(),
            (Color.blue(c1) * (1 - t) + Color.blue(c2) * t).toInt()
        )
    }

    /**
     * Reports the old theme until a fade fully completes.
     */
    fun currentType(): BackgroundType = themes[currentThemeIndex].type

    // ---- Main draw ----

    fun draw(canvas: Canvas) {
        val theme = themes[currentThemeIndex]
        val nextTheme = themes[nextThemeIndex]

        val groundY = screenH * 0.82f

        val skyTop = lerpColor(theme.skyTop, nextTheme.skyTop, themeTransition)
        val skyBot = lerpColor(theme.skyBottom, nextTheme.skyBottom, themeTransition)

        // Cached sky gradient
        val newKey = (skyTop.toLong() shl 32) or (skyBot.toLong() and 0xFFFFFFFFL)
        if (cachedSky == null || newKey != skyKey) {
            skyKey = newKey
            cachedSky = LinearGradient(0f, 0f, 0f, screenH, skyTop, skyBot, Shader.TileMode.CLAMP)
        }
        skyPaint.shader = cachedSky
        canvas.drawRect(0f, 0f, screenW, screenH, skyPaint)

        // Stars with fade
        if (theme.hasStars || (themeTransition > 0f && nextTheme.hasStars)) {
            val starAlpha = when {
                theme.hasStars && nextTheme.hasStars -> 1f
                theme.hasStars -> 1f - themeTransition
                else -> themeTransition
            }
            for (star in stars) {
                // Maps the sine into [0, 1], so each star pulses with its own phase.
                val twinkle = (sin(time * 2f + star[3]) + 1f) / 2f
                starPaint.alpha = (twinkle * starAlpha * 255).toInt().coerceIn(0, 255)
                canvas.drawCircle(star[0], star[1], star[2], starPaint)
            }
        }

        // Far + Mid + Near layers with transition
        if (themeTransition > 0f && theme.type != nextTheme.type) {
            val oldA = ((1f - themeTransition) * 255f).toInt().coerceIn(0, 255)
            val newA = (themeTransition * 255f).toInt().coerceIn(0, 255)
            // Each offscreen layer is clipped to the sky area above groundY, so the ground region
            // is left untouched.
            canvas.saveLayerAlpha(0f, 0f, screenW, groundY, oldA)
            drawThemeLayers(canvas, theme, groundY)
            canvas.restore()
            canvas.saveLayerAlpha(0f, 0f, screenW, groundY, newA)
            drawThemeLayers(canvas, nextTheme, groundY)
            canvas.restore()
        } else {
            drawThemeLayers(canvas, theme, groundY)
        }

        // Atmospheric fog
        val fogColor = lerpColor(theme.fogColor, nextTheme.fogColor, themeTransition)
        ShadowRenderer.drawAtmosphericFog(canvas, groundY, screenW, fogColor, GameConstants.FOG_INTENSITY)

        // Ground with transition
        val groundColor = lerpColor(theme.groundColor, nextTheme.groundColor, themeTransition)
        if (themeTransition > 0f && theme.type != nextTheme.type) {
            val oldA = ((1f - themeTransition) * 255f).toInt().coerceIn(0, 255)
            val newA = (themeTransition * 255f).toInt().coerceIn(0, 255)
            canvas.saveLayerAlpha(0f, groundY, screenW, screenH, oldA)
            // Both grounds use the same blended colour, so only the per-type detail cross-fades.
            drawThemeGround(canvas, theme, groundY, groundColor)
            canvas.restore()
            canvas.saveLayerAlpha(0f, groundY, screenW, screenH, newA)
            drawThemeGround(canvas, nextTheme, groundY, groundColor)
            canvas.restore()
        } else {
            drawThemeGround(canvas, theme, groundY, groundColor)
        }

        // Draws a faint white line along the ground edge on top of everything else.
        canvas.drawLine(0f, groundY, screenW, groundY, edgePaint)
    }

    private fun drawThemeGround(canvas: Canvas, theme: BackgroundTheme,
                                groundY: Float, groundColor: Int) {
        when (theme.type) {
            BackgroundType.CITY -> cityRenderer.drawGround(canvas, groundY, screenH, groundColor)
            BackgroundType.DESERT -> desertRenderer.drawGround(canvas, groundY, screenH, groundColor)
            BackgroundType.JUNGLE -> jungleRenderer.drawGround(canvas, groundY, screenH, groundColor)
            BackgroundType.SPACE -> spaceRenderer.drawGround(canvas, groundY, screenH, groundColor)
        }
    }
}
