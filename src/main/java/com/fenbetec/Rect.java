package com.fenbetec;

import java.io.Serializable;

/**
 * Where a scan item lies on the card image: left, top, width and height in image pixels.
 */
public class Rect implements Serializable {
	private static final long serialVersionUID = 1L;

	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
