/*
 * At startup, finds the highest-numbered "update<N>.apk" in the private updates directory. When N
 * is above the installed version code, it replaces the base context's class loader with a
 * MyClassLoader built from the original loader and a DexClassLoader over that file.
 * APPLICATION_CONTEXT is set in onCreate, and the other static methods read it, so getApkBaseDir
 * and the file lookups work only after onCreate has run. DownloadApkTask writes files under the
 * names getApkFileForVersion gives, and the scan here parses those names back into versions.
 */
package com.ixlanix.sign;

import android.app.Application;
import android.content.Context;

import com.ixlanix.sign.utils.MyClassLoader;
import com.ixlanix.sign.utils.Smith;
import com.ixlanix.sign.utils.Utils;

import dalvik.system.DexClassLoader;

import java.io.File;

public class TvApplication extends Application {
    private static String APK_PARTIAL_NAME = "update";

    public static Context APPLICATION_CONTEXT;
    public static Boolean DID_USER_EXIT_APP = false;

    public static String LOG_TAG = "Ixlanix TV";

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // take the base context and swap its class loader for one that prefers the downloaded update
            final Smith<Context> smithContext = new Smith<Context>(this, "mBase");
            // APPLICATION_CONTEXT is assigned first because getLatestApkUpdateFilePath and
            // getApkBaseDir below read it.
            APPLICATION_CONTEXT = smithContext.get();

            final Object packageInfo = new Smith<Object>(APPLICATION_CONTEXT, "mPackageInfo").get();
            final Smith<ClassLoader> smithClassLoader = new Smith<ClassLoader>(packageInfo, "mClassLoader");
            final ClassLoader originalClassLoader = smithClassLoader.get();

            DexUpdateInfo di = getLatestApkUpdateFilePath();
            if (di.filePath != null && di.version > Utils.getInstalledApkVersionCode()) {
                // The dex loader's parent is the original loader's parent, not the original
                // loader, so lookups through it reach the update file before the installed app's
                // classes. The updates directory also serves as the optimized-dex output
                // directory.
                final ClassLoader customLoader = new DexClassLoader(di.filePath, getApkBaseDir().getAbsolutePath(), null, originalClassLoader.getParent());
                smithClassLoader.set(new MyClassLoader(originalClassLoader, customLoader));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getApkBaseDir() {
        // getDir names the directory with Android's "app_" prefix. The mkdir branch covers a
        // directory that still does not exist, and yields null when that fails.
        File dir = APPLICATION_CONTEXT.getDir("updates", Context.MODE_PRIVATE);

        if (!dir.exists()) {
            if (!dir.mkdir()) {// directory is not created
                dir = null;
            }
        }
        return dir;
    }

    public static File getApkFileForVersion(Integer version) {
        // Version 12 gives "update12.apk" inside the updates directory.
        return new File(getApkBaseDir(), APK_PARTIAL_NAME + version + ".apk");
    }

    static DexUpdateInfo getLatestApkUpdateFilePath() {
        DexUpdateInfo di = new DexUpdateInfo();

        File updateFolder = getApkBaseDir();
        File[] filesInFolder = updateFolder.listFiles();
        for (File f : filesInFolder) {
            String path = f.getPath();
            // lastIndexOf finds "update" in the file name, which comes after the "app_updates"
            // directory part. For ".../app_updates/update12.apk" the text between it and ".apk" is
            // "12". A name like "update12.part" has no ".apk" and is skipped.
            int iUpdate = path.lastIndexOf(APK_PARTIAL_NAME);
            if (iUpdate == -1) continue;

            int iPoint = path.lastIndexOf(".apk");
            if (iPoint == -1) continue;

            String sVersion = path.substring(iUpdate + APK_PARTIAL_NAME.length(), iPoint);
            Integer version = Integer.parseInt(sVersion);
            // keep the highest version found so far
            if (version > di.version) {
                di.version = version;
                di.filePath = f.getAbsolutePath();
            }
        }

        return di;
    }
}
