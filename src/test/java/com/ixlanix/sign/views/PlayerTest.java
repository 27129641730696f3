/*
 * Drives PlayerActivity under Robolectric against BackEnd, with a fresh serial registered before
 * each test. The helper play builds the activity and blocks until the player has sent Init once
 * and then Listen. Commands sent through BackEnd.command or a POST to commands/<serial> are then
 * answered through that Listen. Results are read from the WebView's last loaded URL, from the
 * cache folder, from SharedPreferencesUtil and from count, which tallies the calls recorded for
 * the serial whose bodies contain a given text. Pausing in the @After method ends the listening
 * that play started, which sends StopListen as the last test shows.
 */
package com.ixlanix.sign.views;

import static com.ixlanix.sign.BackEnd.count;
import static com.ixlanix.sign.BackEnd.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixlanix.sign.BackEnd;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.utils.CacheManager;
import com.ixlanix.sign.utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The URL prefix under which files written to BackEnd.files are downloaded.
     */
    static final String FILES = BackEnd.URL + "files/";
    String serial;
    ActivityController<PlayerActivity> player;
    /**
     * The private app folder named by CacheManager.CACHE_ROOT_DIR_NAME; the tests look here for
     * unpacked pages and downloaded media.
     */
    File root = RuntimeEnvironment.getApplication().getDir(CacheManager.CACHE_ROOT_DIR_NAME, Context.MODE_PRIVATE);

    @Before
    public void register() throws Exception {
        BackEnd.start();
        serial = BackEnd.register();
    }

    @After
    public void stopListening() {
        // Tests that set player to null, or never assign it, have already paused the activity or
        // never resumed it.
        if (player != null) {
            player.pause();
        }
    }

    /** The player, listening: it has sent Init, then Listen. */
    PlayerActivity play(Intent intent) throws Exception {
        // setup runs create, start and resume, and resume is what starts Init and Listen.
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        waitFor(() -> count("Listen", serial, "") > 0);
        assertEquals(1, count("Init", serial, ""));
        return player.get();
    }

    String page() {
        return shadowOf(player.get().mWebView).getLastLoadedUrl();
    }

    void finishPageLoad() {
        // Robolectric's WebView never finishes a load by itself, so the tests call onPageFinished;
        // that is what makes the player push the playlist through a javascript:updateTv URL.
        shadowOf(player.get().mWebView).getWebViewClient().onPageFinished(player.get().mWebView, page());
    }

    void serve(String path, byte[] content) throws Exception {
        File file = new File(BackEnd.files, path);
        // Creates nested folders such as <serial>/a/ for paths with folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    @Test
    public void offlineShowsTheCachedPageWithTheSavedPlaylist() throws Exception {
        // With no connection this check starts the player with an intent carrying IsOffline true,
        // which is then reused below.
        Robolectric.buildActivity(SplashScreenActivity.class).create().get().checkForOfflineContent("a", "b");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("IsOffline", false));
        // The cached page and the saved playlist must exist before play, because the offline
        // player loads only what is stored.
        Files.write(new File(root, "index.html").toPath(), "<html/>".getBytes());
        SharedPreferencesUtil.savePlaylist("{\"Default\":{}}");

        play(intent);
        assertEquals("file://" + new File(root, "index.html").getAbsolutePath(), page());
        finishPageLoad();
        // The saved text {"Default":{}} is passed as a JSON-quoted string:
        // javascript:updateTv("{\"Default\":{}}").
        assertEquals("javascript:updateTv(\"{\\\"Default\\\":{}}\")", page());
    }

    @Test
    public void aQuickPauseAndResumeLeavesOneListener() throws Exception {
        play(null);
        // The listener that the pause cuts prints the error first; held there, as a slow network
        // would hold it, it goes on only once the next listener runs.
        synchronized (System.err) {
            // One Init comes from play and one from this resume, so the wait ends at 2.
            player.pause().resume();
            waitFor(() -> count("Init", serial, "") == 2);
        }
        // After the held listener is released it has 3 s to cause another Init; the count staying
        // at 2 shows that it did not.
        Thread.sleep(3000);
        assertEquals(2, count("Init", serial, ""));
    }

    @Test
    public void anInvalidTokenIsClearedAndClosesThePlayer() throws Exception {
        // The back end refuses this token, and the player must clear it and finish.
        SharedPreferencesUtil.setAuthToken("wrong");
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        waitFor(() -> player.get().isFinishing());
        assertNull(SharedPreferencesUtil.getAuthToken());
    }

    @Test
    public void twentyFailedRequestsResetTheWifiAndTheNextGoodAnswerPostsWhen() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).create().get();
        // The reset waits 10 s for the radio; an interrupt cuts that short.
        Thread.currentThread().interrupt();
        for (int i = 0; i < 20; i++) {
            // The counter equals the number of failures so far, 0 through 19, before each failed
            // call.
            assertEquals(i, player.resetWiFiCounter);
            player.checkIfWiFiResetIsRequired(true);
        }
        // The 20th failure resets the Wi-Fi and puts the counter back to 0.
        assertEquals(0, player.resetWiFiCounter);
        // A good answer after the reset makes the player post LastTimeWifiReset exactly once.
        player.checkIfWiFiResetIsRequired(false);
        waitFor(() -> count("SetDeviceInfo2", serial, "\"LastTimeWifiReset\":\"") == 1);
    }

    @Test
    public void setWebViewUrlUnpacksTheZipInsideTheCacheThenAppliesThePlaylist() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // Three entries: the page itself, one whose "../" climbs out of the cache root, and one
        // inside a folder named missing.
        for (String name : new String[]{"index.html", "../outside.html", "missing/page.html"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write("<html/>".getBytes());
        }
        out.close();
        serve(serial + "/site.zip", zip.toByteArray());

        play(null);
        // Both commands arrive in one object: the zip to unpack and the playlist data "{}" to
        // apply after the page loads.
        JSONObject commands = new JSONObject().put("SetWebViewUrl", FILES + serial + "/site.zip").put("SetWebViewData", "{}");
        BackEnd.post("commands/" + serial, commands.toString());
        waitFor(() -> page() != null);
        assertEquals("file://" + new File(root, "index.html").getAbsolutePath(), page());
        assertTrue(new File(root, "index.html").exists());
        // The downloaded zip is not left in the root, and the "../" entry is not written to the
        // root's parent.
        assertFalse(new File(root, "site.zip").exists() || new File(root.getParentFile(), "outside.html").exists());
        // The folder of missing/ is not in the zip: the unpack fails, and the zip is not taken as done.
        assertNull(SharedPreferencesUtil.getHtmlZipFileUrl());
        finishPageLoad();
        // Once the page has finished loading, the data "{}" sent with SetWebViewData is applied.
        waitFor(() -> page().equals("javascript:updateTv(\"{}\")"));
    }

    @Test
    public void setWebViewDataCachesImagesAndVideosThenUpdatesThePage() throws Exception {
        // Each file holds its own path as text, so the sizes are 12, 9 and 12 bytes, which sum to
        // the CacheSize of 33 checked at the end.
        for (String path : new String[]{"/a/image.png", "/clip.mp4", "/b/image.png"}) {
            serve(serial + path, path.getBytes());
        }
        String base = FILES + serial;
        // The types are written "Image", "VIDEO" and "image", and all three files get cached, so
        // the type is matched whatever its case; a video's URL sits inside Source under VideoUrl.
        JSONObject image = new JSONObject().put("Type", "Image").put("Source", base + "/a/image.png");
        JSONObject video = new JSONObject().put("Type", "VIDEO").put("Source", new JSONObject().put("VideoUrl", base + "/clip.mp4"));
        JSONObject scheduled = new JSONObject().put("Type", "image").put("Source", base + "/b/image.png");
        // Media is taken from the Default slides and from the playlists under Schedule; Override
        // has no slides.
        JSONObject playlist = new JSONObject()
                .put("Default", slides(image, video))
                .put("Override", slides())
                .put("Schedule", new JSONObject().put("Playlists", new JSONArray().put(new JSONObject().put("Playlist", slides(scheduled)))));

        play(null);
        BackEnd.command(serial, "SetWebViewData", playlist.toString());
        waitFor(() -> page() != null);
        assertEquals("javascript:updateTv(" + JSONObject.quote(playlist.toString()) + ")", page());
        assertEquals(playlist.toString(), SharedPreferencesUtil.getPlaylist());
        // The image from <serial>/a/image.png is expected in a file named a at the root, and the
        // video in clip.mp4.
        assertEquals("/a/image.png", new String(Files.readAllBytes(new File(root, "a").toPath())));
        assertEquals("/clip.mp4", new String(Files.readAllBytes(new File(root, "clip.mp4").toPath())));
        assertTrue(new File(root, "b").exists());
        waitFor(() -> count("SetDeviceInfo2", serial, "\"SyncStatus\":\"Up to date\"") == 1);
        // The sync status is posted once as Updating and, after the media is cached, once as Up to
        // date.
        assertEquals(1, count("SetDeviceInfo2", serial, "\"SyncStatus\":\"Updating\""));
        assertEquals(1, count("SetDeviceInfo2", serial, "\"CacheSize\":" + (12 + 9 + 12)));
    }

    /**
     * One slide per element, each holding only that element; with no arguments the Slides array is
     * empty.
     */
    JSONObject slides(JSONObject... elements) throws Exception {
        JSONArray slides = new JSONArray();
        for (JSONObject element : elements) {
            slides.put(new JSONObject().put("SlideElements", new JSONArray().put(element)));
        }
        return new JSONObject().put("Slides", slides);
    }

    @Test
    public void sendDeviceInfoPostsItAsEveryResumeDoes() throws Exception {
        play(null);
        // The resume in play posts device info once with app version 1 and dex version 50;
        // SendDeviceInfo adds a second post naming the Office network.
        assertEquals(1, count("SetDeviceInfo2", serial, "\"InstalledAppVersion\":1,\"DexAppVersion\":50"));
        BackEnd.command(serial, "SendDeviceInfo", true);
        waitFor(() -> count("SetDeviceInfo2", serial, "\"WiFiName\":\"Office\"") == 2);
    }

    @Test
    public void thePagePlacesVideosBehindOrInFrontAndRemovesThem() throws Exception {
        // Only clip.mp4 is in the cache dictionary, so it plays from its local path while
        // other.mp4 plays from its URL.
        HashMap<String, CacheManager.FileCacheInfo> cache = new HashMap<>();
        CacheManager.FileCacheInfo cached = new CacheManager(RuntimeEnvironment.getApplication()).new FileCacheInfo();
        cached.localPath = "/cache/clip.mp4";
        cache.put(FILES + "clip.mp4", cached);
        SharedPreferencesUtil.setFileCacheInfoDictionary(cache);
        // Only create is run: video placement needs no listening and no back end calls.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).create().get();
        // The page reaches these methods through the JavaScript interface named Android.
        PlayerActivity.PlayerWebAppInterface page = (PlayerActivity.PlayerWebAppInterface) shadowOf(player.mWebView).getJavascriptInterface("Android");

        // Size and place are percentages of the screen: width 50 gives 0.5 of SCREEN_WIDTH, top 20
        // gives 0.2 of SCREEN_HEIGHT; "True" puts a video in the back layout and "false" in the
        // front layout.
        page.startPlayingVideos(new JSONArray()
                .put(new JSONObject().put("videoUrl", FILES + "clip.mp4").put("width", 50).put("height", 25).put("left", 10).put("top", 20).put("isOnTheBack", "True").put("play", "loop"))
                .put(new JSONObject().put("videoUrl", FILES + "other.mp4").put("width", 100).put("height", 100).put("left", 0).put("top", 0).put("isOnTheBack", "false").put("play", "once"))
                .toString());
        VideoView behind = (VideoView) player.mVideosOnTheBackLayout.getChildAt(0);
        VideoView inFront = (VideoView) player.mVideosOnFrontLayout.getChildAt(0);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) behind.getLayoutParams();
        assertEquals(Math.round(player.SCREEN_WIDTH * 0.5f), place.width);
        assertEquals(Math.round(player.SCREEN_HEIGHT * 0.25f), place.height);
        assertEquals(Math.round(player.SCREEN_WIDTH * 0.1f), place.leftMargin);
        assertEquals(Math.round(player.SCREEN_HEIGHT * 0.2f), place.topMargin);
        assertEquals("/cache/clip.mp4", shadowOf(behind).getVideoPath());
        assertEquals(FILES + "other.mp4", shadowOf(inFront).getVideoPath());
        // When a video completes, the "loop" one resumes and the "once" one does not.
        shadowOf(behind).getOnCompletionListener().onCompletion(null);
        shadowOf(inFront).getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.RESUME, shadowOf(behind).getCurrentVideoState());
        assertNotEquals(ShadowVideoView.RESUME, shadowOf(inFront).getCurrentVideoState());

        page.stopCurrentPlayingVideos();
        // Stopping removes the videos from both layouts.
        assertEquals(0, player.mVideosOnTheBackLayout.getChildCount() + player.mVideosOnFrontLayout.getChildCount());
    }

    @Test
    public void backMarksTheExitAndTheSplashClosesPausingSendsStopListen() throws Exception {
        // The splash is created first so that it exists when the player's back press marks the
        // exit.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).create();
        play(null).onBackPressed();
        assertTrue(TvApplication.DID_USER_EXIT_APP && player.get().isFinishing());
        player.pause();
        // Clearing player keeps the @After method from pausing the activity a second time.
        player = null;
        waitFor(() -> count("StopListen", serial, "") == 1);
        // A splash that resumes after the exit mark finishes instead of starting anything.
        splash.start().resume();
        assertTrue(splash.get().isFinishing());
        // The flag is static and outlives the test, so it is set back here.
        TvApplication.DID_USER_EXIT_APP = false;
    }
}
