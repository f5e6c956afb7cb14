/*
 * Declares the listener calls that WearableListenerProxy encodes into transactions and
 * WearableListenerStub decodes back into calls. Both classes use the same code number for each
 * method.
 */
package wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public interface WearableListener extends IInterface {
    void onBytesEvent(BytesEvent paramBytesEvent) ;
    void onCapabilityRecord(CapabilityRecord paramCapabilityRecord) ;
    void onDataHolderReceived(DataHolder paramDataHolder) ;
    void onDataItemDeleted(DataItemEvent paramDataItemEvent) ;
    void onDataItemEvent(DataItemEvent paramDataItemEvent) ;
    void onMessageListenerInfo(MessageListenerInfo paramMessageListenerInfo) ;
    /**
     * The stub decodes this list's elements with DataItemEvent.CREATOR.
     */
    void onNodesChanged(List paramList) ;
    void onResult(ResultReceiver paramResultReceiver) ;
    /**
     * This is the only two-argument call; the callback may be null and crosses the process
     * boundary as a binder.
     */
    void onRpcRequest(RpcRequest paramRpcRequest, RpcResponseCallback paramRpcResponseCallback) ;
    void onRpcRequestCallback(RpcRequest paramRpcRequest) ;
    void onSubscriptionInfo(SubscriptionInfo paramSubscriptionInfo) ;
}
