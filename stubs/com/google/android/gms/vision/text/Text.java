/*
 * Stand-in for Mobile Vision's Text (play-services-vision): a recognised block, line or word.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;

import java.util.List;

public interface Text {
    String getValue();

    /** Top-left, top-right, bottom-right, bottom-left. */
    Point[] getCornerPoints();

    List<? extends Text> getComponents();
}
