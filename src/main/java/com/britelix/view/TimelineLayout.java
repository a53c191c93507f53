package com.britelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical column of the file list's time marks; its children get LinearLayout params.
 */
public class TimelineLayout extends LinearLayout {

    public TimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so any orientation given in layout XML is overridden.
        setOrientation(VERTICAL);
    }
}
