// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api).
// connect() reports on the main thread, as the SDK does: onConnectionFailed with the
// GoogleApiAvailability code when Play services aren't usable, else onConnected. The games API
// then needs a signed-in account (GoogleSignInAccount's state); without one its result is
// SIGN_IN_REQUIRED with the sign-in screen as resolution. The sign-in API connects either way.
// connect() without a mode requires sign-in: with the games API and no signed-in account it
// fails with SIGN_IN_REQUIRED; SIGN_IN_MODE_OPTIONAL connects without one.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Set<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;
    private volatile boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connect(SIGN_IN_MODE_REQUIRED);
    }

    /**
     * Every call posts a new attempt, even when already connected or connecting, so onConnected
     * can run again; the library's connect does nothing in those states.
     */
    public void connect(final int signInMode) {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (availability != ConnectionResult.SUCCESS) {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(availability));
                    }
                    return;
                }
                if (signInMode == SIGN_IN_MODE_REQUIRED && apis.contains(Games.API) && GoogleSignInAccount.signedIn() == null) {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                                new Intent(context, GoogleSignInActivity.class)));
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public ConnectionResult getConnectionResult(Api<?> api) {
        if (!connected || !apis.contains(api)) {
            return new ConnectionResult(ConnectionResult.CANCELED);
        }
        if (api == Games.API && GoogleSignInAccount.signedIn() == null) {
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    new Intent(context, GoogleSignInActivity.class));
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean hasConnectedApi(Api<?> api) {
        return getConnectionResult(api).isSuccess();
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new HashSet<Api<?>>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are dropped in this stub; the library keeps them for the API's client.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
