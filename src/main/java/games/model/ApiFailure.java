/*
 * An ApiException subclass whose protected constructor passes a null status.
 */
package games.model;

import com.google.android.gms.common.api.ApiException;

public final class ApiFailure extends ApiException {
    protected ApiFailure() {
        super(null);
    }
}
