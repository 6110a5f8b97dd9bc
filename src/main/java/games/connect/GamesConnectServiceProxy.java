/*
 * Binder proxy that tags the given IBinder with the IGamesConnectService interface descriptor.
 */
package games.connect;

import android.os.IBinder;

public final class GamesConnectServiceProxy extends GamesConnectService {
    public GamesConnectServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.games.internal.connect.IGamesConnectService");
    }
}
