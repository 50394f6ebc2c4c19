// Stand-in for gms common api (play-services-base): a client that signs in to a local player of
// this process, named by the account given to the builder. Connecting needs an account name; the
// callbacks come on the main thread after the call, as with the real client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private String accountName;

        public Builder(Context context) {
        }

        /**
         * The API and scope are ignored here, unlike the real builder, which uses them for the
         * connection.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final String accountName;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        accountName = builder.accountName;
    }

    /** The stand-in's own: the signed-in account, which names the local player. */
    public String getAccountName() {
        return connected ? accountName : null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) return;
                // Connecting fails here with SIGN_IN_REQUIRED only when no account name was set.
                // Any non-null name connects, with no account checked and no service contacted,
                // unlike the real client, which signs in through Google Play services.
                if (accountName == null) {
                    for (OnConnectionFailedListener l : new ArrayList<>(failedListeners))
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    return;
                }
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(connectionCallbacks))
                    c.onConnected(null);
            }
        });
    }

    public void reconnect() {
        connected = false;
        connect();
    }

    public void disconnect() {
        connected = false;
    }
}
