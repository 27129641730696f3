/*
 * Dialog fragment that shows a list of options under a custom title view and forwards each click,
 * with the dialog id, to the host activity. The id, title and options travel in the arguments
 * Bundle, and setArguments copies them into fields. onAttach takes the activity as the listener,
 * and onCreateDialog builds the AlertDialog, keeping the title view and dialog for subclasses.
 */
package com.ixlanix.sign.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

public class MyDialogFragment extends DialogFragment {

	public interface NoticeDialogListener {
		public void onOptionClick(CharSequence dialogId, DialogInterface dialog, int which);
	}
	NoticeDialogListener mListener;

	CharSequence mTitle;
	CharSequence mDialogId;
	CharSequence mOptions[];

	/**
	 * Kept so subclasses can change the title or dismiss the dialog after it is created.
	 */
	TextView mTitleTextView;
	AlertDialog mAlertDialog;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NoticeDialogListener, or attaching fails with a
			// message naming it.
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
	
	public static MyDialogFragment newInstance(CharSequence dialogId, CharSequence title, CharSequence options[]) {
		
		MyDialogFragment f = new MyDialogFragment();
		
		Bundle args = new Bundle();
		args.putCharSequence("dialogId", dialogId);
		args.putCharSequence("title", title);
    	args.putCharSequenceArray("options", options);
		
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Reads the Bundle at once, so a null Bundle throws here.
		mDialogId = args.getCharSequence("dialogId");
		mTitle = args.getCharSequence("title");
    	mOptions = args.getCharSequenceArray("options");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mTitleTextView = new TextView(getActivity());
		mTitleTextView.setText(mTitle);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCustomTitle(mTitleTextView)
				.setItems(mOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in mOptions.
						mListener.onOptionClick(mDialogId, dialog, which);
					}
				});
		
		mAlertDialog = builder.create();		
		
		return mAlertDialog;
	}
}
