/*
 * Tests the depth-run mode in three parts: the shipped mesh pack against the set of meshes the
 * renderer draws, the DepthRun simulation stepped directly at 1/60 s, and DepthRunActivity's
 * buttons. The simulation tests call update in fixed steps with scripted jumps and ducks, so their
 * outcome does not depend on real time. The activity test presses buttons through the view tree,
 * then waits for the GL surface's event queue to drain before it reads the run's state.
 */
package com.alrevo.game

import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class DepthRunTest {
    @Test
    fun shippedPackHoldsEveryMeshTheRendererDraws() {
        val pack = GardenMeshPack(RuntimeEnvironment.getApplication().assets)
        val drawn = setOf("arch", "boot", "crate", "cube", "drone", "eyes", "fern", "forearm", "head", "lantern",
            "rock", "scarf", "shin", "sphere", "thigh", "torso", "tree", "upper_arm", "wheel")
        // Set equality, so a mesh added to or dropped from the pack without updating this list
        // fails the test.
        assertEquals(drawn, pack.meshes.keys)
        // Each mesh's vertex count must be a multiple of three.
        assertTrue(drawn.all { pack[it].vertices % 3 == 0 })
    }

    /** Runs to the first hazard (a low crate, spawned at 1.2 s), jumping at [jumpAt] seconds when given. */
    private fun firstHazard(jumpAt: Float?): DepthRun {
        val run = DepthRun()
        // 300 steps of 1/60 s simulate five seconds. The jump comes at step jumpAt × 60,
        // truncated; for 3.5 s that is step 210, before that step's update.
        repeat(300) { i ->
            if (jumpAt != null && i == (jumpAt * 60).toInt()) run.jump()
            run.update(1 / 60f)
        }
        return run
    }

    @Test
    fun aJumpClearsTheLowHazardAndAHitCostsALife() {
        val jumped = firstHazard(jumpAt = 3.5f)
        // The jump keeps all three lives and clears one hazard; the hit costs one life (3 to 2),
        // clears nothing, and does not finish the run.
        assertEquals(3, jumped.lives)
        assertEquals(1, jumped.cleared)

        val hit = firstHazard(jumpAt = null)
        assertEquals(2, hit.lives)
        assertEquals(0, hit.cleared)
        assertFalse(hit.finished)
    }

    @Test
    fun reachingTheEndCompletesTheCourse() {
        val run = DepthRun()
        // A simple autopilot: for a kind-2 hazard it ducks during the last 0.3 s; for any other
        // kind it jumps while arrival is 0.2 to 0.4 s away.
        while (!run.finished) {
            val next = run.upcoming()
            val eta = next?.let(run::arrivalSeconds) ?: 9f
            run.duck = next?.kind == 2 && eta < 0.3f
            if (next != null && next.kind != 2 && eta in 0.2f..0.4f) run.jump()
            run.update(1 / 60f)
        }
        // The course ends at exactly 360 with all three lives.
        assertEquals(360f, run.distance)
        assertEquals(3, run.lives)
        assertTrue(run.cleared >= 15)
        // A further one-second update after finishing leaves the distance at 360, so a finished
        // run no longer advances.
        run.update(1f)
        assertEquals(360f, run.distance)
    }

    @Test
    fun theActivityControlsDriveTheRun() {
        // setup() takes the activity through create, start and resume, so the surface and buttons
        // exist.
        val activity = Robolectric.buildActivity(DepthRunActivity::class.java).setup().get()
        // The layout is found by position: the content view's first child holds the GL surface
        // first, and the buttons are keyed by their text.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val surface = root.getChildAt(0) as GLSurfaceView
        val buttons = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().associateBy { it.text.toString() }
        // renderer is private; reflection reads it to reach the DepthRun the activity drives.
        val run = ReflectionHelpers.getField<DepthRenderer>(activity, "renderer").run
        // Queued events run in order on the GL thread; a latch at the end of the queue waits for them.
        fun glIdle() = CountDownLatch(1).also { l -> surface.queueEvent { l.countDown() } }.let { assertTrue(it.await(5, TimeUnit.SECONDS)) }
        // Builds a raw touch event at (10, 10) and dispatches it, so press and release are tested
        // apart from clicks.
        fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))

        glIdle()
        // The run starts paused, and Jump stays disabled until Start is pressed.
        assertTrue(run.paused)
        val jump = buttons.getValue("Jump ↑"); val duck = buttons.getValue("Duck ↓"); val pause = buttons.getValue("Start")
        assertFalse(jump.isEnabled)

        pause.performClick(); glIdle()
        assertFalse(run.paused)
        assertEquals("Pause", pause.text)
        assertTrue(jump.isEnabled)

        // Velocity is upward as soon as the queued press has run; the release is not waited for,
        // since nothing is read after it.
        touch(jump, MotionEvent.ACTION_DOWN); glIdle()
        assertTrue(run.velocity > 0f)
        touch(jump, MotionEvent.ACTION_UP)

        // Duck holds while the button is down and ends on release.
        touch(duck, MotionEvent.ACTION_DOWN); glIdle()
        assertTrue(run.duck)
        touch(duck, MotionEvent.ACTION_UP); glIdle()
        assertFalse(run.duck)

        // A click also sets duck, and pausing then clears it, so ducking does not survive a pause.
        duck.performClick(); glIdle()
        assertTrue(run.duck)
        pause.performClick(); glIdle()
        assertTrue(run.paused)
        assertFalse(run.duck)
        assertEquals("Resume", pause.text)
        assertFalse(jump.isEnabled)
    }
}
