/*
 * Payload holding one serial number string, set at construction and read back through its getter.
 */
package com.ixlanix.sign.httpservice.dto;

public class SerialNumberDTO extends BaseDTO {
	
	private String mSerialNumber;
	
	public SerialNumberDTO(String serialNumber)
	{
		mSerialNumber = serialNumber;
	}
	
	public String getSerialNumber()
	{
		return mSerialNumber;
	}
}
