/*
 * Holds a byte array and writes it into a parcel under id 1, between b_2.a and b_2.b.
 * ByteArrayParcelableCreator is its CREATOR and reads it back.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import a2.a_2;
import a2.b_2;

public final class ByteArrayParcelable extends a_2 {

    public static final Parcelable.Creator<ByteArrayParcelable> CREATOR = new ByteArrayParcelableCreator();
    private final byte[] data;

    public ByteArrayParcelable(byte[] data) {
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        byte[] bytes = this.data;
        int header = b_2.a(parcel);
        // A clone of the array is written, so data must be non-null here, or the clone call throws
        // NullPointerException.
        b_2.g(parcel, 1, (byte[]) bytes.clone(), false);
        b_2.b(parcel, header);
    }
}
