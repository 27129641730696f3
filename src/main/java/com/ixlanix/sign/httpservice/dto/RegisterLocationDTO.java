/*
 * Turns a JSON result into an auth token, an error message and an email-in-use flag. A null result
 * becomes the connection-problem message. Each key is copied only when it is present, and on a
 * JSONException the trace is printed and the fields already set are kept.
 */
package com.ixlanix.sign.httpservice.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLocationDTO extends BaseDTO {

	String mAuthToken;
	String mErrorMessage;
	boolean mEmailInUse = false;
	
	public RegisterLocationDTO(JSONObject result)
	{
		if(result == null){
			mErrorMessage = "Connection problem.";
		}else{
		    try {
				if(result.has("authToken")){
					mAuthToken = result.getString("authToken");
				}
		        if(result.has("errorMessage")){
		            mErrorMessage = result.getString("errorMessage");   
		        }
		        if(result.has("emailInUse")){
		        	// The key's presence alone sets the flag, and its value is never read.
		        	mEmailInUse = true;
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	public String getAuthToken()
	{
		return mAuthToken;
	}
	
	public String getErrorMessage()
	{
		return mErrorMessage;
	}
	
	public boolean isEmailInUse()
	{
		return mEmailInUse;
	}
}
