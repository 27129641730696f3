/*
 * Relaunches SplashScreenActivity when a received broadcast's data names this app's own package.
 */
package com.ixlanix.sign.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlanix.sign.views.SplashScreenActivity;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Data "package:com.ixlanix.sign" yields "com.ixlanix.sign" here; other packages are
        // ignored.
        if(context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart())){
            Intent i = new Intent();
            i.setClass(context, SplashScreenActivity.class);
            // NEW_TASK is needed because a receiver context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
