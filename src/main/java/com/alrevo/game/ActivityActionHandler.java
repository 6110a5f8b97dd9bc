package com.alrevo.game;

import kotlin.jvm.functions.Function0;

public final class ActivityActionHandler implements Function0 {
    public final DepthRunActivity activity;
    public final int kind;

    public ActivityActionHandler(DepthRunActivity depthRunActivity, int i) {
        this.kind = i;
        this.activity = depthRunActivity;
    }

    @Override
    public final Object invoke() {
        // Kind 0 finishes the activity and 1 toggles play and pause. Any other value queues a
        // restart.
        return switch (kind) {
            case 0 -> DepthRunActivity.finishActivity(activity);
            case 1 -> DepthRunActivity.togglePlayPause(activity);
            default -> DepthRunActivity.queueRestart(activity);
        };
    }
}
