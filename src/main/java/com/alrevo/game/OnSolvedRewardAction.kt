/*
 * Rewards a solved math problem. It updates the streak and coins first, then reports the solve to
 * missions, the daily goal, the pet and the sticker album, and each milestone reached plays the
 * milestone sound with popups or confetti. It ends in exactly one of two ways: switching to the
 * certificate state with a pending award, or reviving the player.
 */
package com.alrevo.game

class OnSolvedRewardAction(private val view: GameView, private val level: Int) : () -> Unit {
    override fun invoke() {
        view.rescuesUsed++
        val streak = view.streakManager.onCorrect()
        // The base reward scales with level; for example, level 2 gives (2+1)*50 = 150 before
        // coinBonus applies the streak.
        var bonus = view.streakManager.coinBonus((level + 1) * 50)
        val speedBonus = view.mathChallenge.secondsUsed < 10f
        if (speedBonus) {
            // Applied after the streak bonus and truncated by toInt, so 150 becomes 225 and 155
            // becomes 232.
            bonus = (bonus * 1.5f).toInt()
            view.addPopup(view.sw / 2, view.sh * 0.16f, "\u200E⚡ " + L10n.t("speed_bonus"), 0xFF40C4FF.toInt())
        }
        if (streak >= 3) {
            view.addPopup(view.sw / 2, view.sh * 0.22f, "\u200Ex🔥$streak\u200E", 0xFFFF6D00.toInt())
        }
        view.coinCount += bonus
        view.addPopup(view.sw / 2f, view.sh * 0.3f, "\u200E+$bonus 🪙", GameConstants.COLOR_GOLD)
        // Grants a life only when no wrong answers are counted and the speed bonus was earned; the
        // < 2 check means this never raises extraLives above 2.
        if (view.mathWrongCount == 0 && speedBonus && view.extraLives < 2) {
            view.extraLives++
            view.addPopup(view.sw / 2f, view.sh * 0.1f, "\u200E+1 \u2764\uFE0F " + L10n.t("bonus_life"), 0xFFFF5252.toInt())
        }
        view.particles.addAll(Particle.createConfettiParticles(view.sw / 2f, view.sh * 0.35f))
        view.missionManager.onEvent(MissionManager.Kind.MATH)
        // Daily-goal counter — celebrate hitting today's target
        if (view.dailyGoal.onSolved()) {
            view.soundManager.playMilestone()
            view.goalCelebT = 0f
        }
        // Math pet grows with every solved problem
        if (view.mathPet.feed()) {
            view.soundManager.playMilestone()
            view.particles.addAll(Particle.createConfettiParticles(view.sw / 2f, view.sh * 0.3f))
            view.addPopup(view.sw / 2f, view.sh * 0.25f, L10n.t("pet_evolved"), GameConstants.COLOR_GOLD)
        }
        // Sticker album — unlocks on accuracy / streak / practice milestones
        view.stickerAlbum.onSolved(level)
        for (sticker in view.stickerAlbum.checkUnlocks(view.mathStats, view.stickerAlbum.streak, view.stickerAlbum.practiceCount)) {
            view.addPopup(view.sw / 2f, view.sh * 0.45f, "${sticker.emoji} ${L10n.t("sticker_new")}", GameConstants.COLOR_GOLD)
            view.particles.addAll(Particle.createConfettiParticles(view.sw / 2f, view.sh * 0.4f))
            view.soundManager.playMilestone()
        }
        view.heroReaction.celebrate()
        // Show the completion certificate when one is earned, otherwise revive
        val award = view.certificate.eligibleAward(view.mathStats, view.dailyGoal.dayStreak())
        // A non-null award shows the certificate instead of reviving, so revive is not called in
        // this branch.
        if (award != null) {
            view.pendingAward = award
            view.certAnimTime = 0f
            view.soundManager.playMilestone()
            view.gameState = GameState.CERTIFICATE
        } else {
            view.revive()
        }
    }
}
