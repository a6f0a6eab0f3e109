package org.aw20.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5 {

	/*
	 * getDigest - the lowercase hex MD5 of the string's UTF-8 bytes
	 */
	public static String getDigest( String s ) {
		try {
			StringBuilder hex = new StringBuilder( 32 );
			for ( byte b : MessageDigest.getInstance( "MD5" ).digest( s.getBytes( StandardCharsets.UTF_8 ) ) )
				hex.append( String.format( "%02x", b ) );
			return hex.toString();
		} catch ( NoSuchAlgorithmException e ) {
			// Every Java platform must have MD5
			throw new IllegalStateException( e );
		}
	}

}
