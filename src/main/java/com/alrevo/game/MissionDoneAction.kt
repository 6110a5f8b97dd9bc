package com.alrevo.game

class MissionDoneAction(private val v: GameView, private val m: MissionManager.Mission) : () -> Unit {
    override fun invoke() {
        // Popup and confetti share one point, 30% down the screen.
        v.addPopup(v.sw / 2f, v.sh * 0.3f, L10n.t("mission_done") + " +" + m.reward + " \u200E🪙", 0xFFFFD700.toInt())
        v.particles.addAll(Particle.createConfettiParticles(v.sw / 2f, v.sh * 0.3f))
    }
}
