package com.alrevo.game;

import kotlin.jvm.functions.Function1;

// One-argument predicates over game items, chosen by kind.
public final class MultiFunction1 implements Function1 {
    public final int kind;

    public MultiFunction1(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1) {
        // The argument's runtime type must match the kind, or the cast throws. Several kinds apply
        // different particle rules, so the kind, not the item type, decides which check runs. Any
        // kind outside 0–12 expects a ProductItem.
        return switch (kind) {
            case 0 -> DecoItems.isOffscreen((DecoItems.DecoItem) p1);
            case 1 -> GameView.keepFlyingCoin((GameView.FlyingCoin) p1);
            case 2 -> GameView.keepPopupText((GameView.PopupText) p1);
            case 3 -> DepthRun.isOffscreen((DepthRun.Hazard) p1);
            case 4 -> GameView.keepParticleAlive110((Particle) p1);
            case 5 -> GameView.isParticleDead((Particle) p1);
            case 6 -> GameView.keepParticleAlive132((Particle) p1);
            case 7 -> GameView.shouldKeepParticle((Particle) p1);
            case 8 -> GameView.filterObstacle((Obstacle) p1);
            case 9 -> GameView.keepCoin((Coin) p1);
            case 10 -> GameView.keepPowerUp((PowerUp) p1);
            case 11 -> GameView.keepParticleAlive126((Particle) p1);
            case 12 -> MainActivity.consumeBoolean((Boolean) p1);
            default -> ProductPlacementManager.isOffScreen((ProductItem) p1);
        };
    }
}
