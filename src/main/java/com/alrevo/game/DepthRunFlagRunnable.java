package com.alrevo.game;

public final class DepthRunFlagRunnable implements Runnable {
    public final DepthRunActivity activity;
    public final boolean flag;
    public final int kind;

    public DepthRunFlagRunnable(DepthRunActivity depthRunActivity, boolean z, int i) {
        this.kind = i;
        this.activity = depthRunActivity;
        this.flag = z;
    }

    @Override
    public final void run() {
        // Kind 0 sets the run's duck state from flag; every other kind sets its paused state
        // instead.
        switch (kind) {
            case 0:
                DepthRunActivity.setRunDuck(this.activity, this.flag);
                break;
            default:
                DepthRunActivity.setRunPaused(this.activity, this.flag);
                break;
        }
    }
}
