/*
 * Runs one timed math exercise: start resets the state, generate fills the question and answer
 * from MathTopics, and learningTrace records the attempt from start to submit or timeout. update
 * counts the 30-second limit down, beeps during the last five seconds and calls onSolved after the
 * success flash or onFailed when time runs out. handleTouch sends taps to the explanation's back
 * button, the choice buttons, the keypad or the clock, and submit grades the input. draw has two
 * layouts, the ScreenUi phone layout and a full-screen glass panel, and each one places the same
 * hit rects that handleTouch reads, so a tap can only hit them after a draw. Paints, rects and
 * unit gradients are shared and reused through the single matrix mtx.
 */
package com.alrevo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Random
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sin

/**
 * screenWidth and screenHeight size the full-screen layout, and handleTouch uses them to find the
 * clock when phoneLayout is false.
 */
class MathChallenge(private val screenWidth: Float, private val screenHeight: Float) {

    /* ---------- preguntas por tema ---------- */

    private val clock = ClockExercise()
    /**
     * clockMode and choiceMode never hold together, because generate clears both and then sets at
     * most one.
     */
    private var clockMode = false
    private var question = ""
    /**
     * In choice mode this is the index of the correct option in choices, not its value, and submit
     * compares it with the tapped index.
     */
    private var answer = 0
    /**
     * start and generate clamp it to 0..7, so 9 behaves as 7; solutionText maps the same indices
     * to hint keys.
     */
    var topic = 6                             // índice de tema del siguiente generate()
    private var choices = listOf<String>()    // opciones del modo de elección
    private var choiceMode = false
    /**
     * These rects are filled only by drawPhone or draw, so choice taps can't register before the
     * first frame.
     */
    private val choiceRects = Array(3) { RectF() }

    /* ---------- tiempo ---------- */

    private var timeLeft = TIME_LIMIT
    /**
     * Remembers the last second that beeped, so each second from 5 to 1 beeps once and not on
     * every frame.
     */
    private var lastTickSecond = -1

    /* ---------- entrada ---------- */

    private var input = ""
    var difficulty = 0                         // 0..2
        private set
    private var ageGroup = 2                   // 0..3
    /**
     * Both flashes are in seconds: submit sets 0.6 for a wrong answer and 0.9 for a right one, and
     * update counts them down.
     */
    private var wrongFlash = 0f                // destello rojo de error
    private var solvedFlash = 0f               // destello verde de acierto
    private val scale = GameConstants.scaleFactor
    private var animTime = 0f
    // Teclado numérico: 1-9, borrar, 0 y enviar.
    private val keyRects = Array(12) { RectF() }
    /**
     * Index 9 is backspace and index 11 is submit; handleTouch acts by label, and drawPhone
     * announces those two indices.
     */
    private val keyLabels = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232b", "0", "\u2713")
    /**
     * The key highlight lasts PRESS_TIME after a tap, after which update resets the index to -1.
     */
    private var pressedKeyIndex = -1
    private var pressTimer = 0f

    /* ---------- reutilizables ---------- */

    private val overlayPaint = Paint().apply { color = 0xE0101028.toInt() }
    private val questionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val inputPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val diffPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /* ---------- Pinturas y gradientes compartidos: pozo de respuesta y reloj toroidal.
       Los gradientes son unitarios y se ajustan con una matriz al dibujar. ---------- */

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val timerArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val timerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val timerArcRect = RectF()
    private val inputRect = RectF()
    private val panelRect = RectF()
    private val tmpRect = RectF()
    private val mtx = Matrix()

    /**
     * Every gradient spans 0..1 and is stretched onto its target by mapV or mapRadial just before
     * it is drawn.
     */
    private val wellBody = LinearGradient(0f, 0f, 0f, 1f,
        0xFF0D0D22.toInt(), 0xFF2A2A55.toInt(), Shader.TileMode.CLAMP) // sombra superior resuelta con capa aparte

