/*
 * A LinearLayout that inflates its own image and title children and fills them from the image and
 * title XML attributes.
 */
package com.lorvenia.tripschedule.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;

/**
 * A button of an image over a word (btn_image_text), given by the attributes image and title.
 */
public class ImageTextButton extends LinearLayout {

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this layout makes the inflated views its children, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.btn_image_text, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
		((ImageView) findViewById(R.id.image)).setImageDrawable(a.getDrawable(R.styleable.ImageTextButton_image));
		((TextView) findViewById(R.id.title)).setText(a.getString(R.styleable.ImageTextButton_title));
		// The TypedArray is returned to the pool once both values have been read.
		a.recycle();
	}
}
