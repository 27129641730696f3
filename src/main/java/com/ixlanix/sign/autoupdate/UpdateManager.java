/*
 * Restarts the app, either right after DownloadApkTask stores a new update or at a daily time
 * given in minutes after midnight. A shared Handler on the main looper, created by
 * getSingleInstance, carries the scheduled restart. The static TIME records whether a schedule is
 * set. restartApp shuts down the player, arms an AlarmManager relaunch and exits the process, so
 * the new process's TvApplication.onCreate can load the newest update file.
 */
package com.ixlanix.sign.autoupdate;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.views.PlayerActivity;

import java.util.Calendar;

public class UpdateManager {
    private static Handler mRestartHandler;
    /**
     * -1 means no scheduled time; any other value is minutes after midnight.
     */
    private static Integer TIME = -1;

    //Restarts the app at the time specified by the user
    private static Runnable mRestartRunnable = new Runnable() {
        @Override
        public void run() {
            restartApp(3000);
        }
    };

    /**
     * Each call returns a new UpdateManager; only the handler is shared, since all state is
     * static.
     */
    public static UpdateManager getSingleInstance(Activity activity) {
        if (mRestartHandler == null) {
            // Made here on the UI thread's looper, so that ScheduleUpdate right after finds it.
            mRestartHandler = new Handler(activity.getMainLooper());
        }

        return new UpdateManager();
    }

    protected UpdateManager() {
    }

    public void postAnApkUpdate(Integer version, String url) {
        DownloadApkTask task = new DownloadApkTask(version, url, new DownloadApkTask.DownloadCompleteCallback() {
            @Override
            public void done(boolean success) {
                // With a schedule set, a finished download waits for the scheduled restart
                // instead.
                if (success && TIME == -1) {
                    UpdateManager.restartApp(3000);
                }
            }
        });

        task.execute();
    }

    public void ScheduleUpdate(Integer time){
        if(time == null)
            time = -1;
        // Setting -1 does not remove a restart already posted to the handler.
        TIME = time;

        //-1 means no scheduled restart
        if(time != -1) {
            //time is given in minutes after midnight; wait until its next occurrence
            long diff = time * 60 * 1000;

            Calendar c = Calendar.getInstance();
            int secondOfDay = c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
            long now = secondOfDay * 1000 + c.get(Calendar.MILLISECOND);

            // Any earlier pending restart is dropped, so only one is queued.
            mRestartHandler.removeCallbacks(mRestartRunnable);
            // Example: time 120 (02:00) at 23:00 gives diff 7,200,000 and now 82,800,000. Since
            // diff is not greater, the delay is 86,400,000 − 75,600,000 = 10,800,000 ms, which is
            // three hours. Equal values also wait a full day.
            mRestartHandler.postDelayed(mRestartRunnable, (diff>now) ? diff-now: (60 * 60 * 24 * 1000-(now-diff)));
        }
    }

    static void restartApp(int time) {
        try {
            if(PlayerActivity.playerActivity != null) {
                PlayerActivity.playerActivity.shutDown();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The pause is always 3000 ms whatever time is passed; time only sets the alarm delay.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A zero delay becomes 1 ms, so the alarm time lies after the current time.
        if (time == 0) time = 1;

        Intent launchIntent = TvApplication.APPLICATION_CONTEXT.getPackageManager().getLaunchIntentForPackage(TvApplication.APPLICATION_CONTEXT.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent = PendingIntent.getActivity(TvApplication.APPLICATION_CONTEXT, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) TvApplication.APPLICATION_CONTEXT.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + time, intent);
        // The alarm is set before exiting, since nothing in this process runs afterwards.
        System.exit(2);
    }
}
