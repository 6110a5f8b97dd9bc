package com.alrevo.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import java.util.WeakHashMap

/** GameView stepped by hand in tests (Robolectric starts no loop thread): 1600×800 px, 1/60 s per update. */
internal const val W = 1600
internal const val H = 800

/** Each view's frames are drawn here, as its loop thread draws them into its surface (a canvas lives for one test). */
private val surfaces = WeakHashMap<GameView, Canvas>()

internal fun GameView.step(n: Int = 1) = repeat(n) { updateFrame(1 / 60f) }

internal fun GameView.frame() = drawFrame(surfaces.getOrPut(this) { Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)) })

internal fun GameView.touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    val e = MotionEvent.obtain(now, now, action, x, y, 0)
    dispatchTouchEvent(e)
    e.recycle()
}

internal fun GameView.tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
}

/** Taps the item drawn with this label, as a screen reader would find it: a button rather than a text when both exist. */
internal fun GameView.tapNode(label: String) {
    frame()
    val nodes = MenuSemantics.nodes.filter { it.label == label }
    val node = nodes.firstOrNull { it.clickable } ?: nodes.first()
    tap(node.bounds.centerX(), node.bounds.centerY())
    step()
}

/** The splash runs 2.2 s; the menu also waits for the sprites, loaded on their own thread. */
internal fun GameView.toMenu() {
    var i = 0
    while (gameState == GameState.LOADING && i++ < 3000) {
        step()
        if (i > 140) Thread.sleep(5)
    }
}

private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** Types the right answer on the keypad of a MathChallenge or TopicBoss. */
internal fun GameView.answerRight(target: Any) = answer(target, target.field("answer") as Int)

/** Types [number] on the keypad of a MathChallenge or TopicBoss, then ✓. */
@Suppress("UNCHECKED_CAST")
internal fun GameView.answer(target: Any, number: Int) {
    frame()
    val keys = target.field("keyRects") as Array<RectF>
    for (ch in number.toString()) {
        val d = ch - '0'
        val r = keys[if (d == 0) 10 else d - 1]
        tap(r.centerX(), r.centerY())
        step()
    }
    tap(keys[11].centerX(), keys[11].centerY())
    step()
}
