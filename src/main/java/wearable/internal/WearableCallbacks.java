/*
 * Declares the callbacks that WearableCallbacksStub invokes when it decodes an incoming
 * transaction. Each method belongs to exactly one transaction code and takes the single parcelable
 * read for that code. Several methods share an argument type or take one unlike their name, so
 * check the stub's code table to see which code reaches which method.
 */
package wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {

    void onAppRecord(AppRecord paramAppRecord) ;

    void onAssetEvent(AssetEvent paramAssetEvent) ;

    void onAssetRecord(AssetRecord paramAssetRecord) ;

    void onCapabilityChanged(CapabilityChange paramCapabilityChange) ;

    void onCapabilityInfo(CapabilityInfo paramCapabilityInfo) ;

    void onChannelClosed(ChannelClosedEvent paramChannelClosedEvent) ;

    void onChannelEventRecord(ChannelEventRecord paramChannelEventRecord) ;

    void onChannelInputEvent(ChannelInputEvent paramChannelInputEvent) ;

    void onChannelOpened(ChannelOpenedEvent paramChannelOpenedEvent) ;

    /**
     * Reached through code 9 and receives a NodeEvent.
     */
    void onChannelOutputEvent(NodeEvent paramNodeEvent) ;

    void onChannelRecord(ChannelRecord paramChannelRecord) ;

    void onChannelRequest(ChannelRequest paramChannelRequest) ;

    void onChannelState(ChannelState paramChannelState) ;

    void onChannelStatusEvent(ChannelStatusEvent paramChannelStatusEvent) ;

    /**
     * Reached through code 13 and receives a ChannelStatus.
     */
    void onChannelTransferEvent(ChannelStatus paramChannelStatus) ;

    void onConnectionInfo(ConnectionInfo paramConnectionInfo) ;

    void onConnectionResult(ConnectionResult paramConnectionResult) ;

    void onConnectionStatus(ConnectionStatus paramConnectionStatus) ;

    void onDataEvent(DataEvent paramDataEvent) ;

    /**
     * Reached through code 5. The stub passes the holder on without closing it.
     */
    void onDataHolder(DataHolder paramDataHolder) ;

    void onDataItemInfo(DataItemInfo paramDataItemInfo) ;

    void onDataItemRecord(DataItemRecord paramDataItemRecord) ;

    /**
     * Reached through code 23 and receives a ListParcelable.
     */
    void onIntListEvent(ListParcelable paramIntListParcelable) ;

    void onIntPair(IntPairData paramIntPairData) ;

    void onMessageEvent(MessageEvent paramMessageEvent) ;

    void onMessageReply(MessageReply paramMessageReply) ;

    /**
     * Reached through code 14 and receives a NodeStatus.
     */
    void onNodeInfo(NodeStatus paramNodeStatus) ;

    void onNodeListEvent(NodeListEvent paramNodeListEvent) ;

    void onNodeRecord(NodeRecord paramNodeRecord) ;

    void onNodeResult(NodeResult paramNodeResult) ;

    void onPayloadEvent(PayloadEvent paramPayloadEvent) ;

    void onPayloadInfo(PayloadInfo paramPayloadInfo) ;

    void onPeerInfo(PeerInfo paramPeerInfo) ;

    void onRemoteStatus(RemoteStatus paramRemoteStatus) ;

    void onServiceRecord(ServiceRecord paramServiceRecord) ;

    /**
     * Reached through code 15. Code 16 decodes the same DataItemRecord type but goes to
     * onDataItemRecord.
     */
    void onServiceRecordChanged(DataItemRecord paramDataItemRecord) ;

    /**
     * Reached through code 11, with a Status decoded by the library's Status.CREATOR.
     */
    void onStatus(Status paramStatus) ;

    void onSubscriptionRecord(SubscriptionRecord paramSubscriptionRecord) ;

    void onTopicEvent(TopicEvent paramTopicEvent) ;

    void onTransferProgress(TransferProgress paramTransferProgress) ;

    void onTransferRequest(TransferRequest paramTransferRequest) ;
}
