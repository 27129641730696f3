/*
 * Dialog fragment whose title counts down once a second; when the count reaches zero it reports
 * option -1 to the listener and dismisses itself. A Timer thread formats the title, decrements
 * mLeftTime and posts both UI changes through the listener activity's runOnUiThread, and onDismiss
 * cancels the timer.
 */
package com.ixlanix.sign.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Timer;

public class CountDownDialogFragment extends MyDialogFragment {
    
	Timer mRefreshTimer;
	Integer mDelay;
	Integer mLeftTime;
	
    /**
     * delay is the number of one-second ticks before the timeout.
     */
    public static CountDownDialogFragment newInstance(CharSequence dialogId, CharSequence title, CharSequence[] options, Integer delay){ 	
    	Bundle args = new Bundle();
    	args.putCharSequence("dialogId", dialogId);
    	args.putCharSequence("title", title);
    	args.putCharSequenceArray("options", options);
    	// Kept with the arguments, which a fragment recreated after a configuration change gets back.
    	args.putInt("delay", delay);
    	
    	CountDownDialogFragment f = new CountDownDialogFragment();    
    	f.setArguments(args);
    	return f;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog d = super.onCreateDialog(savedInstanceState);

    	mDelay = getArguments().getInt("delay");
    	mLeftTime = mDelay;
    	
    	// The first tick comes after one second, then one every second. Until then the title shows
    	// mTitle with no count.
    	mRefreshTimer = new Timer();
    	mRefreshTimer.schedule(new MyTimerTask(this) {
    		@Override
    		public void run() {
    			CountDownDialogFragment cd = (CountDownDialogFragment) UserData;
				if (cd.mListener != null) {
					// Formatted here, before the decrement below, and not when the UI thread runs it.
					final String title = String.format("%s : %d", cd.mTitle,cd.mLeftTime);
					((Activity) cd.mListener).runOnUiThread(new MyRunnable(UserData) {
						@Override
						public void run() {
							CountDownDialogFragment cd = (CountDownDialogFragment) userData;
							cd.mTitleTextView.setText(title);
						}
					});
				}

				// Example: with delay 3 the title shows 3, 2 and 1 on the first three ticks, and
				// the third tick reaches zero and fires. A delay of 0 or less steps past zero and
				// never fires.
				cd.mLeftTime--;
				if(cd.mLeftTime == 0){
					((Activity) cd.mListener).runOnUiThread(new MyRunnable(UserData) {
						@Override
						public void run() {
							CountDownDialogFragment cd = (CountDownDialogFragment) userData;
							// -1 lies outside the item indices, which start at 0, so the listener
							// can tell a timeout from a choice.
							cd.mListener.onOptionClick(mDialogId, cd.mAlertDialog, -1);
							cd.mAlertDialog.dismiss();
						}
					});					
				}
			}
    	}, 1000, 1000);	
		
        return d;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	
    	// Cancelling stops further ticks, so no timeout is scheduled after a dismissal.
    	if(mRefreshTimer != null){
	        //reset timer
	        mRefreshTimer.cancel();  
	        mRefreshTimer.purge();
	        mRefreshTimer = null;
    	}
    }
}
