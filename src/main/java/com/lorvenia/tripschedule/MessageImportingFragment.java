/*
 * Imports recent inbox SMS messages by sending each one to the server and shows progress until
 * every message has been answered. A cursor loader reads messages newer than both the last import
 * time and a day window from the profile. Once the loader finishes, each row becomes one tagged
 * request, and the progress bar counts the answers. When the count reaches the row total, or on an
 * error, or when there are no rows, the view switches to the complete panel and a refresh
 * broadcast goes out. The stored last import time is raised while rows are read, so later runs
 * skip messages already sent.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONObject;

public class MessageImportingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    private RelativeLayout mImporting;
    private RelativeLayout mComplete;
    private TextView mCount;
    private TextView mCount2;
    private Button mCancel;
    private Button mBtnComplete;
    private ProgressBar mProgressBar;
    /**
     * Number of messages the server accepted with an OK code; shown by both count views.
     */
    private int successCount = 0;
    /**
     * Tag on every request sent from this screen, so Cancel can drop the ones still waiting.
     */
    public static final String REQUEST_TAG = "SMS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_importing, container, false);
        mImporting = (RelativeLayout) view.findViewById(R.id.importing);
        mComplete = (RelativeLayout) view.findViewById(R.id.complete);
        mCount = (TextView) view.findViewById(R.id.count);
        mCancel = (Button) view.findViewById(R.id.cancel);
        mProgressBar = (ProgressBar) view.findViewById(R.id.message_importing_progress);
        mCount2 = (TextView) view.findViewById(R.id.count2);
        mBtnComplete = (Button) view.findViewById(R.id.btn_complete);
        // The screen opens in the importing state; importComplete swaps the two panels.
        mImporting.setVisibility(View.VISIBLE);
        mComplete.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 belongs to the host activity's loader manager, and this fragment receives
        // its callbacks.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
        mCancel.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MessageImportingFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessageImportingFragment");
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.parse("content://sms/inbox");
        String[] projection = new String[] { "_id", "body", "date" };
        // A row must be newer than the last import's newest message (already sent) and within the
        // day window, so the later bound wins. Example: last import 3 days ago with a 7-day limit
        // reads only the last 3 days.
        String selection = "date>?" + " AND " + "date>=?";
        MBLog.d("sms days: " + mProfileConstant.getSmsDays());
        int maxImportDays = mProfileConstant.getSmsDays();
        Calendar calendar = Calendar.getInstance();
        // Lower bound from the day limit: now minus getSmsDays() days. Example: with 7 days this
        // is the same clock time one week ago.
        calendar.add(Calendar.DAY_OF_YEAR, -1 * maxImportDays);
        long maxImportTime = calendar.getTimeInMillis();
        // The round trip through the calendar returns the stored millisecond value unchanged.
        calendar.setTimeInMillis(mProfileConstant.getLastImportTime());
        long lastImportTime = calendar.getTimeInMillis();
        String[] selectionArgs = new String[] { String.valueOf(lastImportTime), String.valueOf(maxImportTime) };
        // Newest first, so the first row read holds the highest date.
        return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // With no matching messages nothing is sent, and the screen goes straight to the complete
        // state.
        if(cursor.getCount() < 1) {
            ViewUtils.showToast(getActivity(), "抱歉，您没有最近" + mProfileConstant.getSmsDays() + "天的短信");
            importComplete();  //当没有消息就直接认为导入结束
        } else {
            mProgressBar.setMax(cursor.getCount());
            // One request per row. REQUEST_TAG lets Cancel drop every one still pending. The
            // loader may hand the same cursor again (after a rotation), so reading starts before
            // the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long time  = cursor.getLong(cursor.getColumnIndex("date"));
                // Keeps the newest date seen as the last import time. It is raised before the
                // server answers, so these messages fall outside the next run's query whatever the
                // outcome.
                if(time > mProfileConstant.getLastImportTime()) {
                    mProfileConstant.setLastImportTime(time);
                }
                String body = cursor.getString(cursor.getColumnIndex("body"));
                MBLog.d("in onLoadFinished(). body is " + body);
                Params params = new Params(getActivity(), true);
                params.put("content", body);
                String url = PojoHttp.generateUrl("scanmessage", params);
                JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        MBLog.d("response: " + response.toString());
                        if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
                            updateCount();
                            MBLog.d("success to import. Success count is " + successCount);
                        } else {
                            MBLog.d("failure to import from message");
                        }
                        // Every answered request moves the bar, accepted or not. Example: 5 rows
                        // with 3 OK and 2 other codes finish at 5 of 5 and show a count of 3.
                        mProgressBar.incrementProgressBy(1);
                        if(mProgressBar.getProgress() == mProgressBar.getMax()) {  //所有短信都有响应才结束导入
                            importComplete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MBLog.e("In onLoadFinished(). Volley error: " + error.getMessage());
                        // A network error on any single request switches to the complete panel at
                        // once.
                        importComplete();
                    }
                });
                TripScheduleApplication.getApplication().addToRequestQuene(request, REQUEST_TAG);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.cancel) {
            MobclickAgent.onEvent(getActivity(), "import_message_cancel");
            // Only requests still queued under REQUEST_TAG are dropped; the screen then closes.
            TripScheduleApplication.getApplication().canclePendingRequests(REQUEST_TAG);
            getActivity().finish();
        } else if (id == R.id.btn_complete) {
            MobclickAgent.onEvent(getActivity(), "import_message_complete");
            getActivity().finish();
        }
    }

    /**
     * Shows the complete panel and sends NEED_REFRESH so listening screens reload. It can be
     * reached from an empty load, the last answer or an error.
     */
    private void importComplete() {
        mImporting.setVisibility(View.GONE);
        mComplete.setVisibility(View.VISIBLE);
        Intent intent = new Intent("NEED_REFRESH");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Keeps both count views, one per panel, at the same value.
     */
    private void updateCount() {
        successCount++;
        mCount.setText(String.valueOf(successCount));
        mCount2.setText(String.valueOf(successCount));
    }
}
