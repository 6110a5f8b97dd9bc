package com.alrevo.game;

import kotlin.jvm.functions.Function0;

public final class SwitchFunction0 implements Function0 {
    public final Object target;
    public final int kind;

    public SwitchFunction0(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        // The target's type depends on kind: a Function0 for 0, a MusicManager for 1, and a
        // PracticeScreen for any other value.
        switch (kind) {
            case 0:
                return GameView.runSettingsAction((Function0) this.target);
            case 1:
                return MusicManager.initLoops((MusicManager) this.target);
            default:
                return PracticeScreen.onChallengeFailed((PracticeScreen) this.target);
        }
    }
}
