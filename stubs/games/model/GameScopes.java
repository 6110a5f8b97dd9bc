// Stand-in for the Play Games services SDK: the OAuth scopes of the Games API.
package games.model;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public final class GameScopes {
    private GameScopes() {
    }

    public static final Scope standardScope = new Scope(Scopes.GAMES_LITE);
    public static final Scope alternateScope = new Scope(Scopes.GAMES);
}
