package com.alrevo.game

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The start command's host (README, "Start"): starts an activity under Robolectric, runs the
 * steps given in -Dplay.steps, prints each step with the screen's state and writes each shot to
 * target/play/<name>.png. As the device does, it creates the manifest's content providers first,
 * starts the app's own activities that the current one starts, steps GameView and the 3D run's
 * renderer, which get no surface here, and reports the speech engine ready. Its name is outside
 * surefire's default includes, so only `mvn test -Dtest=PlayHost` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayHost {
    /** The app's activities, the one on screen last: the steps go to it. */
    private val stack = ArrayList<ActivityController<out Activity>>()
    private lateinit var activity: Activity
    /** MainActivity's GameView; null for the other activities. */
    private var game: GameView? = null
    /** DepthRunActivity's renderer and its surface, whose GL thread runs the renderer's calls. */
    private var depth: DepthRenderer? = null
    private var glSurface: GLSurfaceView? = null

    @Test
    fun play() {
        val name = System.getProperty("play.activity") ?: "Main"
        val steps = (System.getProperty("play.steps") ?: "").split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        ShadowLog.stream = System.out
        // The device's speech engine has voices for the languages that TtsSpeaker asks for.
        listOf(Locale.US, Locale("he", "IL"), Locale("ar"), Locale("ru", "RU"), Locale.FRANCE).forEach(ShadowTextToSpeech::addLanguageAvailability)
        // The process start creates the manifest's providers (FirebaseInitProvider sets up Firebase), highest initOrder first.
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach { @Suppress("UNCHECKED_CAST") Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        stack += when (name) {
            "Main" -> Robolectric.buildActivity(MainActivity::class.java)
            "Leaderboard" -> Robolectric.buildActivity(LeaderboardActivity::class.java)
            "DepthRun" -> Robolectric.buildActivity(DepthRunActivity::class.java)
            else -> throw IllegalArgumentException("play.activity=$name: expected Main, Leaderboard or DepthRun")
        }.setup()
        enter()
        report("start $name", null)
        for (step in steps) {
            step(step)
            report(step, follow())
        }
    }

    /**
     * Goes on in the activity on screen: one of the app's own that the current one started, the
     * one below when the current one finished, or a recreated one (a profile switch, a cloud
     * restore). Returns what the current activity started, if anything.
     */
    private fun follow(): String? {
        val intent = shadowOf(activity).nextStartedActivity
        if (intent?.component?.packageName == activity.packageName) {
            val below = stack.last().pause()
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
            below.stop()
        } else if (stack.size > 1 && activity.isFinishing) {
            val top = stack.removeAt(stack.lastIndex).pause()
            stack.last().restart().resume().visible()
            top.stop().destroy()
        }
        if (stack.last().get() !== activity) enter()
        return intent?.let { it.component?.shortClassName ?: it.action }
    }

    /** Takes the activity on top as the one on screen. */
    private fun enter() {
        activity = stack.last().get()
        // No surface, so no loop thread: the host steps GameView (its layout pass has sized it).
        game = activity.findViewById(R.id.gameView)
        surface = null
        depth = (activity as? DepthRunActivity)?.let { ReflectionHelpers.getField(it, "renderer") }
        glSurface = (activity as? DepthRunActivity)?.let { ReflectionHelpers.getField(it, "surface") }
        // As the surface comes up: the renderer loads the garden and takes the surface's size.
        glSurface?.let { view -> onGlThread { depth!!.onSurfaceCreated(null, null); depth!!.onSurfaceChanged(null, view.width, view.height) } }
    }

    /** Runs [work] on the GL thread after the events already queued there, and waits for it. */
    private fun onGlThread(work: () -> Unit) {
        val done = CountDownLatch(1)
        var failure: Throwable? = null
        glSurface!!.queueEvent { try { work() } catch (t: Throwable) { failure = t } finally { done.countDown() } }
        require(done.await(5, TimeUnit.SECONDS)) { "the GL thread did not run the renderer" }
        failure?.let { throw it }
    }

    private fun step(line: String) {
        val words = line.split(Regex("\\s+"))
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
            "type" -> {
                val field = dialog()?.let { textField(it.window!!.decorView) } ?: throw IllegalArgumentException("type: no text field in a dialog on screen")
                field.setText(line.removePrefix("type").trim()); frame()
            }
            else -> throw IllegalArgumentException("unknown step '${words[0]}': tap x y, hold x y ms, back, wait ms, click id, shot name, answer, type text")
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

    /** The first text field on screen in [view]. */
    private fun textField(view: View): EditText? = when {
        !view.isShown -> null
        view is EditText -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textField(view.getChildAt(it)) }
        else -> null
    }

    private fun wait(ms: Float) = repeat((ms * 60 / 1000).toInt().coerceAtLeast(1)) { frame() }

    /** GameView's frames are drawn here, as its loop thread draws them into the surface. */
    private var surface: Canvas? = null

    /**
     * One 60 Hz frame: GameView's update and draw, as its loop thread runs them, then the main
     * looper's clock moves on and runs what is due. While GameView is LOADING, its sprite loader
     * thread runs in real time, so the frame takes real time too; so does the 3D run's frame, on
     * its GL thread, since its renderer times itself with System.nanoTime.
     */
    private fun frame() {
        game?.let {
            if (it.gameState == GameState.LOADING) Thread.sleep(16)
            it.updateFrame(1 / 60f)
            val canvas = surface ?: Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)).also { c -> surface = c }
            it.drawFrame(canvas)
        }
        depth?.let { Thread.sleep(16); onGlThread { it.onDrawFrame(null) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(1_000_000_000L / 60))
        listen()
    }

    /** The app's newest TextToSpeech, and how many of its spoken texts [spoken] holds. */
    private var speech: TextToSpeech? = null
    private var heard = 0
    /** What the engine spoke since the last step line. */
    private val spoken = ArrayList<String>()

    /**
     * Takes what the engine spoke; as a device's engine does shortly after it is created, it
     * reports ready, once, to each TextToSpeech the app creates (after a recreate, the new one).
     */
    private fun listen() {
        fun take() = speech?.let { val list = shadowOf(it).spokenTextList; spoken += list.drop(heard); heard = list.size }
        take()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (tts != null && tts !== speech) { speech = tts; heard = 0; shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS); take() }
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

    private fun report(step: String, started: String?) {
        println("play: $step -> ${activity.javaClass.simpleName}" + (game?.let { " ${it.gameState}" } ?: "") + (if (activity.isFinishing) " finishing" else "") +
            (started?.let { " started $it" } ?: "") + " [" + texts(activity.window.decorView).joinToString(" | ") + "]" +
            (dialog()?.let { " dialog [" + texts(it.window!!.decorView).joinToString(" | ") + "]" } ?: "") +
            (if (spoken.isEmpty()) "" else " spoken [" + spoken.joinToString(" | ") + "]"))
        spoken.clear()
    }

    /** The texts of the views on screen, in layout order. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
