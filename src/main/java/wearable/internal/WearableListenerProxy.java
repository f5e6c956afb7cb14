/*
 * Sends WearableListener calls to a remote binder. Each method gets a Parcel from a(), writes its
 * argument with Z_2.c (or with writeTypedList for the list), and passes it to b with a code. Each
 * code matches the case in WearableListenerStub that calls the same method, so changing a number
 * on one side needs the same change on the other.
 */
package wearable.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.Z_2;
import com.google.android.gms.internal.wearable.a_2;

import java.util.List;

public final class WearableListenerProxy extends a_2 implements WearableListener {

    /**
     * The constructor is package-private, and it passes a_2 the same descriptor string that
     * WearableListenerStub uses.
     */
    WearableListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    public final void onDataHolderReceived(DataHolder data) {
        Parcel parcel = this.a();
        Z_2.c(parcel, data);
        this.b(1, parcel);
    }

    @Override
    public final void onRpcRequest(RpcRequest request, RpcResponseCallback callback) {
        Parcel parcel = this.a();
        Z_2.c(parcel, request);
        // A null callback is written as a null binder, which the stub reads back as a null
        // RpcResponseCallback. Otherwise only callback.asBinder() crosses, not the callback
        // object.
        parcel.writeStrongBinder(callback == null ? null : callback.asBinder());
        this.b(13, parcel);
    }

    @Override
    public final void onRpcRequestCallback(RpcRequest request) {
        Parcel parcel = this.a();
        Z_2.c(parcel, request);
        this.b(2, parcel);
    }

    @Override
    public final void onDataItemDeleted(DataItemEvent dataItemEvent) {
        Parcel parcel = this.a();
        Z_2.c(parcel, dataItemEvent);
        this.b(3, parcel);
    }

    @Override
    public final void onDataItemEvent(DataItemEvent dataItemEvent) {
        Parcel parcel = this.a();
        Z_2.c(parcel, dataItemEvent);
        this.b(4, parcel);
    }

    @Override
    public final void onNodesChanged(List list) {
        Parcel parcel = this.a();
        // The elements go through writeTypedList, and the stub rebuilds them with
        // DataItemEvent.CREATOR, so they must be DataItemEvent instances for both sides to agree.
        parcel.writeTypedList(list);
        this.b(5, parcel);
    }

    @Override
    public final void onCapabilityRecord(CapabilityRecord capabilityRecord) {
        Parcel parcel = this.a();
        Z_2.c(parcel, capabilityRecord);
        this.b(6, parcel);
    }

    @Override
    public final void onResult(ResultReceiver result) {
        Parcel parcel = this.a();
        Z_2.c(parcel, result);
        this.b(8, parcel);
    }

    @Override
    public final void onBytesEvent(BytesEvent bytesEvent) {
        Parcel parcel = this.a();
        Z_2.c(parcel, bytesEvent);
        this.b(9, parcel);
    }

    @Override
    public final void onMessageListenerInfo(MessageListenerInfo messageListenerInfo) {
        Parcel parcel = this.a();
        Z_2.c(parcel, messageListenerInfo);
        // Code 7 sits out of numeric order among its neighbours; only the number has to match the
        // stub, not the method's position in the file.
        this.b(7, parcel);
    }

    @Override
    public final void onSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        Parcel parcel = this.a();
        Z_2.c(parcel, subscriptionInfo);
        this.b(16, parcel);
    }
}
