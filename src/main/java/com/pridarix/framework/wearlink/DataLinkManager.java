package com.pridarix.framework.wearlink;

import android.content.Context;
import android.net.Uri;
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
import com.pridarix.framework.wearlink.wearmodel.WearableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataLinkManager is a singleton that manages communication between the phone
 * and the wearable. To start communication call getInstance() and connect()
 * and then register a DataReceiver. DataReceivers must have the path of their
 * associated objects in order to receive them.
 *
 */
public class DataLinkManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener, MessageApi.MessageListener,
        NodeApi.NodeListener {

    // *****************************************************************************************************************
    // Constants
    // *****************************************************************************************************************
    public static final String TAG = DataLinkManager.class.getSimpleName();
    public static final String SYNC_STEPS_START_PATH = "/SYNC_STEPS_START";

    // *****************************************************************************************************************
    // Data Members
    // *****************************************************************************************************************
    private static Object INSTANCE_LOCK = new Object();
    private static DataLinkManager instance;

    private GoogleApiClient apiClient;
    private boolean connected;
    private Context context;

    /**
     * Keyed by receiver path. One receiver per path, so a second registration on a path replaces
     * the first.
     */
    private Map<String, DataReceiver> dataReceivers;
    private List<ConnectionListener> connectionListeners;

    // Keeps a map of the relevant sibling device nodes, keyed by node id.
    private Map<String, Node> connectedNodes;

    // *****************************************************************************************************************
    // Constructor
    // *****************************************************************************************************************
    /**
     * Builds the Google API client and the receiver and listener collections.
     *
     * @param context Locator context
     */
    private DataLinkManager(Context context) {
        JBLog.debug(TAG, "DataLinkManager constructor");
        this.context = context;
        // The manager registers itself for connection results, so isConnected stays false until
        // onConnected runs.
        apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        dataReceivers = new HashMap<>();
        connectionListeners = new ArrayList<>();
        connectedNodes = new HashMap<>();

    }

    /**
     * Provides a handle to the singleton instance of the DataLinkManager class.
     *
     * @param context Locator context
     * @return DataLinkManager singleton instance
     */
    public static DataLinkManager getInstance(Context context) {
        JBLog.debug(TAG, "DataLinkManager getInstance");
        // The first caller's context is kept for the life of the process, and later contexts are
        // ignored.
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new DataLinkManager(context);
            }
        }
        return instance;
    }

    // *****************************************************************************************************************
    // Public Methods
    // *****************************************************************************************************************
    /**
     * Establishes a connection to Google Play Services which initializes the layer.
     */
    public void connect() {
        JBLog.debug(TAG, "DataLinkManager connect");
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        apiClient.connect();
    }

    /**
     * Disconnects the connection to Google Play Services ending communication.
     */
    public void disconnect() {
        JBLog.debug(TAG, "DataLinkManager disconnect");
        Wearable.DataApi.removeListener(apiClient, this);
        Wearable.MessageApi.removeListener(apiClient, this);
        Wearable.NodeApi.removeListener(apiClient, this);

        // apiClient is left null after this. Of the methods here, only getWearableInfo and connect
        // check it for null, so connect must be called again before the instance is used.
        apiClient.disconnect();
        apiClient = null;
        connected = false;
    }

    /**
     * Registers a listener for data messages arriving from the wearable. The
     * listener is notified when data pertaining to the registered path is
     * received.
     *
     * @param dataReceiver The data receiver to notify for data arriving from wearable
     */
    public void registerDataReceiver(DataReceiver<?> dataReceiver) {
        JBLog.debug(TAG, "DataLinkManager registerOnDataChangedProcessor");
        // A receiver with a null path is ignored without any notice.
        if ((dataReceiver != null) && (dataReceiver.getPath() != null)) {
            dataReceivers.put(dataReceiver.getPath(), dataReceiver);
        }
    }

    /**
     * Unregisters an existing data listener.
     *
     * @param dataReceiver The data receiver to unregister
     */
    public void unregisterDataReceiver(DataReceiver<?> dataReceiver) {
        JBLog.debug(TAG, "DataLinkManager unregisterOnDataChangeProcessor");
        if ((dataReceiver != null) && (dataReceiver.getPath() != null)) {
            // Removal is by path, so it also removes a different receiver that now holds the same
            // path.
            dataReceivers.remove(dataReceiver.getPath());
        }
    }

    /**
     * Allows a class to receive notifications of a change in the connection
     * @param connectionListener The connection listener to add
     */
    public void addConnectionListener(ConnectionListener connectionListener) {
        // Duplicates are found with equals, so the same listener is never notified twice.
        if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    /**
     * Stops the specified connection listener from receiving notifications
     * @param connectionListener The connection listener to remove
     */
    public void removeConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null) {
            connectionListeners.remove(connectionListener);
        }
    }

    /**
     * Sends data to the wearable. The path of the object sent is the path to
     * which all receivers on the wearable will listen to.
     *
     * @param dataMappable The data mappable object to send
     * @param resultCallback The api result callback
     */
    public void sendData(DataMappable dataMappable, ResultCallback<DataApi.DataItemResult> resultCallback) {
        // A null object is dropped, and the callback is then never invoked.
        if (dataMappable != null) {
            JBLog.debug(TAG, "DataLinkManager sendData path " + dataMappable.getPath());
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create(dataMappable.getPath());
            dataMappable.toDataMap(putDataMapReq.getDataMap());
            PutDataRequest request = putDataMapReq.asPutDataRequest();
            PendingResult<DataApi.DataItemResult> resultPendingResult =
                    Wearable.DataApi.putDataItem(apiClient, request);
            // The put completes asynchronously. Its outcome is only seen through the callback.
            if (resultCallback != null) {
                resultPendingResult.setResultCallback(resultCallback);
            }
        }
    }

    /**
     * Sends a message to the given node.
     * @param nodeId The target node id
     * @param path The data path
     * @param data The data
     */
    public void sendMessage(String nodeId, String path, byte[] data) {
        // No result is returned or observed, so a failed send goes unnoticed.
        Wearable.MessageApi.sendMessage(apiClient, nodeId, path, data);
    }

    /**
     * Determines the nodes to which the phone is currently connected.
     *
     * @return List of connected nodes
     */
    public List<Node> getConnectedNodes() {
        NodeApi.GetConnectedNodesResult result =
                Wearable.NodeApi.getConnectedNodes(apiClient).await();
        return result.getNodes();
    }

    /**
     * Indicates whether the phone is currently connected to the Google API.
     *
     * @return true if Google API is connected; otherwise <code>false</code>
     */
    public boolean isConnected() {
        // Set true only in onConnected. Set false on suspension or connection failure.
        return connected;
    }

    /**
     * Gets information about the wearable, such as its IMEI and connection name
     * and address if they have been set.
     *
     * @return The wearable info
     */
    public WearableInfo getWearableInfo() {
        if ((apiClient != null) && (apiClient.isConnected())) {
            // Get connected nodes, currently takes first connected node found
            List<Node> nodes = Wearable.NodeApi.getConnectedNodes(
                    apiClient).await().getNodes();
            if ((nodes != null) && (nodes.size() > 0)) {
                // With several nodes connected, the choice follows list order. The value that keys
                // connectedNodes is stored as the imei, and the address stays null.
                Node node = nodes.iterator().next();
                return new WearableInfo(node.getDisplayName(), null, node.getId());
            }
        }

        JBLog.debug(TAG, "Either there is no Google Api connection, or there are no connected nodes.");
        return null;
    }

    // *****************************************************************************************************************
    // Interface Implementations
    // *****************************************************************************************************************
    @Override
    public void onConnected(Bundle bundle) {
        JBLog.debug(TAG, "Wearable onConnected");
        // The data, message and node listeners are added only after a successful connection. The
        // flag is set last, so isConnected implies they are registered.
        Wearable.DataApi.addListener(apiClient, this);
        Wearable.MessageApi.addListener(apiClient, this);
        Wearable.NodeApi.addListener(apiClient, this);
        connected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        JBLog.debug(TAG, "onConnectionSuspended(): Connection to Google API client was suspended");
        connected = false;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        JBLog.debug(TAG, "Wearable onDataChanged");
        // The events are frozen into a list first, so they stay usable after the buffer call below
        // and inside the worker threads.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.release();

        for (DataEvent event : events) {
            final Uri uri = event.getDataItem().getUri();
            final String path = uri.getPath();
            final String host = uri.getHost();
            JBLog.debug(TAG, "Wearable onDataChanged path " + path);
            // Only changed items are delivered. Deletions are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // The lookup uses the exact uri path. The uri host is handed to the receiver
                // separately.
                final DataReceiver receiver = dataReceivers.get(path);
                if (receiver != null) {
                    final DataMapItem dataMapItem =
                            DataMapItem.fromDataItem(event.getDataItem());
                    // Each event gets its own thread. Receivers run off the callback thread,
                    // possibly concurrently, with no ordering between events.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            DataMappable dataMappable = receiver.createDataMappable();
                            // If createDataMappable returns null, the receiver still gets a call,
                            // with null and the host.
                            if (dataMappable != null) {
                                dataMappable.fromDataMap(dataMapItem.getDataMap());
                            }
                            receiver.onDataReceived(dataMappable, host);
                        }
                    };
                    (new Thread(runnable)).start();
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        JBLog.debug(TAG, "Wearable onMessageReceived");
        // Messages go through the same receiver map as data items. When nothing matches, the
        // message is dropped.
        DataReceiver dataReceiver = dataReceivers.get(messageEvent.getPath());
        if (dataReceiver != null) {
            // Unlike data items, messages are handled on the calling thread.
            dataReceiver.onMessageReceived(messageEvent);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        JBLog.debug(TAG, "Wearable onPeerConnected");
        // connectedNodes is updated before any listener hears of the node.
        connectedNodes.put(node.getId(), node);
        // The list is iterated directly. A listener must not add or remove listeners from inside
        // this callback, or the iterator throws ConcurrentModificationException.
        for (ConnectionListener listener : connectionListeners) {
            JBLog.debug(TAG, "Wearable onPeerConnected called on " + listener);
            listener.onPeerConnected(node);
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        JBLog.debug(TAG, "Wearable onPeerDisconnected");
        connectedNodes.remove(node.getId());
        for (ConnectionListener listener : connectionListeners) {
            listener.onPeerDisconnected(node);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        JBLog.error(TAG, "onConnectionFailed(): Failed to connect, with result: " + connectionResult);
        connected = false;
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionFailed(connectionResult);
        }
    }

    // *****************************************************************************************************************
    // Inner Classes
    // *****************************************************************************************************************
    /**
     * <code>DataReceiver</code> interface.
     */
    public interface DataReceiver<T extends DataMappable> {

        /**
         * Provides an instance of the expected DataMappable.
         * @return The DataMappable.
         */
        T createDataMappable();

        /**
         * Notifies the callee that a paired device on the other end has sent data.
         * @param message The message
         * @param host The host of the data item's uri
         */
        void onDataReceived(T message, String host);

        /**
         * Notifies the callee that a paired device has sent a message via <code>sendMessage</code>
         * method on the emitter.
         *
         * @param messageEvent The message event.
         */
        void onMessageReceived(MessageEvent messageEvent);

        /**
         * Gets the path at which the data can be found.
         * @return The path
         */
        String getPath();
    }

    /**
     * <code>ConnectionListener</code> interface.
     */
    public interface ConnectionListener {

        /**
         * Called when a new peer is connected.
         * @param node The peer node.
         */
        void onPeerConnected(Node node);

        /**
         * Called when an existing peer has disconnected.
         * @param node The peer node.
         */
        void onPeerDisconnected(Node node);

        /**
         * Called when the connection has failed.
         * @param connectionResult The reason for the connection failure.
         */
        void onConnectionFailed(ConnectionResult connectionResult);

    }
}
