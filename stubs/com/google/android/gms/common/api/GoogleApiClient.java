package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' client: only remembers whether it is connected.
 */
public class GoogleApiClient {

    boolean connected;

    /**
     * Connects at once, unlike the real client, which connects asynchronously.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
