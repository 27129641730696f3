/*
 * Payload wrapping a JSON object of commands in a public field.
 */
package com.ixlanix.sign.httpservice.dto;

import org.json.JSONObject;

public class ListenDTO extends BaseDTO {

	public JSONObject commands;
	
	public ListenDTO(JSONObject commands)
	{
		this.commands = commands;
	}
}
