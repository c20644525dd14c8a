/*
 * Static helpers that decode image streams, files and URIs into bitmaps, shrink them to fixed
 * pixel limits, draw text or Views into new bitmaps, and write bitmaps or raw bytes to temp files
 * in the application's external cache directory, returning file URIs. The scaleTo* methods that
 * actually shrink build a new bitmap and recycle the input, so callers must keep only the returned
 * bitmap. scaleToWorkingSizeAndDecode decodes first and then caps the total area at 1024 x 768.
 * decodeAndScaleUri reads only the bounds, reopens the URI, and then decodes with a sample size
 * derived from the pixel count. No state is shared; every method is static.
 */
package com.fenbetec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import com.fenbetec.util.SBCLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;

/**
 * ImageUtils.java
 * 
 * Image utilities, mostly for scaling
 */
public class ImageUtils {

	/**
	 * Decodes the input stream to a bitmap and scales it so that its total size is at most 1024 x 768 pixels
	 * @param input A stream containing image bytes
	 * @param length Value logged together with the image header
	 * @return A scaled Bitmap, or null if there was a problem 
	 */
	public static Bitmap scaleToWorkingSizeAndDecode(InputStream input, int length){
		// A failed decode yields null, which scaleToWorkingSize passes straight through.
		return scaleToWorkingSize(decodeImage(input, length));
	}
	
	
	/**
	 * Same as the overload above without the header logging; the stream is not closed here, so the
	 * caller still owns it.
	 */
	public static Bitmap scaleToWorkingSizeAndDecode(InputStream input){
	    SBCLog.d("ImageUtils.scaleToWorkingSizeAndDecode");
	    return scaleToWorkingSize(decodeImage(input));
	}
	
	/**
	 * Logs the image header if the stream supports mark/reset, then decodes the whole stream
	 * @param input
	 * @param length
	 * @return
	 */
	private static Bitmap decodeImage(InputStream input, int length){
		SBCLog.d("Decoding image of format " + length);
	    InputStream is = input;
     // mark(100) lets the 10-byte peek be rewound so the decoder still starts at byte 0; streams
     // without mark support skip the logging entirely.
     if(is.markSupported()) {
         is.mark(100);
         byte[] header = new byte[10];
         try {
             // A single read may return fewer than 10 bytes, so the unfilled slots are logged as
             // 0.
             is.read(header);
             is.reset();
         } catch (IOException e) {
             e.printStackTrace();
             SBCLog.e("error reading image haeder", e);
         }
         Formatter formatter = new Formatter();
         // %x prints a negative byte as its unsigned two-digit form, for example (byte)0xFF logs
         // as "ff".
         formatter.format("%x %x %x %x %x %x %x %x %x %x",
                 header[0], header[1], header[2], header[3], header[4], 
                 header[5], header[6], header[7], header[8], header[9]);

         SBCLog.d("Image header " + formatter.toString());
         formatter.close();
     }
		return decodeImage(input);
	}
	
    private static Bitmap decodeImage(InputStream input){
        SBCLog.d("Decoding input stream into a bitmap");
        return BitmapFactory.decodeStream(input);
    }

	/**
	 * Scales the image as necessary so that resolution (total # pixels) is at most 1024 x 768
	 * @param bitmap Input bitmap.  May be null
	 * @return The scaled bitmap, or null if input was null
	 */
	private static Bitmap scaleToWorkingSize(Bitmap bitmap){
		// This is an area budget rather than a bounding box; see scaleToMaxTotalSizeAndKeepRatio.
		int workingDimX = 1024;
		int workingDimY = 768;
		return scaleToMaxTotalSizeAndKeepRatio(bitmap, workingDimX, workingDimY);
	}
	
    /**
     * Scales the image as necessary so that it fits within 106 x 75 pixels
     * @param bitmap Input bitmap
     * @return The scaled bitmap
     */
    public static Bitmap scaleToThumbnailSize(Bitmap bitmap){
        int workingDimX = 106;
        int workingDimY = 75;
        return scaleToMaxSizeAndKeepRatio(bitmap, workingDimX, workingDimY);
    }
    
