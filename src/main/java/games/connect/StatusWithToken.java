/*
 * Plain immutable pair of a Status and an optional token string, compared, hashed and printed by
 * both fields; unlike the other value types here, it is not parcelable.
 */
package games.connect;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Objects;

public final class StatusWithToken { public final Status status; public final String gameRunToken;
    public StatusWithToken(Status status, String gameRunToken) {
        this.status = status;
        this.gameRunToken = gameRunToken;
    }

    @Override
    public final boolean equals(Object obj) { if (this == obj) { return true; }
        if (obj instanceof StatusWithToken) {
            StatusWithToken statusWithToken = (StatusWithToken) obj;
            return Objects.equal(this.status, statusWithToken.status) && Objects.equal(this.gameRunToken, statusWithToken.gameRunToken); }
        return false; }

    @Override
    public final int hashCode() { return Objects.hashCode(new Object[]{this.status, this.gameRunToken}); }

    @Override
    public final String toString() { Objects.ToStringHelper stringHelper = Objects.toStringHelper(this);
        stringHelper.add("status", this.status);
        stringHelper.add("gameRunToken", this.gameRunToken);
        return stringHelper.toString(); }
}
