package org.aw20.net;

/**
 * Thrown when a service's reply can't be read as HTTP.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException( String message ) {
		super( message );
	}

}
