// Stand-in for the Play Games services SDK: the Parcelable.Creator of its safe-parcelable types.
package parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import games.connect.ConnectStepRequest;
import games.connect.GameRunToken;
import games.connect.IntentResult;
import games.model.Period;
import games.model.PeriodBoundary;
import games.model.PlainFriendsVisibility;

/**
 * One creator for several types, picked by kind: 14 PlainFriendsVisibility, 18 Period,
 * 21 ConnectStepRequest, 22 GameRunToken, 23 IntentResult. Each reads the field ids its
 * writeToParcel writes and skips any other.
 */
public final class TypedCreator implements Parcelable.Creator {
    public final int kind;
    public final int variant;

    public TypedCreator(int kind, int variant) {
        this.kind = kind;
        this.variant = variant;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int intValue = 0;
        long first = 0L;
        long second = 0L;
        String string = null;
        Parcelable one = null;
        Parcelable two = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int field = SafeParcelReader.getFieldId(header);
            if (kind == 14 && field == 1 || kind == 21 && field == 1) {
                intValue = SafeParcelReader.readInt(parcel, header);
            } else if (kind == 18 && field == 1) {
                first = SafeParcelReader.readLong(parcel, header);
            } else if (kind == 18 && field == 2) {
                second = SafeParcelReader.readLong(parcel, header);
            } else if (kind == 18 && field == 3) {
                one = SafeParcelReader.createParcelable(parcel, header, PeriodBoundary.CREATOR);
            } else if (kind == 18 && field == 4) {
                two = SafeParcelReader.createParcelable(parcel, header, PeriodBoundary.CREATOR);
            } else if (kind == 21 && field == 2) {
                one = SafeParcelReader.createParcelable(parcel, header, IntentResult.CREATOR);
            } else if (kind == 22 && field == 1) {
                string = SafeParcelReader.createString(parcel, header);
            } else if (kind == 23 && field == 1) {
                one = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        switch (kind) {
            case 14:
                return new PlainFriendsVisibility(intValue);
            case 18:
                return new Period(first, second, (PeriodBoundary) one, (PeriodBoundary) two);
            case 21:
                return new ConnectStepRequest(intValue, (IntentResult) one);
            case 22:
                return new GameRunToken(string);
            case 23:
                return new IntentResult((Intent) one);
            default:
                throw new IllegalStateException("Unknown parcel kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 14:
                return new PlainFriendsVisibility[size];
            case 18:
                return new Period[size];
            case 21:
                return new ConnectStepRequest[size];
            case 22:
                return new GameRunToken[size];
            case 23:
                return new IntentResult[size];
            default:
                throw new IllegalStateException("Unknown parcel kind " + kind);
        }
    }
}
