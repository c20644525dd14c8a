package com.domain.imagePicker;

/**
 * Which sources the picker's chooser offers.
 */
public enum ChooserType {
    CAMERA_AND_GALLERY
}
