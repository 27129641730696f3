/*
 * Pairs a status code with an optional payload. The code-only constructor leaves baseDTO null, so
 * callers must check it.
 */
package com.ixlanix.sign.httpservice.response;

import com.ixlanix.sign.httpservice.dto.BaseDTO;

public class Response {
	
	public BaseDTO baseDTO;
	public int responseCode;
	
	public Response(BaseDTO baseDTO, int responseCode){
		this.baseDTO = baseDTO;
		this.responseCode = responseCode;
	}
	
	public Response(int responseCode){
		this.responseCode = responseCode;
	}
}
