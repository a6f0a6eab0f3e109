package org.aw20.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.aw20.io.StreamUtil;

/**
 * Connection setup and response reading, shared by the HTTP helpers.
 */
public class HttpGet {

	/*
	 * setupConnection - turn output on and set the content type, headers, basic auth and timeouts
	 */
	public static void setupConnection( HttpURLConnection urlc, Map<String,String> requestHeaders, String host, String contentType, String username, String password, int timeoutMilliseconds ) {

		urlc.setDoOutput( true );
		urlc.setRequestProperty( "Content-Type", contentType );

		for ( Map.Entry<String,String> header : requestHeaders.entrySet() )
			urlc.setRequestProperty( header.getKey(), header.getValue() );

		urlc.setRequestProperty( "Host", host );

		if ( username != null ) {
			String auth = username + ":" + password;
			urlc.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( auth.getBytes( StandardCharsets.UTF_8 ) ) );
		}

		// The short doPost forms pass -1 for no timeout
		if ( timeoutMilliseconds > 0 ) {
			urlc.setConnectTimeout( timeoutMilliseconds );
			urlc.setReadTimeout( timeoutMilliseconds );
		}
	}



	/*
	 * readResult - read the reply into a HttpResult; a 4xx or 5xx reply is a result too
	 */
	public static HttpResult readResult( String url, HttpURLConnection urlc ) throws IOException, HttpException {

		int responseCode = urlc.getResponseCode();
		if ( responseCode == -1 )
			throw new HttpException( "Not a valid HTTP reply from " + url );

		HttpResult result = new HttpResult( url, responseCode );
		result.setResponseMessage( urlc.getResponseMessage() );
		result.setContentType( urlc.getContentType() );
		result.setHeaders( urlc.getHeaderFields() );

		// The body of an error reply comes from the error stream, which is null when it has none
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ( responseCode >= 400 ) ? urlc.getErrorStream() : urlc.getInputStream();
		if ( in != null ) {
			try {
				byte[] b = new byte[8192];
				int c = 0;
				while ((c = in.read(b, 0, 8192)) != -1) {
					body.write(b, 0, c);
				}
			} finally {
				StreamUtil.closeStream( in );
			}
		}

		result.setBody( body.toByteArray() );
		return result;
	}

}
