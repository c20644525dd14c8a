package com.fenbetec.websync;

import com.fenbetec.StreamUtils;
import com.fenbetec.util.Base64OutputStream;

import java.io.BufferedWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Passes the request XML through to the next writer and puts the photo, as Base64 text in a
 * &lt;photo&gt; element, in front of the closing &lt;/queryData&gt; tag, so the photo never has to be
 * held in the DOM.
 */
class InsertPictureWriter extends FilterWriter {
	private static final String MARKER = "</queryData>";

	private final InputStream photo;
	/** The part of MARKER seen so far, held back until it is known whether the marker follows. */
	private final StringBuilder pending = new StringBuilder();

	InsertPictureWriter(InputStream photo, FilterWriter next) {
		super(next);
		this.photo = photo;
	}

	@Override
	public void write(int c) throws IOException {
		if (c == MARKER.charAt(pending.length())) {
			pending.append((char) c);
			if (pending.length() == MARKER.length()) {
				writePhoto();
				out.write(MARKER);
				pending.setLength(0);
			}
			return;
		}
		if (pending.length() > 0) {
			out.write(pending.toString());
			pending.setLength(0);
			if (c == MARKER.charAt(0)) {
				pending.append((char) c);
				return;
			}
		}
		out.write(c);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(cbuf[i]);
		}
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(str.charAt(i));
		}
	}

	@Override
	public void close() throws IOException {
		out.write(pending.toString());
		pending.setLength(0);
		super.close();
	}

	private void writePhoto() throws IOException {
		out.write("<photo>");
		// Base64OutputStream closes its writer when done; the XML goes on in the next writer.
		Writer photoText = new BufferedWriter(new FilterWriter(out) {
			@Override
			public void close() throws IOException {
				flush();
			}
		}, 10240);
		OutputStream base64Out = new Base64OutputStream(photoText);
		StreamUtils.pump(photo, base64Out, 10240);
		base64Out.close();
		out.write("</photo>");
	}
}
