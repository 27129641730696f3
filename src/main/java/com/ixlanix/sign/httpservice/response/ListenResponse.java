/*
 * Response subtype that only forwards its payload and status code, plus a nested holder with one
 * public HttpURLConnection field.
 */
package com.ixlanix.sign.httpservice.response;

import com.ixlanix.sign.httpservice.dto.BaseDTO;

import java.net.HttpURLConnection;

public class ListenResponse extends Response{

	public ListenResponse(BaseDTO baseDTO, int responseCode) {
		super(baseDTO, responseCode);
	}
	
	public static class ListenResponseAux{
		public HttpURLConnection connection;
	}

}
