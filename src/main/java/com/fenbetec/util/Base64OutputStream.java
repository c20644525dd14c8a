package com.fenbetec.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes the bytes it is given to a Writer as one line of standard Base64 text. The last group and
 * its padding are written on close, which also closes the writer.
 */
public class Base64OutputStream extends OutputStream {
	private final Writer writer;
	private final OutputStream encoder;

	public Base64OutputStream(final Writer writer) {
		this.writer = writer;
		this.encoder = java.util.Base64.getEncoder().wrap(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				writer.write(b);
			}
		});
	}

	@Override
	public void write(int b) throws IOException {
		encoder.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		encoder.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		encoder.close();
		writer.close();
	}
}
