/*
 * Stand-in for Play services Wearable (com.google.android.gms.wearable): not the library; no registry serves it.
 * Wearable.API is a real GoogleApiClient Api whose client binds to the Play services Wearable service
 * (where Play services is missing, as under Robolectric, GoogleApiClient reports onConnectionFailed). The
 * DataApi, MessageApi and NodeApi here hold no Wear protocol: they answer at once with status
 * API_NOT_CONNECTED, no node and no data item, and never call a listener.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

import java.util.Collections;
import java.util.List;

public class Wearable {

    private static final Api.ClientKey<WearableClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<WearableClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<WearableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public WearableClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new WearableClient(context, looper, settings, callbacks, failedListener);
                }
            };

    /**
     * The library's Wearable.API is typed on Wearable.WearableOptions; this one takes NoOptions.
     */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final DataApi DataApi = new NotConnectedApi();
    public static final MessageApi MessageApi = (MessageApi) DataApi;
    public static final NodeApi NodeApi = (NodeApi) DataApi;

    private Wearable() {
    }

    private static Status notConnected() {
        return new Status(CommonStatusCodes.API_NOT_CONNECTED, "No Wearable API in this build (stand-in)");
    }

    /** Client of the Play services Wearable service, bound by GoogleApiClient.connect(). */
    static final class WearableClient extends GmsClient<IInterface> {
        WearableClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, 14, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.wearable.BIND";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.wearable.internal.IWearableService";
        }

        @Override
        protected IInterface createServiceInterface(final IBinder binder) {
            return () -> binder;
        }
    }

    private static final class NotConnectedApi implements DataApi, MessageApi, NodeApi {

        /**
         * The client is ignored. Even after GoogleApiClient reports a connection, putDataItem
         * still fails and hands back no item, whereas the library would store the item and return
         * it.
         */
        @Override
        public PendingResult<DataApi.DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            final Status status = notConnected();
            return PendingResults.immediatePendingResult(new DataApi.DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        /**
         * The node id, path and data are dropped unsent. The library would deliver them to the
         * named node and return a real request id.
         */
        @Override
        public PendingResult<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            final Status status = notConnected();
            return PendingResults.immediatePendingResult(new MessageApi.SendMessageResult() {
                @Override
                public int getRequestId() {
                    return MessageApi.UNKNOWN_REQUEST_ID;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final Status status = notConnected();
            return PendingResults.immediatePendingResult(new NodeApi.GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.emptyList();
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataApi.DataListener listener) {
            return PendingResults.immediatePendingResult(notConnected());
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, DataApi.DataListener listener) {
            return PendingResults.immediatePendingResult(notConnected());
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            return PendingResults.immediatePendingResult(notConnected());
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            return PendingResults.immediatePendingResult(notConnected());
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, NodeApi.NodeListener listener) {
            return PendingResults.immediatePendingResult(notConnected());
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, NodeApi.NodeListener listener) {
            return PendingResults.immediatePendingResult(notConnected());
        }
    }
}
