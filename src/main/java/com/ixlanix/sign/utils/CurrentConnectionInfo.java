/*
 * Holds a connection name and an Integer level in public fields, set at construction.
 */
package com.ixlanix.sign.utils;

public class CurrentConnectionInfo {
	
	public String connectionName;
	public Integer level;
	
	public CurrentConnectionInfo(String name, Integer level){
		this.connectionName = name;
		this.level = level;
	}
}
