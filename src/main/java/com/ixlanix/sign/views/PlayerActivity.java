/*
 * Runs a signage page in a WebView and keeps it in step with the server. At creation it reloads
 * the cached index.html with the last saved playlist. On each resume a background thread polls the
 * server, sending init until it gets a valid answer and then listen, with a 2-second pause between
 * requests. The thread acts on the returned commands: fetch and unzip a new page, cache playlist
 * media and pass the playlist to the page's updateTv script, resend device info, or schedule or
 * download an app update. The page calls back through the "Android" object to place VideoViews,
 * and onPause stops the polling.
 */
package com.ixlanix.sign.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.autoupdate.UpdateManager;
import com.ixlanix.sign.httpservice.HttpServiceClient;
import com.ixlanix.sign.httpservice.dto.ListenDTO;
import com.ixlanix.sign.httpservice.response.ListenResponse;
import com.ixlanix.sign.httpservice.response.Response;
import com.ixlanix.sign.utils.CacheManager;
import com.ixlanix.sign.utils.MyFullScreenActivity;
import com.ixlanix.sign.utils.ResourceToDownload;
import com.ixlanix.sign.utils.SharedPreferencesUtil;
import com.ixlanix.sign.utils.Utils;
import com.ixlanix.sign.utils.WifiUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends MyFullScreenActivity {
	WebView 		mWebView;
	/**
	 * Last playlist JSON applied; an identical one is ignored. Cleared when a new page loads and
	 * on shutDown so the same playlist is applied again.
	 */
	String			mLastPlaylistWrapper;
	CacheManager 	mCacheManager;
	TextView		mLoadingText;
	/**
	 * Full screen size in pixels, navigation bar included; used to turn the page's percent video
	 * geometry into pixels.
	 */
	int				SCREEN_WIDTH, SCREEN_HEIGHT;
	/**
	 * Current polling thread; each loop compares itself to this field, so a thread replaced or
	 * cleared by shutDown ends.
	 */
	Thread	 		mListener;
	/**
	 * Cleared by shutDown and on HTTP 412 to end the poll loop.
	 */
	boolean			mRepeat = true;
	// Counts consecutive failed requests to the server. When the count
	// gets too high, the WiFi adapter is reset.
	int				resetWiFiCounter = 0;
	FrameLayout		mVideosOnTheBackLayout, mVideosOnFrontLayout;
	/**
	 * Set in onCreate and onResume, cleared in shutDown; the poll thread passes it to
	 * UpdateManager.
	 */
	public static 	PlayerActivity playerActivity;
	
	/**
	 * Passed to every listen call; shutDown disconnects its connection to cut short a request that
	 * is still waiting.
	 */
	ListenResponse.ListenResponseAux mListenAux;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_player);
		
		playerActivity = this;
		mLoadingText = (TextView) findViewById(R.id.textView);
		mVideosOnTheBackLayout = (FrameLayout) findViewById(R.id.videosOnTheBackLayout);
		mVideosOnFrontLayout = (FrameLayout) findViewById(R.id.videosOnFrontLayout);
		
		setScreenSizePixels();
		
		mCacheManager = new CacheManager(PlayerActivity.this);
		mWebView = (WebView) findViewById(R.id.webView);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		configureWebView();
		// Shows cached content right away, before any server answer arrives.
		goOffline();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set again here because shutDown, run from onPause, clears it.
		playerActivity = this;
		Utils.postDataSet1ToServer(this);
		startListening();
	}
	
	// Toooo slow for show the last updated cached playlist.
	// So show the last cached playlist in offline mode until we get a new one.
	void goOffline() {
		final File indexPage = new File(mCacheManager.rootPath, "index.html");
		final String playList = SharedPreferencesUtil.getPlaylist();
		// Needs both the unpacked page and a saved playlist; otherwise the loading text stays
		// until postUpdatePlaylist hides it.
		if (indexPage.exists() && playList != null && !playList.isEmpty()) {
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// JSONObject.quote makes the playlist a JavaScript string literal with quotes
					// and backslashes escaped, so updateTv gets it as one string argument.
					mWebView.loadUrl("javascript:updateTv(" + JSONObject.quote(playList) + ")");
				}
			});
			mWebView.loadUrl("file://" + indexPage.getAbsolutePath());
			mLoadingText.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	void configureWebView() {
	    File cacheDir = new File(getFilesDir(), "cache"); 
		if(!cacheDir.exists()) 
			cacheDir.mkdir();
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// Exposes PlayerWebAppInterface to the page's script as the global Android object.
		mWebView.addJavascriptInterface(new PlayerWebAppInterface(this), "Android");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(cacheDir.getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
	}

	void startListening() {
		
		// New aux object for each start, so shutDown only disconnects this run's connection.
		mListenAux = new ListenResponse.ListenResponseAux();
		
		mListener = new Thread(new Runnable() {
			@Override
			public void run() {
				mRepeat = true;
				// Every run begins with init before it moves on to listen.
				boolean requestInit = true;
				// A thread that a pause replaced (mListener) stops, even when the next one has set mRepeat again.
				while (mRepeat && mListener == Thread.currentThread()) {
					try {
						Response response;
						if (requestInit)
							response = HttpServiceClient.init(SharedPreferencesUtil.getSerialNumber(), SharedPreferencesUtil.getAuthToken()); 
						else
							response = HttpServiceClient.listen(SharedPreferencesUtil.getSerialNumber(), SharedPreferencesUtil.getAuthToken(), mListenAux);
						
						// It is possible that the acitivty was "stopped" while waiting for the response.
						if (!mRepeat || mListener != Thread.currentThread())
							return;
						
						// Keep requesting init until a valid response arrives; a listen
						// response without a DTO also sends us back to init.
						requestInit = response == null || response.responseCode == -1 || (!requestInit && response.baseDTO == null);
						
						// Each pass that will retry init counts as a failure for the WiFi reset
						// counter.
						checkIfWiFiResetIsRequired(requestInit);
						
						if (response != null) {
							// The /listen API, besides returning an HTTP code, it return these custom codes:
							if (response instanceof ListenResponse) {
								ListenDTO listenDTO = (ListenDTO) response.baseDTO;
								// Commands are read only from a 202 Accepted listen response that
								// has a DTO.
								if (listenDTO != null && response.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
									try {
										// Got new content
										if (listenDTO.commands.has("SetWebViewUrl"))
											updateWebViewPage(listenDTO.commands.getString("SetWebViewUrl"), listenDTO.commands.getString("SetWebViewData"));
										else if (listenDTO.commands.has("SetWebViewData")) {
											updatePlaylist(listenDTO.commands.getString("SetWebViewData"));
										}
										if (listenDTO.commands.has("SendDeviceInfo")) {
											Utils.postDataSet1ToServer(PlayerActivity.this);
										}
										
										if (listenDTO.commands.has("SetUpdateInstallTime")) {
					        				// Time arrives as a string holding an integer; a parse
					        				// error is caught below.
					        				UpdateManager.getSingleInstance(playerActivity).ScheduleUpdate(Integer.parseInt(listenDTO.commands.getJSONObject("SetUpdateInstallTime").getString("Time")));
					        			}
									
									    if (listenDTO.commands.has("DownloadUpdate")) {
					        				JSONObject jSONObject = listenDTO.commands.getJSONObject("DownloadUpdate");
					        				Integer version = Integer.parseInt(jSONObject.getString("UpdateApkVersion"));
					        				String url = jSONObject.getString("UpdateApkUrl");
					        				UpdateManager.getSingleInstance(playerActivity).postAnApkUpdate(version, url);	
					        			}				
										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							// Auth token is invalid
							if (response.responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
								// Clears the stored token, stops the loop and closes the player.
								SharedPreferencesUtil.setAuthToken(null);
								mRepeat = false;
								finish();
							}
						}
						
						// Wait 2 seconds to perform the next query.
						// Other option is to use one Handler, and send
						// a message (to start at the waiting thread), everything
						// inside one thread. I guess this is clearer. 
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mListener.start();
	}
	
	/**
	 * Counts consecutive passes that retry init. At 20 it starts again from 0 and resets WiFi, so
	 * 19 failures followed by one success leave it at 0 with no reset. Each success zeroes the
	 * counter and reports to the server.
	 */
	void checkIfWiFiResetIsRequired(boolean requestInit) {
		if (requestInit) {
			resetWiFiCounter++;
			if (resetWiFiCounter >= 20) {
				resetWiFiCounter = 0;
				resetWiFi();
			}
		} else {
			resetWiFiCounter = 0;
			
			Utils.postFirstTimeWifiResetToServer();
		}
	}
	
	/**
	 * Runs on the polling thread, so no requests go out during the 10-second wait. WiFi is
	 * switched back on even if that wait is interrupted.
	 */
	void resetWiFi() {
		Utils.setWiFiFirstResetDateTime();
		WifiUtil.disableWiFi();
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		WifiUtil.enableWiFi();
	}
	
	void updatePlaylist(String playlistWrapper) {
		// Same string as the last one applied means nothing is done, including while its downloads
		// are still running.
		if (playlistWrapper.equals(mLastPlaylistWrapper))
			return;
		
		Utils.postSyncStatusToServer("Updating");
		
		mLastPlaylistWrapper = playlistWrapper;
		// Saved before parsing, so goOffline can reuse it on the next start.
		SharedPreferencesUtil.savePlaylist(playlistWrapper);
		
		try {
			final ArrayList<ResourceToDownload> resources = new ArrayList<>();
			// Gathers media from Default, Override and each Schedule.Playlists[i].Playlist. With
			// none to fetch it pushes the playlist at once; otherwise it pushes after every
			// download completes.
			JSONObject jWrapper = new JSONObject(playlistWrapper);
			if (jWrapper.has("Default"))
				resources.addAll(extractCacheableResources(jWrapper.getJSONObject("Default")));
			if (jWrapper.has("Override"))
				resources.addAll(extractCacheableResources(jWrapper.getJSONObject("Override")));
			if (jWrapper.has("Schedule")) {
				JSONObject scheduleWrapper = jWrapper.getJSONObject("Schedule");
				if (scheduleWrapper.has("Playlists")) {
					JSONArray playlists = scheduleWrapper.getJSONArray("Playlists");
					for (int i = 0; i < playlists.length(); i++)
						resources.addAll(extractCacheableResources(playlists.getJSONObject(i).getJSONObject("Playlist")));
				}
			}
			if (resources.size() == 0)
				postUpdatePlaylist();
			else {
				mCacheManager.downloadFilesAsync(resources.toArray(new ResourceToDownload[resources.size()]), new CacheManager.DownloadCompleteCallback() {
					@Override
					public void done() {
						postUpdatePlaylist();
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An image's folder is the last path segment before the file name. For example, a Source of
	 * "a/media/12/pic.jpg" is cut to "a/media/12" and then to "12". A video's Source is an object
	 * whose VideoUrl is cached with no folder. A JSON error stops the scan and returns what was
	 * collected up to that point.
	 */
	ArrayList<ResourceToDownload> extractCacheableResources(JSONObject playlist) {
		ArrayList<ResourceToDownload> result = new ArrayList<>();
		try {
			JSONArray slides = playlist.getJSONArray("Slides");
			for (int i = 0; i < slides.length(); i++) {
				JSONArray slideElements = slides.getJSONObject(i).getJSONArray("SlideElements");
				for (int j = 0; j < slideElements.length(); j++) {
					JSONObject slideElement = slideElements.getJSONObject(j);
					if (slideElement.getString("Type").toLowerCase().equals("image")) {
						String folderName = slideElement.getString("Source");
						int index = folderName.lastIndexOf("/");
						folderName = folderName.substring(0, index);
						index = folderName.lastIndexOf("/") + 1;
						folderName = folderName.substring(index, folderName.length());
						result.add(new ResourceToDownload(slideElement.getString("Source"), folderName));
					} else if (slideElement.getString("Type").toLowerCase().equals("video")) {
						JSONObject source = slideElement.getJSONObject("Source");
						result.add(new ResourceToDownload(source.getString("VideoUrl"), null));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	void postUpdatePlaylist() {
		// Runs on the calling thread; the page update below goes to the UI thread. updateTv
		// receives the current mLastPlaylistWrapper, the most recently accepted playlist.
		Utils.postSpaceToServer(PlayerActivity.this);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingText.setVisibility(View.GONE);
				mWebView.loadUrl("javascript:updateTv(" + JSONObject.quote(mLastPlaylistWrapper) + ")");
				Utils.postSyncStatusToServer("Up to date");
			}
		});
	}
	
	void updateWebViewPage(String url, final String playList) {
		// Downloads and unpacks the page archive, then on the UI thread loads index.html.
		mCacheManager.downloadAndUnzipAsync(new ResourceToDownload(url, null), new CacheManager.DownloadCompleteCallback(){
			@Override
			public void done() {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						// Cleared so the given playlist is applied even if it equals the one shown
						// before the page changed.
						mLastPlaylistWrapper = null;
						mWebView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								// Applied only after the page has loaded, so updateTv exists when
								// it is called; a null playlist loads the page alone.
								if (playList != null)
									updatePlaylist(playList);
							}
						});
						mWebView.loadUrl("file://" + new File(mCacheManager.rootPath, "index.html").getAbsolutePath());
					}
				});
			}
		});
	}
	
	/** Get the pixels sizes of the screen (including navigation bar) */
	void setScreenSizePixels() {
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		
		// Add navigation bar height. This is the only way to know if soft navigation bar is present
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        // For example, a heightPixels of 1032 plus a 48-pixel bar gives 1080.
	        SCREEN_HEIGHT += resources.getDimensionPixelSize(resourceId);
	    }
	}

	/**
	 * Page script calls these methods off the UI thread, so view changes are posted with
	 * runOnUiThread.
	 */
	public class PlayerWebAppInterface {
	    Context mContext;
	    
	    PlayerWebAppInterface(Context c) {
	        mContext = c;
	    }
	    
	    @JavascriptInterface
	    public void playlistChanged() {
	    
	    }
	    
	    @JavascriptInterface
	    public void startPlayingVideos(final String videos) {
	    	PlayerActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						removeVideos();
						
						JSONArray jsonVideos = new JSONArray(videos);
						
						// Videos must appear from the last to the first in the list.
						for (int i = jsonVideos.length() - 1; i >= 0; i--) {
							final JSONObject video = jsonVideos.getJSONObject(i);
							
							// For example, width 50 on a 1920-pixel screen gives 960, and top 25
							// on 1080 gives 270.
							int width = Math.round((float) video.getDouble("width") * SCREEN_WIDTH / 100);
							int height = Math.round((float) video.getDouble("height") * SCREEN_HEIGHT / 100);
							int left = Math.round((float) video.getDouble("left") * SCREEN_WIDTH / 100);
							int top = Math.round((float) video.getDouble("top") * SCREEN_HEIGHT / 100);
							
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
							lp.setMargins(left, top, 0, 0);
							
							final VideoView vv = new VideoView(mContext);
							// "true" in any letter case goes into the back layout; any other value
							// goes into the front layout.
							if (video.getString("isOnTheBack").toLowerCase().equals("true"))
								mVideosOnTheBackLayout.addView(vv);
							else
								mVideosOnFrontLayout.addView(vv);
							vv.setLayoutParams(lp);
							
					        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					            @Override
					            public void onPrepared(MediaPlayer mp) {
					                vv.start();
					            }
					        });
					        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									try {
										// For "loop", resume reopens the video and the prepared
										// listener starts it again; other values leave it stopped.
										if (video.getString("play").toLowerCase().equals("loop"))
											vv.resume();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
					        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
									// Returning true marks the error as handled, so VideoView
									// shows no error dialog and does not call the completion
									// listener.
									return true;
								}
							});
					        
					        // Plays the cached local copy that CacheManager maps to this URL;
					        // setting the path starts preparation.
					        vv.setVideoPath(mCacheManager.getLocalFilePath(video.getString("videoUrl")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	    }
	    
	    @JavascriptInterface
	    public void stopCurrentPlayingVideos() {
	    	PlayerActivity.this.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			removeVideos();
	    		}
	    	});
	    }
	}
	
	/**
	 * Touches views, so it must run on the UI thread; both callers make sure of this.
	 */
	void removeVideos() {
		mVideosOnTheBackLayout.removeAllViews();
		mVideosOnFrontLayout.removeAllViews();
	}
	
	public void shutDown() {
		// Cleared first so the loop ends whichever way the thread wakes up.
		mRepeat = false;
		
		try {
			if (mListenAux != null && mListenAux.connection != null)
				mListenAux.connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Tell server we stop listening.
		HttpServiceClient.stopListenAsync(SharedPreferencesUtil.getSerialNumber(), SharedPreferencesUtil.getAuthToken(), null);
		// Interrupting ends a sleep early, and clearing the field makes the thread's identity
		// check fail.
		if (mListener != null) {
			mListener.interrupt();
			mListener = null;
		}
		
		mLastPlaylistWrapper = null;
		
		playerActivity = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops on every pause and starts again in onResume.
		shutDown();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after the activity has already begun finishing.
		TvApplication.DID_USER_EXIT_APP = true;
	}
}
