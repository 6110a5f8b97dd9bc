package com.alrevo.game;

import android.view.View;

/**
 * One listener class serves the banner and game-over buttons of MainActivity, and the kind picks
 * the button's action.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0–3 map to fixed actions. Any other value returns to the menu, so the default
        // branch also serves as the menu button.
        switch (kind) {
            case 0:
                MainActivity.dismissDailyBonusBanner(this.activity, view);
                break;
            case 1:
                MainActivity.startGameFromGameOver(this.activity, view);
                break;
            case 2:
                MainActivity.shareScore(this.activity, view);
                break;
            case 3:
                MainActivity.openLeaderboardFromGameOver(this.activity, view);
                break;
            default:
                MainActivity.returnToMenuFromGameOver(this.activity, view);
                break;
        }
    }
}
