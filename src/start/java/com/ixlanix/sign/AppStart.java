package com.ixlanix.sign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app here, where Robolectric is its Android host. Robolectric creates
 * TvApplication from the manifest; this launches the launcher activity and then does the host's
 * part: it runs the main looper as real time passes, plays the activity stack, the Wi-Fi radio
 * and the WebView's page loads, shows the screen as text whenever it changes, and takes each line
 * of standard input as the user: type TEXT, click TEXT, back, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The exit status is 0 only when the run succeeded; each failure's trace is printed first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    Application mApp;
    /** The activity stack, top first: an ActivityController, or the Intent of another app. */
    final Deque<Object> mStack = new ArrayDeque<>();
    /**
     * Filled by the reader thread and drained by the loop on the test thread, so a blocking queue
     * carries the lines between them.
     */
    final BlockingQueue<String> mInput = new LinkedBlockingQueue<>();
    /**
     * Holds the last printed screen; show prints only when the new text differs from it.
     */
    String mScreen = "";
    /**
     * The last URL seen on the top WebView, compared by identity in finishPageLoads.
     */
    String mPageUrl;

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();

        // The radio is set before the first activity opens, so the app finds a network from the
        // start.
        wifi(network("Office", "[WPA2-PSK-CCMP][ESS]", -50));

        // Reading standard input blocks, so it runs on its own thread; as a daemon it does not
        // keep the JVM alive.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        mInput.add(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // End of input and a read error both end as quit, so the loop cannot wait forever
                // on a closed input.
                mInput.add("quit");
            }
        });
        reader.setDaemon(true);
        reader.start();

        open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        show();
        long last = Instant.now().toEpochMilli();
        while (!mStack.isEmpty()) {
            // The 50 ms timeout keeps the app's time moving while nobody types.
            String line = mInput.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !act(line)) {
                break;
            }
            long now = Instant.now().toEpochMilli();
            // Idles the looper for exactly the wall-clock milliseconds since the last pass, so
            // delayed messages fire on real time; a pass that took 80 ms advances it by 80 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Activities are followed before pages and the screen, so both see the activity that
            // is now on top.
            followActivities();
            finishPageLoads();
            show();
        }
        System.out.println("The app has closed.");
    }

    public static ScanResult network(String ssid, String capabilities, int level) {
        // Each network gets the same fixed BSSID and frequency; only the name, capabilities and
        // signal level vary.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, level, 2412);
    }

    /** The device's Wi-Fi radio: the networks in range, and the connection to the first. */
    public static WifiManager wifi(ScanResult... scan) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(scan)));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // With no networks given there is nothing to connect to, so the connection reports an
        // unknown SSID.
        shadowOf(wifiInfo).setSSID(scan.length > 0 ? scan[0].SSID : "<unknown ssid>");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        return wifiManager;
    }

    void open(Intent intent) throws Exception {
        // The covered activity is paused before a new entry is pushed; an intent of another app on
        // top needs no pause.
        if (!mStack.isEmpty() && mStack.peek() instanceof ActivityController) {
            ((ActivityController<?>) mStack.peek()).pause();
        }
        ComponentName component = intent.getComponent();
        // Only activities in this app's package can be built here; any other intent is pushed as
        // it is and stands for another app until back is pressed.
        if (component != null && component.getPackageName().equals(mApp.getPackageName())) {
            Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup() carries the new activity through create, start and resume.
            mStack.push(Robolectric.buildActivity(activityClass, intent).setup());
        } else {
            mStack.push(intent);
        }
    }

    /** Starts what the app started, and destroys what finished, resuming the activity below. */
    void followActivities() throws Exception {
        // Drains every intent the app started since the last pass, in the order they were started.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            open(intent);
        }
        // Only the top of the stack is checked, and the loop repeats while it finishes, so several
        // finished activities in a row are all destroyed.
        while (!mStack.isEmpty() && mStack.peek() instanceof ActivityController
                && ((ActivityController<?>) mStack.peek()).get().isFinishing()) {
            ((ActivityController<?>) mStack.pop()).pause().stop().destroy();
            if (!mStack.isEmpty() && mStack.peek() instanceof ActivityController) {
                ((ActivityController<?>) mStack.peek()).resume();
            }
        }
    }

    /** As the WebView engine does: a file:// page that was loaded calls onPageFinished. */
    void finishPageLoads() {
        // top() is null for an empty stack or for another app on top, and then there is no page to
        // finish.
        WebView webView = top() == null ? null : (WebView) top().findViewById(R.id.webView);
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        // Each load hands a new String, so a page loaded again is seen too.
        if (url != mPageUrl && url != null && url.startsWith("file://") && shadowOf(webView).getWebViewClient() != null) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        }
        // The URL is stored even when it is null, so the next load is compared against what was
        // last seen.
        mPageUrl = url;
    }

    Activity top() {
        return !mStack.isEmpty() && mStack.peek() instanceof ActivityController ? ((ActivityController<?>) mStack.peek()).get() : null;
    }

    /** The dialog on the screen, or null. */
    public static AlertDialog dialog() {
        // The latest dialog may already be dismissed; only one that is still showing counts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Acts as the user; false to quit. */
    boolean act(String line) {
        // The text is everything after the first space: "type a b" gives "a b", and a line without
        // a space gives "".
        String text = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.equals("quit")) {
            return false;
        } else if (line.equals("back")) {
            // Back on another app pops its intent and resumes the activity under it, if there is
            // one.
            if (top() == null) {
                mStack.pop();
                if (top() != null) {
                    ((ActivityController<?>) mStack.peek()).resume();
                }
            } else {
                // Back on an activity goes through its own handler; if it finishes,
                // followActivities pops it on the same pass.
                top().onBackPressed();
            }
        } else if (line.startsWith("type ") && top() != null) {
            // Only the first shown field in depth-first order gets the text.
            EditText field = find(top().getWindow().getDecorView(), EditText.class, null);
            if (field != null) {
                field.setText(text);
            }
        } else if (line.startsWith("click ") && dialog() != null) {
            int index = Arrays.asList(shadowOf(dialog()).getItems()).indexOf(text);
            if (index >= 0) {
                shadowOf(dialog()).clickOnItem(index);
            }
        } else if (line.startsWith("click ") && top() != null) {
            // Buttons are TextViews too, so a click matches the first shown view whose text is
            // exactly equal.
            TextView view = find(top().getWindow().getDecorView(), TextView.class, text);
            if (view != null) {
                view.performClick();
            }
        } else {
            // Also reached by type or click when there is no activity or dialog to act on.
            System.out.println("Type one of: type TEXT, click TEXT, back, quit.");
        }
        return true;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Pre-order, depth-first search. A null text matches any view of the type; with a text,
        // the view is read as a TextView.
        if (type.isInstance(view) && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the screen as text when it changed. */
    void show() {
        StringBuilder screen = new StringBuilder();
        // An empty stack prints nothing, because the loop is about to end.
        if (mStack.isEmpty()) {
            return;
        } else if (top() == null) {
            // Another app is shown only by its intent's action.
            screen.append("Another app: ").append(((Intent) mStack.peek()).getAction()).append(" (back returns)\n");
        } else {
            screen.append(top().getClass().getSimpleName()).append(" - ").append(top().getTitle()).append('\n');
            describe(top().getWindow().getDecorView(), screen);
            if (dialog() != null) {
                // The dialog's title is read from its custom title view.
                screen.append("  dialog: ").append(((TextView) shadowOf(dialog()).getCustomTitleView()).getText())
                        .append("  items: ").append(Arrays.toString(shadowOf(dialog()).getItems())).append('\n');
            }
        }
        // Printing only on change keeps the 50 ms passes from repeating the same screen.
        if (!screen.toString().equals(mScreen)) {
            mScreen = screen.toString();
            System.out.print("----\n" + mScreen);
        }
    }

    static void describe(View view, StringBuilder screen) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // Long URLs are cut to their first 100 characters and marked with an ellipsis.
            screen.append("  page: ").append(url == null || url.length() < 100 ? url : url.substring(0, 100) + "…").append('\n');
        } else if (view instanceof EditText) {
            screen.append("  field: [").append(((EditText) view).getText()).append("] ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof Button) {
            screen.append("  button: [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // The two video layouts are summed up by their child count instead of being walked.
        if (view.getId() == R.id.videosOnTheBackLayout || view.getId() == R.id.videosOnFrontLayout) {
            screen.append("  videos ").append(view.getId() == R.id.videosOnFrontLayout ? "in front: " : "behind: ")
                    .append(((ViewGroup) view).getChildCount()).append('\n');
        } else if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
