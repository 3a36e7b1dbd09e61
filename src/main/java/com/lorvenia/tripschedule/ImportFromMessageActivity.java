/*
 * Hosts a MessageImportingFragment in its content container under the message-import title, and
 * reports its own resume and pause to the analytics agent. Pressing back logs a cancel event,
 * cancels pending requests under the "SMS" tag and finishes the activity.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;

public class ImportFromMessageActivity extends BaseActionBarActivity {

	private MessageImportingFragment mMessageImportingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_center);

		setTitle(getResources().getString(R.string.title_import_from_message));

		// A new fragment is created on every onCreate and replaces whatever the container held.
		mMessageImportingFragment = new MessageImportingFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, mMessageImportingFragment).commit();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			MobclickAgent.onEvent(this, "import_message_cancel");
			TripScheduleApplication.getApplication().canclePendingRequests("SMS");
			finish();
			// finish() has already run, and super.onKeyDown is not called for back.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
