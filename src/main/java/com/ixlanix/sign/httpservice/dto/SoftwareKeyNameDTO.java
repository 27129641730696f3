/*
 * Payload holding one string, set at construction and returned by getSoftwareKeyName.
 */
package com.ixlanix.sign.httpservice.dto;

public class SoftwareKeyNameDTO extends BaseDTO {
	
	private String mSoftKeyName;
	
	public SoftwareKeyNameDTO(String softKeyName)
	{
		mSoftKeyName = softKeyName;
	}
	
	public String getSoftwareKeyName()
	{
		return mSoftKeyName;
	}
}
