/*
 * Callback contract: onKey receives a key code and its KeyEvent and returns a boolean.
 */
package com.lorvenia.tripschedule.interfaces;

import android.view.KeyEvent;

public interface OnKeyListener {
	boolean onKey(int keyCode, KeyEvent event);
}
