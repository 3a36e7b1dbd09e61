/*
 * Shows a ScheduleFragment under a bar whose title is the intent's "title" extra, and hands every
 * extra to the fragment as its arguments.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;

public class SubScheduleActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_top);
		setTitle(getIntent().getStringExtra("title"));

		ScheduleFragment fragment = new ScheduleFragment();
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
	}
}
