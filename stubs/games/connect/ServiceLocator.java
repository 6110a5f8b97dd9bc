// Stand-in for the Play Games services SDK: the per-application service lookup.
package games.connect;

import android.app.Application;

public final class ServiceLocator {
    public final Application application;

    private ServiceLocator(Application application) {
        this.application = application;
    }

    public static ServiceLocator forApplication(Application application) {
        return new ServiceLocator(application);
    }
}
