package com.devsmart.android.ui;

/**
 * Stand-in for the widget library's horizontal list, which CaptureMenuWidget declares as a field
 * and never uses: the bare type.
 */
public class HorizontialListView {
}
