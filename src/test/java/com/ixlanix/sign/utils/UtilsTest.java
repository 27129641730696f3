package com.ixlanix.sign.utils;

import static com.ixlanix.sign.BackEnd.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlanix.sign.BackEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    CacheManager cacheManager = new CacheManager(RuntimeEnvironment.getApplication());

    /**
     * Small lastTimeUsed values set the order by hand: the lower value is the older use.
     */
    CacheManager.FileCacheInfo cached(String url, String name, long lastTimeUsed) throws Exception {
        CacheManager.FileCacheInfo info = cacheManager.new FileCacheInfo();
        info.localPath = new File(cacheManager.rootPath, name).getAbsolutePath();
        info.lastTimeUsed = lastTimeUsed;
        Files.write(new File(info.localPath).toPath(), new byte[10]);
        // Only the in-memory record is written; the saved dictionary changes only where a test
        // saves it.
        cacheManager.mCacheRecord.put(url, info);
        return info;
    }

    void download(String url) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        cacheManager.downloadFilesAsync(new ResourceToDownload[]{new ResourceToDownload(url, null)}, () -> done.set(true));
        waitFor(done::get);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainOnlyMarkedUsed() throws Exception {
        BackEnd.start();
        String url = BackEnd.URL + "files/reused.bin";
        CacheManager.FileCacheInfo info = cached(url, "reused.bin", 1);
        download(url);
        assertTrue(info.lastTimeUsed > 1);
        assertFalse(BackEnd.printed.toString().contains("GET /files/reused.bin"));
        assertEquals(info.localPath, cacheManager.getLocalFilePath(url));
        assertEquals(info.lastTimeUsed, SharedPreferencesUtil.getFileCacheInfoDictionary().get(url).lastTimeUsed);
    }

    @Test
    public void shortOfSpaceTheLeastRecentlyUsedGoFirst() throws Exception {
        BackEnd.start();
        for (String name : new String[]{"new.bin", "more.bin"}) {
            Files.write(new File(BackEnd.files, name).toPath(), new byte[5]);
        }
        CacheManager.FileCacheInfo older = cached("http://old", "old.bin", 1);
        CacheManager.FileCacheInfo newer = cached("http://recent", "recent.bin", 2);
        // A share of 0 leaves no room, so every download must evict; finally sets the share back
        // to 90.
        CacheManager.STORAGE_PERCENT_USED_FOR_CACHING = 0;
        try {
            download(BackEnd.URL + "files/new.bin");
            // The entry with time 1 goes before the one with time 2, and one eviction is enough
            // here.
            assertFalse(new File(older.localPath).exists() || cacheManager.mCacheRecord.containsKey("http://old"));
            assertTrue(new File(newer.localPath).exists() && new File(cacheManager.rootPath, "new.bin").exists());

            // An archive's eviction is saved too.
            CacheManager.FileCacheInfo zipped = cached("http://zipped", "zipped.bin", 0);
            // The records are saved first, so the eviction during unzip shows in the stored
            // dictionary.
            SharedPreferencesUtil.setFileCacheInfoDictionary(cacheManager.mCacheRecord);
            AtomicBoolean unpacked = new AtomicBoolean();
            cacheManager.downloadAndUnzipAsync(new ResourceToDownload(BackEnd.URL + "files/new.bin", null), () -> unpacked.set(true));
            waitFor(unpacked::get);
            assertFalse(new File(zipped.localPath).exists() || SharedPreferencesUtil.getFileCacheInfoDictionary().containsKey("http://zipped"));

            // With nothing left to evict, the download is given up; a file that cannot be deleted
            // (a folder with a file in it) leaves the record all the same.
            cacheManager.mCacheRecord.clear();
            new File(cacheManager.rootPath, "kept").mkdir();
            CacheManager.FileCacheInfo kept = cached("http://kept", "kept/inside.bin", 0);
            // The record now points at the folder, which still holds a file, so deleting it fails.
            kept.localPath = new File(kept.localPath).getParent();
            download(BackEnd.URL + "files/more.bin");
            // With nothing left to evict, the file is not downloaded, and the record is dropped
            // even though the delete failed.
            assertFalse(new File(cacheManager.rootPath, "more.bin").exists() || cacheManager.mCacheRecord.containsKey("http://kept"));
        } finally {
            CacheManager.STORAGE_PERCENT_USED_FOR_CACHING = 90;
        }
    }

    @Test
    public void aNewDownloadWaitsForTheOneThatItCancels() throws Exception {
        BackEnd.start();
        Files.write(new File(BackEnd.files, "next.bin").toPath(), new byte[5]);
        // A busy server: it answers 503, and the download asks again every 2 s.
        ServerSocket busy = new ServerSocket(0);
        AtomicInteger asked = new AtomicInteger();
        new Thread(() -> {
            while (true) {
                try (Socket socket = busy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The headers are read up to the blank line before the 503 is sent.
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    asked.incrementAndGet();
                    socket.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        // No callback is given, because this download only needs to keep retrying.
        cacheManager.downloadFilesAsync(new ResourceToDownload[]{new ResourceToDownload("http://localhost:" + busy.getLocalPort() + "/a.bin", null)}, null);
        waitFor(() -> asked.get() > 0);
        // Starting this download cancels the one still retrying, and the done callback is awaited.
        download(BackEnd.URL + "files/next.bin");
        int before = asked.get();
        Thread.sleep(3000);
        busy.close();
        // Three seconds is more than one 2 s retry interval, so an unchanged count shows the first
        // download stopped.
        assertEquals(before, asked.get());
    }

    @Test
    public void fileNamesComeFromTheUrlUnlessGiven() {
        assertEquals("c.zip", new ResourceToDownload("http://h/a/b/c.zip", null).getFileName());
        // An empty name counts as no name, so the last path segment is used.
        assertEquals("c.zip", new ResourceToDownload("http://h/a/b/c.zip", "").getFileName());
        // A URL ending in "/" gives an empty name, and a string with no "/" is its own name.
        assertEquals("", new ResourceToDownload("http://h/a/", null).getFileName());
        assertEquals("plain", new ResourceToDownload("plain", null).getFileName());
        assertEquals("name", new ResourceToDownload("http://h/a/b/c.zip", "name").getFileName());
    }

    @Test
    public void dateTimeIsMonthDayYearAndTheTimeZeroPadded() {
        String expected = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date());
        String dateTime = Utils.getDateTime();
        // The time includes seconds; its first 16 characters must match the minute-level format.
        assertTrue(dateTime.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(expected, dateTime.substring(0, 16));
    }
}
