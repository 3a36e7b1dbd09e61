/*
 * Lists the inbox SMS messages grouped into SmsInfo entries, lets the user pick individual
 * messages, and uploads each picked body in its own request. onCreate starts GainSmsTask. Its
 * gainSms reads the inbox off the main thread, keeps the unfiltered list in orgDetails and hands
 * it to the adapter through mHandler. Picking happens in SmsDetailActivity. onActivityResult
 * writes the returned selection back into the adapter's lists, and updateNumberView rebuilds
 * selectedDetails, the count badge and the import button state. The type popup reorders the list
 * through selectByType, and the import button sends selectedDetails through postMessage while a
 * LoadingDialog tracks progress.
 */
package com.lorvenia.tripschedule;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.adapters.SmsAdapter;
import com.lorvenia.tripschedule.adapters.SmsDetailAdapter;
import com.lorvenia.tripschedule.adapters.TypeAdapter;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.SmsDetail;
import com.lorvenia.tripschedule.model.SmsInfo;
import com.lorvenia.tripschedule.model.TypeInfo;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.SmsUtils;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.lorvenia.tripschedule.widget.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class SmsSelectorActivity extends
		BaseActionBarActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mListView;
	private PopupWindow mTypePopupWindow;
	private SmsAdapter mAdapter;
	private int selectedId;
	/**
	 * Uploads still outstanding in the current import. It is set to the selection size when the
	 * import starts and only successful responses decrement it, which drives the badge text.
	 */
	private int selectCount;
	/**
	 * Full inbox list in the order SmsUtils returns it. selectByType starts from it on every call,
	 * so reordering never drops entries.
	 */
	private ArrayList<SmsInfo> orgDetails;
	private Button importBtn;
	private TextView numberView;
	private View status;
	private Handler mHandler;
	/**
	 * Selected SmsDetail objects, rebuilt by updateNumberView. It stays null until that method
	 * first runs, which is also the only place the import button gets enabled.
	 */
	private ArrayList<SmsDetail> selectedDetails;
	private TypeAdapter typeAdapter;
	private ListView typeListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_selector_view);
		mListView = (ListView) findViewById(R.id.list);
		status = findViewById(R.id.status_loading);
		findViewById(R.id.sms_status).setVisibility(View.VISIBLE);
		findViewById(R.id.sms_status).setOnClickListener(this);
		initPopupWindow();
		findViewById(R.id.actionbar_selector).setVisibility(View.VISIBLE);
		findViewById(R.id.actionbar_selector).setOnClickListener(this);
		numberView = (TextView) findViewById(R.id.sms_number);
		importBtn = (Button) findViewById(R.id.importBtn);
		importBtn.setOnClickListener(this);
		importBtn.setEnabled(false);
		mAdapter = new SmsAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// While the adapter has no rows, the loading view replaces the list, which covers the time
		// GainSmsTask is still reading the inbox.
		mListView.setEmptyView(status);
		// Created on the main thread before the task starts, so gainSms can post its result back
		// to the UI thread from the background.
		mHandler = new Handler();
		new GainSmsTask().execute();

	}

	private void initPopupWindow() {
		View layout = LayoutInflater.from(this).inflate(R.layout.type_selector_popupwindow, null);
		View btns = LayoutInflater.from(this).inflate(R.layout.typepopupwindow_button, null);
		typeListView = (ListView) layout.findViewById(R.id.type_list);
		typeAdapter = new TypeAdapter(this);
		typeListView.addFooterView(btns);
		typeListView.setAdapter(typeAdapter);
		typeListView.setOnItemClickListener(typeAdapter);
		// Width is a fixed 400 pixels; height follows the content, including the footer with the
		// cancel and confirm buttons.
		mTypePopupWindow = new PopupWindow(layout, 400, ViewGroup.LayoutParams.WRAP_CONTENT);

		mTypePopupWindow.setOutsideTouchable(true);
		// A background drawable is set together with outside touchable and focusable, so a touch
		// outside the popup or the back key dismisses it.
		mTypePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mTypePopupWindow.setFocusable(true);

		ArrayList<TypeInfo> infos = new ArrayList<TypeInfo>();
		infos.add(new TypeInfo("机票"));
		infos.add(new TypeInfo("酒店"));
		infos.add(new TypeInfo("景点"));
		infos.add(new TypeInfo("租车"));
		infos.add(new TypeInfo("火车"));
		infos.add(new TypeInfo("不筛选", true));
		typeAdapter.setInfos(infos);
		btns.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTypePopupWindow.dismiss();

			}
		});
		btns.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTypePopupWindow.dismiss();
				// selectByType rebuilds from orgDetails on each call, so when several types are
				// selected the last one in the array decides the final order.
				for (int i = 0; i < typeAdapter.getSelectedArray().size(); i++) {
					selectByType(typeAdapter.getSelectedArray().get(i));
				}
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps are ignored while the adapter has no list set yet.
		if (mAdapter.getSmsLists() == null)
			return;
		if (position < mAdapter.getSmsLists().size()) {
			Intent intent = new Intent(SmsSelectorActivity.this,
					SmsDetailActivity.class);
			// Stored so that a SELECT_MODE result writes back into the same entry.
			selectedId = position;
			intent.putParcelableArrayListExtra("sms_details",
							mAdapter.getSmsLists().get(position).contents);
			intent.putExtra("mode", SmsDetailAdapter.SELECT_MODE);
			startActivityForResult(intent, 0);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, matched against the two mode constants of SmsDetailAdapter;
		// requestCode (0 or 3) is not read.
		switch (resultCode) {
		case SmsDetailAdapter.SELECT_MODE:
			// Replaces the contents of the entry opened by onItemClick with the edited list
			// returned, then recounts the selection.
			mAdapter.getSmsLists().get(selectedId).contents = data
					.getParcelableArrayListExtra("sms_details");
			updateNumberView();
			mAdapter.notifyDataSetChanged();
			break;
		case SmsDetailAdapter.CONFIRM_MODE:
			// A new list holding the same SmsInfo objects, so the flags set below also change the
			// objects the adapter already shows.
			ArrayList<SmsInfo> infos_copy = new ArrayList<SmsInfo>(mAdapter.getSmsLists());
			ArrayList<SmsDetail> details = data.getParcelableArrayListExtra("sms_details");
			for (SmsInfo info : infos_copy) {
				// Clears every flag, then marks a detail selected when a returned detail has the
				// same mark. A matched item is removed, so each returned detail marks at most one
				// entry; for example, returned marks {a, b} leave {b} once the detail with mark a
				// is found. The break right after the removal keeps the for-each from continuing
				// over the changed list.
				for (SmsDetail smsDetail : info.contents) {
					smsDetail.selected = 0;
					if (details != null && details.size() > 0) {
						for (SmsDetail item : details) {
							if (item.mark.equals(smsDetail.mark)) {
								smsDetail.selected = 1;
								details.remove(item);
								break;
							}
						}
					}
				}
			}
			mAdapter.setSmsLists(infos_copy);
			updateNumberView();
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sms_status:
			// The badge is visible only when updateNumberView counted at least one selected
			// message, so selectedDetails is filled here.
			if (numberView.getVisibility() == View.VISIBLE) {
				Intent intent = new Intent(SmsSelectorActivity.this,
						SmsDetailActivity.class);
				intent.putParcelableArrayListExtra("sms_details",
						selectedDetails);
				intent.putExtra("mode", SmsDetailAdapter.CONFIRM_MODE);
				startActivityForResult(intent, 3);
			} else
				Toast.makeText(this, "您尚未选择短信", Toast.LENGTH_SHORT).show();
			break;
		case R.id.actionbar_selector:
			mTypePopupWindow.showAsDropDown(v, 0, 20);
			break;
		case R.id.importBtn:
			// The dialog's maximum is the number of messages to send; each answered request
			// advances it by one.
			final LoadingDialog dialog = new LoadingDialog(this);
			dialog.setMaxProgress(selectedDetails.size());
			dialog.show();
			selectCount = selectedDetails.size();
			for (final SmsDetail detail : selectedDetails) {
				// Each upload is posted to the main thread's queue, so every request starts only
				// after this click handler, including the flag reset below, has returned.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						postMessage(detail.content, dialog);
					}
				});
			}
			// Selection flags are cleared at once, while selectedDetails keeps its entries until
			// the dialog is dismissed.
			for (SmsInfo info : mAdapter.getSmsLists())
				for (SmsDetail smsDetail : info.contents) {
					smsDetail.selected = 0;
				}
			mAdapter.notifyDataSetChanged();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					selectedDetails.clear();
					numberView.setVisibility(View.GONE);
					importBtn.setEnabled(false);
				}
			});
			break;
		}
	}

	/**
	 * Sends one message body to the scanmessage endpoint through the application's request queue
	 * under the SMS tag.
	 */
	private void postMessage(String body, final LoadingDialog dialog) {
		Params params = new Params(this, true);
		params.put("content", body);
		String url = PojoHttp.generateUrl("scanmessage", params);

		JsonObjectRequest request = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Only a retcode equal to RETURN_CODE_OK counts as imported, but every
						// answered request advances the progress.
						if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
							dialog.updateCount();
						}
						dialog.incrementProgress();
						// Counts down the outstanding uploads; at zero the badge is hidden and
						// import is disabled. A failed request skips this and ends the dialog's
						// import instead.
						if (--selectCount > 0) {
							numberView.setText(selectCount + "");
						} else {
							numberView.setVisibility(View.GONE);
							importBtn.setEnabled(false);
						}
						if (dialog.isFinished()) {
							dialog.importComplete();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ViewUtils.showToastNetworkError(SmsSelectorActivity.this);
						dialog.importComplete();
					}
				});
		TripScheduleApplication.getApplication().addToRequestQuene(request, "SMS");
	}

	/**
	 * Runs gainSms on a background thread and returns nothing; the result reaches the UI through
	 * mHandler.
	 */
	class GainSmsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			gainSms();
			return null;
		}
	}

	public void gainSms() {
		ContentResolver resolver = getContentResolver();
		// Inbox rows come newest first. Only address, body and date are read, at column indexes 1,
		// 2 and 3.
		Cursor cursor = resolver.query(Uri.parse("content://sms/inbox/"),
				new String[] { "_id", "address", "body", "date" }, null, null,
				"date desc");
		SmsUtils smsUtils = new SmsUtils(this);
		while (cursor.moveToNext()) {
			String phoneNumber = cursor.getString(1);
			// Rows without a sender address are skipped.
			if (phoneNumber == null
					|| phoneNumber.length() == 0)
				continue;
			smsUtils.addInfo(
					phoneNumber,
					cursor.getString(2), cursor.getString(3));
		}
		cursor.close();
		orgDetails = smsUtils.getInfos();
		// The adapter is only touched on the main thread; the Runnable reads the same orgDetails
		// that selectByType later copies.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.setSmsLists(orgDetails);
			}
		});
	}


	/**
	 * Type 0 restores orgDetails as built. Any other type moves entries of that type to the front,
	 * keeping their relative order, and does nothing when the adapter list is null or empty. For
	 * [A(1), B(2), C(1)] and type 1: C moves to the front, giving [C, A, B] with count 1. i++
	 * undoes the loop's decrement, because the shift put the next unchecked entry at the same
	 * index. B stays, then A moves to the front, giving [A, C, B] with count 2, and the loop stops
	 * once i falls below count.
	 */
	private void selectByType(int type) {
		if (type == 0) {
			mAdapter.setSmsLists(orgDetails);
		} else if (mAdapter.getSmsLists() != null && mAdapter.getSmsLists().size() > 0) {
			int count = 0;
			ArrayList<SmsInfo> details_copy = new ArrayList<SmsInfo>(orgDetails);
			for (int i = details_copy.size() - 1; i >= count; i--) {
				if (details_copy.get(i).type == type) {
					SmsInfo info = details_copy.get(i);
					details_copy.remove(i);
					details_copy.add(0, info);
					count++;
					i++;
				}
			}
			mAdapter.setSmsLists(details_copy);
		}
	}

	/**
	 * Counts every detail with a non-zero selected flag across the adapter's current lists and
	 * collects them into a new selectedDetails list; a count of zero hides the badge and disables
	 * import.
	 */
	private void updateNumberView() {
		int count = 0;
		selectedDetails = new ArrayList<SmsDetail>();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			for (SmsInfo info : mAdapter.getSmsLists()) {
				if (info.contents != null && info.contents.size() > 0) {
					for (SmsDetail detail : info.contents) {
						if (detail.selected != 0) {
							count++;
							selectedDetails.add(detail);
						}
					}
				}
			}
		}

		if (count > 0) {
			numberView.setText(count + "");
			numberView.setVisibility(View.VISIBLE);
			importBtn.setEnabled(true);
		} else {
			numberView.setVisibility(View.GONE);
			importBtn.setEnabled(false);
		}
	}
}
