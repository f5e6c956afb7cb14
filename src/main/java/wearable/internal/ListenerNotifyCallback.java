/*
 * Pairs an RpcRequest with the RpcResponseCallback that should receive its answer, for use in a
 * listener notification.
 */
package wearable.internal;

import android.util.Log;

final class ListenerNotifyCallback implements X1.j_2.b_2 {

    final RpcRequest request;
    final RpcResponseCallback callback;

    ListenerNotifyCallback(RpcRequest request, RpcResponseCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void a(Object o) {
        RpcRequest localRequest = request;
        android.support.v4.media.session.b_2.a(o);
        localRequest.getRequestId();
        localRequest.getPath();
        localRequest.getPayload();
        throw null;
    }

    @Override
    public final void b() {
        // b logs that the listener could not be notified and then passes the stored callback to
        // RpcResponseHelper.access$200.
        Log.e("WearableListenerStub", "Failed to notify listener, sending null response");
        RpcResponseHelper.access$200(callback);
    }
}
