package com.lorvenia.tripschedule;

import android.os.Bundle;

public class EmailImportActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_center);
		setTitle(getResources().getString(R.string.title_import_from_email));

		// A re-created screen gets its fragments (and their dialogs) back from the saved state.
		if (savedInstanceState == null) {
			EmailImportFragment fragment = new EmailImportFragment();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
		}
	}
}
