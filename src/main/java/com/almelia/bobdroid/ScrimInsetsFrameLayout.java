package com.almelia.bobdroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The navigation drawer's frame in activity_main; MainActivity opens and closes the drawer
 * through it.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	public ScrimInsetsFrameLayout(Context context) {
		super(context);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
