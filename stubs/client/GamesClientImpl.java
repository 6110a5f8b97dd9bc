// Stand-in for the Play Games services SDK: the Api.Client that Games.API builds.
package client;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import games.connect.ConnectSessionInfo;
import games.internal.GamesServiceProxy;
import games.model.SignInOptions;

/**
 * Binds to the games service of the Play services app. The stand-in path never builds one
 * (GamesCallRunner serves the calls in process).
 */
public final class GamesClientImpl extends GmsClient<GamesServiceProxy> {
    /** Service id of the Games API in GmsClient. */
    private static final int GAMES_SERVICE_ID = 1;

    public final SignInOptions options;
    public final SessionManager sessionManager = new SessionManager();
    /** Pop-ups go over the activity in front. */
    public final ActivityListener activityListener = activity ->
            sessionManager.sessionInfo = new ConnectSessionInfo(activity.getWindow().getDecorView().getWindowToken());

    public GamesClientImpl(Context context, Looper looper, ClientSettings clientSettings, SignInOptions options,
                           GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                           GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, GAMES_SERVICE_ID, clientSettings, connectionCallbacks, onConnectionFailedListener);
        this.options = options;
    }

    @Override
    protected GamesServiceProxy createServiceInterface(IBinder binder) {
        return new GamesServiceProxy(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.games.internal.IGamesService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.games.service.START";
    }

    public static final class SessionManager {
        public volatile ConnectSessionInfo sessionInfo = new ConnectSessionInfo(null);
    }
}
