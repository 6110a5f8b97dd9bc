package com.alrevo.game;

import android.app.Activity;
import android.content.Intent;

import kotlin.jvm.functions.Function1;

public final class ReleaseDuckHandler implements Function1 {
    public final Activity activity;
    public final int kind;

    public ReleaseDuckHandler(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 and 1 accept any Activity with an Intent argument. Other kinds cast the activity
        // to DepthRunActivity and the argument to Boolean, so both must match.
        return switch (kind) {
            case 0 -> GameServices.launchLeaderboardUi(activity, (Intent) obj);
            case 1 -> GameServices.launchAchievementsUi(activity, (Intent) obj);
            default -> DepthRunActivity.queueDuck((DepthRunActivity) activity, (Boolean) obj);
        };
    }
}
