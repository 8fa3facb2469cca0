package com.tornemex.spiderinphone.ispider;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The spider field for the overlay layout used before API 31.
 */
public class FieldSurfaceViewBelowApi31 extends FieldSurfaceView {
    public FieldSurfaceViewBelowApi31(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
