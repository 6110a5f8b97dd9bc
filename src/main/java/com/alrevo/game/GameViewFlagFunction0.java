package com.alrevo.game;

import kotlin.jvm.functions.Function0;

public final class GameViewFlagFunction0 implements Function0 {
    public final GameView view;
    public final boolean flag;
    public final int kind;

    public GameViewFlagFunction0(GameView gameView, boolean z, int i) {
        this.kind = i;
        this.view = gameView;
        this.flag = z;
    }

    @Override
    public final Object invoke() {
        // Both branches pass the flag captured at construction. Kind 0 calls openGuideDeferred;
        // any other kind calls showGuide.
        return switch (kind) {
            case 0 -> GameView.openGuideDeferred(view, flag);
            default -> GameView.showGuide(view, flag);
        };
    }
}
