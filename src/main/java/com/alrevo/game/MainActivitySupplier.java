package com.alrevo.game;

import kotlin.jvm.functions.Function0;

public final class MainActivitySupplier implements Function0 {
    public final MainActivity activity;
    public final int kind;

    public MainActivitySupplier(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        // Any kind outside 0–2 shows the leaderboard or its fallback. The chosen step's result is
        // returned to the caller.
        return switch (kind) {
            case 0 -> MainActivity.hideDailyBonusBannerUnit(activity);
            case 1 -> MainActivity.hideGameOverOverlayOnUiThread(activity);
            case 2 -> MainActivity.restartActivity(activity);
            default -> MainActivity.showLeaderboardOrFallback(activity);
        };
    }
}
