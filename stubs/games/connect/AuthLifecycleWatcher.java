// Stand-in for the Play Games services SDK: the activity watcher of the automatic sign-in.
package games.connect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered once per process by PlayGamesSdk.initialize. The stand-in signs in through
 * PlayGamesBackend, so no activity event starts anything here.
 */
public final class AuthLifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    public final Application application;
    public boolean watching;

    public AuthLifecycleWatcher(Application application) {
        this.application = application;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
