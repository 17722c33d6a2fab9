package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play games sample's base activity, which no registry here serves. Signing in
 * connects the activity's client at once, with no account or server.
 */
public abstract class BaseGameActivity extends Activity {

    final GoogleApiClient client = new GoogleApiClient();

    public GoogleApiClient getApiClient() {
        return client;
    }

    public void beginUserInitiatedSignIn() {
        client.connect();
        onSignInSucceeded();
    }

    public void signOut() {
        client.disconnect();
    }

    public abstract void onSignInSucceeded();

    /**
     * Never called by this stub, since sign-in here cannot fail.
     */
    public abstract void onSignInFailed();
}
