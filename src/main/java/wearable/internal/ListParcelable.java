/*
 * Holds an int count and a list and writes them under ids 2 and 3, between b_2.a and b_2.b.
 * Reading back goes through ListParcelableCreator.
 */
package wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import a2.a_2;
import a2.b_2;

import java.util.List;

public final class ListParcelable extends a_2 {

    public static final Parcelable.Creator<ListParcelable> CREATOR = new ListParcelableCreator();
    /**
     * count is stored exactly as given and is not checked against items.size().
     */
    public final int count;
    public final List items;

    public ListParcelable(int count, List items) {
        this.count = count;
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = b_2.a(parcel);
        b_2.l(parcel, 2, this.count);
        b_2.v(parcel, 3, this.items, false);
        b_2.b(parcel, header);
    }
}
