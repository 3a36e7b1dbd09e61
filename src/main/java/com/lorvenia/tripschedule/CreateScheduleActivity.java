package com.lorvenia.tripschedule;

import android.os.Bundle;

public class CreateScheduleActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_top);
		setTitle(getResources().getString(R.string.title_create_schedule));

		// A re-created screen gets its fragments (and their dialogs) back from the saved state.
		if (savedInstanceState == null) {
			CreateScheduleFragment fragment = new CreateScheduleFragment();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment).commit();
		}
	}
}
