/*
 * Pairs a download URL with the file name to save it under. When no name is given, the text after
 * the URL's last slash is used.
 */
package com.ixlanix.sign.utils;

public class ResourceToDownload {
	
	public String url;
	private String mFileName;
	
	public ResourceToDownload(String url, String fileName){
		this.url = url;
		this.mFileName = fileName;
		
	}
	
	public String getFileName(){
		return Utils.isNullOrEmpty(mFileName) ? extractFileName(this.url) : this.mFileName;
	}
	
	private String extractFileName(String path) {
		if (path == null) {
			return null;
		}

		// Example: a/b/c.zip gives c.zip, text with no slash is returned whole, and a trailing
		// slash gives an empty name.
		int start = path.lastIndexOf("/");
		if (start == -1)
			start = 0;
		else
			start++;

		return path.substring(start, path.length());
	}	
	
}
