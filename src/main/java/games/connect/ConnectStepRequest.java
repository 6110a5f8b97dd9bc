/*
 * Immutable safe-parcel value holding a sign-in type and the optional result of resolving the
 * previous step. Equality, hashing and toString use both fields, and writeToParcel writes them as
 * fields 1 and 2 inside one object header.
 */
package games.connect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import parcel.TypedCreator;

public final class ConnectStepRequest extends AbstractSafeParcelable { public static final Parcelable.Creator<ConnectStepRequest> CREATOR = new TypedCreator(21, 0);
 public final int signInType; public final IntentResult previousStepResolutionResult;
    public ConnectStepRequest(int signInType, IntentResult previousStepResolutionResult) {
        this.signInType = signInType;
        this.previousStepResolutionResult = previousStepResolutionResult;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ConnectStepRequest) {
            ConnectStepRequest connectStepRequest = (ConnectStepRequest) obj;
            // The int is compared directly; Objects.equal counts two null results as equal.
            return this.signInType == connectStepRequest.signInType && Objects.equal(this.previousStepResolutionResult, connectStepRequest.previousStepResolutionResult);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Arrays-style hash over both fields: for signInType 2 and a null result it is 31 * (31 +
        // 2) + 0 = 1023.
        return Objects.hashCode(new Object[]{Integer.valueOf(this.signInType), this.previousStepResolutionResult});
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper stringHelper = Objects.toStringHelper(this);
        stringHelper.add("signInType", Integer.valueOf(this.signInType));
        stringHelper.add("previousStepResolutionResult", this.previousStepResolutionResult);
        return stringHelper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // beginObjectHeader returns the header's position so that finishObjectHeader can fill in
        // the final length once both fields are written.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.signInType);
        // Because writeNull is false, a null previousStepResolutionResult is left out of the
        // parcel instead of being written as null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.previousStepResolutionResult, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
