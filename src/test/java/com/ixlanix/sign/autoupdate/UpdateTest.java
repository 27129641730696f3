package com.ixlanix.sign.autoupdate;

import static com.ixlanix.sign.BackEnd.count;
import static com.ixlanix.sign.BackEnd.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ixlanix.sign.BackEnd;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.utils.SharedPreferencesUtil;
import com.ixlanix.sign.views.PlayerActivity;
import com.ixlanix.sign.views.SplashScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Application app = RuntimeEnvironment.getApplication();
    String serial;
    ActivityController<PlayerActivity> player;
    BackEnd.ExitTrap exit;

    @Before
    public void play() throws Exception {
        BackEnd.start();
        serial = BackEnd.register();
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        // Waiting for the first Listen means the player is polling before any command is queued.
        waitFor(() -> count("Listen", serial, "") == 1);
        // The trap goes in last, so nothing during start-up is cut short by it.
        exit = new BackEnd.ExitTrap();
    }

    @After
    public void stop() {
        exit.close();
        player.pause();
        // Runs after every test, so each test leaves the player paused and the exit trap removed.
        new UpdateManager().ScheduleUpdate(-1);
    }

    static int minutesFromNow(int minutes) {
        Calendar now = Calendar.getInstance();
        // Gives a minute of the day from 0 to 1439; adding a day keeps negative offsets in range.
        // At 00:30 with -60, (30 - 60 + 1440) % 1440 = 1410, which is 23:30.
        return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes + 24 * 60) % (24 * 60);
    }

    /** Runs the main looper until the restart is due, then a little past it. */
    void restartsAfter(Duration due) {
        // Stopping one minute short must leave the process running; the next two minutes pass the
        // due time.
        shadowOf(Looper.getMainLooper()).idleFor(due.minusMinutes(1));
        assertNull(exit.status);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        } catch (SecurityException e) {
            // the process's end
        }
        // 2 is the status the restart passes to System.exit, as the last test shows.
        assertEquals(Integer.valueOf(2), exit.status);
    }

    @Test
    public void setUpdateInstallTimeRestartsAtThatMinuteOfTheDay() throws Exception {
        BackEnd.command(serial, "SetUpdateInstallTime", new JSONObject().put("Time", "" + minutesFromNow(60)));
        // The second Listen shows that the queued command was taken.
        waitFor(() -> count("Listen", serial, "") == 2);
        restartsAfter(Duration.ofMinutes(60));
    }

    @Test
    public void anInstallTimeAlreadyPastTodayIsTomorrows() {
        UpdateManager.getSingleInstance(player.get()).ScheduleUpdate(minutesFromNow(-60));
        // A time 60 minutes ago is scheduled for the next day, 23 hours ahead.
        restartsAfter(Duration.ofHours(23));
    }

    @Test
    public void downloadUpdateSavesTheApkAndWithNoInstallTimeRestarts() throws Exception {
        Files.write(new File(BackEnd.files, "update51.apk").toPath(), "apk".getBytes());
        BackEnd.command(serial, "DownloadUpdate", new JSONObject().put("UpdateApkVersion", "51").put("UpdateApkUrl", "update51.apk"));
        // With no install time set, a finished download is expected to restart the app at once.
        waitFor(() -> exit.status != null);
        assertEquals("apk", new String(Files.readAllBytes(TvApplication.getApkFileForVersion(51).toPath())));
        assertEquals(Integer.valueOf(51), SharedPreferencesUtil.getUpdateApkVersion());
    }

    @Test
    public void anUpdateThatIsNotThereRestartsNothing() throws Exception {
        BackEnd.command(serial, "DownloadUpdate", new JSONObject().put("UpdateApkVersion", "52").put("UpdateApkUrl", "update52.apk"));
        waitFor(() -> BackEnd.printed.indexOf("GET /files/update52.apk") >= 0);
        waitFor(() -> !DownloadApkTask.DOWNLOADING);
        // A second of real time and a looper run give any late restart the chance to show before
        // the check.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(exit.status);
        assertTrue(!TvApplication.getApkFileForVersion(52).exists());
    }

    @Test
    public void restartStopsThePlayerSetsTheRelaunchAlarmAndEndsTheProcess() {
        // now bounds the alarm time from below, and the clock read after the call bounds it from
        // above.
        long now = System.currentTimeMillis();
        try {
            UpdateManager.restartApp(3000);
        } catch (SecurityException e) {
            // the process's end
        }
        assertEquals(Integer.valueOf(2), exit.status);
        // Stopping the player must send exactly one StopListen.
        assertEquals(1, count("StopListen", serial, ""));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 3000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3000);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
