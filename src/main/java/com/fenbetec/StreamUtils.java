/*
 * Copies every remaining byte from an input stream to an output stream, flushing but closing
 * neither.
 */
package com.fenbetec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static void pump(InputStream in, OutputStream out)
	throws IOException
	{
		pump(in, out, 1024);
	}

	/**
	 * bufferSize must be positive; with a zero-length buffer, read keeps returning 0 and the loop
	 * never ends.
	 */
	public static void pump(InputStream in, OutputStream out, int bufferSize)
	throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		int count;
		
		while((count = in.read(buffer)) >= 0)
			out.write(buffer, 0, count);
		
		out.flush();
	}
}
