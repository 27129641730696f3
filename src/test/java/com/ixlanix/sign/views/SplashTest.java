/*
 * Tests the start-up path through SplashScreenActivity, RegistrationActivity and NoContentActivity
 * under Robolectric: the no-internet dialog and its two choices, the wrong-date choices, fetching
 * a serial number, and registering. The helper started reads the activity that was launched next,
 * as a class name, or as an action for implicit intents such as the system settings screens. Tests
 * that need the back end call BackEnd.start; offline also leaves no Wi-Fi networks in range.
 */
package com.ixlanix.sign.views;

import static com.ixlanix.sign.AppStart.dialog;
import static com.ixlanix.sign.BackEnd.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlanix.sign.AppStart;
import com.ixlanix.sign.BackEnd;
import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    Application app = RuntimeEnvironment.getApplication();

    String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Explicit intents have a component and are named by class; the settings intents have none
        // and are named by action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** The splash with no internet: the probe is refused, and no network is in range. */
    ActivityController<SplashScreenActivity> offline() throws Exception {
        BackEnd.start();
        AppStart.wifi();
        System.setProperty("http.proxyPort", "1");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> dialog() != null);
        // The dialog's title starts with the internet message and its items are No at index 0 and
        // Yes at index 1, which the tests below click.
        assertTrue(((TextView) shadowOf(dialog()).getCustomTitleView()).getText().toString().startsWith(app.getString(R.string.internet_dialog_message)));
        assertArrayEquals(new CharSequence[]{"No", "Yes"}, shadowOf(dialog()).getItems());
        return splash;
    }

    @Test
    public void noInternetAsksAndYesOpensTheWifiSettings() throws Exception {
        // The dialog, made again after a configuration change, counts down from 30.
        offline().recreate();
        AlertDialog restored = dialog();
        waitFor(() -> ((TextView) shadowOf(restored).getCustomTitleView()).getText().toString().endsWith(" : 30"));
        // Index 1 is Yes.
        shadowOf(restored).clickOnItem(1);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started());
    }

    @Test
    public void offlineWithNoSerialNumberShowsNoContentForThirtySeconds() throws Exception {
        offline();
        // Index 0 is No, which opens NoContentActivity.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(NoContentActivity.class.getName(), started());

        NoContentActivity noContent = Robolectric.buildActivity(NoContentActivity.class).setup().get();
        assertEquals("* Device is not connected to Internet", ((TextView) noContent.findViewById(R.id.line2TextView)).getText().toString());
        assertEquals("* Device date/time seems to be fine", ((TextView) noContent.findViewById(R.id.line3TextView)).getText().toString());
        waitFor(() -> noContent.line1.getText().toString().equals("* This will be dismissed in 30 seconds."));
        // The activity is expected to finish on its own, with no back press.
        waitFor(noContent::isFinishing);
    }

    @Test
    public void aWrongDateAsksAndYesOpensTheDateSettingsNoGoesOffline() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        AlertDialog dialog = new AlertDialog.Builder(splash).create();
        // Setting the last connection result to true makes the internet status below read as
        // connected.
        splash.mLastConnectionResult = true;
        // Choice 1 on the FixDate dialog opens the date settings; -1 opens NoContentActivity with
        // the statuses checked below.
        splash.onOptionClick("FixDate", dialog, 1);
        assertEquals(Settings.ACTION_DATE_SETTINGS, started());
        splash.onOptionClick("FixDate", dialog, -1);
        assertEquals(NoContentActivity.class.getName(), started());
        assertEquals("Device is connected to Internet. This is good!", NoContentActivity.internetStatus);
        assertEquals("Device seems to have an incorrect date/time. You need to fix it before moving on.", NoContentActivity.dateStatus);
    }

    @Test
    public void onlineTheSplashGetsASerialNumberThenOpensRegistration() throws Exception {
        BackEnd.start();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The splash stores a serial number of the form SN followed by six digits before opening
        // registration.
        assertTrue(SharedPreferencesUtil.getSerialNumber().matches("SN\\d{6}"));
        assertEquals(RegistrationActivity.class.getName(), started());
    }

    @Test
    public void registrationStoresTheTokenAndOpensThePlayerOrShowsTheError() throws Exception {
        BackEnd.start();
        // The reply is the serial in double quotes, which are stripped before it is stored.
        SharedPreferencesUtil.setSerialNumber(BackEnd.post("api/IxlanixTv/GetSerialNumber", "\"key\"").replace("\"", ""));
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The title shows the two version numbers joined by a dash, 1 and 50 here.
        assertEquals("Version: 1-50", registration.getTitle().toString());

        // With the e-mail field empty, the error comes back as a message and no token is stored.
        registration.findViewById(R.id.registerButton).performClick();
        waitFor(() -> registration.mMessage.getText().length() > 0);
        assertEquals("An e-mail address is needed.", registration.mMessage.getText().toString());
        assertNull(SharedPreferencesUtil.getAuthToken());

        ((EditText) registration.findViewById(R.id.emailEditText)).setText("me@example.com");
        registration.findViewById(R.id.registerButton).performClick();
        waitFor(registration::isFinishing);
        // A registered e-mail address yields a 36-character token, and the activity finishes and
        // opens the player.
        assertEquals(36, SharedPreferencesUtil.getAuthToken().length());
        assertEquals(PlayerActivity.class.getName(), started());
    }

    @Test
    public void backOnNoContentMarksTheExitAndTheSplashCloses() {
        // The splash is created before the back press, so its later resume sees the exit mark and
        // finishes.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).create();
        NoContentActivity noContent = Robolectric.buildActivity(NoContentActivity.class).setup().get();
        noContent.onBackPressed();
        assertTrue(TvApplication.DID_USER_EXIT_APP && noContent.isFinishing());
        splash.start().resume();
        assertTrue(splash.get().isFinishing());
        // The static flag is set back so that later tests do not see the exit.
        TvApplication.DID_USER_EXIT_APP = false;
    }
}
