/*
 * Downloads an update APK for a given version into the file TvApplication.getApkFileForVersion
 * names. It retries every 10 seconds until it succeeds, the server answers 404, or the task is
 * cancelled. A static DOWNLOADING flag, checked and set under LOCK, lets only one task download at
 * a time across all instances. The body is streamed to a ".part" file and renamed once complete.
 * On success the version is saved with SharedPreferencesUtil, and the callback gets the outcome on
 * the UI thread.
 */
package com.ixlanix.sign.autoupdate;

import android.os.AsyncTask;

import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.utils.SharedPreferencesUtil;
import com.ixlanix.sign.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadApkTask extends AsyncTask<Void, Void, Void> {
    /**
     * Shared across all instances; read and written only inside synchronized(LOCK).
     */
    public static boolean DOWNLOADING;
    final static String LOCK = "AUX";

    public interface DownloadCompleteCallback {
        void done(boolean success);
    }

    Integer mVersion;
    String mUrl;
    DownloadCompleteCallback mCallback;
    /**
     * Stays false when the guard below turns the task away, so the callback then reports failure.
     */
    boolean mDownloadSuccessful;

    public DownloadApkTask(Integer version, String url, DownloadCompleteCallback callback) {
        this.mVersion = version;
        this.mUrl = url;
        this.mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File f = TvApplication.getApkFileForVersion(mVersion);

        // Only one download runs at a time; while DOWNLOADING is 'true' another task will not proceed.
        synchronized (LOCK) {
            // Nothing starts when the version or URL is missing, another download is running, the
            // running dex version is already at or above the requested one, or the target file
            // already exists.
            if (mVersion != null && mUrl != null && !mUrl.isEmpty() && !DOWNLOADING && Utils.DEX_VERSION < mVersion && !f.exists()) {
                DOWNLOADING = true;
            } else {
                return null;
            }
        }

        mDownloadSuccessful = false;
        String filePath = null;
        // The loop exits only through cancellation, a 404, or a stored download. Any other status,
        // a null from downloadApk, or an exception leads to a 10 second wait and another try.
        while (true) {
            if (isCancelled()) {
                return null;
            }

            try {
                String downloadUrl = TvApplication.APPLICATION_CONTEXT.getString(R.string.blob_apk_update_partial_url) + mUrl;
                // This static switch applies to every HttpURLConnection in the process. A redirect
                // reply is neither 404 nor 200/202, so it is retried like any other status.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection huc = (HttpURLConnection) new URL(downloadUrl).openConnection();
                int responseCode = huc.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // The file does not exist at the given url; stop polling.
                    huc.disconnect();
                    break;
                } else if (responseCode == HttpURLConnection.HTTP_ACCEPTED || responseCode == HttpURLConnection.HTTP_OK) {
                    filePath = downloadApk(f, huc);
                    if (filePath != null) {
                        SharedPreferencesUtil.saveUpdateApkVersion(mVersion);
                        break;
                    }
                }
                huc.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // An interrupt only cuts this wait short; the loop ends on cancellation through
                // the isCancelled check at the top.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached after a 404, with filePath still null, or after a stored download.
        mDownloadSuccessful = filePath != null;
        synchronized (LOCK) {
            DOWNLOADING = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Runs on the UI thread after doInBackground, including when the guard skipped the
        // download.
        if (mCallback != null) mCallback.done(mDownloadSuccessful);
    }

    /**
     * Returns the final path only when the whole body was copied and the rename succeeded, and
     * null otherwise; the caller treats null as a reason to retry.
     */
    private String downloadApk(File f, URLConnection conn) {
        String filePath = null;
        // Written under another name and renamed when whole, so that a cut download is never taken
        // for the update.
        File part = new File(f.getParent(), f.getName().replace(".apk", ".part"));
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            byte[] b = new byte[10 * 1024];
            dis = new DataInputStream(conn.getInputStream());
            dos = new DataOutputStream(new FileOutputStream(part));
            // Copies in 10 KiB chunks until read reports the end of the stream.
            int count = 0;
            while ((count = dis.read(b)) != -1) {
                dos.write(b, 0, count);
            }
            dos.flush();
            dos.close();
            // Cleared so the catch block does not close the output a second time.
            dos = null;
            dis.close();
            if (part.renameTo(f)) {
                filePath = f.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();

            // On a read or write failure both streams are closed and the partial file is deleted,
            // so the next attempt starts from an empty file.
            try {
                if (dos != null) dos.close();
                if (dis != null) dis.close();
                part.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return filePath;
    }
}
