/*
 * Answers whether the device is online by asking the system connectivity service on every call; it
 * keeps only the Context it was built with and caches no answer.
 */
package de.talbenex.anteros.webapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, read from the ConnectivityManager.
 */
public class ConnectivityCheck {

    private Context context;

    public ConnectivityCheck(Context context) {
        this.context = context;
    }

    /**
     * @return True if the active network is connected or connecting, false if there is none
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting already counts as online, so callers may start
            // loading before the link is fully up.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }
}
