// Stand-in for the Play Games services SDK: hands the tracked activity to a listener later.
package client;

import android.app.Activity;

public final class TrackerTask implements Runnable {
    public final int kind;
    public final ActivityTracker tracker;
    public final ActivityListener listener;

    public TrackerTask(int kind, ActivityTracker tracker, ActivityListener listener) {
        this.kind = kind;
        this.tracker = tracker;
        this.listener = listener;
    }

    @Override
    public void run() {
        Activity activity = tracker.getCurrentActivity();
        if (activity != null) {
            listener.onActivity(activity);
        }
    }
}
