/*
 * Hosts a RegisterFragment in the centered base layout, under the app bar titled with
 * title_register.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;

public class RegisterActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTitle writes into the bar this layout includes, so the layout is set first.
		setContentView(R.layout.activity_base_center);
		setTitle(getResources().getString(R.string.title_register));

		RegisterFragment fragment = new RegisterFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
	}
}
