/*
 * Shows a notice screen whose second and third lines come from the static status fields, then
 * counts down 30 seconds on a background thread and closes itself when the count ends. The count
 * is written to the first line on the UI thread. Pressing back marks the user as having left the
 * app and interrupts the countdown.
 */
package com.ixlanix.sign.views;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.utils.Utils;

public class NoContentActivity extends Activity {
	
	/**
	 * Read only once, in onCreate, so they must be set before the activity starts; null leaves
	 * that line empty.
	 */
	public static String internetStatus, dateStatus;
	
	TextView line1;
	Thread mCountDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_content);
		
		Utils.setActivityTitle(this);
		
		line1 = ((TextView) findViewById(R.id.line1TextView));
		((TextView) findViewById(R.id.line2TextView)).setText(internetStatus == null ? "" : "* " + internetStatus);
		((TextView) findViewById(R.id.line3TextView)).setText(dateStatus == null ? "" : "* " + dateStatus);
		
		mCountDown = new Thread(new Runnable() {
			@Override
			public void run() {
				// Shows 30 down to 1, with one second between each, so the screen closes about 30
				// seconds after start.
				for (int i = 30; i > 0; i--) {
					// Loop variable copied into a final local so the UI-thread runnable can
					// capture it.
					final int finalI = i;
					NoContentActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							line1.setText(String.format("* This will be dismissed in %d seconds.", finalI));
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Back interrupts the countdown: the activity is already finishing.
						return;
					}
				}
				// Close the activity once the countdown is over.
				finish();
			}
		});
		mCountDown.start();
	}
	
	@Override
	public void onBackPressed() {
		// Flag set before the activity finishes; the countdown is then interrupted so it does not
		// call finish a second time.
		TvApplication.DID_USER_EXIT_APP = true;
		super.onBackPressed();
		if (mCountDown != null) {
			mCountDown.interrupt();
			mCountDown = null;
		}
	}

}
