import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.aw20.net.HttpPost;
import org.aw20.net.HttpResult;

/**
 * Posts a form, a JSON body and a multipart upload to URL, and prints each reply.
 * Run after the build: java -cp target/classes examples/PostExample.java URL FILE
 */
public class PostExample {

	public static void main( String[] args ) throws Exception {

		Map<String,String> form = new HashMap<>();
		form.put( "name", "aw20" );
		form.put( "lang", "java" );
		print( HttpPost.doPost( args[0], form ) );

		print( HttpPost.doPost( args[0], new HashMap<>(), "{\"hello\":\"world\"}", "application/json", null, null, 5000 ) );

		Map<String,Object> parts = new HashMap<>();
		parts.put( "comment", "a file" );
		parts.put( "upload", new File( args[1] ) );
		print( HttpPost.doPostMutiPart( args[0], new HashMap<>(), parts, null, null, 5000 ) );
	}

	/*
	 * print - show the status, content type, cookies and body of a reply
	 */
	private static void print( HttpResult result ) {
		System.out.println( result.getResponseCode() + " " + result.getResponseMessage() + ", " + result.getContentType() );
		for ( Iterator<String> it = result.getCookies(); it.hasNext(); ) {
			String name = it.next();
			System.out.println( "cookie " + name + "=" + result.getCookie( name ) );
		}
		System.out.println( result.getBodyAsString() );
	}

}
