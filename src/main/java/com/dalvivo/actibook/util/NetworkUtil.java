package com.dalvivo.actibook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * <p>
 * This utility class provides methods of checking network status and connection status. All
 * methods offered are static.
 * </p>
 */
public class NetworkUtil {


    /**
     * These values are the possible results of getNetworkState.
     */
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_MOBILE = 2;


    /**
     * Checks whether the network connection is available. This method need "android.permission.ACCESS_NETWORK_STATE" permission. It forces the current
     * thread to sleep 100ms for workaround.
     */
    public static boolean isConnected(Context param) {
        // Returns false when there is no connectivity service or no active network.
        ConnectivityManager manager = (ConnectivityManager) param.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            NetworkInfo network = manager.getActiveNetworkInfo();

            if (network != null) {

                // Workaround: if isAvailable() fails, wait briefly and fall back to isConnected().
                try {
                    return network.isAvailable();
                } catch (Exception e) {
                    try {
                        // This blocks the calling thread for 100 ms before the fallback check.
                        Thread.sleep(100);
                        return network.isConnected();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }

        return false;
    }

    /**
     * Wi-Fi takes precedence, and CONNECTING counts as well as CONNECTED. Mobile is checked only
     * when Wi-Fi info exists but is down. If the Wi-Fi info is null, NETWORN_NONE is returned.
     */
    public static int getNetworkState(Context context) {
        int state = NETWORN_NONE;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                NetworkInfo.State wifiState = networkInfo.getState();
                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                    state = NETWORN_WIFI;
                } else {
                    networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (networkInfo != null) {
                        NetworkInfo.State mobileState = networkInfo.getState();
                        if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                            state = NETWORN_MOBILE;
                        }
                    }
                }
            }
        }
        return state;
    }

}
