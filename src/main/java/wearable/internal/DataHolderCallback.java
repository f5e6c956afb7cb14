/*
 * Delivers a DataHolder to a listener as a z2.g_2 wrapper and closes the holder afterwards,
 * whether a or b is the method called.
 */
package wearable.internal;

import com.google.android.gms.common.data.DataHolder;

final class DataHolderCallback implements X1.j_2.b_2 {

    final DataHolder holder;

    DataHolderCallback(DataHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void a(Object o) {
        z2.d_2.b_2 listener = (z2.d_2.b_2) o;
        try {
            listener.a(new z2.g_2(holder));
        } finally {
            holder.close();
        }
    }

    @Override
    public final void b() {
        holder.close();
    }
}
