/*
 * Carries an authentication token string as a payload, read back through its getter.
 */
package com.ixlanix.sign.httpservice.dto;

public class AuthTokenDTO extends BaseDTO {

	String mAuthToken;

	public AuthTokenDTO(String authToken)
	{
		mAuthToken = authToken;
	}
	
	public String getAuthToken()
	{
		return mAuthToken;
	}
}
