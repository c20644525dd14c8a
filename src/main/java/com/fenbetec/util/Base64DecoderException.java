package com.fenbetec.util;

/**
 * Thrown by {@link Base64#decode(String)} for text that is not Base64.
 */
public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
