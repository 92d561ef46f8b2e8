package com.google.android.material.textfield;

/** Marker type of the text field's callbacks under its shrunk name; it declares no members. */
public interface w_2 {
}
