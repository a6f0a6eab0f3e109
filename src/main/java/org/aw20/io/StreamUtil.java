package org.aw20.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/*
	 * closeStream - close the stream, ignoring a null stream and any error on close
	 */
	public static void closeStream( Closeable stream ) {
		if ( stream == null ) return;
		try {
			stream.close();
		} catch ( IOException e ) {}
	}

}
