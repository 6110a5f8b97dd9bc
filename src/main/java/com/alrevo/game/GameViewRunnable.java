package com.alrevo.game;

/**
 * Runnable form of a GameView step, chosen by kind and bound to one view.
 */
public final class GameViewRunnable implements Runnable {
    public final GameView view;
    public final int kind;

    public GameViewRunnable(GameView gameView, int i) {
        this.kind = i;
        this.view = gameView;
    }

    @Override
    public final void run() {
        int i = kind;
        GameView gameView = view;
        // Kinds 0–6 each run one step. Any other value draws a frame, so an out-of-range kind ends
        // up in drawFrame instead of throwing.
        switch (i) {
            case 0:
                GameView.runGameTouchRelease(gameView);
                break;
            case 1:
                GameView.surfaceCreatedStep67Alt(gameView);
                break;
            case 2:
                GameView.prepareSurface(gameView);
                break;
            case 3:
                GameView.dispatchTouchStep164(gameView);
                break;
            case 4:
                GameView.applySettingsTouch2(gameView);
                break;
            case 5:
                GameView.handleSettingsStep181(gameView);
                break;
            case 6:
                GameView.startGameNow2(gameView);
                break;
            default:
                GameView.drawFrame(gameView);
                break;
        }
    }
}
