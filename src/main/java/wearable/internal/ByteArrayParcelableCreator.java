/*
 * Rebuilds a ByteArrayParcelable from a parcel. It reads entries in a loop up to the end position
 * returned by z, keeps the bytes of the entry whose l(header) is 1, and hands every other entry to
 * y.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ByteArrayParcelableCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null when no entry 1 appears, and the result then wraps null. A repeated entry 1
        // replaces the earlier bytes.
        byte[] bytes = null;
        int end = SafeParcelReader.z(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.s(parcel);
            if (SafeParcelReader.l(header) != 1) {
                SafeParcelReader.y(parcel, header);
            } else {
                bytes = SafeParcelReader.b(parcel, header);
            }
        }
        SafeParcelReader.k(parcel, end);
        return new ByteArrayParcelable(bytes);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ByteArrayParcelable[i];
    }
}
