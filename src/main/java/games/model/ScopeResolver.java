package games.model;

import java.util.Collections;
import java.util.List;

/**
 * Client builder that chooses the implied sign-in scope from a fixed scopeType.
 */
public final class ScopeResolver extends ClientBuilder {
    public final int scopeType;

    public ScopeResolver(int scopeType) {
        this.scopeType = scopeType;
    }

    @Override
    public final List getImpliedScopes(Object object) {
        SignInOptions options;

        // scopeType 0 gives the standard scope; any other value, negatives included, gives the
        // alternate scope.
        switch (scopeType) {
            case 0:
                options = (SignInOptions) object;
                return Collections.singletonList(GameScopes.standardScope);
            default:
                options = (SignInOptions) object;
                return Collections.singletonList(GameScopes.alternateScope);
        }
    }
}
