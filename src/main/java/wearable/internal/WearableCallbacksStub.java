/*
 * Receives incoming transactions for the callbacks interface and turns each one into a single
 * WearableCallbacks call. For a recognised code, a passes the data parcel and the matching type's
 * CREATOR to Z_2.a, casts the result, calls Z_2.b on the parcel, and then invokes the callback.
 * Afterwards it writes no exception into the reply and returns true. Unknown codes return false
 * and leave the reply untouched. Subclasses supply the callback bodies, and the stub keeps no
 * state of its own.
 */
package wearable.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.B_2;
import com.google.android.gms.internal.wearable.Z_2;

public abstract class WearableCallbacksStub  extends B_2 implements WearableCallbacks {

    public WearableCallbacksStub() {
        // The descriptor string given to B_2 names the callbacks interface and differs from the
        // one that WearableListenerStub and WearableListenerProxy use.
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    /**
     * i is the transaction code, parcel holds the arguments, and reply receives the result; flags
     * is not read. The numbering has gaps: 1, 21, 24, 25, 31 to 33, 44 and 45 are absent, and any
     * unlisted code reaches default.
     */
    @Override
    protected final boolean a(int i, Parcel parcel, Parcel reply, int flags) {
        switch (i) {
            case 2:
                // Every case keeps the same order: decode with the type's CREATOR, call Z_2.b on
                // the parcel, then dispatch. The callback runs only after Z_2.b has been called.
                ConnectionInfo connectionInfo = (ConnectionInfo) Z_2.a(parcel, ConnectionInfo.CREATOR);
                Z_2.b(parcel);
                onConnectionInfo(connectionInfo);
                break;
            case 3:
                ChannelOpenedEvent channelOpened = (ChannelOpenedEvent) Z_2.a(parcel, ChannelOpenedEvent.CREATOR);
                Z_2.b(parcel);
                onChannelOpened(channelOpened);
                break;
            case 4:
                ChannelClosedEvent channelClosed = (ChannelClosedEvent) Z_2.a(parcel, ChannelClosedEvent.CREATOR);
                Z_2.b(parcel);
                onChannelClosed(channelClosed);
                break;
            case 5:
                // The decoded DataHolder is handed on and not closed here, so releasing it falls
                // to the implementation of onDataHolder.
                DataHolder dataHolder = (DataHolder) Z_2.a(parcel, DataHolder.CREATOR);
                Z_2.b(parcel);
                onDataHolder(dataHolder);
                break;
            case 6:
                IntPairData intPair = (IntPairData) Z_2.a(parcel, IntPairData.CREATOR);
                Z_2.b(parcel);
                onIntPair(intPair);
                break;
            case 7:
                ChannelInputEvent channelInputEvent = (ChannelInputEvent) Z_2.a(parcel, ChannelInputEvent.CREATOR);
                Z_2.b(parcel);
                onChannelInputEvent(channelInputEvent);
                break;
            case 8:
                MessageEvent messageEvent = (MessageEvent) Z_2.a(parcel, MessageEvent.CREATOR);
                Z_2.b(parcel);
                onMessageEvent(messageEvent);
                break;
            case 9:
                // Code 9 decodes a NodeEvent and routes it to onChannelOutputEvent; the routing
                // depends only on the code.
                NodeEvent nodeEvent = (NodeEvent) Z_2.a(parcel, NodeEvent.CREATOR);
                Z_2.b(parcel);
                onChannelOutputEvent(nodeEvent);
                break;
            case 10:
                CapabilityChange capabilityChange = (CapabilityChange) Z_2.a(parcel, CapabilityChange.CREATOR);
                Z_2.b(parcel);
                onCapabilityChanged(capabilityChange);
                break;
            case 11:
                // Status is decoded with the shared library's Status.CREATOR rather than a type
                // from this package.
                Status status = (Status) Z_2.a(parcel, Status.CREATOR);
                Z_2.b(parcel);
                onStatus(status);
                break;
            case 12:
                TransferProgress transferProgress = (TransferProgress) Z_2.a(parcel, TransferProgress.CREATOR);
                Z_2.b(parcel);
                onTransferProgress(transferProgress);
                break;
            case 13:
                // Code 13 sends a ChannelStatus to onChannelTransferEvent, and code 14 below sends
                // a NodeStatus to onNodeInfo.
                ChannelStatus channelStatus = (ChannelStatus) Z_2.a(parcel, ChannelStatus.CREATOR);
                Z_2.b(parcel);
                onChannelTransferEvent(channelStatus);
                break;
            case 14:
                NodeStatus nodeStatus = (NodeStatus) Z_2.a(parcel, NodeStatus.CREATOR);
                Z_2.b(parcel);
                onNodeInfo(nodeStatus);
                break;
            case 15:
                // Codes 15 and 16 both decode a DataItemRecord, and only the code chooses between
                // onServiceRecordChanged and onDataItemRecord. Swapping the two numbers would
                // route records to the other callback with no error.
                DataItemRecord changedRecord = (DataItemRecord) Z_2.a(parcel, DataItemRecord.CREATOR);
                Z_2.b(parcel);
                onServiceRecordChanged(changedRecord);
                break;
            case 16:
                DataItemRecord dataItemRecord = (DataItemRecord) Z_2.a(parcel, DataItemRecord.CREATOR);
                Z_2.b(parcel);
                onDataItemRecord(dataItemRecord);
                break;
            case 17:
                DataItemInfo dataItemInfo = (DataItemInfo) Z_2.a(parcel, DataItemInfo.CREATOR);
                Z_2.b(parcel);
                onDataItemInfo(dataItemInfo);
                break;
            case 18:
                ConnectionResult connectionResult = (ConnectionResult) Z_2.a(parcel, ConnectionResult.CREATOR);
                Z_2.b(parcel);
                onConnectionResult(connectionResult);
                break;
            case 19:
                AssetRecord assetRecord = (AssetRecord) Z_2.a(parcel, AssetRecord.CREATOR);
                Z_2.b(parcel);
                onAssetRecord(assetRecord);
                break;
            case 20:
                DataEvent dataEvent = (DataEvent) Z_2.a(parcel, DataEvent.CREATOR);
                Z_2.b(parcel);
                onDataEvent(dataEvent);
                break;
            // Code 21 has no case, so it returns false like any unknown code.
            case 22:
                AssetEvent assetEvent = (AssetEvent) Z_2.a(parcel, AssetEvent.CREATOR);
                Z_2.b(parcel);
                onAssetEvent(assetEvent);
                break;
            case 23:
                // ListParcelable.CREATOR is a ListParcelableCreator, so decoding here relies on
                // that class reading the ids 2 and 3 that ListParcelable writes.
                ListParcelable listParcelable = (ListParcelable) Z_2.a(parcel, ListParcelable.CREATOR);
                Z_2.b(parcel);
                onIntListEvent(listParcelable);
                break;
            // Codes 24 and 25 have no case and fall through to default.
            case 26:
                CapabilityInfo capabilityInfo = (CapabilityInfo) Z_2.a(parcel, CapabilityInfo.CREATOR);
                Z_2.b(parcel);
                onCapabilityInfo(capabilityInfo);
                break;
            case 27:
                ChannelRequest channelRequest = (ChannelRequest) Z_2.a(parcel, ChannelRequest.CREATOR);
                Z_2.b(parcel);
                onChannelRequest(channelRequest);
                break;
            case 28:
                MessageReply messageReply = (MessageReply) Z_2.a(parcel, MessageReply.CREATOR);
                Z_2.b(parcel);
                onMessageReply(messageReply);
                break;
            case 29:
                NodeResult nodeResult = (NodeResult) Z_2.a(parcel, NodeResult.CREATOR);
                Z_2.b(parcel);
                onNodeResult(nodeResult);
                break;
            case 30:
                ChannelState channelState = (ChannelState) Z_2.a(parcel, ChannelState.CREATOR);
                Z_2.b(parcel);
                onChannelState(channelState);
                break;
            // Codes 31 to 33 have no case and fall through to default.
            case 34:
                TransferRequest transferRequest = (TransferRequest) Z_2.a(parcel, TransferRequest.CREATOR);
                Z_2.b(parcel);
                onTransferRequest(transferRequest);
                break;
            case 35:
                ChannelStatusEvent channelStatusEvent = (ChannelStatusEvent) Z_2.a(parcel, ChannelStatusEvent.CREATOR);
                Z_2.b(parcel);
                onChannelStatusEvent(channelStatusEvent);
                break;
            case 36:
                ChannelEventRecord channelEventRecord = (ChannelEventRecord) Z_2.a(parcel, ChannelEventRecord.CREATOR);
                Z_2.b(parcel);
                onChannelEventRecord(channelEventRecord);
                break;
            case 37:
                PayloadInfo payloadInfo = (PayloadInfo) Z_2.a(parcel, PayloadInfo.CREATOR);
                Z_2.b(parcel);
                onPayloadInfo(payloadInfo);
                break;
            case 38:
                ConnectionStatus connectionStatus = (ConnectionStatus) Z_2.a(parcel, ConnectionStatus.CREATOR);
                Z_2.b(parcel);
                onConnectionStatus(connectionStatus);
                break;
            case 39:
                NodeRecord nodeRecord = (NodeRecord) Z_2.a(parcel, NodeRecord.CREATOR);
                Z_2.b(parcel);
                onNodeRecord(nodeRecord);
                break;
            case 40:
                ChannelRecord channelRecord = (ChannelRecord) Z_2.a(parcel, ChannelRecord.CREATOR);
                Z_2.b(parcel);
                onChannelRecord(channelRecord);
                break;
            case 41:
                ServiceRecord serviceRecord = (ServiceRecord) Z_2.a(parcel, ServiceRecord.CREATOR);
                Z_2.b(parcel);
                onServiceRecord(serviceRecord);
                break;
            case 42:
                AppRecord appRecord = (AppRecord) Z_2.a(parcel, AppRecord.CREATOR);
                Z_2.b(parcel);
                onAppRecord(appRecord);
                break;
            case 43:
                PeerInfo peerInfo = (PeerInfo) Z_2.a(parcel, PeerInfo.CREATOR);
                Z_2.b(parcel);
                onPeerInfo(peerInfo);
                break;
            // Codes 44 and 45 have no case and fall through to default.
            case 46:
                SubscriptionRecord subscriptionRecord = (SubscriptionRecord) Z_2.a(parcel, SubscriptionRecord.CREATOR);
                Z_2.b(parcel);
                onSubscriptionRecord(subscriptionRecord);
                break;
            case 47:
                TopicEvent topicEvent = (TopicEvent) Z_2.a(parcel, TopicEvent.CREATOR);
                Z_2.b(parcel);
                onTopicEvent(topicEvent);
                break;
            case 48:
                NodeListEvent nodeListEvent = (NodeListEvent) Z_2.a(parcel, NodeListEvent.CREATOR);
                Z_2.b(parcel);
                onNodeListEvent(nodeListEvent);
                break;
            case 49:
                RemoteStatus remoteStatus = (RemoteStatus) Z_2.a(parcel, RemoteStatus.CREATOR);
                Z_2.b(parcel);
                onRemoteStatus(remoteStatus);
                break;
            // Code 50 is the highest code this switch handles.
            case 50:
                PayloadEvent payloadEvent = (PayloadEvent) Z_2.a(parcel, PayloadEvent.CREATOR);
                Z_2.b(parcel);
                onPayloadEvent(payloadEvent);
                break;
            default:
                // Returning false leaves reply unwritten and reports the code as not handled.
                return false;
        }
        // This point is reached only after a handled case completes. If a decode or a callback
        // throws, the exception leaves the method before writeNoException, so the reply stays
        // empty.
        reply.writeNoException();
        return true;
    }
}
