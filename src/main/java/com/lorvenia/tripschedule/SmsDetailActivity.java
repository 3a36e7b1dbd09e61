/*
 * Lists SMS messages passed in the "sms_details" extra and works in one of two modes, read from
 * the "mode" extra. In SELECT_MODE, tapping a row toggles its selected flag, and the import button
 * returns the whole list to the caller with the mode as the result code. In CONFIRM_MODE, the
 * import button posts each message's content to the "scanmessage" action while a LoadingDialog
 * counts replies and successes, then empties the list. Pressing the button again on the empty list
 * returns to the caller. The back button and back key in CONFIRM_MODE also return the list as the
 * result.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.adapters.SmsDetailAdapter;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.SmsDetail;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.lorvenia.tripschedule.widget.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class SmsDetailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mListView;

	private SmsDetailAdapter mAdapter;

	/**
	 * Set once in onCreate. It chooses the behaviour of the click handlers and also becomes the
	 * result code in callbackForResult.
	 */
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_detail_view);

		Intent intent = getIntent();
		ArrayList<SmsDetail> list = intent
				.getParcelableArrayListExtra("sms_details");
		// SELECT_MODE (the default) lets the user pick messages. CONFIRM_MODE shows the chosen
		// messages for import.
		mode = intent.getIntExtra("mode", SmsDetailAdapter.SELECT_MODE);

		findViewById(R.id.back).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.list);

		mAdapter = new SmsDetailAdapter(this, mode);
		// When the adapter reports it has no rows, the import button's label changes to a return
		// label. In CONFIRM_MODE, manualImport then takes its callbackForResult branch.
		mAdapter.setNotifyDataSetChangedListener(new SmsDetailAdapter.NotifyDataSetChangedListener() {
			@Override
			public void updateConfig() {
				if (mAdapter.getCount() == 0) {
					TextView importView = (TextView) findViewById(R.id.importBtn);
					importView.setText("返回");
				}
			}
		});
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.sms_notice_view, null);
		// The header is added before setAdapter. Older ListView versions reject headers added
		// after an adapter is set.
		mListView.addHeaderView(headerView);
		mListView.setAdapter(mAdapter);
		if (mode == SmsDetailAdapter.SELECT_MODE) {
			mListView.setOnItemClickListener(this);
			((TextView) findViewById(R.id.importBtn)).setText("加入选择短信");
			((TextView) headerView.findViewById(R.id.sms_notice))
					.setText("请选择短信");
		} else if (mode == SmsDetailAdapter.CONFIRM_MODE) {
			((TextView) findViewById(R.id.importBtn)).setText("开始导入");
			((TextView) headerView.findViewById(R.id.sms_notice))
					.setText("请核对导入短信");
		}
		mAdapter.setDetails(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Header rows shift list positions. With one header, position 1 maps to detail 0, and a
		// tap on the header gives -1, which the check below ignores.
		final int index = position - mListView.getHeaderViewsCount();

		if (mAdapter.getDetails() == null || index < 0
				|| index >= mAdapter.getDetails().size()) {
			return;
		}

		// 选择短信
		if (mode == SmsDetailAdapter.SELECT_MODE) {
			// 1 - selected flips 0 to 1 and 1 to 0, and the redraw shows the new state.
			mAdapter.getDetails().get(index).selected = 1 - mAdapter
					.getDetails().get(index).selected;
			mAdapter.notifyDataSetChanged();
		}
	}

	public void manualImport(View v) {
		// 短信选择模式回调
		if (mode == SmsDetailAdapter.SELECT_MODE) {
			callbackForResult();
		}
		// 导入模式：逐条上传短信
		else if (mode == SmsDetailAdapter.CONFIRM_MODE) {			
			if (mAdapter.getCount() > 0) {
				final LoadingDialog dialog = new LoadingDialog(this);
				// The dialog's maximum is the number of messages, one progress step per reply.
				dialog.setMaxProgress(mAdapter.getCount());
				dialog.show();

				for (final SmsDetail detail : mAdapter.getDetails()) {
					// Each upload is posted to the current thread's looper, so the loop and the
					// clear() below finish before any postMessage runs. Each runnable captures its
					// own SmsDetail, so clearing the adapter does not lose the content.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							postMessage(detail.content, dialog);
						}
					});
				}
				mAdapter.clear();
				TextView importView = (TextView) findViewById(R.id.importBtn);
				importView.setText("返回");

			} else if (mode == SmsDetailAdapter.CONFIRM_MODE) {
				callbackForResult();
			}
		}
	}

	private void postMessage(String body, final LoadingDialog dialog) {
		Params params = new Params(this, true);
		params.put("content", body);
		String url = PojoHttp.generateUrl("scanmessage", params);
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only a retcode equal to RETURN_CODE_OK counts as imported. Every reply
						// still advances progress, so failed imports do not stop the dialog from
						// reaching its end.
						if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
							dialog.updateCount();
						}

						dialog.incrementProgress();

						if (dialog.isFinished()) {
							dialog.importComplete();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// One network error ends the import at once through importComplete,
						// whatever other requests are still pending.
						ViewUtils.showToastNetworkError(SmsDetailActivity.this);
						dialog.importComplete();
					}
				});

		TripScheduleApplication.getApplication().addToRequestQuene(request,
				"SMS");
	}

	/**
	 * Reuses the launching intent and replaces its "sms_details" with the adapter's current list,
	 * so toggled selections reach the caller. The result code is the mode value, not RESULT_OK.
	 */
	private void callbackForResult() {
		Intent intent = getIntent();
		intent.putParcelableArrayListExtra("sms_details",
				mAdapter.getDetails());
		setResult(mode, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (mode == SmsDetailAdapter.CONFIRM_MODE) {
				callbackForResult();
			} else {
				finish();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mode == SmsDetailAdapter.CONFIRM_MODE) {
				// In CONFIRM_MODE the list is sent back before the normal back handling. In
				// SELECT_MODE, back leaves without a result.
				callbackForResult();
			}
			break;
		}
		// super handles back as usual. In CONFIRM_MODE, callbackForResult has already called
		// finish() by this point.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
