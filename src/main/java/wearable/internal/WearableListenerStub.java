/*
 * Receives incoming transactions for the listener interface, decodes each code's arguments, and
 * calls the matching WearableListener method that a subclass implements. It is the receiving half
 * of WearableListenerProxy: for every code the proxy sends, this class reads the same argument
 * types in the same order. Unknown codes return false, and handled codes return true.
 */
package wearable.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.B_2;
import com.google.android.gms.internal.wearable.Z_2;

import java.util.ArrayList;

public abstract class WearableListenerStub extends B_2 implements WearableListener {

    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean a(int i, Parcel parcel, Parcel reply, int flags) {
        switch (i) {
            case 1:
                DataHolder dataHolder = (DataHolder) Z_2.a(parcel, DataHolder.CREATOR);
                Z_2.b(parcel);
                onDataHolderReceived(dataHolder);
                break;
            case 2:
                RpcRequest rpcRequest = (RpcRequest) Z_2.a(parcel, RpcRequest.CREATOR);
                Z_2.b(parcel);
                onRpcRequestCallback(rpcRequest);
                break;
            case 3:
                DataItemEvent deletedEvent = (DataItemEvent) Z_2.a(parcel, DataItemEvent.CREATOR);
                Z_2.b(parcel);
                onDataItemDeleted(deletedEvent);
                break;
            case 4:
                DataItemEvent dataItemEvent = (DataItemEvent) Z_2.a(parcel, DataItemEvent.CREATOR);
                Z_2.b(parcel);
                onDataItemEvent(dataItemEvent);
                break;
            case 5:
                // The proxy writes this list with writeTypedList, and it is rebuilt here with
                // DataItemEvent.CREATOR. An empty list comes back as an empty ArrayList, and a
                // null list written by the proxy comes back as null.
                ArrayList list = parcel.createTypedArrayList(DataItemEvent.CREATOR);
                Z_2.b(parcel);
                onNodesChanged(list);
                break;
            case 6:
                CapabilityRecord capabilityRecord = (CapabilityRecord) Z_2.a(parcel, CapabilityRecord.CREATOR);
                Z_2.b(parcel);
                onCapabilityRecord(capabilityRecord);
                break;
            case 7:
                MessageListenerInfo messageListenerInfo = (MessageListenerInfo) Z_2.a(parcel, MessageListenerInfo.CREATOR);
                Z_2.b(parcel);
                onMessageListenerInfo(messageListenerInfo);
                break;
            case 8:
                ResultReceiver result = (ResultReceiver) Z_2.a(parcel, ResultReceiver.CREATOR);
                Z_2.b(parcel);
                onResult(result);
                break;
            case 9:
                BytesEvent bytesEvent = (BytesEvent) Z_2.a(parcel, BytesEvent.CREATOR);
                Z_2.b(parcel);
                onBytesEvent(bytesEvent);
                break;
            case 13:
                RpcRequest request = (RpcRequest) Z_2.a(parcel, RpcRequest.CREATOR);
                // The binder is read after the request, matching the proxy's write order;
                // reversing the order on either side would misread both values.
                IBinder binder = parcel.readStrongBinder();
                RpcResponseCallback callback;
                if (binder == null) {
                    callback = null;
                } else {
                    // If the binder lives in this process and its local interface is an
                    // RpcResponseCallback, that object is used directly. Otherwise the binder is
                    // wrapped in a new RpcResponseCallback.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    if (localInterface instanceof RpcResponseCallback) {
                        callback = (RpcResponseCallback) localInterface;
                    } else {
                        callback = new RpcResponseCallback(binder);
                    }
                }
                // Z_2.b is called only after both the request and the binder have been read; in
                // every case it follows the last read.
                Z_2.b(parcel);
                onRpcRequest(request, callback);
                break;
            case 14:
                ConnectionStatus connection = (ConnectionStatus) Z_2.a(parcel, ConnectionStatus.CREATOR);
                Z_2.b(parcel);
                break;
            case 15:
                ChannelSnapshot snapshot = (ChannelSnapshot) Z_2.a(parcel, ChannelSnapshot.CREATOR);
                Z_2.b(parcel);
                break;
            case 16:
                SubscriptionInfo info = (SubscriptionInfo) Z_2.a(parcel, SubscriptionInfo.CREATOR);
                Z_2.b(parcel);
                onSubscriptionInfo(info);
                break;
            case 17:
                PeerRecord peer = (PeerRecord) Z_2.a(parcel, PeerRecord.CREATOR);
                Z_2.b(parcel);
                break;
            default:
                return false;
        }
        return true;
    }
}
