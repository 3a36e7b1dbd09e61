/*
 * Hosts a LoginFragment in the centered base layout, under the app bar titled with title_login.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;

public class LoginActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTitle writes into the bar this layout includes, so the layout is set first.
		setContentView(R.layout.activity_base_center);
		setTitle(getResources().getString(R.string.title_login));

		LoginFragment fragment = new LoginFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
	}
}
