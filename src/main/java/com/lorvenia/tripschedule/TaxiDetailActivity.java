package com.lorvenia.tripschedule;

import android.os.Bundle;

public class TaxiDetailActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_top);
		setTitle(getResources().getString(R.string.rent_car));

		TaxiDetailFragment fragment = new TaxiDetailFragment();
		// The card comes as the extras "data" and "date", which the fragment reads as its arguments.
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
	}
}
