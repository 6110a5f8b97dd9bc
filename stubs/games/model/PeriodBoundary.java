// Stand-in for the Play Games services SDK: one end of a Period.
package games.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class PeriodBoundary implements Parcelable {
    public static final Parcelable.Creator<PeriodBoundary> CREATOR = new Parcelable.Creator<PeriodBoundary>() {
        @Override
        public PeriodBoundary createFromParcel(Parcel parcel) {
            return new PeriodBoundary(parcel.readInt());
        }

        @Override
        public PeriodBoundary[] newArray(int size) {
            return new PeriodBoundary[size];
        }
    };

    public final int type;

    public PeriodBoundary(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PeriodBoundary && ((PeriodBoundary) obj).type == type;
    }

    @Override
    public int hashCode() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
    }
}
