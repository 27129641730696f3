/*
 * Lets the user register this device with an e-mail address. The register button sends the stored
 * serial number and the typed address asynchronously. A reply with a token stores it and moves on
 * to the player; a reply without one shows its error message here. Back raises the application's
 * exit flag before the usual handling.
 */
package com.ixlanix.sign.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.httpservice.HttpServiceCallback;
import com.ixlanix.sign.httpservice.HttpServiceClient;
import com.ixlanix.sign.httpservice.dto.RegisterLocationDTO;
import com.ixlanix.sign.httpservice.response.Response;
import com.ixlanix.sign.utils.SharedPreferencesUtil;
import com.ixlanix.sign.utils.Utils;

public class RegistrationActivity extends Activity {

	EditText mEmail;
	TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		Utils.setActivityTitle(this);

		mEmail = (EditText) findViewById(R.id.emailEditText);
		mMessage = (TextView) findViewById(R.id.messageTextView);
		findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	void register() {
		// Clears the last attempt's message so an old error does not stand beside the new answer.
		mMessage.setText("");
		HttpServiceClient.registerLocationAsync(SharedPreferencesUtil.getSerialNumber(), mEmail.getText().toString(), new HttpServiceCallback() {
			@Override
			public void done(Response response, Object auxObj) {
				RegisterLocationDTO registerLocationDTO = (RegisterLocationDTO) response.baseDTO;
				// A missing or empty token means the registration was refused, so the user stays
				// here to try again.
				if (Utils.isNullOrEmpty(registerLocationDTO.getAuthToken())) {
					mMessage.setText(registerLocationDTO.getErrorMessage());
					return;
				}

				SharedPreferencesUtil.setAuthToken(registerLocationDTO.getAuthToken());
				startActivity(new Intent(RegistrationActivity.this, PlayerActivity.class));
				// Finishing takes registration off the back stack once the token is saved.
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		TvApplication.DID_USER_EXIT_APP = true;
		super.onBackPressed();
	}
}
