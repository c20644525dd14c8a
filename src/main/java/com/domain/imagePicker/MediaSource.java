package com.domain.imagePicker;

/**
 * Where picked media came from.
 */
public enum MediaSource {
    GALLERY
}
