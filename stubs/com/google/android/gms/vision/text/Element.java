/*
 * Stand-in for Mobile Vision's Element (play-services-vision): one word Tesseract found, with its box.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class Element implements Text {
    private final String value;
    private final Rect box;

    Element(String value, Rect box) {
        this.value = value;
        this.box = box;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Point[] getCornerPoints() {
        return corners(box);
    }

    @Override
    public List<? extends Text> getComponents() {
        return Collections.emptyList();
    }

    static Point[] corners(Rect box) {
        // Axis-aligned corners here; Mobile Vision's corners can follow tilted text.
        return new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
}
