package com.lorvenia.tripschedule.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The thin progress bar an MBListView shows while it loads its whole list.
 */
public class MBSmoothProgressView extends ProgressBar {

	public MBSmoothProgressView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);
	}
}
