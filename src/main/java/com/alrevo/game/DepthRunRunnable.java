package com.alrevo.game;

public final class DepthRunRunnable implements Runnable {
    public final DepthRunActivity activity;
    public final int kind;

    public DepthRunRunnable(DepthRunActivity depthRunActivity, int i) {
        this.kind = i;
        this.activity = depthRunActivity;
    }

    @Override
    public final void run() {
        // Kinds 0–3 each run one DepthRunActivity step. Any other value, including negatives,
        // makes the run jump, so a wrong kind triggers a jump.
        switch (kind) {
            case 0:
                DepthRunActivity.resetRun(this.activity);
                break;
            case 1:
                DepthRunActivity.pauseOnPause(this.activity);
                break;
            case 2:
                DepthRunActivity.pauseRun(this.activity);
                break;
            case 3:
                DepthRunActivity.resetClock(this.activity);
                break;
            default:
                DepthRunActivity.jumpRun(this.activity);
                break;
        }
    }
}
