/*
 * Passes the outcome of one practice exercise to the stats, the daily goal and the sticker album.
 * Each wrong attempt is logged first. Then either the solved path (stats, daily goal, stickers,
 * unlock check) or the failed path runs.
 */
package com.alrevo.game

object PracticeRecorder {
    fun record(
        stats: MathStats,
        daily: DailyGoalManager,
        stickers: StickerAlbum,
        topic: Int,
        level: Int,
        question: String,
        solved: Boolean,
        seconds: Float,
        wrong: Int
    ) {
        // A negative count is clamped to zero, so no wrong attempts are logged for it.
        repeat(wrong.coerceAtLeast(0)) {
            stats.recordWrongAttempt(level)
            stats.recordWrongTopic(topic)
            stickers.onWrongAttempt()
        }
        if (solved) {
            stats.recordSolvedTopic(topic, level, question, seconds, "practice", wrong)
            daily.onSolved()
            stickers.onSolved(level)
            stickers.onPracticeSolved()
            stickers.checkUnlocks(stats, stickers.streak, stickers.practiceCount)
        } else {
            stats.recordFailedTopic(topic, level, question, seconds, "practice", wrong)
            stickers.onFailed()
        }
    }
}
