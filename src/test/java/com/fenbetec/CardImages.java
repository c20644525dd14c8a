package com.fenbetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Card images for the capture tests: black text drawn on white, the first line (the name) larger. */
final class CardImages {
  static final String[] CARD = {"John Smith", "Sales Manager", "Acme Corporation", "Tel: +1-415-555-0100",
      "Fax: +1-415-555-0101", "Mobile: +1-415-555-0199", "Office: +1-415-555-0102", "john.smith@acme.com",
      "www.acme.com", "100 Main Street", "San Francisco, CA 94105"};

  private CardImages() {}

  static Bitmap draw(String... lines) {
    Bitmap bitmap = Bitmap.createBitmap(1400, 120 + 72 * lines.length, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    int y = 90;
    for (int i = 0; i < lines.length; i++) {
      paint.setTextSize(i == 0 ? 64 : 40);
      canvas.drawText(lines[i], 60, y, paint);
      y += i == 0 ? 90 : 70;
    }
    return bitmap;
  }

  /** The image saved as a PNG file, as the gallery would hand it over. */
  static Uri save(Bitmap bitmap, String name) throws IOException {
    File file = new File(ScanBizCardApplication.getExternalCacheDirectory(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(file);
  }
}
