/*
 * Downloads remote resources into a cache directory and maps their URLs to local files. Each of
 * the two async entry points starts a worker thread: one fetches a zip and unpacks it beside
 * itself, and the other fetches a list of files and records each in a URL-to-FileCacheInfo map
 * persisted through SharedPreferencesUtil. Only one worker downloads at a time: a new call raises
 * cancelDownload, and the new worker waits on downloadLock until the running one calls
 * downloadEnded. Before writing, makeSpaceIfNeeded evicts the least recently used cached files,
 * and getLocalFilePath returns a cached path or else the URL itself.
 */
package com.ixlanix.sign.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CacheManager {

	/**
	 * Called on the caller's thread when the zip URL was already unpacked, otherwise on the worker
	 * thread after its download.
	 */
	public interface DownloadCompleteCallback {
		void done();
	}

	
	/**
	 * Name of the cache folder, under the app-private directory or the external files directory.
	 */
	public static String CACHE_ROOT_DIR_NAME = "RootHtml";
	/**
	 * Percentage of the currently usable space that one download may take before older cached
	 * files are evicted.
	 */
	public static Integer STORAGE_PERCENT_USED_FOR_CACHING = 90;
	/**
	 * Monitor for the handover between workers: the gate that sets downloading and the wait for a
	 * cancelled worker both use it.
	 */
	final Object downloadLock = new Object();
	
	public File rootPath;
	Context mContext;

	/**
	 * Maps each URL to its local file and last use time. It is read and written under the instance
	 * lock because workers and getLocalFilePath reach it from different threads, and it is saved
	 * after each change.
	 */
	HashMap<String, FileCacheInfo> mCacheRecord;

	/**
	 * cancelDownload asks the running worker to stop, and downloading says a worker has passed its
	 * gate.
	 */
	Boolean cancelDownload = false;
	Boolean downloading = false;
	
	/**
	 * Entry of the cache record. lastTimeUsed is epoch milliseconds, set when the file is fetched
	 * or requested again, and it decides the eviction order.
	 */
	public class FileCacheInfo {
		public String localPath;
		public long lastTimeUsed;
	}

	public CacheManager(Context context) {
		mContext = context;

		// From Lollipop on, the cache lives in an app-private directory that getDir creates.
		// Before that it goes under the external files directory and is created here if missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			rootPath = mContext.getDir(CACHE_ROOT_DIR_NAME, Context.MODE_PRIVATE);
		} else {
			rootPath = new File(context.getExternalFilesDir(null), CACHE_ROOT_DIR_NAME);
			if (!rootPath.exists()) {
				rootPath.mkdir();
			}
		}

		//load cache info
		mCacheRecord = SharedPreferencesUtil.getFileCacheInfoDictionary();
	}

	public void downloadAndUnzipAsync(final ResourceToDownload resourceToDownload, final DownloadCompleteCallback callback) {
		String savedZipUrl = SharedPreferencesUtil.getHtmlZipFileUrl();
		
		// Compares with the last fully unpacked zip URL, ignoring case. A match skips the download
		// and reports done at once on the caller's thread.
		if(savedZipUrl != null && savedZipUrl.toLowerCase().equals(resourceToDownload.url.toLowerCase())){
			if(callback != null){
				callback.done();
			}
			return;
		}
		
		//stop other downloading
		synchronized (downloadLock) {
			if (downloading == true) {
				cancelDownload = true;
			}			
		}
		
		new Thread(new Runnable() {
			public void run() {
				// The check in waitForTheCancelledDownload and the setting of downloading run
				// under one lock, so only one worker passes at a time, and cancelDownload is
				// cleared only after the cancelled worker has exited.
				synchronized (downloadLock) {
					waitForTheCancelledDownload();
					cancelDownload = false;
					downloading = true;
				}
				
				try{
					// Null means cancelled, not found or refused for space, and then no callback
					// is made.
					File outputFile = downloadFile(resourceToDownload);
					if(outputFile != null){
						// Recorded only after a whole unpack, so a later call with this URL returns at
						// once, and a failed one is fetched again.
						if (unpackZip(outputFile)) {
							SharedPreferencesUtil.setHtmlZipFileUrl(resourceToDownload.url);
						}
						
						// The zip itself is removed whether or not unpacking succeeded, leaving
						// only the extracted files.
						delete(outputFile);
						
						// done runs even when unpacking failed.
						if(callback != null){
							callback.done();
						}
					}
				}finally{
					downloadEnded();
				}
			}
		}).start();
	}
	

	public void downloadFilesAsync(final ResourceToDownload[] resourcesToDownloads,
			final DownloadCompleteCallback callback) {
		
		//stop other downloading
		synchronized (downloadLock) {
			if (downloading == true) {
				cancelDownload = true;
			}			
		}
		
		new Thread(new Runnable() {
			public void run() {
				synchronized (downloadLock) {
					waitForTheCancelledDownload();
					cancelDownload = false;
					downloading = true;					
				}
				try{
					// Cancel is checked between resources. Returning here skips the callback, but
					// the finally still ends the download.
					for (ResourceToDownload resourceToDownload : resourcesToDownloads) {
						if(cancelDownload){
							return;
						}
						
						FileCacheInfo fileCacheInfo = null;
						// A URL already in the record is not fetched again and only gets a fresh
						// lastTimeUsed below.
						synchronized (CacheManager.this) {
							fileCacheInfo = mCacheRecord.get(resourceToDownload.url);
						}
						if (fileCacheInfo == null) {
							File outputFile = downloadFile(resourceToDownload);
							if(outputFile != null){
								fileCacheInfo = new FileCacheInfo();
								fileCacheInfo.localPath = outputFile.getAbsolutePath();
							}
						}
						
						if(fileCacheInfo != null){
							synchronized (CacheManager.this) {
								// Stamping the use time and saving the whole record after each
								// resource keeps the persisted copy current if the worker stops
								// midway.
								fileCacheInfo.lastTimeUsed = (new Date()).getTime();	
								mCacheRecord.put(resourceToDownload.url, fileCacheInfo);
								SharedPreferencesUtil.setFileCacheInfoDictionary(mCacheRecord);
							}
						}
					}
					if(callback != null){
						callback.done();
					}
				}finally{
					downloadEnded();
				}
			}
		}).start();
	}

	/**
	 * Called with downloadLock held, before a new download clears cancelDownload: the download
	 * that it cancelled must end, having read the flag, first.
	 */
	private void waitForTheCancelledDownload() {
		// A loop rather than a single wait, because notifyAll wakes every waiter while another
		// worker may already have set downloading again.
		while (downloading == true) {
			try {
				// wait releases downloadLock, which downloadEnded must take to clear the flag.
				downloadLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called on every exit path of a worker, including cancel and exceptions, so that the next
	 * download does not wait for ever.
	 */
	private void downloadEnded() {
		synchronized (downloadLock) {
			downloading = false;
			downloadLock.notifyAll();
		}
	}

	/**
	 * Repeats requests until it gets a file or a reason to stop. It returns the written file on
	 * 200 or 202, and null on 404, on cancel, or when makeSpaceIfNeeded refuses. Other status
	 * codes sleep two seconds and retry, and an IOException while writing deletes the partial file
	 * first.
	 */
	private File downloadFile(ResourceToDownload resourceToDownload){
		while(cancelDownload == false){
			try{
				HttpURLConnection urlConnection = (HttpURLConnection) (new URL(resourceToDownload.url).openConnection());

				int rc = urlConnection.getResponseCode();
				
				// Checked again after the blocking request, since a cancel may have arrived while
				// it waited.
				if(cancelDownload == true || rc == HttpURLConnection.HTTP_NOT_FOUND){
					break;
				}
				
				if (rc == HttpURLConnection.HTTP_ACCEPTED || rc == HttpURLConnection.HTTP_OK) {
					// A refusal to make space returns null at once instead of retrying.
					if(cancelDownload == false && makeSpaceIfNeeded(urlConnection)){
						// Written straight to its final name in rootPath, so a later download with
						// the same file name overwrites it.
						File outputFile = new File(rootPath, resourceToDownload.getFileName());

						try{
							byte[] buffer = new byte[10240];
		
							DataInputStream in = new DataInputStream(urlConnection.getInputStream());
				        	DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
			
							int l;
				        	while (true) {
				        		l = in.read(buffer);
				        		if(l == -1){
				        			break;
				        		}else if(cancelDownload == true){
				        			fos.flush();
				        			fos.close();
				        			in.close();
				        			
				        			outputFile.delete();
				        			
				        			return null;
				        		}				        		
				        		fos.write(buffer, 0, l);
				        	}
				        	fos.flush();
				        	fos.close();
				        	
			        		in.close();                
							
				        	return outputFile;
						}catch(IOException ioEx){
							try{
								//something went wrong, remove the partial file
								outputFile.delete();
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					} else {
						return null;
					}
				}
				
				//try again soon
				Thread.sleep(2000);
				
			} catch (Exception e) {
				// An interrupted sleep or any other exception lands here, and the loop starts over
				// at once.
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Extracts each entry into the zip's parent directory. It returns true only when the whole
	 * archive was read, and on an IOException it returns false, keeping the files already written.
	 */
	private boolean unpackZip(File path) {
		try {
			InputStream is = new FileInputStream(path);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
			// The trailing separator stops a sibling from passing the prefix test: without it,
			// /x/cache would also match /x/cacheOther.
			String targetDir = new File(path.getParent()).getCanonicalPath() + File.separator;
			while (true) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null) {
					break;
				}

				byte[] buffer = new byte[1024];
				int count;

				final String filename = ze.getName();

				// skip entries that would land outside the target directory
				if (!new File(path.getParent(), filename).getCanonicalPath().startsWith(targetDir)) {
					zis.closeEntry();
					continue;
				}

				// A file whose folder was not made by an earlier directory entry makes
				// FileOutputStream throw, which ends the unpack with false. mkdir creates only one
				// level.
				if (ze.isDirectory() == false) {
					FileOutputStream fout = new FileOutputStream(new File(path.getParent(), filename));

					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}

					fout.close();

				} else {
					File dir = new File(path.getParent(),filename);
					if (!dir.exists())
						dir.mkdir();
				}

				zis.closeEntry();
			}

			zis.close();
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Returns the cached path, or the URL itself when it is null, empty or not cached, so callers
	 * can use the result either way. It does not update lastTimeUsed.
	 */
	public synchronized String getLocalFilePath(String url) {
		if (url == null || url.length() == 0 || mCacheRecord.containsKey(url) == false) {
			return url;
		}

		return mCacheRecord.get(url).localPath;
	}

	/**
	 * Synchronized on the instance, the same lock the workers use for mCacheRecord.
	 */
	private synchronized boolean makeSpaceIfNeeded(URLConnection connection) {

		// Example: 1,000,000 usable bytes allow a download of up to 900,000.
		long freeSpaceAccepted = (rootPath.getUsableSpace() * STORAGE_PERCENT_USED_FOR_CACHING) / 100;

		// This is -1 when the server sends no length, which always passes the check below.
		int freeSpaceNeeded = connection.getContentLength();

		if (freeSpaceAccepted >= freeSpaceNeeded) {
			return true;
		}

		// delete old files
		if (mCacheRecord.size() == 0) {
			return false;
		}

		// Evicts the oldest entries until the deleted bytes cover the whole content length, not
		// just the shortfall. Example: needing 5,000 bytes with cached files of 3,000 and 4,000
		// deletes both, oldest first.
		while (freeSpaceNeeded > 0) {

			Map.Entry<String, FileCacheInfo> toDelete = null;
			// Linear scan for the smallest lastTimeUsed. On a tie, the first entry in the map's
			// iteration order is kept.
			for (Map.Entry<String, FileCacheInfo> entry : mCacheRecord.entrySet()) {

				if (toDelete == null) {
					toDelete = entry;
				} else if (entry.getValue().lastTimeUsed < toDelete.getValue().lastTimeUsed) {
					toDelete = entry;
				}
			}

			// The record ran out before enough space was freed.
			if (toDelete == null) {
				return false;
			}

			File localFile = new File(toDelete.getValue().localPath);
			Long fileSize = localFile.length();

			// A file counts unless it exists and could not be deleted; a file already gone adds 0
			// bytes. Either way it is dropped from the record, saved at once, so the next pass picks
			// another entry.
			if (!(localFile.exists() == true && localFile.delete() == false)) {
				freeSpaceNeeded -= fileSize;
			}
			mCacheRecord.remove(toDelete.getKey());
			SharedPreferencesUtil.setFileCacheInfoDictionary(mCacheRecord);
		}

		return true;
	}

	/**
	 * Removes a file, or a directory with all of its contents depth first, since File.delete
	 * removes only empty directories.
	 */
	private void delete(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					delete(child);
				}
			}
			file.delete();
		}
	}
}