    /**
     * Fits the bitmap inside both limits by applying the smaller of the two ratios to both sides,
     * for example 400x300 into 106x75: xfactor 0.265, yfactor 0.25, so 0.25 gives 100x75. The
     * bitmap must be non-null; an image that already fits is returned as the same object.
     */
    public static Bitmap scaleToMaxSizeAndKeepRatio(Bitmap bitmap, int workingDimX, int workingDimY){
        Bitmap scaledBitmap = bitmap;
        int imageX=bitmap.getWidth();
        int imageY=bitmap.getHeight();
        SBCLog.d("ScaleToMaxSizeAndKeepRatio: from " + imageX + "x" + imageY + " to max " + workingDimX + "x" + workingDimY);
        if(imageX > workingDimX || imageY > workingDimY) {
            double xfactor = workingDimX / (imageX * 1.0);
            double yfactor = workingDimY / (imageY * 1.0);
            
            xfactor = Math.min(1.0, Math.min(xfactor, yfactor));
            // The casts truncate, so the new size never exceeds either limit.
            int newImageX = (int)(imageX*xfactor);
            int newImageY = (int)(imageY*xfactor);
            SBCLog.d("ScaleToMaxSizeAndKeepRatio: from " + imageX + "x" + imageY + " to new " + newImageX + "x" + newImageY);
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, newImageX, newImageY, false);
            // Recycling frees the original pixels, so the caller's input reference must not be
            // drawn after this; System.gc only requests a collection.
            bitmap.recycle();
            System.gc();

        }
        return scaledBitmap;
    }
	
	/**
	 * Scales an image such that size (total area in pixels) is at most maxWidth * maxHeight
	 * pixels.  
	 * @param bitmap Input bitmap.  May be null
     * @param maxWidth Maximum width, in pixels
     * @param maxHeight Maximum height, in pixels
     * @return The scaled bitmap, or null if input was null
     */
	public static Bitmap scaleToMaxTotalSizeAndKeepRatio(Bitmap bitmap, int maxWidth, int maxHeight) {
	    // Divides both sides by sqrt(imageTotal / maxTotal), which keeps the aspect ratio and caps
	    // the area. For 2048x1536 against 1024x768, the ratio 4 gives scale 2 and a 1024x768
	    // result. A single side can still exceed its max: 4000x500 gives scale about 1.595 and a
	    // 2508x313 result.
	    if(bitmap == null)
	        return null;
	    int imageX=bitmap.getWidth();
	    int imageY=bitmap.getHeight();
        int imageTotal = imageX*imageY;
        int maxTotal = maxWidth*maxHeight;
        SBCLog.d("scaleToMaxTotalSizeAndKeepRatio: from " + imageX + "x" + imageY + " to max " 
                + maxWidth + "x" + maxHeight);
	    if(imageTotal > maxTotal) {
	        double scale = Math.sqrt(imageTotal/(maxTotal * 1.0));
	        int newImageX = (int)(imageX/scale);
	        int newImageY = (int)(imageY/scale);
            if (newImageX < imageX && newImageY < imageY) {
                //Only do the work if we actually make the image smaller
                SBCLog.d("scaleToMaxTotalSizeAndKeepRatio: from " + imageX + "x" + imageY + " to new "
                        + newImageX + "x" + newImageY);
                // As in scaleToMaxSizeAndKeepRatio, the input is recycled once the smaller copy
                // exists, so only the returned bitmap stays usable.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newImageX, newImageY, false);
                bitmap.recycle();
                System.gc();
                SBCLog.d("Finished scaling, returning smaller image");
                return scaledBitmap;
            }
	    }
	    return bitmap;
	}

	/**
	 * Writes a bitmap to temp file
	 */
	public static Uri writeTempImage(Bitmap bitmap) {
        // A null or recycled bitmap returns null before any file is created.
        if(bitmap==null || bitmap.isRecycled())
            return null;

        FileOutputStream bitmapFOS = null;
        File tempFile = null;
        Uri uri = null;

		try {		
			// The suffix is appended as given, so the name ends in "tmp" with no dot.
			tempFile = File.createTempFile("imageUtils", "tmp", ScanBizCardApplication.getExternalCacheDirectory());
			bitmapFOS = new FileOutputStream(tempFile);
			// Encodes as JPEG at quality 100; compress's boolean result is not checked, so the URI
			// is returned whenever no IOException is thrown.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapFOS);
	        // The file is removed at process exit; on an IOException the catch deletes it right
	        // away instead.
	        tempFile.deleteOnExit();
			uri = Uri.fromFile(tempFile);
		} 
		catch (IOException e) {
		    SBCLog.e("IOException writing temp image file", e);
			if(tempFile != null)
				tempFile.delete();
			uri = null;
		}
    //Always close the filestream        
    finally{
        // Runs on both success and failure; an error while closing is only logged and leaves the
        // returned URI unchanged.
        try {
            if (bitmapFOS != null)
                bitmapFOS.close();
        } catch (IOException e) {
            SBCLog.e("IOException closing FileOutputStream", e);
        }
    }
		
		return uri;
	}
	
	/**
	 * Writes an image byte array to temp file
	 */
	public static Uri writeTempImage(byte[] imageBytes){
		File tempFile = null;
		FileOutputStream stream = null;
		Uri uri = null;
		
		try {
			// Unlike the Bitmap overload, this one neither marks the file for deletion at exit nor
			// deletes it on failure, so the caller owns the returned file. A null array throws
			// NullPointerException at the length access, and that is not caught here.
			tempFile = File.createTempFile("imageUtils", "tmp", ScanBizCardApplication.getExternalCacheDirectory());
			stream = new FileOutputStream(tempFile);
			
			stream.write(imageBytes, 0, imageBytes.length);
			uri = Uri.fromFile(tempFile);
		} 
		catch (IOException e) {
		    SBCLog.e("IOException writing temp image file", e);
			uri = null;
		}
	    //Always close the filestream        
	    finally{
	        try {
	            if (stream != null)
	                stream.close();
	        } catch (IOException e) {
	            SBCLog.e("IOException closing FileOutputStream", e);
	        }
	    }
		
		return uri;
	}

	/**
	 * Copies the stream into a temp file in 1024-byte chunks until read returns -1, then returns
	 * the file's URI, or null on an IOException.
	 */
	public static Uri writeTempImage(ByteArrayInputStream byteArrayInputStream){
		File tempFile = null;
		FileOutputStream stream = null;
		Uri uri = null;
        byte[] buf = new byte[1024];
        int len;

		
		try {
            tempFile = File.createTempFile("imageUtils", "tmp", ScanBizCardApplication.getExternalCacheDirectory());
            stream = new FileOutputStream(tempFile);
            while ((len = byteArrayInputStream.read(buf)) != -1)
                stream.write(buf, 0, len);
            uri = Uri.fromFile(tempFile);
		} 
		catch (IOException e) {
		    SBCLog.e("IOException writing temp image file", e);
			uri = null;
		}
	    //Always close the filestream        
	    finally{
	        try {
	            if (stream != null)
	                stream.close();
  	            // Both closes share one try, so a failure closing the output skips the input
  	            // close.
  	            if (byteArrayInputStream != null)
	                byteArrayInputStream.close();
	        } catch (IOException e) {
	            SBCLog.e("IOException closing FileOutputStream", e);
	        }
	    }
		
		return uri;
	}
	
	/**
	 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. That pass
	 * consumes the stream, so the URI is opened a second time for the real decode. Any
	 * IOException, including a failed open, is only logged here, and the check below then rejects
	 * a null stream or missing bounds.
	 */
	public static Bitmap decodeAndScaleUri(Context context, Uri imgUri) throws FileNotFoundException {
	    if (imgUri == null) throw new FileNotFoundException("URI was null");
        InputStream input = null;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;

        try {
            input = context.getContentResolver().openInputStream(imgUri);
            BitmapFactory.decodeStream(input, null, bfo);
            input.close();
            input = context.getContentResolver().openInputStream(imgUri);
        } catch (IOException e) {
            SBCLog.wtf("IOException closing input stream");
        }
        // Non-positive bounds mean the bounds pass could not read an image header.
        if (input == null || bfo.outWidth <= 0 || bfo.outHeight <= 0) {
            throw new FileNotFoundException("Invalid InputStream");
        }
        return decodeAndScaleInputStream(input, bfo.outWidth, bfo.outHeight);
	}
	
	public static Bitmap decodeAndScaleInputStream(InputStream input, int width, int height) {
        // Equals 1024 * 768. The integer division gives how many such grids the image holds, for
        // example 4000x3000 = 12,000,000 pixels gives 15, so sampleSize = sqrt(15) ≈ 3.87. Images
        // under two grids get 0 or 1, and both leave sampleSize at 1.
        final int MAX_GRID = 786432;
        int iKB = (width * height) / MAX_GRID;
        double sampleSize = 1;
        if (1 <= iKB) {
            sampleSize = Math.sqrt(iKB);
        }
        Bitmap b = decodeInputStream(input, width, height, sampleSize);
        try {
            // The input is closed here whether or not decoding succeeded, so callers must not
            // reuse it.
            input.close();
        } catch (IOException e) {
            SBCLog.e("Error closing InputStream", e);            
        }
        return b;
	}
	
	public static Bitmap decodeInputStream(InputStream is, int width, int height, final double sampleSize) {
	     BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	     bitmapOptions.inJustDecodeBounds = false;
	     // The cast drops the fraction, so 3.87 becomes 3.
	     bitmapOptions.inSampleSize = (int)sampleSize;
	     return BitmapFactory.decodeStream(is, null, bitmapOptions);
	}
	
  /**
   * Draws the whole source into a new ARGB_8888 bitmap sized by calculateNewRect, with bitmap
   * filtering for smoother results. This can enlarge as well as shrink, and unlike the scaleTo*
   * methods it leaves the source bitmap untouched.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
  	Rect newRect = calculateNewRect(bitmap.getWidth(), bitmap.getHeight(), wantedWidth, wantedHeight); 
      Bitmap output = Bitmap.createBitmap(newRect.width(), newRect.height(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);

      final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      canvas.drawBitmap(bitmap, null, newRect, paint);

      return output;
  }
	
  /**
   * Fits the image inside the wanted box at origin 0,0 while keeping its ratio. For 400x300 into
   * 200x200, the ratio 1.333 > 1 gives height 200 / 1.333 = 150, so 200x150. For 300x400, the
   * ratio 0.75 takes the else branch and gives width 200 * 0.75 = 150, so 150x200.
   */
  public static Rect calculateNewRect(int imageWidth, int imageHeight, int wantedWidth, int wantedHeight) {
  	float ratioBitmap = (float) imageWidth / (float) imageHeight;
  	float ratioMax = (float) wantedWidth / (float) wantedHeight;

  	int finalWidth = wantedWidth;
  	int finalHeight = wantedHeight;
  	if (ratioBitmap > ratioMax) {
  		finalHeight = (int) ((float)wantedWidth / ratioBitmap);
  	} else {
  		finalWidth = (int) ((float)wantedHeight * ratioBitmap);
  	}
  	
  	return new Rect(0, 0, finalWidth, finalHeight);
  }
  
  /**
   * Returns a power of two that keeps both sampled sides at or above the wanted size. For
   * 4000x3000 with 1000x750, the halves are 2000x1500: at 1 both exceed the target, so it doubles
   * to 2, where 1000 > 1000 fails, so the result is 2.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int wantedWidth, int wantedHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > wantedHeight || width > wantedWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Double the sample size while both halved dimensions stay above the requested size
	        while ((halfHeight / inSampleSize) > wantedHeight && (halfWidth / inSampleSize) > wantedWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
  }  
  
  /**
   * Draws each newline-separated line in 40px black text on a fixed 1024x768 white bitmap, 100px
   * from the left. There is no wrapping, so long lines or too many lines run off the edge. An
   * OutOfMemoryError at allocation returns null. A null string throws at split after the fill, so
   * it returns a blank white image.
   */
  public static Bitmap getBitmap(String string) {
      int padding = 100;
      Bitmap image = null;

      try {
          image = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(image);

          canvas.drawColor(Color.WHITE);

          TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
          textPaint.setColor(Color.BLACK);
          textPaint.setTextSize(40);
          textPaint.setStyle(Paint.Style.FILL);

          String []lines = string.split("\n");            
          // drawText takes a baseline, so the first baseline sits at y=100 and each later one
          // moves down by one line height, descent minus ascent.
          int yPosition = padding;

          for (String line : lines) {
              canvas.drawText(line, padding, yPosition, textPaint);   
              yPosition += (textPaint.descent() - textPaint.ascent());
          }
      } catch (OutOfMemoryError e) {
          e.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
      }

      return image;
  }
  
  public static Bitmap getBitmap(View v, int viewWidth, int viewHeight) {
      Bitmap image = null;

      try {

          // EXACTLY forces the view to the given size. Measure and layout must both run before
          // draw so the view has bounds; the white fill shows through transparent parts of the
          // view.
          int measuredWidth = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
          int measuredHeight = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);

          v.measure(measuredWidth, measuredHeight);
          v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
          image = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(image);                              
          canvas.drawColor(Color.WHITE);
          v.draw(canvas);
      } catch (OutOfMemoryError e) {
          e.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
      }

      return image;
  }   
  
  public static Bitmap getViewBitmap(View v) {
      v.setDrawingCacheEnabled(true);
      // UNSPECIFIED lets the view take its natural size. The drawing cache is copied with
      // createBitmap before the cache is turned off, so the returned bitmap does not depend on the
      // view's cache.
      v.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
      v.buildDrawingCache(true);
      Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
      v.setDrawingCacheEnabled(false);
      return b;
  }
  
  /**
   * decodeFile returns null when the file can't be decoded. After an OutOfMemoryError, the retry
   * uses inSampleSize 2, which halves each side and quarters the pixels. An OutOfMemoryError
   * during the retry is not an Exception, so it propagates.
   */
  public static Bitmap getBitmapFromPath(String imgPath) {
      Bitmap bitmap = null;

      try {          
          bitmap = BitmapFactory.decodeFile(imgPath);
      } catch (OutOfMemoryError e) {
          try{         
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inSampleSize = 2;                
              bitmap = BitmapFactory.decodeFile(imgPath, options);
          } catch(Exception ex) {
              ex.printStackTrace();
          }
      } 

      return bitmap;  
  }
	
}
