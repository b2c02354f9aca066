// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. A
// connection succeeds only when Play services are available (a test handed in an account);
// otherwise it fails with a result that has no resolution. The outcome is posted on the main
// thread, as connections end asynchronously.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListener = builder.connectionFailedListener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (code == ConnectionResult.SUCCESS) {
                    connected = true;
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected(null);
                    }
                } else if (connectionFailedListener != null) {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(code, null));
                }
            }
        });
    }

    /** Drops the connection and the chosen account, then connects again. */
    public void clearDefaultAccountAndReconnect() {
        connected = false;
        connect();
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, ConnectionCallbacks connectedListener,
                       OnConnectionFailedListener connectionFailedListener) {
            this.context = context;
            this.connectionCallbacks = connectedListener;
            this.connectionFailedListener = connectionFailedListener;
        }

        // The stand-in serves every API and scope alike, so there is nothing to set up for them.
        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /** Connection failures go to the given listener; the client is not connected on its own. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
