/*
 * Holds a friends-list visibility status as a plain int, with no data buffer behind it. It is
 * already immutable, so freeze returns the same object and isDataValid is always true. Equality
 * and hashing use only the status, as in BufferedFriendsVisibility, so the two classes can compare
 * equal in either direction. The parcel stores the status as safe-parcel field 1, and CREATOR is a
 * TypedCreator built with 14 and 0.
 */
package games.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import parcel.TypedCreator;

public final class PlainFriendsVisibility extends AbstractSafeParcelable implements FriendsListVisibility {
    public static final Parcelable.Creator<PlainFriendsVisibility> CREATOR = new TypedCreator(14, 0);
    public final int value;

    public PlainFriendsVisibility(int value) {
        this.value = value;
    }

    public PlainFriendsVisibility(FriendsListVisibility visibility) {
        // Takes a snapshot of the other visibility's current status; with a buffered source, the
        // row is read once, here.
        this(visibility.getStatus());
    }

    @Override
    public final int getStatus() {
        return value;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof FriendsListVisibility)) {
            return false;
        }
        // Only the status values are compared: for example, a buffered row with status 2 equals
        // new PlainFriendsVisibility(2).
        return other == this || ((FriendsListVisibility) other).getStatus() == getStatus();
    }

    @Override
    public final Object freeze() {
        return this;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(Integer.valueOf(getStatus()));
    }

    @Override
    public final boolean isDataValid() {
        return true;
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("FriendsListVisibilityStatus", getStatus());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.value);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
