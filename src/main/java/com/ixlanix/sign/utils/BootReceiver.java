/*
 * Broadcast receiver that starts the splash screen activity every time it fires, whatever the
 * intent.
 */
package com.ixlanix.sign.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlanix.sign.views.SplashScreenActivity;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startIntent = new Intent(context,SplashScreenActivity.class);
		// A receiver's context is not an activity, so starting one from it needs a new task.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(startIntent);
	}
}
