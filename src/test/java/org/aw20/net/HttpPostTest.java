/*
 * Starts a JDK HttpServer on a free local port, which records the last request's headers and body
 * in static fields and answers by path. Each test calls HttpPost and checks either what the server
 * recorded or the HttpResult it got back. The server's handler sets the status, body, headers and
 * delay: /missing gives 404, /cookies adds Set-Cookie headers, /slow sleeps. One test uses a raw
 * socket instead, to send a reply that is not HTTP.
 */
package org.aw20.net;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Each test posts to a server on 127.0.0.1 that records the request it got and answers by path.
 */
public class HttpPostTest {

	/**
	 * Shared by all tests; got and gotBody are overwritten by each request, so a test reads them
	 * right after its own call, which assumes the tests run one at a time.
	 */
	private static HttpServer server;
	private static String base;
	private static Headers got;
	private static String gotBody;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the real port once the
		// server starts.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", ex -> {
			got = ex.getRequestHeaders();
			gotBody = new String( ex.getRequestBody().readAllBytes(), "UTF-8" );
			String path = ex.getRequestURI().getPath();
			Headers h = ex.getResponseHeaders();
			// The 1000 ms sleep is well over the 200 ms timeout that slowReplyTimesOut passes.
			if ( path.equals( "/slow" ) ) {
				try { Thread.sleep( 1000 ); } catch ( InterruptedException e ) {}
			}
			if ( path.equals( "/cookies" ) ) {
				h.add( "Set-Cookie", "id=42" );
				h.add( "Set-Cookie", "s=abc; Path=/" );
				// A cookie with no '=' part; cookiesAreRead expects only id and s among the names,
				// so this one must not be listed.
				h.add( "Set-Cookie", "flag; Path=/" );
			}
			h.set( "Content-Type", "text/plain" );
			h.set( "X-Answer", "42" );
			// Only /missing gets the 404 and "not here"; every other path gets 200 and "hello".
			byte[] reply = ( path.equals( "/missing" ) ? "not here" : "hello" ).getBytes();
			ex.sendResponseHeaders( path.equals( "/missing" ) ? 404 : 200, reply.length );
			ex.getResponseBody().write( reply );
			ex.close();
		} );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop( 0 );
	}

	@Test
	public void formPostSendsEncodedParamsHeadersAndAuth() throws Exception {
		Map<String,String> headers = new HashMap<>();
		headers.put( "X-Test", "yes" );
		Map<String,String> params = new LinkedHashMap<>();
		// The '*' is expected as %2A while '~' stays as is, and the null value as an empty
		// "empty="; the LinkedHashMap keeps the order the asserted body depends on.
		params.put( "q", "a*b~c" );
		params.put( "empty", null );
		HttpPost.doPost( base + "/echo", headers, params, "user", "pw", 5000 );
		assertEquals( "q=a%2Ab~c&empty=", gotBody );
		assertEquals( "application/x-www-form-urlencoded", got.getFirst( "Content-Type" ) );
		assertEquals( "yes", got.getFirst( "X-Test" ) );
		assertEquals( "Basic dXNlcjpwdw==", got.getFirst( "Authorization" ) );
	}

	@Test
	public void bodyPostSendsBodyAndContentType() throws Exception {
		HttpPost.doPost( base + "/echo", new HashMap<>(), "{\"a\":1}", "application/json", null, null, -1 );
		assertEquals( "{\"a\":1}", gotBody );
		assertEquals( "application/json", got.getFirst( "Content-Type" ) );
		assertEquals( null, got.getFirst( "Authorization" ) );
	}

	@Test
	public void multiPartSendsFieldsAndFile() throws Exception {
		File file = tmp.newFile( "note.txt" );
		Files.write( file.toPath(), "file bytes".getBytes() );
		Map<String,Object> parts = new LinkedHashMap<>();
		parts.put( "field", "a b&c" );
		parts.put( "upload", file );
		HttpPost.doPostMutiPart( base + "/echo", new HashMap<>(), parts, null, null, -1 );

		// The boundary can differ from request to request, so it is read back from the
		// Content-Type the server received.
		String boundary = got.getFirst( "Content-Type" ).replace( "multipart/form-data; boundary=", "" );
		assertEquals( "--" + boundary + "\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\na b&c"
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"note.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nfile bytes\r\n--" + boundary + "--", gotBody );
	}

	@Test
	public void resultHoldsReplyAndErrorReply() throws Exception {
		HttpResult result = HttpPost.doPost( base + "/echo", new HashMap<>(), new HashMap<>() );
		assertEquals( base + "/echo", result.getURL() );
		assertEquals( 200, result.getResponseCode() );
		assertEquals( "OK", result.getResponseMessage() );
		assertEquals( "text/plain", result.getContentType() );
		// The name's case differs from the X-Answer header the server set, so this checks that
		// header lookup ignores case.
		assertEquals( "42", result.getHeaderFirstValue( "X-answer" ) );
		assertEquals( "hello", result.getBodyAsString() );

		// A 404 is returned as a result, with its body read from the error stream, instead of
		// being thrown.
		result = HttpPost.doPost( base + "/missing", new HashMap<>() );
		assertEquals( 404, result.getResponseCode() );
		assertEquals( "not here", result.getBodyAsString() );
	}

	@Test
	public void cookiesAreRead() throws Exception {
		HttpResult result = HttpPost.doPost( base + "/cookies", new HashMap<>() );
		HashSet<String> names = new HashSet<>();
		result.getCookies().forEachRemaining( names::add );
		assertEquals( new HashSet<>( Arrays.asList( "id", "s" ) ), names );
		assertEquals( "42", result.getCookie( "id" ) );
		assertEquals( "abc", result.getCookie( "s" ) );
	}

	@Test( expected = HttpException.class )
	public void replyThatIsNotHttpThrows() throws Exception {
		// A plain socket listener, not an HTTP server: the thread reads request lines up to the
		// blank line that ends the headers, then writes a line that is not a status line, so
		// getResponseCode gives -1 and readResult throws HttpException.
		try ( ServerSocket listener = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) ) ) {
			new Thread( () -> {
				try ( Socket s = listener.accept() ) {
					BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
					while ( !in.readLine().isEmpty() ) {}
					s.getOutputStream().write( "this is not HTTP\r\n".getBytes() );
				} catch ( IOException e ) {}
			} ).start();
			HttpPost.doPost( "http://127.0.0.1:" + listener.getLocalPort() + "/", new HashMap<>() );
		}
	}

	@Test( expected = SocketTimeoutException.class )
	public void slowReplyTimesOut() throws Exception {
		// setupConnection sets the read timeout to 200 ms, so the 1000 ms wait on /slow ends in
		// SocketTimeoutException.
		HttpPost.doPost( base + "/slow", new HashMap<>(), new HashMap<>(), null, null, 200 );
	}

}
