package com.alrevo.game;

import kotlin.jvm.functions.Function1;

public final class PracticeScreenFunction implements Function1 {
    public final PracticeScreen screen;
    public final int kind;

    public PracticeScreenFunction(PracticeScreen practiceScreen, int i) {
        this.kind = i;
        this.screen = practiceScreen;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be an Integer for every kind. Any kind outside 0 and 1 builds the
        // topic summary label.
        return switch (kind) {
            case 0 -> PracticeScreen.onChallengeSolved(screen, (Integer) obj);
            case 1 -> PracticeScreen.onChallengeWrongAttempt(screen, (Integer) obj);
            default -> PracticeScreen.topicSummaryLabel(screen, (Integer) obj);
        };
    }
}
