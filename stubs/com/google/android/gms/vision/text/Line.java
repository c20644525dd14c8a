/*
 * Stand-in for Mobile Vision's Line (play-services-vision): one text line Tesseract found, its words
 * as elements.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Line implements Text {
    private final Rect box;
    final List<Element> elements = new ArrayList<>();

    Line(Rect box) {
        this.box = box;
    }

    /** The words separated by single spaces. */
    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Element element : elements) {
            if (value.length() > 0) value.append(' ');
            value.append(element.getValue());
        }
        return value.toString();
    }

    @Override
    public Point[] getCornerPoints() {
        return Element.corners(box);
    }

    @Override
    public List<? extends Text> getComponents() {
        return elements;
    }
}
