package org.aw20.net;

import java.net.URLConnection;

/**
 * Maps a file name to its MIME type, from the JDK's own table.
 */
public class MimeLookup {

	/*
	 * getMimeType - the MIME type for the file's extension; application/octet-stream if unknown
	 */
	public static String getMimeType( String path ) {
		String mimeType = URLConnection.guessContentTypeFromName( path );
		return ( mimeType != null ) ? mimeType : "application/octet-stream";
	}

}
