/*
 * A single-method callback that is given an int index on selection.
 */
package com.example.relay_apk.ui;

public interface SelectionListener {
    void onSelected(int index);
}
