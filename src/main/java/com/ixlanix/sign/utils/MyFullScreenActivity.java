/*
 * Base activity that runs full screen with no title bar and keeps the navigation bar hidden. It
 * hides the bars on create, and whenever system UI visibility changes, for example when a touch
 * reveals them, it schedules hiding them again ten seconds later.
 */
package com.ixlanix.sign.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MyFullScreenActivity extends Activity {

	Handler mHideHandler  = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideBar();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before content is set, so subclasses should call this
		// onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				
				postHideBar();
			}
		});
		
		hideBar();
	}
	
	void postHideBar() {
		// Removing the pending hide first keeps only one scheduled and restarts the ten-second
		// delay on each change.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, 10000);
	}
	
	void hideBar(){
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
}
