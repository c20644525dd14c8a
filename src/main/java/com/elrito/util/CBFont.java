/*
 * Text span that applies one typeface when text is measured and when it is drawn, plus a nested
 * cache that loads each font from the app's assets once and reuses it. The static helpers turn a
 * string resource id or a plain string into a SpannableString fully covered by such a span. The
 * helpers taking a String return null for null input. The helpers taking an int throw if the
 * resource is missing, as Resources.getString does.
 */
package com.elrito.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.fenbetec.ScanBizCardApplication;

public class CBFont extends MetricAffectingSpan {

  /**
   * Set once in the constructor and applied by both update methods.
   */
  private Typeface mTypeface;

  public CBFont(Typeface typeface) {
    mTypeface = typeface;
  }

  /**
   * Lazy cache: each accessor loads its asset on the first call and returns the same Typeface
   * afterwards, using ScanBizCardApplication's assets.
   */
  public static class TYPEFACE {

    private static Typeface museoSans500;
    private static Typeface museoSans700;
    private static Typeface museoSans300;
    private static Typeface museoSans100;
    private static Typeface museoSans300Italic;
    private static Typeface museoSans500Italic;
    private static Typeface robotoMedium;

    public static Typeface museoSans100() {
      // A null field means not loaded yet; the file is read only on the first call.
      if (museoSans100 == null) {
        museoSans100 = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/MuseoSans-100.otf");
      }
      return museoSans100;
    }

    /**
     * Cached 300 weight, used by the subtitle and getMuseo300Font helpers.
     */
    public static Typeface museoSans300() {
      if (museoSans300 == null) {
        museoSans300 = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/MuseoSans-300.otf");
      }
      return museoSans300;
    }

    /**
     * Cached 500 weight, used by forActionBar and getMuseo500Font.
     */
    public static Typeface museoSans500() {
      if (museoSans500 == null) {
        museoSans500 = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/MuseoSans-500.otf");
      }
      return museoSans500;
    }

    /**
     * Unlike its siblings this accessor is named with a get prefix, but it caches the same way.
     */
    public static Typeface getRobotoMedium() {
      if (robotoMedium == null) {
        robotoMedium = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/Roboto-Medium.otf");
      }
      return robotoMedium;
    }

    /**
     * Cached 700 weight, used by getMuseo700Font.
     */
    public static Typeface museoSans700() {
      if (museoSans700 == null) {
        museoSans700 = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/MuseoSans-700.otf");
      }
      return museoSans700;
    }

    public static Typeface museoSans300Italic() {
      if (museoSans300Italic == null) {
        museoSans300Italic = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/MuseoSans-300Italic.otf");
      }
      return museoSans300Italic;
    }

    public static Typeface museoSans500Italic() {
      if (museoSans500Italic == null) {
        museoSans500Italic = Typeface.createFromAsset(ScanBizCardApplication.getInstance().getAssets(),
                "fonts/MuseoSans-500Italic.otf");
      }
      return museoSans500Italic;
    }
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    p.setTypeface(mTypeface);

    // Enable subpixel text positioning
    p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setTypeface(mTypeface);

    // Enable subpixel text positioning
    tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  /**
   * Looks up the string for resId and covers it with the 500 weight; SPAN_EXCLUSIVE_EXCLUSIVE
   * means text later inserted at either end is not styled.
   */
  public static SpannableString forActionBar(int resId) {
    SpannableString s = new SpannableString(
            ScanBizCardApplication.getInstance().getResources().getString(resId));
    s.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  public static SpannableString forActionBar(String resId) {
    // Null input gives null, so callers can pass optional titles straight through.
    if (resId == null) {
      return null;
    }
    SpannableString s = new SpannableString(
            resId);
    s.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * Same as forActionBar(int) but with the lighter 300 weight.
   */
  public static SpannableString forActionBarSubtitle(int resId) {
    SpannableString s = new SpannableString(
            ScanBizCardApplication.getInstance().getResources().getString(resId));
    s.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * String form of the subtitle helper; null in, null out.
   */
  public static SpannableString forActionBarSubtitle(String resId) {
    if (resId == null) {
      return null;
    }
    SpannableString s = new SpannableString(
            resId);
    s.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * Resource string styled with the 700 weight across its whole length.
   */
  public static SpannableString getMuseo700Font(int resId) {
    SpannableString s = new SpannableString(
            ScanBizCardApplication.getInstance().getResources().getString(resId));
    s.setSpan(new CBFont(TYPEFACE.museoSans700()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * String form of getMuseo700Font; null in, null out.
   */
  public static SpannableString getMuseo700Font(String resId) {
    if (resId == null) {
      return null;
    }
    SpannableString s = new SpannableString(
            resId);
    s.setSpan(new CBFont(TYPEFACE.museoSans700()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * Resource string styled with the 300 weight; the result matches forActionBarSubtitle(int).
   */
  public static SpannableString getMuseo300Font(int resId) {
    SpannableString s = new SpannableString(
            ScanBizCardApplication.getInstance().getResources().getString(resId));
    s.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * String form of getMuseo300Font; null in, null out.
   */
  public static SpannableString getMuseo300Font(String resId) {
    if (resId == null) {
      return null;
    }
    SpannableString s = new SpannableString(
            resId);
    s.setSpan(new CBFont(TYPEFACE.museoSans300()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * Resource string styled with the 500 weight; the result matches forActionBar(int).
   */
  public static SpannableString getMuseo500Font(int resId) {
    SpannableString s = new SpannableString(
            ScanBizCardApplication.getInstance().getResources().getString(resId));
    s.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  /**
   * String form of getMuseo500Font; null in, null out, otherwise the same as forActionBar(String).
   */
  public static SpannableString getMuseo500Font(String resId) {
    if (resId == null) {
      return null;
    }
    SpannableString s = new SpannableString(
            resId);
    s.setSpan(new CBFont(TYPEFACE.museoSans500()), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }
}
