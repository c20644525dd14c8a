package com.fenbetec.util;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding). Line breaks in the input are ignored.
 */
public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad Base64 text", e);
		}
	}
}
