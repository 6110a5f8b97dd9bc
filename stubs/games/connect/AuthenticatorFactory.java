// Stand-in for the Play Games services SDK: the automatic authenticator PlayGamesSdk installs.
package games.connect;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

public final class AuthenticatorFactory {
    /** The one factory of the process; PlayGamesSdk.initialize stores it. */
    public static final AtomicReference factory = new AtomicReference();

    public final Application application;
    public final ServiceLocator serviceLocator;
    public final AuthLifecycleWatcher lifecycleWatcher;

    public AuthenticatorFactory(Application application, ServiceLocator serviceLocator) {
        this.application = application;
        this.serviceLocator = serviceLocator;
        this.lifecycleWatcher = new AuthLifecycleWatcher(application);
    }
}
