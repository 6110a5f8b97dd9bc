/*
 * Draws single pieces of the run (power-up effects, jungle layers, far props, one desert dune
 * layer) onto one shared transparent bitmap and checks pixel alpha at chosen points. Each test
 * erases the bitmap before it draws, except the props test, which relies on the fresh bitmap of
 * its own test instance.
 */
package com.alrevo.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import kotlin.math.abs

/** What the run draws around the hero, on a transparent 1600×800 picture so each pixel's alpha shows what covered it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunDrawingTest {
    private val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    /**
     * Ground line at 82% of the height; the jungle and desert renderers take it as the base they
     * draw down to and up from.
     */
    private val groundY = H * 0.82f

    /**
     * Takes any Number, so float coordinates such as groundY - 4 work; toInt truncates them to a
     * pixel.
     */
    private fun alpha(x: Number, y: Number) = Color.alpha(bitmap.getPixel(x.toInt(), y.toInt()))

    @Test
    fun gradientsKeepTheirOpacityAfterTranslucentFills() {
        // A blinking timer bar above another bar, and a shield, on their second frame.
        val powerUps = PowerUpManager()
        powerUps.activatePowerUp(PowerUpType.DOUBLE_SCORE)
        // Moves DOUBLE_SCORE's clock on by its upgrade bonus plus 6.5 s before SHIELD starts, so
        // the two bars show different remaining times.
        powerUps.update(Upgrades.bonus(PowerUpType.DOUBLE_SCORE) + 6.5f)
        powerUps.activatePowerUp(PowerUpType.SHIELD)
        // The second draw is the one checked, so paint state left over from the first frame's
        // translucent fills would show as lowered alpha.
        repeat(2) { bitmap.eraseColor(0); powerUps.drawActiveEffects(canvas, 1000f, 400f, 60f, 80f, W.toFloat()) }
        // Full alpha here means the gradient drawn after a translucent fill kept its full opacity.
        assertEquals(255, alpha(40, 154))
        assertTrue(alpha(1060, 470) > 30)

        // Two broad-leaf trees and a parrot, whose shadows come just before the next gradient.
        val jungle = JungleLayerRenderer()
        jungle.initElements(W.toFloat(), H.toFloat(), groundY)
        // Emptying the other element lists leaves only the two trees and the parrot to cover
        // pixels.
        for (name in listOf("vines", "butterflies", "fireflies", "groundPlants")) ReflectionHelpers.getField<MutableList<*>>(jungle, name).clear()
        ReflectionHelpers.getField<MutableList<JungleLayerRenderer.Tree>>(jungle, "midTrees").apply {
            clear()
            for (x in listOf(300f, 600f)) add(JungleLayerRenderer.Tree(x, 60f, 30f, false, 0xFF5D4037.toInt(), 0xFF2E7D32.toInt()))
        }
        ReflectionHelpers.getField<MutableList<JungleLayerRenderer.Parrot>>(jungle, "parrots").apply {
            clear()
            add(JungleLayerRenderer.Parrot(1000f, 150f, 0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0f, 0f))
        }
        bitmap.eraseColor(0)
        jungle.drawMidLayer(canvas, W.toFloat(), groundY)
        jungle.drawNearLayer(canvas, W.toFloat(), groundY)
        jungle.drawGround(canvas, groundY, H.toFloat(), 0xFF6D4C41.toInt())
        // Just above the ground under the tree at x = 600.
        assertEquals(255, alpha(600, groundY - 4))
        // Beside the parrot at (1000, 150).
        assertEquals(255, alpha(995, 148))
        assertEquals(255, alpha(800, groundY + 40))
    }

    @Test
    fun farPropsFadeByTheirTier() {
        val props = ProductPlacementManager(W.toFloat(), H.toFloat(), groundY)
        // One 16 ms update must spawn exactly one item; single() fails on none or several.
        props.update(0.016f, 0f)
        val item = ReflectionHelpers.getField<List<ProductItem>>(props, "items").single()
        // Centres the item in the 61-pixel square scanned below.
        item.x = 800f
        props.draw(canvas)
        var most = 0
        for (x in 770..830) for (y in (item.y - 30).toInt()..(item.y + 30).toInt()) most = maxOf(most, alpha(x, y))
        // The brightest pixel must be drawn at all (at least 1) and stay within 2 of the tier's
        // alpha, which leaves room for blending round-off.
        assertTrue("$most for tier alpha ${item.alpha}", most in 1..item.alpha + 2)
    }

    @Test
    fun dunesKeepTheirHeightsAsTheyScroll() {
        val desert = DesertLayerRenderer()
        desert.initElements(W.toFloat(), H.toFloat(), groundY)
        // Kotlin's Float::class.java is the primitive float class, so the lookup matches the
        // private method's float parameters.
        val dunes = DesertLayerRenderer::class.java.getDeclaredMethod("drawDuneLayer", Canvas::class.java, Float::class.java,
            Float::class.java, Float::class.java, Int::class.java, Int::class.java, Float::class.java, FloatArray::class.java)
            .apply { isAccessible = true }
        // The ridge above x = 600, 1 px before and after the scroll passes one dune width (400).
        val ridge = listOf(399f, 401f).map { offset ->
            bitmap.eraseColor(0)
            dunes.invoke(desert, canvas, offset, 600f, 200f, Color.YELLOW, Color.RED, 400f, floatArrayOf(0.2f, 1f, 0.5f))
            (0 until H).first { alpha(600, it) > 0 }
        }
        // A scroll of 399 px and one of 401 px lie just either side of one dune width. Ridges at
        // most 3 rows apart show that the heights carry on smoothly across the wrap and do not
        // jump to another dune's height.
        assertTrue("$ridge", abs(ridge[0] - ridge[1]) <= 3)
    }
}
