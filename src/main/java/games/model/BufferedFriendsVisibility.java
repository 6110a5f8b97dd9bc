/*
 * Reads a friends-list visibility status from one row of a DataHolder, taking the column name from
 * the supplied ColumnNames. Equality and hashing depend only on the status integer, so it equals
 * any FriendsListVisibility with the same status, including a PlainFriendsVisibility. freeze and
 * writeToParcel both copy the status into a PlainFriendsVisibility, so the parcel carries the same
 * single int field that class writes.
 */
package games.model;

import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import player.ColumnNames;

public final class BufferedFriendsVisibility extends RowBase implements FriendsListVisibility {
    public final ColumnNames column;

    public BufferedFriendsVisibility(DataHolder dataHolder, int position, ColumnNames column) {
        super(dataHolder, position);
        this.column = column;
    }

    @Override
    public final int getStatus() {
        String columnName = column.friendsListVisibility;
        // A missing column or a null cell both give status 0 instead of an error.
        return (hasColumn(columnName) && !hasNull(columnName)) ? getInteger(columnName) : 0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FriendsListVisibility)) {
            return false;
        }
        return obj == this || ((FriendsListVisibility) obj).getStatus() == getStatus();
    }

    @Override
    public final Object freeze() {
        return new PlainFriendsVisibility(this);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(Integer.valueOf(getStatus()));
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("FriendsListVisibilityStatus", Integer.valueOf(getStatus()));
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Copying first makes the parcel layout match PlainFriendsVisibility, with the status as
        // field 1.
        PlainFriendsVisibility entity = new PlainFriendsVisibility(this);
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, entity.value);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
