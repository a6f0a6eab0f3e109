/*
 * Builds and sends HTTP POST requests through HttpURLConnection in three body styles: form-encoded
 * parameters, a caller-supplied string, or multipart/form-data with file uploads. Each path opens
 * the connection, sets the method, passes headers, host, content type, credentials and timeout to
 * the inherited setupConnection, sets Content-Length before opening the output stream, writes the
 * body, then lets readResult build the HttpResult. For multipart, calculateContentLength must emit
 * the same fragments in the same order as the writing loop, so the two must change together.
 */
package org.aw20.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.aw20.io.StreamUtil;
import org.aw20.security.MD5;

public class HttpPost extends HttpGet {

	/*
	 * doPost - send the parameters as a form-encoded body, with no extra headers
	 */
	public static HttpResult doPost( String endPoint, Map<String,String> postParams ) throws IOException, HttpException {

		// Delegates with an empty header map, no credentials and a timeout of -1, passed through
		// unchanged to setupConnection.
		return HttpPost.doPost( endPoint, new HashMap<>(), postParams, null, null, -1 );
	}



	/*
	 * doPost - send the parameters as a form-encoded body
	 */
	public static HttpResult doPost( String endPointS, Map<String,String> requestHeaders, Map<String,String> postParams ) throws IOException, HttpException {

		return HttpPost.doPost( endPointS, requestHeaders, postParams, null, null, -1 );
	}


	/*
	 * doPost - send the parameters as a form-encoded body
	 */
	public static HttpResult doPost( String endPointS, Map<String,String> requestHeaders, Map<String,String> postParams, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {

		URL endPoint = new URL(endPointS);
		HttpURLConnection urlc = (HttpURLConnection)endPoint.openConnection();
		urlc.setRequestMethod( "POST" );
		setupConnection(urlc,requestHeaders,endPoint.getHost(),"application/x-www-form-urlencoded",username,password,timeoutMilliseconds);

		StringBuilder buffer = new StringBuilder(32000);

		// A null or empty map leaves the body empty, so Content-Length is 0.
		if ( postParams != null && postParams.size() > 0 ) {
			Iterator<String> it = postParams.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				String val = postParams.get(key);

				// URLEncoder gives form encoding with spaces as "+"; the replaces then turn "*"
				// into %2A and "%7E" back into "~", e.g. "a*b~" becomes "a%2Ab~". A null value
				// still writes "key=" with nothing after it.
				buffer.append( URLEncoder.encode( key ,"utf-8").replace("*","%2A").replace("%7E","~") ).append("=");
				if ( val != null ) buffer.append( URLEncoder.encode( val ,"utf-8").replace("*","%2A").replace("%7E","~") );

				// The "&" goes only between pairs, so {a=1, b=x y} gives "a=1&b=x+y" with no
				// trailing separator, in the map's key order.
				if(it.hasNext()) buffer.append("&");

			}
		}


		//CAlculate how long the post body needs to be
		urlc.setRequestProperty ( "Content-Length", String.valueOf(buffer.length()) );

		//Open the output stream
		OutputStream out = urlc.getOutputStream();
		// Closing the writer in finally also closes the request stream, even when the write fails.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		try {
			writer.write( buffer.toString() );
		} finally {
			writer.flush();
			writer.close();
		}

