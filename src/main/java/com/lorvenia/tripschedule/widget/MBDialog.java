/*
 * A Dialog in the MyDialog style built from mb_dialog. Each setter returns the dialog so calls can
 * chain, for example new MBDialog(ctx).setTitle(t).setMessage(m).setNegativeButton(no,
 * null).show().
 */
package com.lorvenia.tripschedule.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;

/**
 * The app's confirm dialog (mb_dialog): a title, a message and two buttons, set by chained calls.
 * A negative button with no listener just dismisses.
 */
public class MBDialog extends Dialog {

	public MBDialog(Context context) {
		super(context, R.style.MyDialog);
		// The content is set in the constructor so that every setter's findViewById finds its
		// view.
		setContentView(R.layout.mb_dialog);
	}

	public MBDialog setDialogSize(int width, int height) {
		// The sizes are window layout values: pixels, or the MATCH_PARENT and WRAP_CONTENT
		// constants.
		getWindow().setLayout(width, height);
		return this;
	}

	public MBDialog setTitle(String title) {
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		return this;
	}

	public MBDialog setMessage(String message) {
		((TextView) findViewById(R.id.dialog_message)).setText(message);
		return this;
	}

	public MBDialog setPositiveButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.dialog_button_sure);
		button.setText(text);
		// The positive button does not dismiss by itself, so its listener has to. A null listener
		// leaves the button doing nothing.
		button.setOnClickListener(listener);
		return this;
	}

	public MBDialog setNegativeButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.dialog_button_cancel);
		button.setText(text);
		button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return this;
	}
}
