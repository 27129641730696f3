package com.ixlanix.sign;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlanix.sign.utils.SharedPreferencesUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.time.Instant;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubs.BackendStandIn;

/** Test helper: the back-end stand-in of stubs/, the main looper run as time passes, the end of the process. */
public class BackEnd {
    public static final String URL = BackendStandIn.URL;
    public static File files;
    /** What the stand-in printed: each request with its body. */
    public static final StringBuffer printed = new StringBuffer();

    /** Starts the stand-in once, with the proxy answering the internet probe, and the Wi-Fi on. */
    public static void start() throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8766");
        if (files == null) {
            files = Files.createTempDirectory("files").toFile();
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    printed.append((char) b);
                    out.write(b);
                }
            }, true));
            BackendStandIn.start(files);
        }
        AppStart.wifi(AppStart.network("Office", "[WPA2-PSK-CCMP][ESS]", -50));
    }

    public static String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Queues a command for the player with that serial number's next Listen. */
    public static void command(String serial, String name, Object value) throws Exception {
        post("commands/" + serial, new JSONObject().put(name, value).toString());
    }

    /** A serial number and its token from the stand-in, stored as registration stores them. */
    public static String register() throws Exception {
        String serial = post("api/IxlanixTv/GetSerialNumber", "\"key\"").replace("\"", "");
        String answer = post("api/IxlanixTv/RegisterLocation2", "{\"SerialNumber\":\"" + serial + "\",\"UserEmail\":\"a@b.c\"}");
        SharedPreferencesUtil.setSerialNumber(serial);
        SharedPreferencesUtil.setAuthToken(new JSONObject(answer).getString("authToken"));
        return serial;
    }

    /** How many calls of the method the stand-in got for the serial number, with the text in them. */
    public static int count(String method, String serial, String text) {
        int count = 0;
        for (String line : printed.toString().split("\n")) {
            if (line.contains("/" + method + " {\"SerialNumber\":\"" + serial + "\"") && line.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper as time passes until the condition holds; fails after 40 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = Instant.now().toEpochMilli() + 40000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", Instant.now().toEpochMilli() < end);
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (SecurityException e) {
                // the app ended its process: see ExitTrap
            }
        }
    }

    /** Stands in for the end of the process: System.exit throws, and its status is kept. */
    public static class ExitTrap extends SecurityManager {
        public volatile Integer status;

        public ExitTrap() {
            System.setSecurityManager(this);
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        @Override
        public void checkPermission(Permission permission) {
        }

        public void close() {
            System.setSecurityManager(null);
        }
    }
}
