// Stand-in for the Wear data layer of Google Play services, the host program that carries data
// items between a phone and its paired watch (not rebuilt here). The phone app and the watch
// program run in one Robolectric process, so one carrier plays the pair: like the real layer, an
// item that either side puts reaches every listener added with addListener (on both sides) and
// the manifest's WearableListenerService whose DATA_CHANGED filter matches its path, as a
// one-event DataEventBuffer on the main looper. (The real layer skips a put whose data did not
// change; here every put is carried, since the test clock moves apart from the timestamps.)
// robolectric.properties installs ShadowWearable, so Wearable.getDataClient hands both sides
// this carrier, and ShadowDataEventBuffer.
package stubs.device;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WearDataLayerStandIn extends DataClient {

    private static WearDataLayerStandIn instance;

    private final Application app;
    private final List<OnDataChangedListener> listeners = new ArrayList<>();
    private final Map<String, WearableListenerService> services = new HashMap<>();

    private WearDataLayerStandIn(Application app) {
        super(app, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.app = app;
    }

    /** The carrier of the running app (a new one for each test's application). */
    public static WearDataLayerStandIn get() {
        if (instance == null || instance.app != RuntimeEnvironment.getApplication()) {
            instance = new WearDataLayerStandIn(RuntimeEnvironment.getApplication());
        }
        return instance;
    }

    @Implements(Wearable.class)
    public static class ShadowWearable {
        @Implementation
        protected static DataClient getDataClient(Context context) {
            return get();
        }

        @Implementation
        protected static DataClient getDataClient(Activity activity) {
            return get();
        }
    }

    /** The event buffers here hold their events themselves, not in a DataHolder of Play services. */
    @Implements(DataEventBuffer.class)
    public static class ShadowDataEventBuffer {
        @Implementation
        protected void __constructor__(DataHolder dataHolder) {
        }
    }

    @Override
    public Task<DataItem> putDataItem(PutDataRequest request) {
        // Both sides' items get the one authority standin-node, whereas the real layer puts there
        // the id of the node that wrote the item. So a listener here cannot tell from the URI
        // which side put the item.
        Item item = new Item(request.getUri().buildUpon().authority("standin-node").build(), request.getData());
        new Handler(Looper.getMainLooper()).post(() -> deliver(item));
        return Tasks.forResult(item);
    }

    private void deliver(Item item) {
        DataEvent event = new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEventBuffer buffer = new DataEventBuffer(null) {
            @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
            @Override public int getCount() { return 1; }
            @Override public Iterator<DataEvent> iterator() { return Collections.singletonList(event).iterator(); }
        };
        for (OnDataChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged(buffer);
        }
        Intent intent = new Intent(ACTION_DATA_CHANGED, item.uri).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            // Each listener service class is built and created once, then kept for the carrier's
            // life and never destroyed. The system would instead start a real listener service for
            // the event and may stop it afterwards.
            services.computeIfAbsent(info.serviceInfo.name, this::bindListenerService).onDataChanged(buffer);
        }
    }

    private WearableListenerService bindListenerService(String className) {
        try {
            return (WearableListenerService) Robolectric.buildService(Class.forName(className).asSubclass(WearableListenerService.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    @Override
    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    private static final class Item implements DataItem {
        final Uri uri;
        byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        public Uri getUri() { return uri; }
        public byte[] getData() { return data; }
        public DataItem setData(byte[] data) { this.data = data; return this; }
        public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
        public DataItem freeze() { return this; }
        public boolean isDataValid() { return true; }
    }

    // Not used by the app.
    @Override public Task<DataItem> getDataItem(Uri uri) { throw new UnsupportedOperationException(); }
    /**
     * The real client answers these and getDataItem from the items it has stored. This carrier
     * stores no items, so each of them throws UnsupportedOperationException, as does the
     * addListener that filters by URI.
     */
    @Override public Task<DataItemBuffer> getDataItems() { throw new UnsupportedOperationException(); }
    @Override public Task<DataItemBuffer> getDataItems(Uri uri) { throw new UnsupportedOperationException(); }
    @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) { throw new UnsupportedOperationException(); }
    @Override public Task<Integer> deleteDataItems(Uri uri) { throw new UnsupportedOperationException(); }
    @Override public Task<Integer> deleteDataItems(Uri uri, int filter) { throw new UnsupportedOperationException(); }
    @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) { throw new UnsupportedOperationException(); }
    @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { throw new UnsupportedOperationException(); }
    @Override public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) { throw new UnsupportedOperationException(); }
}
