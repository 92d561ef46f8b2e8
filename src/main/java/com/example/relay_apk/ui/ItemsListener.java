/*
 * Callback interface through which a loaded list of items is handed to its listener.
 */
package com.example.relay_apk.ui;

import java.util.List;

public interface ItemsListener {

    void onItemsLoaded(List items);
}
