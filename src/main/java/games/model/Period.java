/*
 * Immutable parcelable span of time, given by start and end milliseconds and a PeriodBoundary at
 * each end. The constructor checks its arguments, equals and hashCode cover all four fields, and
 * writeToParcel writes them as safe-parcel fields 1 to 4. CREATOR is a TypedCreator built with the
 * arguments 18 and 0.
 */
package games.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import parcel.TypedCreator;

public final class Period extends AbstractSafeParcelable {
    @NonNull
    public static final Parcelable.Creator<Period> CREATOR = new TypedCreator(18, 0);
    public final long startMillis;
    public final long endMillis;
    public final PeriodBoundary startBoundary;
    public final PeriodBoundary endBoundary;

    public Period(long startMillis, long endMillis, PeriodBoundary startBoundary, PeriodBoundary endBoundary) {
        // A start of -1 throws IllegalStateException; endMillis is not checked, so -1 is accepted
        // there.
        Preconditions.checkState(startMillis != -1L);
        // A null boundary at either end throws NullPointerException here.
        Preconditions.checkNotNull(startBoundary);
        Preconditions.checkNotNull(endBoundary);
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.startBoundary = startBoundary;
        this.endBoundary = endBoundary;
    }

    @Override
    public final boolean equals(Object object) {
        // The type test comes first, so a null argument returns false.
        if (!(object instanceof Period)) return false;
        if (object == this) return true;

        Period other = (Period) object;
        return Objects.equal(startMillis, other.startMillis)
                && Objects.equal(endMillis, other.endMillis)
                && Objects.equal(startBoundary, other.startBoundary)
                && Objects.equal(endBoundary, other.endBoundary);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(startMillis, endMillis, startBoundary, endBoundary);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 1, this.startMillis);
        SafeParcelWriter.writeLong(parcel, 2, this.endMillis);
        SafeParcelWriter.writeParcelable(parcel, 3, startBoundary, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 4, endBoundary, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
