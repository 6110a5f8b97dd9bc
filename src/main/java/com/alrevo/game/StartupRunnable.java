package com.alrevo.game;

import android.content.Context;

public final class StartupRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public StartupRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        // The target's type depends on kind: a Throwable for 0, a MainActivity for 1, and a
        // Context for any other value, which loads the sprites.
        switch (kind) {
            case 0:
                GameView.logRunError((Throwable) this.target);
                break;
            case 1:
                MainActivity.hideGameOverOverlay((MainActivity) this.target);
                break;
            default:
                SpriteManager.runLoadAll((Context) this.target);
                break;
        }
    }
}
