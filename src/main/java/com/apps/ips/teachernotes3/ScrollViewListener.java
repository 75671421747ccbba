/*
 * Callback that ObservableHorizontalScrollView calls on every scroll, with the new and previous
 * scroll offsets.
 */
package com.apps.ips.teachernotes3;

public interface ScrollViewListener {
    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
