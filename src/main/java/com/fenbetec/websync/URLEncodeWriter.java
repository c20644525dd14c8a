/*
 * Writer filter that URL-encodes all text written through it as UTF-8 before passing it to the
 * wrapped writer. Each write and append path turns its input into a String and runs
 * URLEncoder.encode on it. It then writes the encoded result, so spaces become "+" and reserved
 * characters become %XX escapes. An unsupported-encoding error is logged and rethrown as
 * IOException.
 */
package com.fenbetec.websync;

import com.fenbetec.util.SBCLog;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

public class URLEncodeWriter extends FilterWriter {
	
	URLEncodeWriter(Writer out) {
		super(out);
	}

	@Override
	public Writer append(char c) throws IOException {
		// Delegates to this.write, so appended text goes through the encoding path as well.
		this.write(c);
		return this;
	}

	@Override
	public Writer append(CharSequence csq) throws IOException {
		this.write(csq.toString());
		return this;
	}

	@Override
	public Writer append(CharSequence csq, int start, int end) throws IOException {
		this.write(csq.subSequence(start, end).toString());
		return this;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		try {
			// Only the slice from off of length len is encoded; the output can be longer, as "a
			// b&" becomes "a+b%26", so the whole encoded length is written.
			String store = new String(cbuf, off, len);
			store = URLEncoder.encode(store, "utf8");
			out.write(store, 0, store.length());
		}
		catch(UnsupportedEncodingException e) {
			SBCLog.wtf("utf8 is not a good encoding. bad news.", e);
			throw new IOException("Bad encoding for encoder..");
		}
		 
	}

	@Override
	public void write(int c) throws IOException {
		try {
			// The int is narrowed to its low 16 bits as a char before encoding, so '/' is written
			// as %2F.
			String store = Character.toString((char)c);
			store = URLEncoder.encode(store, "utf8");
			out.write(store, 0, store.length());
		}
		catch(UnsupportedEncodingException e) {
			SBCLog.wtf("utf8 is not a good encoding. bad news.", e);
			throw new IOException("Bad encoding for encoder..");
		}
	}
	
	@Override
	public void write(String str, int off, int len) throws IOException {
		// The slice is taken first, so off+len past the end throws StringIndexOutOfBoundsException
		// before anything is written.
		String store = str.substring(off, off+len);
		try {
			store = URLEncoder.encode(store, "utf8");
			out.write(store, 0, store.length());
		}
		catch(UnsupportedEncodingException e) {
			SBCLog.wtf("utf8 is not a good encoding. bad news.", e);
			throw new IOException("Bad encoding for encoder..");
		}
	}

	@Override
	public void write(String str) throws IOException {
		try {
			String store = URLEncoder.encode(str, "utf8");
			out.write(store, 0, store.length());
		}
		catch(UnsupportedEncodingException e) {
			SBCLog.wtf("utf8 is not a good encoding. bad news.", e);
			throw new IOException("Bad encoding for encoder..");
		}
	}
}
