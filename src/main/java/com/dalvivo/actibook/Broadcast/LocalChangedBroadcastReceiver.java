/*
 * Finishes the receiving activity when the locale changes; the context passed in must be an
 * Activity, or the cast throws.
 */
package com.dalvivo.actibook.Broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ロケール変更時に呼び出される
 *
 */
public class LocalChangedBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		((Activity)context).finish();
	}
}
