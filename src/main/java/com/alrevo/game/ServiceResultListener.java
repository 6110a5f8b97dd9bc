package com.alrevo.game;

import kotlin.jvm.functions.Function1;

import l0.f_2;

public final class ServiceResultListener implements f_2 {
    public final Function1 callback;
    public final int kind;

    /**
     * The handler is stored only as a Function1, so this listener relies on nothing beyond its
     * invoke.
     */
    public ServiceResultListener(int i, ReleaseDuckHandler releaseDuckHandler) {
        this.kind = i;
        this.callback = releaseDuckHandler;
    }

    @Override
    public final void c(Object obj) {
        Function1 callback = this.callback;
        // Kind 0 passes the object to the leaderboard notifier and any other kind to the
        // achievements notifier, each with the stored callback.
        switch (this.kind) {
            case 0:
                GameServices.notifyLeaderboardResult(obj, callback);
                break;
            default:
                GameServices.notifyAchievementsResult(obj, callback);
                break;
        }
    }
}
