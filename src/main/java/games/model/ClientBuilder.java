/*
 * Builds the games client from SignInOptions and uses default options when none are given. When
 * the options' mode asks for activity tracking, the client's activity listener is added to the
 * application-wide ActivityTracker under the tracker's lock. The listener is then given the
 * current activity, either at once on the main thread or through a task posted to the main-thread
 * executor.
 */
package games.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

import client.ActivityListener;
import client.ActivityTracker;
import client.GamesClientImpl;
import client.TrackerTask;
import com.google.android.gms.tasks.TaskExecutors;

public abstract class ClientBuilder extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context,
                                        Looper looper,
                                        ClientSettings clientSettings, Object apiOptions,
                                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        SignInOptions options = (SignInOptions) apiOptions;
        GamesClientImpl client;
        // Null options fall back to a fresh OptionsBuilder's defaults, so options is non-null from
        // here on.
        if (options == null) {
            options = new OptionsBuilder().build();
        }

        client = new GamesClientImpl(context, looper, clientSettings, options, connectionCallbacks, onConnectionFailedListener);

        if (options.mode.trackActivity) {
            // The tracker is looked up from the application context, which is cast to Application.
            ActivityTracker tracker = ActivityTracker.getInstance((Application) context.getApplicationContext());
            ActivityListener listener = client.activityListener;

            Preconditions.checkNotNull(listener);

            // The listener list belongs to the tracker, so it is changed only while holding the
            // tracker's lock.
            synchronized (tracker.lock) {
                tracker.listeners.add(listener);
            }

            // Deliver the current activity right away on the main thread, otherwise hand it off to the executor
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Activity activity = tracker.getCurrentActivity();
                // With no current activity, nothing is delivered now.
                if (activity != null) {
                    listener.onActivity(activity);
                }
            } else {
                // Off the main thread, the current-activity delivery is handed to
                // TaskExecutors.MAIN_THREAD as a TrackerTask.
                TaskExecutors.MAIN_THREAD.execute(new TrackerTask(0, tracker, listener));
            }
        }

        return client;
    }

    @Override
    public final int getPriority() {
        // The priority reported to the Api framework is fixed at 1.
        return 1;
    }
}