		// The response is read only after the body stream has been closed.
		return readResult(endPointS,urlc);
	}




	/*
	 * doPost - send the given body with the given content type
	 */
	public static HttpResult doPost( String endPointS, Map<String,String> requestHeaders, String body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {

		URL endPoint = new URL(endPointS);
		HttpURLConnection urlc = (HttpURLConnection)endPoint.openConnection();
		urlc.setRequestMethod( "POST" );
		// Content-Length counts UTF-8 bytes, matching the writer's encoding, so "é" counts 2; body
		// must not be null, since its bytes are taken before anything is sent.
		setupConnection(urlc,requestHeaders,endPoint.getHost(),contentType,username,password,timeoutMilliseconds);

		//CAlculate how long the post body needs to be
		urlc.setRequestProperty ( "Content-Length", String.valueOf(body.getBytes("UTF-8").length) );

		//Open the output stream
		OutputStream out = urlc.getOutputStream();
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		try {
			writer.write( body );
		} finally {
			writer.flush();
			writer.close();
		}

		return readResult(endPointS,urlc);
	}




	/*
	 * doPostMutiPart - send the parts as multipart/form-data; File values are sent as file uploads
	 */
	public static HttpResult doPostMutiPart( String endPointS, Map<String,String> requestHeaders, Map<String,Object> parts, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {

		URL endPoint = new URL(endPointS);
		HttpURLConnection urlc = (HttpURLConnection)endPoint.openConnection();
		urlc.setRequestMethod( "POST" );
		// The boundary is a run of dashes plus an MD5 digest of the current time in milliseconds,
		// used in both the content type and every delimiter.
		String boundary = "-------------------------------"+MD5.getDigest( String.valueOf(System.currentTimeMillis()) );
		setupConnection(urlc,requestHeaders,endPoint.getHost(),"multipart/form-data; boundary="+boundary,username,password,timeoutMilliseconds);

		//Calculate how long the post body needs to be
		int cL = calculateContentLength( boundary, parts );

		// The length must be set before getOutputStream, as request headers cannot change once the
		// connection has started.
		urlc.setRequestProperty ( "Content-Length", String.valueOf( cL ) );

		//Open the output stream
		OutputStream out = urlc.getOutputStream();

		boolean bFirst = true;
		try {
			Iterator<String> it = parts.keySet().iterator();
			while(it.hasNext()) {
				String fieldName = it.next();
				Object value = parts.get(fieldName);

				// Each part starts with "--boundary" and CRLF; parts after the first are preceded
				// by a CRLF that ends the previous part's data.
				out.write( ( ( bFirst ? "" : "\r\n" ) + "--" + boundary + "\r\n" ).getBytes() );
				bFirst = false;

				out.write( ( "Content-Disposition: form-data; name=\"" + fieldName + "\"" ).getBytes() );

				// A File part adds a filename and a content type looked up from its absolute path,
				// then its raw bytes in 8192-byte chunks; any other value is written as UTF-8 text
				// of String.valueOf, so null becomes "null".
				if ( value instanceof File ) {
					File f = (File)value;

					out.write( ( "; filename=\"" + f.getName() + "\"\r\n" ).getBytes() );
					out.write( ( "Content-Type: " + MimeLookup.getMimeType( f.getAbsolutePath() ) + "\r\n\r\n" ).getBytes() );

					FileInputStream fis = new FileInputStream(f);
					try {
						byte[] b = new byte[8192];
						int c = 0;
						while ((c = fis.read(b, 0, 8192)) != -1) {
							out.write(b, 0, c);
						}
					} finally {
						// The file is closed even when the copy fails partway.
						StreamUtil.closeStream( fis );
					}
				}
				else  {
					out.write( "\r\n\r\n".getBytes() );
					out.write( String.valueOf(value).getBytes("UTF-8") );
				}
			}

			// The closing delimiter adds a trailing "--" after the boundary.
			out.write( ( "\r\n--" + boundary + "--" ).getBytes() );

		} finally {
			out.flush();
			out.close();
		}

		return readResult(endPointS,urlc);
	}



	/*
	 * For a given map of stuff, work out how big the buffer needs to be.
	 */
	private static int calculateContentLength( String boundary, Map<String,Object> parts ) throws UnsupportedEncodingException {

		// Sums the same fragments the multipart writer sends, so the declared length matches what
		// is written.
		int cL = 0;

		boolean bFirst = true;
		Iterator<String> it = parts.keySet().iterator();
		while(it.hasNext()) {
			String fieldName = it.next();
			Object value = parts.get(fieldName);

			cL += ( ( bFirst ? "" : "\r\n" ) + "--" + boundary + "\r\n" ).length();
			bFirst = false;

			cL += ( "Content-Disposition: form-data; name=\"" + fieldName + "\"" ).getBytes().length;

			if ( value instanceof File ) {
				File f = (File)value;

				cL += ( "; filename=\"" + f.getName() + "\"\r\n" ).getBytes().length;
				cL += ( "Content-Type: " + MimeLookup.getMimeType( f.getAbsolutePath() ) + "\r\n\r\n" ).length();

				// A file counts at its size on disk when counted, which must still hold when it is
				// copied.
				cL += f.length();

			}
			else {
				cL += "\r\n\r\n".length();
				cL += String.valueOf(value).getBytes("UTF-8").length;
			}
		}

		cL += ( "\r\n--" + boundary + "--" ).length();

		return cL;
	}


}
