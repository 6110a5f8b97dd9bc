/*
 * Keeps a process-wide singleton that initialize creates once. Creation resolves the Application,
 * gets or installs the shared AuthenticatorFactory, then builds and starts the SdkStartup. It then
 * registers activity lifecycle callbacks for the factory's watcher and for the ActivityTracker.
 * getApplication reads the singleton back and requires initialize to have run first.
 * Double-checked locking on the AtomicReference means concurrent callers store at most one
 * instance.
 */
package games.connect;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;

import client.ActivityTracker;
import games.startup.SdkStartup;

import java.util.concurrent.atomic.AtomicReference;

/**
 * instance holds the single PlayGamesSdk once it is set; initialized is a separate flag that
 * initialize sets on every call, and getApplication checks this flag, not the reference.
 */
public final class PlayGamesSdk { public static final AtomicReference instance = new AtomicReference(); public static boolean initialized = false; public final Application application;

    public PlayGamesSdk(Application application, AuthenticatorFactory authenticatorFactory, ActivityTracker activityTracker, SdkStartup sdkStartup) {
        this.application = application; }

    public static Application getApplication() {
        // checkState throws IllegalStateException with this message until some initialize call has
        // reached its last line.
        Preconditions.checkState(initialized, "PlayGamesSdk has not been initialized. Ensure that PlayGamesSdk.initialize() has been called.");
        return ((PlayGamesSdk) instance.get()).application;
    }

    /**
     * checkArgument throws IllegalArgumentException for a null context; later calls skip creation
     * when an instance already exists.
     */
    public static void initialize(Context context) {
        Preconditions.checkArgument(context != null);
        if (instance.get() == null) {
            synchronized (instance) {
                // Checked again under the lock so that a thread that waited here does not build a
                // second instance after the first thread has set one.
                if (instance.get() == null) {
                    Context applicationContext = context.getApplicationContext();
                    // Uses the application context when there is one, otherwise the context
                    // itself; either cast throws ClassCastException if the object is not an
                    // Application.
                    Application application = applicationContext != null ? (Application) applicationContext : (Application) context;
                    AtomicReference factoryRef = AuthenticatorFactory.factory;
                    AuthenticatorFactory authenticatorFactory = (AuthenticatorFactory) factoryRef.get();
                    if (authenticatorFactory == null) {
                        AuthenticatorFactory newFactory = new AuthenticatorFactory(application, ServiceLocator.forApplication(application));
                        // Retry until this factory is stored or another thread has stored one
                        boolean stored;
                        Object current;
                        // The loop ends when compareAndSet succeeds, or when it fails and another
                        // thread's factory is already in the slot; it repeats only if the slot
                        // reads back as null.
                        do {
                            stored = factoryRef.compareAndSet(null, newFactory);
                            current = factoryRef.get();
                            if (stored) {
                                break;
                            }
                        } while (current == null);
                        // Reads back whichever factory won the race, so concurrent callers share
                        // one; checkNotNull throws if the slot is still empty.
                        authenticatorFactory = (AuthenticatorFactory) Preconditions.checkNotNull((AuthenticatorFactory) factoryRef.get());
                    }
                    ActivityTracker activityTracker = ActivityTracker.getInstance(application);
                    SdkStartup sdkStartup = new SdkStartup(context);
                    PlayGamesSdk playGamesSdk = new PlayGamesSdk(application, authenticatorFactory, activityTracker, sdkStartup);
                    instance.set(playGamesSdk);
                    sdkStartup.start();
                    authenticatorFactory.getClass();
                    CrashReportRunnable.log("AutomaticGamesAuthenticator", "startWatching()");
                    AuthLifecycleWatcher authLifecycleWatcher = authenticatorFactory.lifecycleWatcher;
                    // The watching flag stops the watcher from being registered twice when the
                    // stored factory is already watching.
                    if (!authLifecycleWatcher.watching) {
                        authLifecycleWatcher.application.registerActivityLifecycleCallbacks(authLifecycleWatcher);
                        authLifecycleWatcher.watching = true;
                    }
                    // The registered flag is checked and set under the tracker's lock, so its
                    // callbacks are added to the Application at most once.
                    synchronized (activityTracker.lock) {
                        if (!activityTracker.registered) {
                            activityTracker.application.registerActivityLifecycleCallbacks(activityTracker.callbacks);
                            activityTracker.registered = true;
                        }
                    }
                }
            }
        }
        // Runs outside the lock on every call, including calls that found an instance already set.
        initialized = true;
    }
}
