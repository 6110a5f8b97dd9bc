package com.alrevo.game

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command's host (README, "Start"): starts an activity under Robolectric, runs the
 * steps given in -Dplay.steps, prints each step with the screen's state and writes each shot to
 * target/play/<name>.png. Its name is outside surefire's default includes, so only
 * `mvn test -Dtest=PlayHost` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayHost {
    private lateinit var activity: Activity
    /** MainActivity's GameView; null for the other activities. */
    private var game: GameView? = null

    @Test
    fun play() {
        val name = System.getProperty("play.activity") ?: "Main"
        val steps = (System.getProperty("play.steps") ?: "").split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        val controller = when (name) {
            "Main" -> Robolectric.buildActivity(MainActivity::class.java)
            "Leaderboard" -> Robolectric.buildActivity(LeaderboardActivity::class.java)
            "DepthRun" -> Robolectric.buildActivity(DepthRunActivity::class.java)
            else -> throw IllegalArgumentException("play.activity=$name: expected Main, Leaderboard or DepthRun")
        }.setup()
        activity = controller.get()
        // No surface, so no loop thread: the host steps GameView (its layout pass has sized it).
        game = activity.findViewById(R.id.gameView)
        report("start $name")
        for (step in steps) {
            step(step.split(Regex("\\s+")))
            // A recreate (a profile switch, a cloud restore) gives a new activity and GameView.
            if (controller.get() !== activity) { activity = controller.get(); game = activity.findViewById(R.id.gameView); surface = null }
            report(step)
        }
    }

    private fun step(words: List<String>) {
        fun number(i: Int) = words.getOrNull(i)?.toFloatOrNull() ?: throw IllegalArgumentException("step '${words.joinToString(" ")}': number expected")
        when (words[0]) {
            "tap" -> { touch(MotionEvent.ACTION_DOWN, number(1), number(2)); frame(); touch(MotionEvent.ACTION_UP, number(1), number(2)); frame() }
            "hold" -> { touch(MotionEvent.ACTION_DOWN, number(1), number(2)); wait(number(3)); touch(MotionEvent.ACTION_UP, number(1), number(2)); frame() }
            "back" -> { dialog()?.onBackPressed() ?: activity.onBackPressed(); frame() }
            "wait" -> wait(number(1))
            "click" -> {
                val id = activity.resources.getIdentifier(words.getOrElse(1) { "" }, "id", activity.packageName)
                val view = activity.findViewById<View>(id) ?: throw IllegalArgumentException("click: no view with id '${words.getOrNull(1)}'")
                require(view.isShown) { "click: '${words[1]}' is not on screen" }
                view.performClick(); frame()
            }
            "shot" -> shot(words.getOrNull(1) ?: throw IllegalArgumentException("shot: name expected"))
            "answer" -> answer()
            else -> throw IllegalArgumentException("unknown step '${words[0]}': tap x y, hold x y ms, back, wait ms, click id, shot name, answer")
        }
    }

    /**
     * Types the right answer to the question on screen on its keypad (the parent gate, a practice,
     * rescue or boss question; keys 1–9, ⌫, 0, ✓ in that order), as a player who solved it would.
     */
    private fun answer() {
        val g = game ?: throw IllegalArgumentException("answer: no GameView")
        val target: Any = when (g.gameState) {
            GameState.PARENT_GATE -> g.parentGate
            GameState.PRACTICE -> PracticeScreen::class.java.getDeclaredField("challenge").apply { isAccessible = true }.get(g.practiceScreen)
            GameState.MATH_CHALLENGE -> g.mathChallenge
            GameState.TOPIC_BOSS -> g.topicBoss
            else -> throw IllegalArgumentException("answer: no question in ${g.gameState}")
        }
        fun field(name: String): Any? = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
        @Suppress("UNCHECKED_CAST")
        val keys = (if (target is ParentGate) field("padRects") else field("keyRects")) as Array<android.graphics.RectF>
        for (key in (field("answer") as Int).toString().map { if (it == '0') 10 else it - '1' } + 11) {
            val r = keys[key]
            touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY()); frame(); touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY()); frame()
        }
    }

    private var downTime = 0L

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val d = dialog()
        val at = d?.let(::dialogAt) ?: IntArray(2)
        val event = MotionEvent.obtain(downTime, now, action, x - at[0], y - at[1], 0)
        if (d != null) d.dispatchTouchEvent(event) else activity.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A dialog the activity shows (the report's and the profiles' dialogs): it takes the touches and Back. */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** A dialog window lies centred on the screen. */
    private fun dialogAt(d: Dialog): IntArray {
        val decor = activity.window.decorView
        val view = d.window!!.decorView
        return intArrayOf((decor.width - view.width) / 2, (decor.height - view.height) / 2)
    }

    private fun wait(ms: Float) = repeat((ms * 60 / 1000).toInt().coerceAtLeast(1)) { frame() }

    /** GameView's frames are drawn here, as its loop thread draws them into the surface. */
    private var surface: Canvas? = null

    /**
     * One 60 Hz frame: GameView's update and draw, as its loop thread runs them, then the main
     * looper's clock moves on and runs what is due. While GameView is LOADING, its sprite loader
     * thread runs in real time, so the frame takes real time too.
     */
    private fun frame() {
        game?.let {
            if (it.gameState == GameState.LOADING) Thread.sleep(16)
            it.updateFrame(1 / 60f)
            val canvas = surface ?: Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)).also { c -> surface = c }
            it.drawFrame(canvas)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(1_000_000_000L / 60))
    }

    /** The window's background, then GameView's frame, then every view of the window over it. */
    private fun shot(name: String) {
        val decor = activity.window.decorView as ViewGroup
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.background?.apply { setBounds(0, 0, decor.width, decor.height); draw(canvas) }
        game?.let {
            val at = IntArray(2).also(it::getLocationInWindow)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); it.drawFrame(canvas); canvas.restore()
        }
        for (i in 0 until decor.childCount) {
            val child = decor.getChildAt(i)
            canvas.save(); canvas.translate(child.left.toFloat(), child.top.toFloat()); child.draw(canvas); canvas.restore()
        }
        dialog()?.let { d ->
            val at = dialogAt(d)
            canvas.drawColor(0x99000000.toInt())
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); d.window!!.decorView.draw(canvas); canvas.restore()
        }
        val file = File("target/play/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("play: wrote ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    private fun report(step: String) {
        val started = shadowOf(activity).nextStartedActivity?.let { it.component?.shortClassName ?: it.action }
        println("play: $step -> ${activity.javaClass.simpleName}" + (game?.let { " ${it.gameState}" } ?: "") + (if (activity.isFinishing) " finishing" else "") +
            (started?.let { " started $it" } ?: "") + " [" + texts(activity.window.decorView).joinToString(" | ") + "]" +
            (dialog()?.let { " dialog [" + texts(it.window!!.decorView).joinToString(" | ") + "]" } ?: ""))
    }

    /** The texts of the views on screen, in layout order. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
