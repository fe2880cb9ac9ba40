package com.dalvivo.actibook.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalvivo.actibook.Broadcast.LocalChangedBroadcastReceiver;

/**
 * the base activity. run together with locale changed Broadcast. the
 * different with the ActiBookBaseActivity class is that this class extend
 * ListActivity.
 *
 */
public class ActiBookListBaseActivity extends ListActivity {
	protected LocalChangedBroadcastReceiver localeReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each activity registers its own receiver, so a locale change finishes every open list
		// screen built on this base.
		localeReceiver = new LocalChangedBroadcastReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(localeReceiver, intentfilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check and reset keep unregisterReceiver to one call. Unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		if (localeReceiver != null) {
			unregisterReceiver(localeReceiver);
			localeReceiver = null;
		}
	}

}
