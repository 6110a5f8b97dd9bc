package com.alrevo.game;

import kotlin.jvm.functions.Function0;

public final class ProviderFunction0 implements Function0 {
    public final int kind;

    public ProviderFunction0(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Holds no state; kind alone picks the value. Any kind outside 0–4 returns
        // LearningTrace.nowMillis().
        return switch (kind) {
            case 0 -> ColorAccessibility.contrastFilterValue();
            case 1 -> ColorAccessibility.colorblindFilterValue();
            case 2 -> DepthRunActivity.noOp();
            case 3 -> DepthRunActivity.noOpAlt();
            case 4 -> LearningTrace.generateId();
            default -> LearningTrace.nowMillis();
        };
    }
}
