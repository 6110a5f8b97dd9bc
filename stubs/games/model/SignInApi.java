// Stand-in for the Play Games services SDK: the Games API key that PlayGamesClient binds to.
package games.model;

import com.google.android.gms.common.api.Api;

public final class SignInApi {
    private SignInApi() {
    }

    public static final Api API = new Api("Games.API", new ScopeResolver(0), new Api.ClientKey());
}
