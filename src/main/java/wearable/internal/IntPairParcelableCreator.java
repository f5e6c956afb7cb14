/*
 * Builds an IntPairData from a parcel by reading entries up to the end position from z and sorting
 * them by l(header). Id 2 fills the first int, id 3 fills the second, and anything else goes to y.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntPairParcelableCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.z(parcel);
        // An id that never appears leaves its int at 0, and a repeated id keeps the last value.
        // For example, a parcel holding only id 3 with value 5 yields IntPairData(0, 5).
        int firstInteger = 0;
        int secondInteger = 0;
        while (parcel.dataPosition() < end) {
            int curInt = SafeParcelReader.s(parcel);
            switch (SafeParcelReader.l(curInt)) {
                case 2:
                    firstInteger = SafeParcelReader.u(parcel, curInt);
                    break;
                case 3:
                    secondInteger = SafeParcelReader.u(parcel, curInt);
                    break;
                default:
                    SafeParcelReader.y(parcel, curInt);
                    break;
            }
        }
        SafeParcelReader.k(parcel, end);
        return new IntPairData(firstInteger, secondInteger);
    }

    @Override
    public final Object[] newArray(int i) {
        return new IntPairData[i];
    }
}
