package com.alrevo.game;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument action bound to one GameView. The kind selects which GameView static step runs,
 * and that step's result is returned unchanged.
 */
public final class GameViewSupplier implements Function0 {
    public final GameView view;
    public final int kind;

    public GameViewSupplier(GameView gameView, int i) {
        this.kind = i;
        this.view = gameView;
    }

    @Override
    public final Object invoke() {
        // Kinds 0–28 each map to one step; every other value, including negatives, runs
        // dispatchTouchStep174. The kind number is the only link between a supplier and its step,
        // so renumbering a case changes behaviour without any error.
        return switch (kind) {
            case 0 -> GameView.finishSurfaceCreatedSetup(view);
            case 1 -> GameView.startSurfaceCreatedSetup(view);
            case 2 -> GameView.surfaceCreatedStep69(view);
            case 3 -> GameView.surfaceCreatedStep67(view);
            case 4 -> GameView.actuallyDieStep146(view);
            case 5 -> GameView.actuallyDieStep147(view);
            case 6 -> GameView.openGuideAction(view);
            case 7 -> GameView.handleBackStep96(view);
            case 8 -> GameView.handleBackPress(view);
            case 9 -> GameView.returnToSettings(view);
            case 10 -> GameView.onBackPressed(view);
            case 11 -> GameView.handleBackStep99(view);
            case 12 -> GameView.handleBackStep100(view);
            case 13 -> GameView.handleBackStep101(view);
            case 14 -> GameView.handleBackStep102(view);
            case 15 -> GameView.handleBack3(view);
            case 16 -> GameView.handleBackStep104(view);
            case 17 -> GameView.handleBack2(view);
            case 18 -> GameView.runFlowStep(view);
            case 19 -> GameView.handleSettingsStep186(view);
            case 20 -> GameView.createMenuAccessibility(view);
            case 21 -> GameView.settingsTouchRelease(view);
            case 22 -> GameView.surfaceCreatedStep74(view);
            case 23 -> GameView.updateFrame(view);
            case 24 -> GameView.runUpdateFrame(view);
            case 25 -> GameView.dispatchTouchStep159(view);
            case 26 -> GameView.handleGameTouch2(view);
            case 27 -> GameView.dispatchTouchStep172(view);
            case 28 -> GameView.dispatchGameTouchDown(view);
            default -> GameView.dispatchTouchStep174(view);
        };
    }
}
