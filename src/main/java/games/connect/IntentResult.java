/*
 * Immutable safe-parcel holder for an optional Intent, which ConnectStepRequest carries as its
 * previous step result. Equality and hashing follow the Intent, and the Intent is written as field
 * 1.
 */
package games.connect;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import parcel.TypedCreator;

public final class IntentResult extends AbstractSafeParcelable { public static final Parcelable.Creator<IntentResult> CREATOR = new TypedCreator(23, 0);
 public final Intent resultData;
    public IntentResult(Intent intent) {
        this.resultData = intent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof IntentResult) {
            // Delegates to the Intent's own equals through Objects.equal, with two null Intents
            // counting as equal.
            return Objects.equal(this.resultData, ((IntentResult) obj).resultData);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Intent intent = this.resultData;
        // Hashes the Intent directly instead of through Objects.hashCode, so a null Intent gives 0
        // rather than the 31 that an array hash would give.
        return intent != null ? intent.hashCode() : 0;
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper stringHelper = Objects.toStringHelper(this);
        stringHelper.add("resultData", this.resultData);
        return stringHelper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // Because writeNull is false, a null Intent is omitted rather than written.
        SafeParcelWriter.writeParcelable(parcel, 1, this.resultData, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
