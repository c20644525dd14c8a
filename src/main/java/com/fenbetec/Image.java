/*
 * Holds a raw image as a flat byte buffer of width × height pixels, one or three bytes each,
 * stored row by row, and converts it to and from Android Bitmaps. Building from a Bitmap fills a
 * three-byte R, G, B buffer, either through the native copy or, when the int array cannot be
 * allocated, through a per-pixel loop. toBitmap reads the buffer back in the same order.
 */
package com.fenbetec;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Image {
    
    private int width;
    private int height;
    private int bytesPerPixel;
    private byte[] data;
    
    public Image(int width, int height, int bytesPerPixel, byte[] bytes) {
        this.width = width;
        this.height = height;
        this.bytesPerPixel = bytesPerPixel;
        data = bytes;
        // A null buffer is replaced by a zero-filled one of width * height * bytesPerPixel bytes,
        // e.g. 4 × 2 × 3 = 24.
        if (data == null) {
            data = new byte[width * height * bytesPerPixel];
        }
    }
    
    public Image(int width, int height, int bytesPerPixel) {
        this(width, height, bytesPerPixel, null);
    }
    
    public Image(Bitmap bmp) {
        this(bmp.getWidth(), bmp.getHeight(), 3);
        try {
            int[] temp = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(temp, 0, width, 0, 0, width, height);
            copyIntArrayToByteArray(temp, data, width, height);
        } catch (OutOfMemoryError e) {
            // careful in case we run out of memory, do the
            // very slow per-pixel iteration in row order.
            int pos = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bmp.getPixel(x, y);
                    // Alpha is dropped: pixel 0xFF336699 yields the bytes 0x33, 0x66, 0x99 in that
                    // order.
                    data[pos++] = (byte)((pixel >> 16) & 0xff);
                    data[pos++] = (byte)((pixel >> 8) & 0xff);
                    data[pos++] = (byte)(pixel & 0xff);
                }
            }
        }
    }
    
    private native static void copyIntArrayToByteArray(int [] src, byte [] dst, int w, int h);
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getBytesPerPixel() {
        return bytesPerPixel;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public Bitmap toBitmap() {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int pos = 0;
        // The outer loop walks rows (height) and the inner loop walks columns (width), which
        // matches the buffer order; one-byte data becomes grey with r = g = b.
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                int r, g, b;
                if (bytesPerPixel == 3) {
                    r = data[pos++] & 0xff;
                    g = data[pos++] & 0xff;
                    b = data[pos++] & 0xff;
                } else if (bytesPerPixel == 1) {
                    r = b = g = (data[pos++]) & 0xff;
                } else {
                    throw new RuntimeException("Unkown bpp!!");
                }
                bmp.setPixel(y, x, Color.rgb(r, g, b));
            }
        }
        return bmp;
    }
    
    public void destroy() {
        data = null;
    }
}
