/*
 * Hosts SetPhotoFragment under a top bar with a Complete button. Every pick the fragment reports
 * replaces this activity's result Intent, and Complete only finishes, so the caller receives the
 * last pick made, or no data if none was made.
 */
package com.lorvenia.tripschedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

public class SetPhotoActivity extends BaseActionBarActivity implements SetPhotoFragment.OnPicturePickedListener {

	public static final String KEY_DATA = "data";
	
	private Button mComplete;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_top);
		setTitle(getResources().getString(R.string.title_set_photo));
		
		mComplete = (Button) findViewById(R.id.actionbar_complete);
		mComplete.setVisibility(View.VISIBLE);
		mComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SetPhotoActivity.this, "set_photo_complete");
				finish();
			}
			
		});
		
		// The fragment casts this activity to OnPicturePickedListener in onAttach, which is why
		// the class implements it.
		SetPhotoFragment fragment = new SetPhotoFragment();
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content, fragment)
			.commit();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}
	

	/**
	 * Each call overwrites the earlier result, and finishing happens only on Complete or back, so
	 * several picks in a row return just the last Bundle.
	 */
	@Override
	public void onPicked(Bundle data) {
		Intent i = new Intent();
		i.putExtra(KEY_DATA, data);
		setResult(Activity.RESULT_OK, i);
	}

}
