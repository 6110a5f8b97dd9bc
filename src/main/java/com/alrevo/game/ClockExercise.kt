package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Random
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Analog clock widget. In interactive mode the player sets the hour hand by
 * dragging it; otherwise the hands show the answer hour.
 */
class ClockExercise {
    var answerHour = 3        // 1..12
        private set
    var setHour = 3           // 1..12 — the interactive hour hand position
        private set
    var minutes = 0           // whole hours only
        private set

    var interactive = false   // interactive mode makes the hour hand draggable
        private set

    /**
     * -1 matches no hour, so the first randomize never shifts its pick.
     */
    private var lastHour = -1
    private val rnd = Random()

    // Parked hand start: opposite the target hour, so the player has to drag the hand.
    private fun parkedStart(target: Int): Int = (target + 5) % 12 + 1

    /**
     * Paints are built once. Widths and text size are set in draw because they scale with r.
     */
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x50000000 }
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFF6E0.toInt() }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFFD700.toInt() }
    private val rimInnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF8D5A00.toInt() }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFF3A3A6E.toInt() }
    private val numeralPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL); color = 0xFF283350.toInt() }
    private val hourHandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFF283350.toInt() }
    private val minuteHandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFF5C6BC0.toInt() }
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD700.toInt() }
    private val pinDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF283350.toInt() }
    private val setHandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFFFFD700.toInt() }
    private val setHandCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFF8D5A00.toInt() }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD700.toInt() }
    private val knobRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF8D5A00.toInt() }

    fun setInteractive(enabled: Boolean) {
        interactive = enabled
        // The parked start is six hours from the target: 3 gives (3+5)%12+1 = 9, 12 gives 6, and 6
        // gives 12. The result is always in 1..12.
        setHour = if (enabled) parkedStart(answerHour) else answerHour
    }

    fun randomize(allowHalf: Boolean) {
        var h = rnd.nextInt(12) + 1
        // A repeat of the last hour moves one hour on, and 12 wraps to 1.
        if (h == lastHour) h = h % 12 + 1
        lastHour = h
        answerHour = h
        minutes = 0
        setHour = if (interactive) parkedStart(h) else h
    }

    /**
     * Outside interactive mode setHour always equals answerHour, so this is true.
     */
    val isCorrect: Boolean get() = setHour == answerHour

    /** Handle a hand drag in interactive mode. Returns false when not interactive or
     * when the point is too far from the hub to be a hand-grab. */
    fun handleDrag(x: Float, y: Float, cx: Float, cy: Float, r: Float): Boolean {
        if (!interactive) return false
        val dx = x - cx
        val dy = y - cy
        val dist = kotlin.math.sqrt(dx * dx + dy * dy)
        // Points beyond 1.25 r are not hand grabs, and false reports the touch as unhandled.
        if (dist > r * 1.25f) return false
        // Near the hub the angle is unstable, so the touch is consumed but the hand stays put.
        if (dist < r * 0.06f) return true // on the hub: ignore, don't snap
        // With screen y pointing down, atan2 gives 0° at 3 o'clock and grows clockwise. Adding 90
        // puts 12 o'clock at 0, giving a range of (-90, 270].
        var angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 90f
        if (angle < 0) angle += 360f
        // This picks the nearest hour: 100° gives 3.33 and so 3, while 350° gives 11.67, rounds to
        // 12, and % 12 makes it 0.
        val hour = (Math.round(angle / 30f)) % 12
        // 0 stands for 12, so setHour stays in 1..12.
        setHour = if (hour == 0) 12 else hour
        return true
    }

    /** Draw the clock face at (cx, cy) with the given radius. */
    fun draw(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Drop shadow + face
        canvas.drawCircle(cx + r * 0.045f, cy + r * 0.075f, r, shadowPaint)
        canvas.drawCircle(cx, cy, r, facePaint)
        rimPaint.strokeWidth = r * 0.1f
        canvas.drawCircle(cx, cy, r - r * 0.05f, rimPaint)
        rimInnerPaint.strokeWidth = r * 0.02f
        canvas.drawCircle(cx, cy, r - r * 0.105f, rimInnerPaint)

        // 12 hour ticks; every third one is longer/bolder
        for (i in 0 until 12) {
            // Subtracting 90° puts tick 0 at the top (12 o'clock).
            val ang = Math.toRadians((i * 30.0) - 90.0)
            val c = cos(ang).toFloat()
            val s = sin(ang).toFloat()
            // The ticks at 12, 3, 6 and 9 start further in and are thicker.
            val major = i % 3 == 0
            val r1 = if (major) r * 0.74f else r * 0.79f
            tickPaint.strokeWidth = if (major) r * 0.045f else r * 0.025f
            canvas.drawLine(cx + c * r1, cy + s * r1, cx + c * r * 0.86f, cy + s * r * 0.86f, tickPaint)
        }
        // Numerals 12, 3, 6, 9
        numeralPaint.textSize = r * 0.26f
        val numerals = arrayOf("12", "3", "6", "9")
        val nr = r * 0.585f
        val nxOff = floatArrayOf(0f, 1f, 0f, -1f)
        val nyOff = floatArrayOf(-1f, 0f, 1f, 0f)
        for (i in numerals.indices) {
            // Moving the baseline down by 0.36 of the text size roughly centers each numeral on
            // its point.
            canvas.drawText(numerals[i], cx + nxOff[i] * nr, cy + nyOff[i] * nr + numeralPaint.textSize * 0.36f, numeralPaint)
        }

        // Hands: minutes always to 12, hour from the answer or the player's setting
        val displayHour = if (interactive) setHour else answerHour
        // % 12 draws 12 at the top, and 3 gives 0°, pointing right. minutes is always 0, so the
        // fraction adds nothing.
        val hourAngle = Math.toRadians(((displayHour % 12) + minutes / 60.0) * 30.0 - 90.0)
        val minAngle = Math.toRadians(minutes * 6.0 - 90.0)

        minuteHandPaint.strokeWidth = r * 0.055f
        canvas.drawLine(
            cx - cos(minAngle).toFloat() * r * 0.12f, cy - sin(minAngle).toFloat() * r * 0.12f,
            cx + cos(minAngle).toFloat() * r * 0.68f, cy + sin(minAngle).toFloat() * r * 0.68f, minuteHandPaint
        )

        val hourTipX = cx + cos(hourAngle).toFloat() * r * 0.46f
        val hourTipY = cy + sin(hourAngle).toFloat() * r * 0.46f
        // Both knob circles take their radius from rimPaint.strokeWidth (r * 0.1), so they depend
        // on the rim width set earlier in draw.
        if (interactive) {
            setHandPaint.strokeWidth = r * 0.125f
            val tailX = cx - cos(hourAngle).toFloat() * r * 0.1f
            val tailY = cy - sin(hourAngle).toFloat() * r * 0.1f
            canvas.drawLine(tailX, tailY, hourTipX, hourTipY, setHandPaint)
            setHandCorePaint.strokeWidth = r * 0.045f
            // The thinner core is drawn over the wide gold stroke, which leaves a gold outline.
            // Drawing them in reverse order would hide the core.
            canvas.drawLine(tailX, tailY, hourTipX, hourTipY, setHandCorePaint)
            // Grab knob at the tip signals the hand is draggable
            canvas.drawCircle(hourTipX, hourTipY, rimPaint.strokeWidth, knobPaint)
            knobRimPaint.strokeWidth = r * 0.02f
            canvas.drawCircle(hourTipX, hourTipY, rimPaint.strokeWidth, knobRimPaint)
        } else {
            hourHandPaint.strokeWidth = r * 0.105f
            canvas.drawLine(
                cx - cos(hourAngle).toFloat() * r * 0.1f, cy - sin(hourAngle).toFloat() * r * 0.1f,
                hourTipX, hourTipY, hourHandPaint
            )
        }

        // Center pin
        canvas.drawCircle(cx, cy, r * 0.085f, pinPaint)
        canvas.drawCircle(cx, cy, r * 0.038f, pinDotPaint)
    }
}
