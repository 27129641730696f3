/*
 * Payload holding one software key string, set in the constructor and read back.
 */
package com.ixlanix.sign.httpservice.dto;

public class SoftwareKeyDTO extends BaseDTO {

	private String mSoftKey;
	
	public SoftwareKeyDTO(String softKey)
	{
		mSoftKey = softKey;
	}
	
	public String getSoftwareKey()
	{
		return mSoftKey;
	}
	
}
