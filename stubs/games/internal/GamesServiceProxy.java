// Stand-in for the Play Games services SDK: the proxy of the games service binder.
package games.internal;

import android.os.IBinder;

import games.connect.GamesConnectService;

public final class GamesServiceProxy extends GamesConnectService {
    public GamesServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.games.internal.IGamesService");
    }
}
