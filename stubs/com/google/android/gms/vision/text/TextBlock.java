/*
 * Stand-in for Mobile Vision's TextBlock (play-services-vision): one text block Tesseract found, its
 * lines as components.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TextBlock implements Text {
    private final Rect box;
    final List<Line> lines = new ArrayList<>();

    TextBlock(Rect box) {
        this.box = box;
    }

    /** The lines separated by newlines. */
    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Line line : lines) {
            if (value.length() > 0) value.append('\n');
            value.append(line.getValue());
        }
        return value.toString();
    }

    @Override
    public Point[] getCornerPoints() {
        return Element.corners(box);
    }

    @Override
    public List<? extends Text> getComponents() {
        return lines;
    }
}
