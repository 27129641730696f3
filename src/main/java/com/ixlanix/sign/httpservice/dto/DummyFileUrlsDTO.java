/*
 * Payload holding an array of file URLs in a public field.
 */
package com.ixlanix.sign.httpservice.dto;

public class DummyFileUrlsDTO extends BaseDTO {

	public String[] fileUrls;
	
	public DummyFileUrlsDTO(String[] fileUrls)
	{
		this.fileUrls = fileUrls;
	}
}
