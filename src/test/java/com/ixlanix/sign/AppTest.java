/*
 * Robolectric tests of the app's start-up. They cover the launcher intent and the splash title,
 * the choice of the highest-numbered update file and the class loader installed for it, how
 * MyClassLoader looks up classes, and the broadcasts that start the splash. Each test uses the
 * application Robolectric builds from the manifest.
 */
package com.ixlanix.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ixlanix.sign.autoupdate.UpdateBroadcastReceiver;
import com.ixlanix.sign.utils.MyClassLoader;
import com.ixlanix.sign.utils.Smith;
import com.ixlanix.sign.views.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsTheSplashTitledWithBothVersions() {
        assertTrue(app instanceof TvApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).create().get();
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        // The title is expected to carry both version numbers, the same 1 and 50 that
        // HttpServiceClientTest sends as the apk and dex versions.
        assertEquals("Version: 1-50", splash.getTitle().toString());
    }

    @Test
    public void theNewestUpdateNewerThanTheAppSwapsInMyClassLoader() throws Exception {
        File updates = TvApplication.getApkBaseDir();
        // notes.txt is not an update and must be ignored.
        for (String name : new String[]{"update3.apk", "update12.apk", "update9.apk", "notes.txt"}) {
            assertTrue(new File(updates, name).createNewFile());
        }
        // The numbers compare as numbers: update12 beats update9, although "9" sorts after "1" as
        // text.
        assertEquals(new File(updates, "update12.apk").getAbsolutePath(), TvApplication.getLatestApkUpdateFilePath().filePath);

        // Robolectric's LoadedApk has no class loader; a device's has.
        Smith<ClassLoader> loader = new Smith<>(new Smith<>(app.getBaseContext(), "mPackageInfo").get(), "mClassLoader");
        // A real loader is set first, so onCreate has something to wrap.
        loader.set(getClass().getClassLoader());
        // onCreate runs again now that update files exist, and it is expected to replace the
        // loader.
        app.onCreate();
        assertTrue(loader.get() instanceof MyClassLoader);
    }

    @Test
    public void myClassLoaderPrefersTheUpdateAndFallsBackToItsParent() throws Exception {
        // With a null parent only this override answers; mapping AppTest's name to String makes an
        // answer from the update recognisable.
        ClassLoader update = new ClassLoader(null) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                if (name.equals(AppTest.class.getName())) {
                    return String.class;
                }
                throw new ClassNotFoundException(name);
            }
        };
        MyClassLoader loader = new MyClassLoader(getClass().getClassLoader(), update);
        assertSame(String.class, loader.loadClass(AppTest.class.getName()));
        // The update loader throws for this name, so the lookup falls back to the parent and
        // yields the real class.
        assertSame(TvApplication.class, loader.loadClass(TvApplication.class.getName()));
    }

    @Test
    public void bootStartsTheSplash() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so the looper must run before any
        // start can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyItsOwnReplacedPackageStartsTheSplash() {
        // Robolectric registers the manifest's receivers by action alone, so this one is called.
        UpdateBroadcastReceiver receiver = new UpdateBroadcastReceiver();
        // Replacing another package starts nothing; only this app's own package name leads to the
        // splash.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
