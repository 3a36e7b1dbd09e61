/*
 * Hosts a ManageScheduleFragment in the top-aligned base layout, under a bar titled with
 * title_manage_schedule.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;

public class ManageScheduleActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_top);
		setTitle(getResources().getString(R.string.title_manage_schedule));

		ManageScheduleFragment fragment = new ManageScheduleFragment();
		// The fragment fills the layout's content container, replacing whatever was there.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
	}
}
