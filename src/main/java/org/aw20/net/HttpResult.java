package org.aw20.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one HTTP response: status, message, content type, headers, cookies and raw body.
 */
public class HttpResult {

	private String url;

	//The standard HTTP status code
	private int responseCode;

	//Any content type reported by the service
	private String contentType;

	//Any HTTP message the service reported
	private String responseMessage;

	//Any HTTP headers the service reported
	private Map<String,List<String>> headerFields;

	//Any Cookies
	private Map<String,String> cookies;

	//Any result body returned by the service
	private byte[] body;



	public HttpResult( String url, int _responseCode ) {

		responseCode = _responseCode;
		this.url = url;
	}



	public String getURL(){
		return url;
	}

	public String getContentType(){
		return contentType;
	}

	public void setContentType( String contentType ) {
		this.contentType = contentType;
	}



	public byte[] getBody() {
		return body;
	}

	public String getBodyAsString() {
		// Decodes with the platform default charset; setBody must have been called with a non-null
		// array.
		return new String( body );
	}

	public void setBody( byte[] body ) {
		this.body = body;
	}



	public int getResponseCode() {
		return responseCode;
	}


	public void setResponseMessage( String responseMessage ) {
		this.responseMessage = responseMessage;
	}


	public String getResponseMessage() {
		return responseMessage;
	}



	public void setHeaders( Map<String,List<String>> headerFields ) {

		this.headerFields = headerFields;

		//Extract any Cookies
		cookies = new HashMap<>();
		Iterator<String> it = headerFields.keySet().iterator();
		while(it.hasNext()) {
			String hdr = it.next();

			// Matches the key "Set-Cookie" in any case, as header names are case-free. A null key is skipped.
			if ( hdr != null && hdr.equalsIgnoreCase( "Set-Cookie" ) ) {

			    Iterator<String> lit = headerFields.get(hdr).iterator();
			    while(lit.hasNext()) {
			    	String v = lit.next();

			    	int c1 = v.indexOf("=");
			    	int c2 = v.indexOf(";");
			    	if ( c2 == -1 ) c2 = v.length();

			    	// The name ends at the first "=", the value at the first ";" or the end, e.g. "id=42; Path=/"
			    	// gives id -> "42". A value with no "=" before its first ";" is skipped. A later cookie with
			    	// the same name replaces an earlier one.
			    	if ( c1 != -1 && c1 < c2 ) {
			    		cookies.put( v.substring(0,c1), v.substring(c1+1,c2) );
			    	}
			    }
			}
		}
	}




	/**
	 * setHeaders must run first, since cookies stays null until then.
	 */
	public Iterator<String> getCookies() {
		return cookies.keySet().iterator();
	}


	public String getCookie( String c ) {
		return cookies.get( c );
	}


	/*
	 * Get the result header values.
	 */
	public List<String> getHeader( String hdr ) {
		return headerFields.get( hdr );
	}



	/*
	 * Get the result header first value.
	 */
	public String getHeaderFirstValue( String hdr ) {
		List<String> l = headerFields.get( hdr );
		// Assumes each header list has at least one value.
		if ( l != null ) return l.get(0);
		else return null;
	}


	/*
	 * Get the result header names
	 */
	public Iterator<String> getHeaders() {
		return headerFields.keySet().iterator();
	}


}
