package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network to reach the database and the news API with.
 */
public class CheckNetworkState {
    Context context;

    public CheckNetworkState(Context context) {
        this.context = context;
    }

    /**
     * True only when there is an active network and it is connected.
     */
    public static boolean isConnect(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no network at all the active info is null. A network that is still connecting
        // counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
