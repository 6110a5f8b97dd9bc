/*
 * Shows a mission-complete popup with the mission's coin reward, and a confetti burst at the same
 * point, 30% down the screen.
 */
package com.alrevo.game

class MissionDoneAction(private val view: GameView, private val mission: MissionManager.Mission) : () -> Unit {
    override fun invoke() {
        view.addPopup(view.sw / 2f, view.sh * 0.3f, L10n.t("mission_done") + " +" + mission.reward + " \u200E🪙", GameConstants.COLOR_GOLD)
        view.particles.addAll(Particle.createConfettiParticles(view.sw / 2f, view.sh * 0.3f))
    }
}
