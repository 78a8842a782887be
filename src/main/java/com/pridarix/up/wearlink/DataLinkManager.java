/*
 * Keeps one process-wide link to connected wearable nodes through a GoogleApiClient and routes
 * traffic by path. Callers get the instance, call connect, then register DataReceivers keyed by
 * getPath and ConnectionListeners. A changed data item is matched to a receiver by path and handed
 * over on a new thread, a message is handed over on the callback thread, and peer join and leave
 * events update connectedNodes and reach every listener. The connected flag follows the latest
 * client callback, and disconnect drops the client so that the next connect builds a fresh one.
 */
package com.pridarix.up.wearlink;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.model.DataMappable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLinkManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
        MessageApi.MessageListener, NodeApi.NodeListener {
    public static final String TAG = DataLinkManager.class.getSimpleName();
    public static final String SYNC_STEPS_START_PATH = "/SYNC_STEPS_START";

    /**
     * Created lazily under lock by getInstance; the Context passed on the first call is the one
     * kept for every later call.
     */
    private static DataLinkManager instance;

    private static Object lock = new Object();

    private Context context;
    private GoogleApiClient client;
    /**
     * Keyed by DataReceiver.getPath; a second receiver with the same path replaces the first, and
     * both data events and messages look receivers up in this map.
     */
    private Map<String, DataReceiver> receivers;
    private List<ConnectionListener> connectionListeners;
    /**
     * Keyed by each peer's a() value; filled and emptied only by the two peer callbacks.
     */
    private Map<String, Node> connectedNodes;
    /**
     * Set only in onConnected and cleared on suspension, failure or disconnect. It reflects the
     * last client callback or disconnect.
     */
    private boolean connected;

    @Override
    public void onConnected(Bundle connectionHint) {
        JBLog.log(TAG, "Wearable onConnected");
        Wearable.a.a(client, this);
        Wearable.b.a(client, this);
        Wearable.c.a(client, this);
        // connected becomes true only after the three calls above that pass this object to the
        // client.
        connected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        JBLog.log(TAG, "onConnectionSuspended(): Connection to Google API client was suspended");
        connected = false;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        JBLog.log(TAG, "Wearable onDataChanged");

        List<DataEvent> events = FreezableUtils.a(dataEvents);
        dataEvents.d();
        for (DataEvent event : events) {
            final String path = event.g_().i_().getPath();
            final String host = event.g_().i_().getHost();
            JBLog.log(TAG, "Wearable onDataChanged path " + path);

            // Only changed items are dispatched; other event types, and paths with no registered
            // receiver, are logged and then ignored.
            if (event.d() == DataEvent.TYPE_CHANGED) {
                final DataReceiver receiver = receivers.get(path);
                if (receiver != null) {
                    final DataMapItem dataMapItem = DataMapItem.a(event.g_());
                    // Hand the data to the receiver off the listener thread
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // When createMappable returns null, readFromDataMap is skipped and
                            // handleData still runs with null, so receivers must accept a null
                            // value; the item's host is passed as nodeId.
                            DataMappable data = receiver.createMappable();
                            if (data != null) {
                                data.readFromDataMap(dataMapItem.b());
                            }
                            receiver.handleData(data, host);
                        }
                    };
                    // Each matching event gets its own thread, so handlers for several events may
                    // run at the same time and finish in any order.
                    new Thread(runnable).start();
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        JBLog.log(TAG, "Wearable onMessageReceived");
        // Shares the receivers map with data events, but the handler runs directly on the callback
        // thread rather than on a new thread.
        DataReceiver receiver = receivers.get(messageEvent.b());
        if (receiver != null) {
            receiver.handleMessage(messageEvent);
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        JBLog.log(TAG, "Wearable onPeerConnected");
        connectedNodes.put(peer.a(), peer);
        // Listeners are notified in the order they were added.
        for (ConnectionListener listener : connectionListeners) {
            listener.onPeerConnected(peer);
        }
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        JBLog.log(TAG, "Wearable onPeerDisconnected");
        connectedNodes.remove(peer.a());
        for (ConnectionListener listener : connectionListeners) {
            listener.onPeerDisconnected(peer);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A basic GoogleApiClient connection failed.
        JBLog.d(TAG, "onConnectionFailed(): Failed to connect, with result: " + result);
        connected = false;
    }

    /**
     * Builds the client with this object as both the connection and the failure callback but does
     * not connect; connect must be called afterwards.
     */
    private DataLinkManager(Context context) {
        JBLog.log(TAG, "DataLinkManager constructor");
        this.context = context;
        client = new GoogleApiClient.Builder(context).a(Wearable.g)
                .a((GoogleApiClient.ConnectionCallbacks) this)
                .a((GoogleApiClient.OnConnectionFailedListener) this).c();
        receivers = new HashMap<String, DataReceiver>();
        connectionListeners = new ArrayList<DataLinkManager.ConnectionListener>();
        connectedNodes = new HashMap<String, Node>();
    }

    public static DataLinkManager getInstance(Context context) {
        JBLog.log(TAG, "DataLinkManager getInstance");
        synchronized (lock) {
            if (instance == null) {
                instance = new DataLinkManager(context);
            }
        }

        return instance;
    }

    /**
     * A client cleared by disconnect is rebuilt the same way the constructor builds it; the flag
     * stays false until onConnected runs.
     */
    public void connect() {
        JBLog.log(TAG, "DataLinkManager connect");
        if (client == null) {
            client = new GoogleApiClient.Builder(context).a(Wearable.g)
                    .a((GoogleApiClient.ConnectionCallbacks) this)
                    .a((GoogleApiClient.OnConnectionFailedListener) this).c();
        }
        client.b();
    }

    public void disconnect() {
        JBLog.log(TAG, "DataLinkManager disconnect");
        // These calls come before the client is dropped because each takes the client as an
        // argument.
        Wearable.a.b(client, this);
        Wearable.b.b(client, this);
        Wearable.c.b(client, this);

        // The client is cleared here and recreated by the next connect.
        client.d();
        client = null;
        connected = false;
    }

    /**
     * A null receiver, or one whose path is null, is ignored without notice.
     */
    public void registerDataReceiver(DataReceiver receiver) {
        JBLog.log(TAG, "DataLinkManager registerOnDataChangedProcessor");
        if (receiver != null && receiver.getPath() != null) {
            receivers.put(receiver.getPath(), receiver);
        }
    }

    /**
     * Removal goes by path alone, so it also removes a different receiver registered under the
     * same path.
     */
    public void unregisterDataReceiver(DataReceiver receiver) {
        JBLog.log(TAG, "DataLinkManager unregisterOnDataChangeProcessor");
        if (receiver != null && receiver.getPath() != null) {
            receivers.remove(receiver.getPath());
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        // contains compares with equals, so an equal listener is added only once.
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    public void sendData(DataMappable data, ResultCallback<DataApi.DataItemResult> callback) {
        if (data != null) {
            JBLog.log(TAG, "DataLinkManager sendData path " + data.getPath());
            // The request path comes from data.getPath and the data object fills the map itself;
            // with null data nothing is sent and the callback is never attached.
            PutDataMapRequest dataMapRequest = PutDataMapRequest.b(data.getPath());
            data.writeToDataMap(dataMapRequest.b());
            PutDataRequest request = dataMapRequest.c();
            PendingResult<DataApi.DataItemResult> result = Wearable.a.a(client, request);
            if (callback != null) {
                result.a(callback);
            }
        }
    }

    public void sendMessage(String nodeId, String path, byte[] data) {
        // Uses the current client field, so after a disconnect, connect must run before any
        // message is sent.
        Wearable.b.a(client, nodeId, path, data);
    }

    public List<Node> getConnectedNodes() {
        // Queries through the client instead of reading the connectedNodes map kept by the peer
        // callbacks.
        NodeApi.GetConnectedNodesResult result = Wearable.c.b(client).b();
        return result.b();
    }

    public boolean isConnected() {
        // Returns the cached flag without querying the client.
        return connected;
    }

    public interface ConnectionListener {
        public void onPeerConnected(Node peer);

        public void onPeerDisconnected(Node peer);

        public void onConnectionFailed(ConnectionResult result);
    }

    /**
     * T is the type a receiver builds in createMappable and then receives in handleData, where
     * nodeId is the host of the changed item.
     */
    public interface DataReceiver<T extends DataMappable> {
        public String getPath();

        public T createMappable();

        public void handleData(T data, String nodeId);

        public void handleMessage(MessageEvent messageEvent);
    }
}
