/*
 * Runs a full-screen OpenGL run game and lays Android views over it for status, progress, hints
 * and controls. State is split across two threads: the renderer's run object is changed only
 * through surface.queueEvent, while the paused, started and done flags live on the UI thread and
 * drive syncControls. The renderer's callback copies run values into locals, then posts a UI
 * update that rewrites the status and hint text, gives haptic feedback on a lost heart, and
 * refreshes the buttons. The Start/Pause/Resume/Retry button goes through togglePlayPause, and
 * onPause forces the run paused.
 */
package com.alrevo.game

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

class DepthRunActivity : Activity() {
    private lateinit var renderer: DepthRenderer
    private lateinit var surface: GLSurfaceView
    private lateinit var status: TextView
    private lateinit var hint: TextView
    private lateinit var progress: ProgressBar
    private lateinit var jump: Button
    private lateinit var duck: Button
    private lateinit var pause: Button
    /**
     * Holds the function returned by DepthControls.duck; it stays null until onCreate assigns it,
     * and it is invoked on every onPause and every toggle.
     */
    private var releaseDuck: (() -> Unit)? = null
    /**
     * Starts true to match the paused flag queued to the run at the end of onCreate; started stays
     * false until the first toggle.
     */
    private var paused = true
    private var started = false
    private var done = false
    /**
     * Compared with each callback's lives count to detect a lost heart, and set back to 3 on
     * Retry.
     */
    private var previousLives = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // Splitting lets separate fingers press jump and duck at the same time.
        val root = FrameLayout(this); root.isMotionEventSplittingEnabled = true
        status = TextView(this).apply {
            textSize = 18f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(dp(12), dp(5), dp(12), dp(5)); background = panel(0xE6143642.toInt())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        hint = TextView(this).apply {
            textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; background = panel(0xE6143642.toInt())
            setPadding(dp(12), dp(4), dp(12), dp(4))
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The maximum equals the 360-metre course length, so the whole-metre distance fills
            // the bar directly.
            max = 360; progressTintList = ColorStateList.valueOf(0xFFFFCA64.toInt()); progressBackgroundTintList = ColorStateList.valueOf(0x6033575C)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val settings = SettingsManager(this)
        renderer = DepthRenderer(assets, settings.reducedMotion, settings.batterySaver) { run ->
            val value = run.distance.toInt()
            // Values are copied here, before posting, so the UI code never reads run fields
            // itself; course is true once distance reaches 360.
            val lives = run.lives; val complete = run.finished; val collected = run.cleared; val course = value >= 360
            val hitPulse = run.hitPulse > 0f; val clearPulse = run.clearPulse > 0f
            val nearby = run.upcoming()
            // A hazard kind is warned only when it arrives within 0 to 1.8 seconds: an arrival of
            // 1.2 s yields its kind, while 2.5 s yields -1.
            val warnedKind = if (nearby != null && run.arrivalSeconds(nearby) in 0f..1.8f) nearby.kind else -1
            runOnUiThread {
                // The posted update can land after finish() has been called, so it is dropped at
                // that point.
                if (isFinishing) return@runOnUiThread
                done = complete; progress.progress = value
                status.text = if (complete) {
                    if (course) copy("המסלול הושלם!", "Course complete!") else copy("עברנו $collected מכשולים", "$collected obstacles cleared")
                } else copy("♥ $lives  ·  $value / 360 מטר", "♥ $lives  ·  $value / 360 m")
                // Branch order sets priority: completion, then pause, then hazard warnings, then
                // hit and clear pulses, then the course section; with no warning or pulse, a value
                // of 150 shows "Toward the falls".
                hint.text = when {
                    complete && course -> copy("כל הכבוד! אפשר לצאת לריצה נוספת", "Well done! Ready for another run?")
                    complete -> copy("לחצו שוב כדי להתחיל מחדש", "Tap Retry to start again")
                    paused && started -> copy("המשחק מושהה — לחצו להמשיך", "Paused — tap Resume")
                    paused -> copy("קפצו מעל המכשולים, התכופפו מתחת לרחפן", "Jump over obstacles; duck under drones")
                    // hazard kind 2 is passed by ducking, every other kind by jumping
                    warnedKind == 2 -> copy("↓ החזיקו להתכופפות", "↓ Hold to duck")
                    warnedKind >= 0 -> copy("↑ התכוננו לקפיצה", "↑ Get ready to jump")
                    hitPulse -> copy("ממשיכים! נשארו $lives לבבות", "Keep going! $lives hearts left")
                    clearPulse -> copy("✓ עברנו!", "✓ Cleared!")
                    value < 120 -> copy("גשר הגן", "Garden bridge")
                    value < 240 -> copy("בדרך למפלים", "Toward the falls")
                    else -> copy("עוד קצת לשער הסיום", "Almost at the finish")
                }
                // Warning colours apply only while unpaused; otherwise the text is white.
                hint.setTextColor(if (warnedKind == 2 && !paused) 0xFF9BEEE5.toInt() else if (warnedKind >= 0 && !paused) 0xFFFFD57C.toInt() else Color.WHITE)
                // With previousLives 3 and lives 2, the device vibrates once before previousLives
                // becomes 2.
                if (lives < previousLives && settings.hapticEnabled) status.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                previousLives = lives; syncControls()
            }
        }
        surface = GLSurfaceView(this).apply {
            // Requests 8-bit RGB with no alpha, a 16-bit depth buffer and no stencil.
            setEGLContextClientVersion(2); setEGLConfigChooser(8, 8, 8, 0, 16, 0)
            preserveEGLContextOnPause = true; setRenderer(renderer)
        }
        root.addView(surface)
        val screenDp = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
        // Width is screenDp - 240 clamped to 160..290: 411 dp gives 171, 600 dp caps at 290, and
        // 360 dp rises to 160.
        val statusWidth = (screenDp - 240).coerceAtMost(290).coerceAtLeast(160)
        root.addView(status, FrameLayout.LayoutParams(dp(statusWidth), dp(48), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = dp(12) })
        root.addView(progress, FrameLayout.LayoutParams(dp(statusWidth - 24), dp(5), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = dp(55) })
        root.addView(button(copy("חזרה", "Back")) { finish() }, FrameLayout.LayoutParams(dp(88), dp(48), Gravity.LEFT or Gravity.TOP).apply { leftMargin = dp(20); topMargin = dp(12) })
        pause = button(copy("מתחילים", "Start")) { togglePlayPause() }
        root.addView(pause, FrameLayout.LayoutParams(dp(96), dp(48), Gravity.RIGHT or Gravity.TOP).apply { rightMargin = dp(20); topMargin = dp(12) })
        // The click action is empty; the jump itself goes through DepthControls.jump, whose
        // callback queues run.jump() on the GL thread.
        jump = button(copy("קפיצה ↑", "Jump ↑")) { }
        DepthControls.jump(jump, settings.hapticEnabled) { surface.queueEvent { renderer.run.jump() } }
        root.addView(jump, FrameLayout.LayoutParams(dp(144), dp(64), Gravity.BOTTOM or Gravity.RIGHT).apply { rightMargin = dp(24); bottomMargin = dp(16) })
        duck = button(copy("התכופפות ↓", "Duck ↓")) { }.apply {
            contentDescription = copy("החזיקו להתכופפות. בקורא מסך לחצו להפעלה ולביטול.", "Hold to duck. With a screen reader, click to toggle.")
        }
        // Duck state is written to the run only on the GL thread through queueEvent.
        releaseDuck = DepthControls.duck(duck, settings.hapticEnabled) { active -> surface.queueEvent { renderer.run.duck = active } }
        root.addView(duck, FrameLayout.LayoutParams(dp(164), dp(64), Gravity.BOTTOM or Gravity.LEFT).apply { leftMargin = dp(24); bottomMargin = dp(16) })
        // The hint is capped at 390 dp and keeps a 24 dp margin on each side of narrower screens.
        root.addView(hint, FrameLayout.LayoutParams(dp(minOf(390, screenDp - 48)), dp(44), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = dp(68) })
        setContentView(root)
        // Keeps the run paused until the first tap on Start.
        surface.queueEvent { renderer.run.paused = true }
        syncControls(); status.text = copy("מסלול תלת\u05beממד", "3D course")
    }

    override fun onPause() {
        if (::surface.isInitialized) {
            releaseDuck?.invoke()
            // The pause is queued before surface.onPause(), and the UI flag is forced true, so
            // resuming needs a tap on Resume.
            surface.queueEvent { renderer.run.paused = true }
            surface.onPause()
            paused = true
            syncControls()
        }
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // After resuming the surface, the renderer clock is reset on the GL thread; paused stays
        // true from onPause.
        if (::surface.isInitialized) { surface.onResume(); surface.queueEvent { renderer.resetClock() }; syncControls() }
    }

    private fun togglePlayPause() {
        // After a finished run, one tap resets the run and pose and starts playing right away with
        // 3 hearts.
        if (done) {
            surface.queueEvent { renderer.run.reset(); renderer.pose.reset() }
            done = false; paused = false; previousLives = 3
        } else {
            paused = !paused
            // Copied to a local so the queued lambda uses the value from this click, not a field
            // read later on the GL thread.
            val shouldPause = paused
            surface.queueEvent { renderer.run.paused = shouldPause }
        }
        started = true; releaseDuck?.invoke(); syncControls()
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text; textSize = 18f; isAllCaps = false; setTextColor(Color.WHITE)
        // States are matched in order, so the empty state set must come last as the fallback.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), panel(0xFF36828C.toInt()))
            addState(intArrayOf(android.R.attr.state_selected), panel(0xFF327C70.toInt()))
            addState(intArrayOf(), panel(0xED185966.toInt()))
        }
        setOnClickListener { action() }
    }
    private fun syncControls() {
        // Returns early when the buttons have not been built yet.
        if (!::jump.isInitialized) return
        // Jump and duck are usable only after Start, while unpaused and before the run finishes.
        val active = started && !paused && !done
        jump.isEnabled = active; duck.isEnabled = active
        jump.alpha = if (active) 1f else 0.5f; duck.alpha = if (active) 1f else 0.5f
        // The label follows the same priority: Retry when done, Start before the first tap, then
        // Resume or Pause.
        pause.text = when { done -> copy("שוב", "Retry"); !started -> copy("מתחילים", "Start"); paused -> copy("להמשיך", "Resume"); else -> copy("השהיה", "Pause") }
    }
    /**
     * Chooses the Hebrew text whenever L10n reports a right-to-left locale.
     */
    private fun copy(hebrew: String, english: String) = if (isRtl()) hebrew else english
    private fun isRtl() = L10n.isRtl()
    /**
     * Truncates: 12 dp at density 2.75 is 33 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun panel(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(16).toFloat() }
}
