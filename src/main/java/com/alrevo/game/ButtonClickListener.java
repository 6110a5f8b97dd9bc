package com.alrevo.game;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ButtonClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ButtonClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 needs a Function0 target and any other kind a LeaderboardActivity. The clicked
        // view is forwarded unchanged in both cases.
        switch (kind) {
            case 0:
                DepthRunActivity.onButtonClick((Function0) this.target, view);
                break;
            default:
                LeaderboardActivity.onBackClick((LeaderboardActivity) this.target, view);
                break;
        }
    }
}