    private val wellTopShadow = LinearGradient(0f, 0f, 0f, 1f, intArrayOf(
        0xB4000000.toInt(), 0x40000000, 0x00000000), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
    private val wellBottomLight = LinearGradient(0f, 0f, 0f, 1f, intArrayOf(
        0x00FFFFFF, 0x1AFFFFFF, 0x3CFFFFFF), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
    private val wellBevel = LinearGradient(0f, 0f, 1f, 1f, intArrayOf(
        0x9E000000.toInt(), 0x1E000000, 0x00FFFFFF, 0x5AFFFFFF), floatArrayOf(0f, 0.35f, 0.58f, 1f),
        Shader.TileMode.CLAMP)
    private val wellSheen = LinearGradient(0f, 0f, 1f, 0f, intArrayOf(
        0x00FFFFFF, 0x3CFFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    private val torusWall = LinearGradient(0f, 0f, 0f, 1f, 0xFF4A4A82.toInt(), 0xFF1C1C3A.toInt(), Shader.TileMode.CLAMP)
    private val redEdge = RadialGradient(0f, 0f, 1f, intArrayOf(
        0x00FF1A1A, 0x00FF1A1A, 0x4DFF1A1A, 0xB8FF2020.toInt()), floatArrayOf(0f, 0.42f, 0.78f, 1f),
        Shader.TileMode.CLAMP)

    /* ---------- Layout vertical del celular ----------
       El dibujo y el toque usan las mismas medidas. */
    private val phoneUi = ScreenUi(screenWidth, screenHeight); var phoneLayout = true
    /**
     * While the explanation is open, update returns early, so the timer and the flashes stop, and
     * any touch can only close it.
     */
    private val explanationBack = RectF(); private var explanationOpen = false
    fun solutionText(): String {
        // In choice mode the option text is shown; if answer is out of range the bare number is
        // used instead.
        val visibleAnswer = if (choiceMode) choices.getOrNull(answer) ?: answer.toString() else answer.toString()
        // Topic 6 and any index outside the listed ones use the general hint.
        val hint = when(topic){
            0->"hint_add"; 1->"hint_mult"; 2->"hint_div"
            3->"hint_fraction"; 4->"hint_sequence"; 5->"hint_clock"
            7->"hint_reading"; else->"hint_general"
        }
        return String.format(UxText.t("answer"), visibleAnswer)+"\n\n"+UxText.t(hint)
    }

    /**
     * Sizes are in ScreenUi units: a right column 216 wide plus an 18 margin holds the keypad or
     * the choices, and the question, counters and clock use the width to its left.
     */
    private fun drawPhone(c: Canvas){
        val p=phoneUi
        if(explanationOpen){
            p.header(c,UxText.t("solution"))
            p.text(c,question,p.rect(24f,62f,p.w-48f,72f),25f,center = true)
            p.text(c,solutionText(),p.rect(30f,142f,p.w-60f,142f),20f,center = true,lines = 5)
            // The back button rect is set only here, so handleTouch can close the explanation only
            // after this screen has been drawn.
            p.set(explanationBack,p.w/2-150f,306f,300f,44f); p.button(c,explanationBack,UxText.t("retry")); return
        }
        p.header(c,titleOverride ?: L10n.t("math_title"))
        // With p.w of 640, centerWidth is 406 and textWidth is 364.
        val centerWidth=p.w-216f-18f
        val textWidth=centerWidth-42f
        p.text(c,question,p.rect(24f,80f,textWidth,100f),27f,bold = true,center = true,lines = 3)
        drawCounters(c,centerWidth)
        if(clockMode){
            // clock.draw gets values already multiplied by p.unit, while the p helpers get
            // unscaled values; handleTouch passes the same scaled centre to handleDrag.
            clock.draw(c,p.unit*(0.5f*centerWidth),230f*p.unit,54f*p.unit)
        } else if(!choiceMode) {
            p.panel(c,p.rect(24f,194f,textWidth,62f))
            p.text(c,if(solvedFlash>0) "$answer \u2713" else input.ifEmpty{"\u2026"},p.rect(30f,198f,centerWidth-54f,54f),28f,center = true)
        }
        p.text(c,String.format(L10n.t("ui_seconds"),timeLeft.toInt().coerceAtLeast(0)),p.rect(24f,if(clockMode) 281f else 264f,textWidth,30f),16f,0xFFCED8E7.toInt(),center = true)
        // The three choices stack at y 88, 152 and 216, each 56 high, and the correct one is
        // highlighted during the success flash.
        if(choiceMode) repeat(choices.size){i->
            p.set(choiceRects[i],centerWidth,88f+i*64f,216f,56f); p.button(c,choiceRects[i],choices[i],solvedFlash>0&&i==answer)
        } else repeat(keyRects.size){i->
            val column=i%3;val row=i/3;val x=centerWidth+column*74f;val y=84f+row*52f
            p.set(keyRects[i],x,y,68f,46f);p.button(c,keyRects[i],keyLabels[i],pressedKeyIndex==i)
            if(i==9||i==11)MenuSemantics.add(UxText.t(if(i==9)"key_delete"else"key_submit"),keyRects[i],true)
        }
    }
    /** Reloj toroide 3D: canal oscuro con paredes en relieve, disco central mate
     *  y el tiempo que aún queda dibujado como arco de luz. */
    private fun drawTimerTorus(c: Canvas, cx: Float, cy: Float, r: Float){
        // The progress fraction sets the arc sweep: 12 s left gives 0.4, which is a 144° arc.
        val tube = r * 0.24f; val progress = (timeLeft / TIME_LIMIT).coerceIn(0f, 1f)
        val urgent = timeLeft <= 5f
        // The colour is green above 15 s, amber above 7 s and red from 7 s down; the pulse starts
        // at 5 s.
        val ink = if(timeLeft > 15f) 0xFF4CAF50.toInt()
            else if(timeLeft > 7f) 0xFFFFC107.toInt() else 0xFFFF5252.toInt()

        // Sombra suave bajo el reloj.
        timerArcRect.set(cx - r, cy - r, cx + r, cy + r)
        Render3D.softShadowEllipse(c,cx,cy+r*0.16f,r*1.15f,r*1.10f,95)

        // Canal oscuro y pared del anillo.
        strokePaint.shader = null; strokePaint.color = 0xFF12122A.toInt()
        // A dark ring 1.55 tubes wide is drawn first, and the gradient wall one tube wide goes on
        // top, so a dark rim shows on both sides.
        strokePaint.strokeWidth = tube * 1.55f; c.drawCircle(cx,cy,r,strokePaint)
        mapV(torusWall, timerArcRect); strokePaint.shader = torusWall; strokePaint.alpha = 255
        strokePaint.strokeWidth = tube; c.drawCircle(cx,cy,r,strokePaint)
        // Bisel superior/inferior del canal para remarcar su profundidad.
        strokePaint.shader = null; strokePaint.color = 0x66FFFFFF
        // A light arc outside the ring, from 195° to 300°, and a dark arc inside, from 15° to
        // 165°, fake light coming from the top left.
        strokePaint.strokeWidth = tube * 0.30f; tmpRect.set(timerArcRect); tmpRect.inset(-tube*0.30f,-tube*0.30f)
        c.drawArc(tmpRect,195f,105f,false,strokePaint)
        strokePaint.color = 0x73000000; strokePaint.strokeWidth = tube * 0.34f
        tmpRect.set(timerArcRect); tmpRect.inset(tube*0.42f,tube*0.42f); c.drawArc(tmpRect,15f,150f,false,strokePaint)

        // Velo urgente: brillo pulsante sobre toda la fracción restante.
        if(urgent){
            // The alpha swings between 0 and 70 at 10 rad/s, a cycle of about 0.63 s.
            val alpha=(sin(animTime * 10f) * 0.5f + 0.5f) * 70f
            strokePaint.color = Render3D.withAlpha(ink, alpha.toInt()); strokePaint.strokeWidth = tube * 2.30f
            timerArcPaint.strokeCap = Paint.Cap.ROUND; strokePaint.strokeCap = Paint.Cap.ROUND
            // Sweeps start at -90°, which is 12 o'clock, and run clockwise over the time still
            // left.
            c.drawArc(timerArcRect, -90f, progress * 360f, false, strokePaint)
            strokePaint.strokeCap = Paint.Cap.BUTT
        }

        // Arco de progreso y un filo interior más oscuro del mismo color.
        timerArcPaint.shader = null; timerArcPaint.color = ink; timerArcPaint.strokeWidth = tube
        c.drawArc(timerArcRect, -90f, progress * 360f, false, timerArcPaint)
        timerArcPaint.color = Render3D.withAlpha(Render3D.shade(ink,0.75f),190)
        timerArcPaint.strokeWidth = tube * 0.26f; tmpRect.set(timerArcRect)
        tmpRect.inset(tube*0.26f,tube*0.26f); c.drawArc(tmpRect,-90f,progress * 360f,false,timerArcPaint)

        // Disco central con reflejo y los segundos restantes.
        fillPaint.shader = null; fillPaint.color = 0xFF1A1A38.toInt()
        // The disc covers the inner part of the ring, leaving about 0.38 tube of the arc visible
        // around it.
        val discRadius = r-tube*0.62f
        c.drawCircle(cx,cy,discRadius,fillPaint)
        strokePaint.color=0x40FFFFFF; strokePaint.strokeWidth=max(1f,r*0.02f)
        c.drawArc(cx-discRadius,cy-discRadius,cx+discRadius,cy+discRadius,190f,115f,false,strokePaint)
        // ceil makes 0.2 s still read 1, and the clamp keeps negative time from showing.
        val currentSecond = ceil(timeLeft).toInt().coerceAtLeast(0)
        val textScale = if(urgent) 1f + sin(animTime * 10f) * 0.08f else 1f
        // The number is drawn twice, first in translucent black 0.05r lower as a shadow, then in
        // the status colour.
        timerTextPaint.textSize = r * 0.85f * textScale; timerTextPaint.color = 0x88000000.toInt()
        val textY=cy+r*0.30f
        c.drawText(currentSecond.toString(), cx, textY + r * 0.05f, timerTextPaint)
        timerTextPaint.color = ink; c.drawText(currentSecond.toString(), cx, textY, timerTextPaint)
    }

    // Pozo de respuesta: gradiente interno + contorno.
    // El fade vive en gradientes independientes, no en alpha del Paint compartido.
    private fun drawInsetWell(c: Canvas, r: RectF, rad: Float, accent: Int) {
        mapV(wellBody, r); fillPaint.shader = wellBody; fillPaint.alpha = 255
        c.drawRoundRect(r, rad, rad, fillPaint); fillPaint.shader = null

        // Sombra superior y luz inferior que hunden la casilla.
        c.save(); c.clipRect(r.left,r.top,r.right,r.top+r.height()*0.50f)
        tmpRect.set(r.left,r.top,r.right,r.top+r.height()*0.50f); mapV(wellTopShadow,tmpRect)
        fillPaint.shader = wellTopShadow; c.drawRoundRect(r,rad,rad,fillPaint); fillPaint.shader = null; c.restore()
        c.save(); c.clipRect(r.left,r.bottom-r.height()*0.42f,r.right,r.bottom)
        tmpRect.set(r.left,r.bottom-r.height()*0.42f,r.right,r.bottom); mapV(wellBottomLight,tmpRect)
        fillPaint.shader = wellBottomLight; c.drawRoundRect(r,rad,rad,fillPaint); fillPaint.shader = null; c.restore()

        // Brillo que barre la mitad superior de izquierda a derecha.
        val phase = (animTime * 0.33f) % 1f
        val sheenW = r.width() * 0.55f; val sheenX = r.left - sheenW + (r.width() + sheenW*2f) * phase
        c.save(); c.clipRect(r.left,r.top,r.right,r.top+r.height()*0.58f)
        mtx.setScale(sheenW,1f); mtx.postTranslate(sheenX - sheenW*0.5f,0f); wellSheen.setLocalMatrix(mtx)
        fillPaint.shader = wellSheen; c.drawRoundRect(r,rad,rad,fillPaint); fillPaint.shader = null; c.restore()
        // Bisel diagonal: sombra arriba a la izquierda, luz abajo a la derecha.
        val stroke = max(1.5f, rad * 0.28f)
        tmpRect.set(r); tmpRect.inset(stroke*0.5f,stroke*0.5f); mapV(wellBevel,tmpRect)
        strokePaint.shader=wellBevel; strokePaint.alpha=255; strokePaint.strokeWidth=stroke
        c.drawRoundRect(tmpRect,rad,rad,strokePaint); strokePaint.shader=null

        // Aro del color de estado y contorno oscuro por fuera.
        strokePaint.color = accent; strokePaint.strokeWidth = 4f * scale
        c.drawRoundRect(r, rad, rad, strokePaint)
        strokePaint.color = 0x59000000; strokePaint.strokeWidth = 2f * scale
        // The dark outline is drawn 3 scaled px outside the accent ring, with its radius grown by
        // the same amount.
        tmpRect.set(r); tmpRect.inset(-3f*scale,-3f*scale)
        c.drawRoundRect(tmpRect,rad+3f*scale,rad+3f*scale,strokePaint)
    }
    /**
     * Matches only the exact "a + b = ?" or "a − b = ?" form, with an ASCII hyphen also accepted
     * as minus.
     */
    private val counterPattern = Regex("^(\\d+) ([+\u2212-]) (\\d+) = \\?$")
    /**
     * The parse is cached per question text, so the regex runs once per question and not on every
     * frame.
     */
    private var counterQuestion = ""; private var counterA = 0; private var counterB = 0; private var subtractCounters = false
    private val counterPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Fichas de apoyo para sumas y restas hasta 20 (grupos de edad 0 y 1); las restadas se tachan.
    private fun drawCounters(c: Canvas, centerWidth: Float) {
        // Only age groups 0 and 1 see the counters.
        if (ageGroup > 1) return
        if (counterQuestion != question) {
            counterQuestion = question; counterA = 0; counterB = 0
            val parts = counterPattern.matchEntire(question)
            if (parts != null) {
                val first = parts.groupValues[1].toIntOrNull() ?: 0; val second = parts.groupValues[3].toIntOrNull() ?: 0
                subtractCounters = parts.groupValues[2] != "+"
                // Questions outside these limits leave both counts at 0, so no counters are drawn;
                // "7 − 3 = ?" sets counterA 7 and counterB 3.
                if (first in 0..20 && second in 0..20 && if (subtractCounters) second <= first else first + second <= 20) { counterA=first; counterB=second }
            }
        }
        // With subtraction only the minuend is drawn; for 7 − 3, counters 4, 5 and 6 are greyed
        // and crossed out.
        val total = if (subtractCounters) counterA else counterA + counterB; val unit = phoneUi.unit
        repeat(total) { index ->
            val columns = minOf(total, 10); val column = index % 10; val row = index / 10
            // Rows hold up to 10 counters centred on centerWidth/2; with 13, both rows use the
            // 10-wide centring, so the second row of 3 starts at the left.
            val x = ((column - (columns - 1) / 2f) * 15f + centerWidth / 2f) * unit
            val y = (row * 12f + 174f) * unit
            val removed = subtractCounters && index >= counterA - counterB
            // Crossed-out counters are grey, the first operand is orange and the second operand
            // teal.
            counterPaint.color = if (removed) 0xFF7A8699.toInt() else if (index < counterA) 0xFFFFBA75.toInt() else 0xFF75E3D1.toInt()
            c.drawCircle(x,y,4f*unit,counterPaint)
            if (removed) { counterPaint.color=Color.WHITE; counterPaint.strokeWidth=unit; c.drawLine(x-4f*unit,y+4f*unit,x+4f*unit,y-4f*unit,counterPaint) }
        }
    }

    // Ajusta un gradiente unitario a una elipse o a un rectángulo.
    private fun mapRadial(s: Shader, cx: Float, cy: Float, rx: Float, ry: Float) {
        // The minimum radii keep the scale matrix from collapsing to zero on an empty ellipse.
        mtx.setScale(max(0.01f, rx), max(0.01f, ry)); mtx.postTranslate(cx, cy); s.setLocalMatrix(mtx)
    }
    private fun mapV(s: Shader, r: RectF) {
        // A width or height below 1 still maps to 1, so a zero-size rect doesn't collapse the
        // gradient.
        mtx.setScale(max(1f, r.width()), max(1f, r.height()))
        mtx.postTranslate(r.left, r.top); s.setLocalMatrix(mtx)
    }

    /**
     * One generator serves MathTopics.generate and the local question builders.
     */
    private val random = Random()

    fun currentQuestion() = question

    /**
     * start opens the trace, update advances it, submit records answers and a hint on a wrong run
     * answer, and timeout finishes it.
     */
    val learningTrace = LearningTrace()

    /** Se invoca con la dificultad cuando termina el destello de acierto. */
    var onSolved: ((Int) -> Unit)? = null
    /** Se invoca con la dificultad en cada respuesta incorrecta. */
    var onWrongAttempt: ((Int) -> Unit)? = null

    /** Se invoca cuando se agota el tiempo. */
    var onFailed: (() -> Unit)? = null
    /**
     * topic, titleOverride and rewardOverride must be set before this; generate has to run before
     * learningTrace.start, which needs the new question and choices.
     */
    fun start(level: Int, age: Int) {
        explanationOpen=false
        difficulty = level.coerceIn(0, 2)
        ageGroup = age.coerceIn(0, 3)
        input = ""
        timeLeft = TIME_LIMIT
        wrongFlash = 0f
        solvedFlash = 0f
        lastTickSecond = -1
        animTime = 0f
        pressedKeyIndex = -1
        pressTimer = 0f
        generate()
        val topicIndex = topic.coerceIn(0, 7)
        val source = if (titleOverride == null) "run" else "practice"
        val visibleAnswer = if (choiceMode) choices.getOrNull(answer) ?: answer.toString() else answer.toString()
        val answerType = if (choiceMode) "choice" else if (clockMode) "clock" else "integer"
        learningTrace.start(topicIndex, difficulty, source, question, visibleAnswer, answerType, if (choiceMode) choices else emptyList())
    }

    fun update(dt: Float, soundManager: SoundManager) {
        // During the success flash the timer and the trace stop, and onSolved fires on the frame
        // the flash crosses zero.
        if (explanationOpen) return; animTime += dt
        if (pressTimer > 0f) { pressTimer -= dt; if (pressTimer <= 0f) pressedKeyIndex = -1 }
        if (wrongFlash > 0f) wrongFlash -= dt
        if (solvedFlash > 0f) {
            solvedFlash -= dt
            if (solvedFlash <= 0f) onSolved?.invoke(difficulty)
            return
        }
        learningTrace.advance(dt)
        timeLeft -= dt
        // The beep covers ceil 5 down to 1, so 4.3 s gives 5; seconds 2 and 1 use the urgent beep.
        val currentSecond = ceil(timeLeft).toInt()
        if (currentSecond in 1..5 && currentSecond != lastTickSecond) {
            lastTickSecond = currentSecond
            soundManager.playCountdownBeep(currentSecond <= 2)
            soundManager.vibrate(20)
        }
        if (timeLeft <= 0f) {
            // The time is clamped to 0 before the trace finishes and onFailed runs.
            timeLeft = 0f
            learningTrace.finish("timeout")
            onFailed?.invoke()
        }
    }
    /** Procesa un toque; siempre lo consume. */
    fun handleTouch(x: Float, y: Float, soundManager: SoundManager): Boolean {
        // The checks run in order: explanation, then success flash, then choices, then keys, then
        // clock drag.
        if (explanationOpen) { if(explanationBack.contains(x,y)) explanationOpen=false; return true }
        if (solvedFlash > 0f) return true
        if (choiceMode) {
            repeat(choices.size) { i ->
                if (i < choiceRects.size && choiceRects[i].contains(x, y)) { input = i.toString(); submit(soundManager); return true }
            }
            return true
        } else repeat(keyRects.size) { i ->
            if (keyRects[i].contains(x, y)) {
                pressedKeyIndex = i; pressTimer = PRESS_TIME
                when (keyLabels[i]) {
                    "\u232b" -> if (input.isNotEmpty()) input = input.dropLast(1)
                    "\u2713" -> submit(soundManager)
                    else -> if (input.length < 3) input += keyLabels[i]
                }
                soundManager.playClick()
                return true
            }
        }
        // In clock mode the keypad is still shown and checked first, so only taps that miss every
        // key reach the clock, at the same centre and radius used to draw it.
        if(clockMode){ if(phoneLayout) clock.handleDrag(x,y,(phoneUi.w-234f)*.5f*phoneUi.unit,230f*phoneUi.unit,54f*phoneUi.unit) else clock.handleDrag(x,y,screenWidth*.19f,screenHeight*.42f,screenHeight*.17f); soundManager.playClick() }; return true
    }

    /* ---------- lógica ---------- */

    val secondsUsed: Float get() = TIME_LIMIT - timeLeft

    /**
     * a is in 2..maxSum-2, so maxSum must be at least 4; b is at most max(maxSum-a, 2), so with
     * maxSum 10 and a 9 the sum can reach 11.
     */
    private fun addWithin(maxSum: Int) {
        val a = random.nextInt(maxSum - 3) + 2
        val b = random.nextInt((maxSum - a).coerceAtLeast(2)) + 1
        question = "$a + $b = ?"
        answer = a + b
    }

    /**
     * a is in half..2·half-1 and b in 1..a-1, so the difference is always at least 1; max 20 gives
     * a in 10..19.
     */
    private fun subWithin(max: Int) {
        val half = max / 2
        val a = random.nextInt(half) + half
        val b = random.nextInt(a - 1) + 1
        question = "$a \u2212 $b = ?"
        answer = a - b
    }

    /**
     * Both factor ranges include their ends.
     */
    private fun mult(aMin: Int, aMax: Int, bMin: Int, bMax: Int) {
        val a = random.nextInt(aMax - aMin + 1) + aMin
        val b = random.nextInt(bMax - bMin + 1) + bMin
        question = "$a \u00d7 $b = ?"
        answer = a * b
    }

    /**
     * The dividend is built as divisor × quotient, so the division is exact; the quotient is in
     * 2..qMax.
     */
    private fun divExact(bMin: Int, bMax: Int, qMax: Int) {
        val divisor = random.nextInt(bMax - bMin + 1) + bMin
        val quotient = random.nextInt(qMax - 1) + 2
        question = "${divisor * quotient} \u00f7 $divisor = ?"
        answer = quotient
    }

    /**
     * part is in 2..9, so ⅓ with part 7 asks "⅓ × 21 = ?" and expects 7.
     */
    private fun fractionOf() {
        val (symbol, denominator) = listOf("\u00bd" to 2, "\u2153" to 3, "\u00bc" to 4).random()
        val part = random.nextInt(8) + 2
        question = "$symbol \u00d7 ${denominator * part} = ?"
        answer = part
    }

    /**
     * step is in 2..stepMax and the first term in 1..6; step 3 and first 2 give "2, 5, 8, ?" with
     * answer 11.
     */
    private fun sequence(stepMax: Int) {
        val step = random.nextInt(stepMax - 1) + 2
        val first = random.nextInt(6) + 1
        question = (0 until 3).map { it * step + first }.joinToString(", ") + ", ?"
        answer = step * 3 + first
    }

    private fun submit(soundManager: SoundManager) {
        val correct: Boolean
        if (clockMode) {
            // An empty input in clock mode is graded by the clock hands, while typed digits are
            // compared with the answer hour.
            correct = if (input.isEmpty()) clock.isCorrect else input.toIntOrNull() == answer
        } else {
            // Outside clock mode an empty submit does nothing and isn't recorded.
            if (input.isEmpty()) return
            correct = input.toIntOrNull() == answer
        }
        // The trace gets the option text, the hour set on the clock, or the raw input.
        val visibleAnswer = if (choiceMode) choices.getOrNull(input.toIntOrNull() ?: -1) ?: input else if (clockMode && input.isEmpty()) clock.setHour.toString() else input
        learningTrace.submit(visibleAnswer, correct)
        if (correct) {
            // The 0.9 s success flash freezes the timer; onSolved is called later from update.
            solvedFlash = 0.9f; soundManager.playChestBonus(); soundManager.vibrate(60)
        } else {
            wrongFlash = 0.6f; input = ""
            // A wrong answer opens the explanation only in a run, where titleOverride is null; in
            // practice the player just tries again.
            if(titleOverride == null){ explanationOpen=true; learningTrace.hint() }
            onWrongAttempt?.invoke(difficulty)
            soundManager.playCountdownBeep(true)
            soundManager.vibratePattern(longArrayOf(0, 60, 60, 60))
        }
    }

    /* ---------- dibujo ---------- */

    fun draw(canvas: Canvas) {
        // The explanation has only the phone layout, which also places its back button.
        if(phoneLayout||explanationOpen){drawPhone(canvas);return}
        val w=screenWidth;val h=screenHeight;val cx=w/2
        // Fondo oscuro con viñeta
        canvas.drawRect(0f, 0f, w, h, overlayPaint)
        Render3D.vignette(canvas,w,h,0.50f)

        // Dimensiones de la casilla de respuesta
        val inputW = w * 0.24f; val inputH = h * 0.105f; val inputTop = h * 0.375f
        // Borde inferior del panel según el modo.
        val panelH = if(clockMode) h*0.60f else inputTop+inputH+h*0.04f
        panelRect.set(w * 0.05f, h * 0.215f, w * 0.95f, panelH)
        val panelRadius = scale * 34f
        // Estallido de acierto detrás del panel de vidrio.
        if(solvedFlash>0f){
            // t goes from 0 to 1 over the flash, so the burst radius peaks at 3.6 box heights
            // halfway through.
            val t=(1f-solvedFlash/0.9f).coerceIn(0f,1f)
            val burstRadius=sin(t*PI.toFloat())*inputH*3.6f;if(burstRadius>1f)Render3D.starburst(canvas,cx,inputTop+inputH*0.5f,burstRadius,animTime*80f,0xFF7CE47C.toInt(),12)
        }
        Render3D.glassPanel(canvas,panelRect,0xFF262650.toInt(),panelRadius,1.6f)

        Render3D.goldText(canvas,titleOverride ?: L10n.t("math_title"),cx,h*0.115f,h*0.075f)

        // Etiqueta de nivel con estrellas según dificultad
        diffPaint.textSize = h * 0.038f
        diffPaint.color = if (difficulty == 0) 0xFF66E28A.toInt() else if (difficulty == 1) 0xFFFFC107.toInt() else 0xFFFF7043.toInt()
        // Difficulty 1 gives "★★☆".
        val stars = "\u2605".repeat(difficulty + 1) + "\u2606".repeat(2 - difficulty)
        canvas.drawText("${L10n.t("math_level")} $stars", cx, h * 0.165f, diffPaint)

        // Temporizador
        drawTimerTorus(canvas, w * 0.86f, h * 0.16f, h * 0.085f)

        // Pregunta grande, reducida si no cabe
        if (clockMode) { Render3D.goldText(canvas, question, cx, h*0.30f, h*0.07f); clock.draw(canvas, w*.19f, h*.42f, h*.17f) } else {
        questionPaint.textSize = h * 0.14f
        val maxQw = w * (if (choiceMode) 0.44f else 0.82f)
        val measured = questionPaint.measureText(question)
        // Text too wide shrinks in proportion: 1000 px measured against 820 allowed gives 0.82 of
        // the size.
        val qSize = if (measured > maxQw) questionPaint.textSize * (maxQw / measured) else questionPaint.textSize
        Render3D.goldText(canvas, question, cx, h * 0.32f, qSize)
        }

        // Casilla de respuesta con borde según el estado
        if (!choiceMode) {
            var inputX = cx - inputW / 2f
            // A wrong answer shakes the box by up to 10 scaled px while the flash runs down.
            if (wrongFlash > 0f) inputX += sin(wrongFlash * 60f) * 10f * scale
            inputRect.set(inputX, inputTop, inputX + inputW, inputTop + inputH)
            val accent = when {
                solvedFlash > 0f -> 0xFF4CAF50.toInt()
                wrongFlash > 0f -> 0xFFFF5252.toInt()
                else -> 0xFFFFD700.toInt()
            }
            drawInsetWell(canvas, inputRect, scale * 18f, accent)

            inputPaint.textSize = inputH * 0.62f
            inputPaint.color = if (solvedFlash > 0f) 0xFF7CE47C.toInt() else Color.WHITE
            val display = when {
                solvedFlash > 0f -> "$answer \u2713"
                // The cursor blinks every half second.
                input.isEmpty() -> if ((animTime * 2f).toInt() % 2 == 0) "_" else " "
                else -> input
            }
            val ty = inputRect.centerY() + inputH * 0.22f
            // sombra tenue detrás de los dígitos
            inputPaint.color = 0x77000000; canvas.drawText(display, inputRect.centerX(), ty + inputH*0.035f, inputPaint)
            inputPaint.color = if (solvedFlash > 0f) 0xFF7CE47C.toInt() else Color.WHITE
            canvas.drawText(display, inputRect.centerX(), ty, inputPaint)
        }

        // Mensaje de feedback
        if (solvedFlash > 0f) {
            diffPaint.color = 0xFF7CE47C.toInt()
            diffPaint.textSize = h * 0.045f
            // Without an override the shown reward is (difficulty+1) × 50, so difficulty 2 shows
            // 150.
            canvas.drawText(L10n.t("math_correct") + "  \u200E+${if (rewardOverride > 0) rewardOverride else (difficulty + 1) * COIN_REWARD_PER_LEVEL} \uD83E\uDE99",
                cx, inputTop + inputH + h * 0.055f, diffPaint)
        } else if (wrongFlash > 0f) {
            diffPaint.color = 0xFFFF8A80.toInt()
            diffPaint.textSize = h * 0.04f
            canvas.drawText(L10n.t("math_wrong"), cx, inputTop + inputH + h * 0.05f, diffPaint)
        }

        // Botones de opciones o teclado numérico
        if (choiceMode) {
            val buttonW = w * 0.46f
            val gap = 14f * scale
            // Three buttons and two gaps share 42% of the height.
            val buttonH = (h * 0.42f - gap * 2) / 3
            val bx = cx - buttonW / 2f
            val by0 = h * 0.53f
            repeat(choices.size) { i ->
                if (i >= choiceRects.size) return@repeat
                val ty = (buttonH + gap) * i + by0
                choiceRects[i].set(bx, ty, bx + buttonW, ty + buttonH)
                val base = when { solvedFlash > 0f && i == answer -> 0xFF3FBF5C.toInt(); else -> 0xFF4A4A8C.toInt() }
                Render3D.button3D(canvas, choiceRects[i], base, choices[i], buttonH * 0.40f, false)
            }
        } else {
            val kw = w * 0.42f
            val kg = 10f * scale
            val cols = 3f
            val keyW = (kw - kg * (cols - 1)) / cols
            // Four key rows and three gaps share 42% of the height.
            val keyH = (h * 0.42f - kg * 3) / 4
            val kx0 = cx - kw / 2f
            val ky0 = h * 0.53f
            repeat(12) { i ->
                val k = i % 3; val r = i / 3
                val kx = (keyW + kg) * k + kx0
                val ky = (keyH + kg) * r + ky0
                keyRects[i].set(kx, ky, kx + keyW, ky + keyH)
                val label = keyLabels[i]
                val base = when (label) {
                    "\u2713" -> 0xFF3FBF5C.toInt()
                    "\u232b" -> 0xFFE05A5A.toInt()
                    else -> 0xFF4A4A8C.toInt()
                }
                Render3D.button3D(canvas, keyRects[i], base, label, keyH * 0.42f, pressedKeyIndex==i&&pressTimer>0f)
            }
        }

        // Tinte verde al acertar y borde rojo pulsante al fallar.
        if(solvedFlash>0f){val phase=(1f-solvedFlash/0.9f).coerceIn(0f,1f);fillPaint.shader=null;fillPaint.color=Render3D.withAlpha(0xFF4CAF50.toInt(),(sin(phase*PI.toFloat())*72f).toInt());canvas.drawRect(0f,0f,w,h,fillPaint)}
        // The red vignette is clear inside 0.42 of its radius; its alpha fades with the flash and
        // pulses between 0.1 and 1.0, and the shared paint's alpha is set back to 255 afterwards.
        if(wrongFlash>0f){val p=(wrongFlash/0.6f).coerceIn(0f,1f);val pulse=0.55f+sin(wrongFlash*34f)*0.45f;mapRadial(redEdge,screenWidth*.5f,screenHeight*.5f,screenWidth*.78f,screenHeight*.72f);fillPaint.shader=redEdge;fillPaint.alpha=(255f*p*pulse).toInt().coerceIn(0,255);canvas.drawRect(0f,0f,screenWidth,screenHeight,fillPaint);fillPaint.shader=null;fillPaint.alpha=255}
    }

    private fun generate(){
        // Both modes are cleared so that a previous question's mode can't carry over.
        clockMode=false; choiceMode=false
        val exercise = MathTopics.generate(MathTopic.values()[topic.coerceIn(0, 7)], difficulty, ageGroup, random)
        val exerciseChoices = exercise.choices
        // The clock branch asks for clock.answerHour and clears the input so submit reads the
        // hands; the choice branch keeps the options and the answer index.
        if(exercise.isClock){ clockMode=true; clock.randomize(false); clock.setInteractive(true); question=String.format(L10n.t("clock_set_q"), clock.answerHour); answer=clock.answerHour; input="" } else if(exerciseChoices!=null){ choiceMode=true; choices=exerciseChoices; question=exercise.question; answer=exercise.answer } else { question=exercise.question; answer=exercise.answer }
    }
    /** Si es mayor que 0, sustituye la recompensa mostrada al acertar. */
    var rewardOverride = 0
    /** Si no es null, sustituye el título y no abre la explicación tras un error. */
    var titleOverride: String? = null
    companion object {
        /**
         * The limit sets the timer's progress fraction, the reset value in start and secondsUsed.
         */
        const val TIME_LIMIT = 30f
        const val COIN_REWARD_PER_LEVEL = 50
        private const val PRESS_TIME = 0.11f
    }

}
