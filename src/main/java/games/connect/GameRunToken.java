/*
 * Immutable safe-parcel wrapper around one token string, with equality, hashing and toString over
 * that string, written as a single parcel field with id 1.
 */
package games.connect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import parcel.TypedCreator;

public final class GameRunToken extends AbstractSafeParcelable { public static final Parcelable.Creator<GameRunToken> CREATOR = new TypedCreator(22, 0);
 public final String gameRunToken;
    public GameRunToken(String gameRunToken) { this.gameRunToken = gameRunToken; }

    @Override
    public final boolean equals(Object obj) { if (this == obj) { return true; }
        if (obj instanceof GameRunToken) { GameRunToken gameRunToken = (GameRunToken) obj;
            // Null-safe: two instances that both hold null tokens are equal.
            return Objects.equal(this.gameRunToken, gameRunToken.gameRunToken); }
            return false; }

    @Override
    public final int hashCode() {
        // A single-element array hash is 31 + token.hashCode(), so a null token hashes to 31.
        return Objects.hashCode(new Object[]{this.gameRunToken});
    }

    @Override
    public final String toString() { Objects.ToStringHelper stringHelper = Objects.toStringHelper(this);
        stringHelper.add("gameRunToken", this.gameRunToken);
        return stringHelper.toString(); }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull false, a null token is omitted rather than written, which leaves an empty
        // object header.
        SafeParcelWriter.writeString(parcel, 1, this.gameRunToken, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
