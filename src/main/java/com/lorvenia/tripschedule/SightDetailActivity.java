package com.lorvenia.tripschedule;

import android.os.Bundle;

public class SightDetailActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_top);
		setTitle(getResources().getString(R.string.sight));

		SightDetailFragment fragment = new SightDetailFragment();
		// The card comes as the extras "data" and "date", which the fragment reads as its arguments.
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
	}
}
