/*
 * Tracks one learning question as an immutable Record that is replaced on every event and pushed
 * to onSnapshot. start opens a record, advance adds capped active time, and hint and submit update
 * it only while its outcome is "open". A correct submit or finish closes it, and later calls are
 * ignored until the next start.
 */
package com.alrevo.game

import java.util.UUID

/** An ordered, streaming trace for one learning question. */
class LearningTrace(
    private val id: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    data class Attempt(val index: Int, val value: String, val correct: Boolean, val activeMs: Long)
    data class Record(
        val schemaVersion: Int = 1,
        val id: String,
        val startedAt: Long,
        val topic: Int,
        val level: Int,
        val source: String,
        val question: String,
        val expected: String,
        val answerType: String,
        val choices: List<String>,
        val attempts: List<Attempt> = emptyList(),
        val hints: Int = 0,
        val activeMs: Long = 0,
        val outcome: String = "open",
    )

    var current: Record? = null
        private set
    // Kept as a double so that small frame steps add up without being rounded away.
    private var elapsedMs = 0.0
    var onSnapshot: ((Record) -> Unit)? = null
    private fun emit() { current?.let { onSnapshot?.invoke(it) } }

    // Each step counts for at most 250 ms of active time.
    fun advance(seconds: Float) {
        // A 1.0 s step adds 250 ms, and a 0.1 s step adds 100 ms.
        if (current?.outcome == "open" && seconds.isFinite() && seconds > 0f) elapsedMs += seconds.coerceAtMost(0.25f) * 1000.0
    }

    fun finish(outcome: String) {
        require(outcome in listOf("timeout", "interrupted", "skipped"))
        val activeCurrent = current ?: return
        // A record that is already closed is left alone and not emitted again.
        if (activeCurrent.outcome != "open") return
        current = activeCurrent.copy(activeMs = elapsedMs.toLong(), outcome = outcome)
        emit()
    }

    fun hint() {
        val trace = current ?: return
        if (trace.outcome == "open") {
            current = trace.copy(hints = trace.hints + 1, activeMs = elapsedMs.toLong())
            emit()
        }
    }

    fun start(topic: Int, level: Int, source: String, question: String, expected: String, answerType: String, choices: List<String> = emptyList()) {
        // This runs before the checks, so an open record is closed as "interrupted" even if the
        // new arguments then fail.
        finish("interrupted")
        require(topic in 0..7 && level in 0..2)
        require(source in listOf("run", "practice"))
        require(answerType in listOf("integer", "choice", "clock"))
        elapsedMs = 0.0
        current = Record(id = id(), startedAt = now(), topic = topic, level = level, source = source, question = question.take(500), expected = expected.take(100), answerType = answerType, choices = choices.take(10).map { it.take(100) })
        emit()
    }

    fun submit(value: String, correct: Boolean) {
        val trace = current ?: return
        // After 100 attempts, further answers are dropped silently.
        if (trace.outcome != "open" || trace.attempts.size >= 100) return
        // Attempt indexes start at 1, and activeMs is the total active time so far.
        val attempt = Attempt(trace.attempts.size + 1, value.take(100), correct, elapsedMs.toLong())
        // A wrong answer keeps the record open, so more attempts can follow.
        current = trace.copy(attempts = trace.attempts + attempt, activeMs = elapsedMs.toLong(), outcome = if (correct) "solved" else "open")
        emit()
    }
}
