/*
 * A modal dialog that shows SMS import progress and then a completion panel. The caller sets the
 * bar's maximum with setMaxProgress. updateCount advances both the success counter and the bar,
 * while incrementProgress advances only the bar, so the bar counts every handled item and the
 * labels count successes. importComplete swaps the panels and sends a local NEED_REFRESH
 * broadcast. The cancel button cancels queued Volley requests tagged SMS and closes the dialog.
 */
package com.lorvenia.tripschedule.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.TripScheduleApplication;
import com.umeng.analytics.MobclickAgent;

public class LoadingDialog extends Dialog implements View.OnClickListener{

    private RelativeLayout mImporting;
    private RelativeLayout mComplete;
    private TextView mCount;
    private Button mCancel;
    private Context context;
    private ProgressBar mProgressBar;
    private TextView mCount2;
    private Button mBtnComplete;
    /**
     * Number of successes shown in both count labels; it is never reset, so a reused instance
     * continues from its last value.
     */
    private int successCount = 0;
    /**
     * The tag whose pending requests the cancel button drops from the application queue.
     */
    public static final String REQUEST_TAG = "SMS";

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.fragment_message_importing);
        this.context = context;
        // Back presses cannot close the dialog; only the two buttons dismiss it.
        setCancelable(false);
        // Find views
        mImporting = (RelativeLayout) findViewById(R.id.importing);
        mComplete = (RelativeLayout) findViewById(R.id.complete);
        mCount = (TextView) findViewById(R.id.count);
        mCancel = (Button) findViewById(R.id.cancel);
        mProgressBar = (ProgressBar) findViewById(R.id.message_importing_progress);
        mCount2 = (TextView) findViewById(R.id.count2);
        mBtnComplete = (Button) findViewById(R.id.btn_complete);

        // The dialog starts on the importing panel, and importComplete is the only place that
        // switches to the complete panel.
        mImporting.setVisibility(View.VISIBLE);
        mComplete.setVisibility(View.GONE);

        mCancel.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);
    }

    public LoadingDialog(Context context) {
        this(context, R.style.MyDialog);
    }

    public void importComplete() {
        mImporting.setVisibility(View.GONE);
        mComplete.setVisibility(View.VISIBLE);
        // 导入成功发送广播，准备刷新页面
        Intent intent = new Intent("NEED_REFRESH");
        // The broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void updateCount() {
        // After three calls, both labels read 3 and the bar has advanced by 3.
        successCount++;
        mCount.setText(String.valueOf(successCount));
        mCount2.setText(String.valueOf(successCount));
        mProgressBar.incrementProgressBy(1);
    }

    public void incrementProgress() {
        mProgressBar.incrementProgressBy(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                MobclickAgent.onEvent(context, "import_message_cancel");
                // Cancel message importing task
                TripScheduleApplication.getApplication().canclePendingRequests(REQUEST_TAG);

                dismiss();
                break;
            case R.id.btn_complete:
                MobclickAgent.onEvent(context, "import_message_complete");
                dismiss();
                break;
        }
    }

    public void setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
    }

    public boolean isFinished() {
        // ProgressBar clamps progress at the maximum. With a maximum of 10, any ten calls to
        // updateCount or incrementProgress in any mix make this true.
        return mProgressBar.getProgress() == mProgressBar.getMax();
    }


}
