package com.alrevo.game;

import android.content.Context;

import kotlin.jvm.functions.Function0;

/**
 * Deferred factory: nothing is created until invoke runs, and each call builds from the same
 * captured context.
 */
public final class ContextSupplier implements Function0 {
    public final Context context;
    public final int kind;

    public ContextSupplier(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        // Any kind outside 0–4 builds the run save preferences.
        return switch (kind) {
            case 0 -> GameView.createStreakManager(context);
            case 1 -> GameView.createDailyGoalManager(context);
            case 2 -> GameView.createReportExport(context);
            case 3 -> GameView.createFromContext(context);
            case 4 -> GameView.createProfileManager(context);
            default -> GameView.createRunSavePrefs(context);
        };
    }
}
