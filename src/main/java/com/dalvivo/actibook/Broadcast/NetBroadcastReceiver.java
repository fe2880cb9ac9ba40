/*
 * On each connectivity broadcast, recomputes the network state into a static field on
 * AppApplication, then calls onNetChange on every handler in the public listener list. The static
 * getter creates one instance on its first call and returns that same instance afterwards, so
 * callers that register it and add handlers share one listener list.
 */
package com.dalvivo.actibook.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.NetworkUtil;

import java.util.ArrayList;

public class NetBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NetBroadcastReceiver.class.getSimpleName();
    private static NetBroadcastReceiver netBroadcastReceiver = null;
    public ArrayList<NetEventHandler> mListeners = new ArrayList<NetEventHandler>();

    public static NetBroadcastReceiver getNetBroadcastReceiverInstent() {
        if (netBroadcastReceiver == null) {
            netBroadcastReceiver = new NetBroadcastReceiver();
            return netBroadcastReceiver;
        }
        return netBroadcastReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // The state is stored before any handler runs, so handlers that read
            // AppApplication.mNetWorkState see the new value.
            AppApplication.mNetWorkState = NetworkUtil.getNetworkState(context);
            if (mListeners.size() > 0) {
                for (NetEventHandler netEventHandler : mListeners) {
                    DebugUtil.i(TAG, "network state changed");
                    netEventHandler.onNetChange();
                }
            }
        }

    }

    // 自定义接口
    public interface NetEventHandler {
        public void onNetChange();
    }
}
