// Stand-in for the Play Games services SDK: the per-application tracker of the resumed activity.
package client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * PlayGamesSdk registers callbacks once (under lock, through registered); games clients add
 * listeners, which hear of every resumed activity.
 */
public final class ActivityTracker {
    public static final AtomicReference instanceRef = new AtomicReference();

    public final Object lock = new Object();
    public final Application application;
    public final Set<ActivityListener> listeners = new LinkedHashSet<>();
    public boolean registered;
    private WeakReference<Activity> current = new WeakReference<>(null);

    public final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            ActivityListener[] snapshot;
            synchronized (lock) {
                current = new WeakReference<>(activity);
                snapshot = listeners.toArray(new ActivityListener[0]);
            }
            for (ActivityListener listener : snapshot) {
                listener.onActivity(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (lock) {
                if (current.get() == activity) {
                    current = new WeakReference<>(null);
                }
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    };

    private ActivityTracker(Application application) {
        this.application = application;
    }

    /** The tracker of this application; a new Application gets a new tracker. */
    public static ActivityTracker getInstance(Application application) {
        synchronized (instanceRef) {
            ActivityTracker tracker = (ActivityTracker) instanceRef.get();
            if (tracker == null || tracker.application != application) {
                tracker = new ActivityTracker(application);
                instanceRef.set(tracker);
            }
            return tracker;
        }
    }

    public Activity getCurrentActivity() {
        synchronized (lock) {
            return current.get();
        }
    }
}
