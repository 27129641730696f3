/*
 * Decides where the app goes at start-up by checking internet access and the device clock, then
 * opens registration, the player or an offline screen. Each resume asks WifiUtil for connectivity
 * in the background. A failed connection opens a countdown dialog, and a successful one goes on to
 * the date check. Answers from both dialogs come back through onOptionClick, which either opens
 * system settings or continues down the offline path. mLastConnectionResult carries the
 * connectivity result forward to the answer of the date dialog.
 */
package com.ixlanix.sign.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.httpservice.HttpServiceCallback;
import com.ixlanix.sign.httpservice.HttpServiceClient;
import com.ixlanix.sign.httpservice.dto.SerialNumberDTO;
import com.ixlanix.sign.httpservice.response.Response;
import com.ixlanix.sign.utils.CountDownDialogFragment;
import com.ixlanix.sign.utils.MyDialogFragment;
import com.ixlanix.sign.utils.SharedPreferencesUtil;
import com.ixlanix.sign.utils.Utils;
import com.ixlanix.sign.utils.WifiUtil;

import java.util.GregorianCalendar;

public class SplashScreenActivity extends Activity implements MyDialogFragment.NoticeDialogListener {

    /**
     * Both dialogs appear only after the connectivity callback has run, so this holds a value by
     * the time onOptionClick unboxes it.
     */
    Boolean mLastConnectionResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically because checkForDate reads string resources through this context.
        TvApplication.APPLICATION_CONTEXT = getApplicationContext();
        setContentView(R.layout.activity_splash_screen);
        Utils.setAppStartDateTime();
        // Reset so a fresh start is not closed at once by onResume.
        TvApplication.DID_USER_EXIT_APP = false;
        Utils.setActivityTitle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so coming back from the Wi-Fi or date settings
        // screens restarts the whole check.
        if (TvApplication.DID_USER_EXIT_APP)
            finish();
        else
            checkForWiFiAndInternet();
    }

    void checkForWiFiAndInternet() {
        WifiUtil.connectToInternetAsync(new WifiUtil.ConnectToInternetCallback() {
            @Override
            public void done(Boolean connectedToInternet) {
                mLastConnectionResult = connectedToInternet;
                if (!connectedToInternet) {
                    // The tag "Internet" is the id that onOptionClick matches on.
                    CountDownDialogFragment.newInstance("Internet", getString(R.string.internet_dialog_message), new String[]{"No", "Yes"}, 30).show(getFragmentManager(), "Internet");
                }
                else
                    checkForDate(true);
            }
        });
    }

    /**
     * status means internet is connected. Resource month 5 becomes index 4 because
     * GregorianCalendar months count from zero. If the device clock is after the build date, a
     * connected device goes to registration or playback and an unconnected one to offline content.
     * A clock that is not after it shows the FixDate dialog whatever the status.
     */
    void checkForDate(boolean status) {
        // A device clock earlier than the build date of the apk is treated as wrong
        GregorianCalendar appDate = new GregorianCalendar(Integer.parseInt(TvApplication.APPLICATION_CONTEXT.getResources().getString(R.string.apk_year)),
                                                             Integer.parseInt(TvApplication.APPLICATION_CONTEXT.getResources().getString(R.string.apk_month)) -1,
                                                             Integer.parseInt(TvApplication.APPLICATION_CONTEXT.getResources().getString(R.string.apk_day)));

        if (status && appDate.before(new GregorianCalendar()))
            checkForRegistrationOrStartPlaying();
        else if (!status && appDate.before(new GregorianCalendar()))
            checkForOfflineContent("Device is not connected to Internet", "Device date/time seems to be fine");
        else
            CountDownDialogFragment.newInstance("FixDate", getString(R.string.fix_date_dialog_message), new String[]{"No", "Yes"}, 30).show(getFragmentManager(), "FixDate");
    }

    void checkForOfflineContent(String initialInternetStatus, String initialDateStatus) {
        // Offline playback needs both a stored serial and a stored token. Without either, the
        // status texts are passed through static fields, which must be set before
        // NoContentActivity starts.
        if (SharedPreferencesUtil.getSerialNumber() == null || SharedPreferencesUtil.getAuthToken() == null) {
            NoContentActivity.internetStatus = initialInternetStatus;
            NoContentActivity.dateStatus = initialDateStatus;
            startActivity(new Intent(this, NoContentActivity.class));
            return;
        }

        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("IsOffline", true);
        startActivity(i);
    }

    void checkForRegistrationOrStartPlaying() {

        // Fetches a serial and calls itself again until one is stored, sleeping 3000 ms after each
        // empty or missing reply. Once a serial exists, the stored auth token picks registration
        // or the player.
        if (SharedPreferencesUtil.getSerialNumber() == null) {
            HttpServiceClient.getSerialNumberAsync(
                    new HttpServiceCallback() {
                        @Override
                        public void done(Response response, Object userState) {
                            if (response == null || response.baseDTO == null || Utils.isNullOrEmpty(((SerialNumberDTO)response.baseDTO).getSerialNumber())){
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                                SharedPreferencesUtil.setSerialNumber(((SerialNumberDTO)response.baseDTO).getSerialNumber());

                            checkForRegistrationOrStartPlaying();
                       }
                    });
            // Stops here so no activity starts before a serial is stored.
            return;
        }

        startActivity(new Intent(this, SharedPreferencesUtil.getAuthToken() == null ? RegistrationActivity.class : PlayerActivity.class));
    }

    /**
     * id is the dialog tag. which values -1 and 0 count as No and 1 as Yes, and any other value
     * does nothing.
     */
    @Override
    public void onOptionClick(CharSequence id, DialogInterface dialog, final int which){
        dialog.dismiss();

        if (id.equals("FixDate")) {
            switch(which){
                case -1: //No
                case 0: //No
                    // Declining to fix the date still continues offline, with text chosen from the
                    // earlier connectivity result.
                    checkForOfflineContent(mLastConnectionResult ? "Device is connected to Internet. This is good!" : "Device is not connected to Internet. Not good :(",
                                           "Device seems to have an incorrect date/time. You need to fix it before moving on.");
                    break;
                case 1: //Yes
                    // After the user leaves settings, onResume runs the checks again.
                    Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        }
        else if (id.equals("Internet")) {
            switch(which){
                case -1: //No
                case 0: //No
                    // Declining Wi-Fi goes on as unconnected, which leads to offline content or
                    // the FixDate dialog.
                    checkForDate(false);
                    break;
                case 1: //Yes
                    Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    break;
            }
        }
    }
}
