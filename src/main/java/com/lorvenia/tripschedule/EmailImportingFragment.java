/*
 * Sends one mailbox import request as soon as the host activity exists, and advances a
 * timer-driven progress bar while it waits. When the answer or error comes, the importing panel is
 * swapped for a completion panel that shows a count. The account comes from the arguments set by
 * newInstance and is read in onActivityCreated just before postEmailImport. The request carries
 * REQUEST_TAG so that the cancel button and onDestroy can drop it, and every outcome ends in
 * importComplete, which broadcasts NEED_REFRESH.
 */
package com.lorvenia.tripschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class EmailImportingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag given to the import request so that canclePendingRequests can find it.
     */
    private static final String REQUEST_TAG = "email";

    private RelativeLayout mImporting;
    private RelativeLayout mComplete;
    private TextView mCount;
    private TextView mCount2;
    private Button mCancel;
    private Button mBtnComplete;
    private ProgressBar mProgressBar;

    private String email;
    private String password;
    private String checkCode;

    /**
     * Serves both as the key of the tip text in the server answer and as the argument key of
     * TipDialogFragment.
     */
    private static final String TIP_MESSAGE = "tip_message";
    /**
     * Created and started in postEmailImport, cancelled in onDestroy.
     */
    private CountDownTimer mTimer;

    /** The account goes in the arguments, which a re-created fragment gets back. */
    public static EmailImportingFragment newInstance(
            String email, String password, String checkCode) {
        EmailImportingFragment fragment = new EmailImportingFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("psw", password);
        // A null check code is stored as it is; postEmailImport then leaves it out of the request.
        args.putString("checkcode", checkCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_email_importing, container, false);
        mImporting = (RelativeLayout) v.findViewById(R.id.importing);
        mComplete = (RelativeLayout) v.findViewById(R.id.complete);
        mCount = (TextView) v.findViewById(R.id.count);
        mCancel = (Button) v.findViewById(R.id.cancel);
        mCount2 = (TextView) v.findViewById(R.id.count2);
        mBtnComplete = (Button) v.findViewById(R.id.btn_complete);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);

        // A maximum of 100 matches setProgress(100) on an answer; the timer alone reaches only
        // about 85.
        mProgressBar.setMax(100);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        email = getArguments().getString("email");
        password = getArguments().getString("psw");
        checkCode = getArguments().getString("checkcode");

        mCancel.setOnClickListener(this);
        mBtnComplete.setOnClickListener(this);

        // Started here so that the arguments and listeners are ready first; a re-created fragment
        // passes here again and sends a new request.
        postEmailImport();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("EmailImportingFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EmailImportingFragment");
    }

    @Override
    public void onDestroy() {
        // Neither the bar's timer nor a late answer may reach this fragment once it is gone.
        mTimer.cancel();
        TripScheduleApplication.getApplication().canclePendingRequests(REQUEST_TAG);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.cancel) {
            // Dropping the pending import before leaving means its listeners are not called for a
            // finished activity.
            TripScheduleApplication.getApplication().canclePendingRequests(REQUEST_TAG);
            getActivity().finish();
        } else if (id == R.id.btn_complete) {
            // Complete only leaves, because importComplete has already broadcast the refresh.
            getActivity().finish();
        }
    }

    private void postEmailImport() {

        // set up progress bar
        mTimer = new CountDownTimer(25500, 300) {
            @Override
            public void onTick(long millisUntilFinished) {
                mProgressBar.incrementProgressBy(1);
            }

            @Override
            public void onFinish() {
            }
        }.start();

        Params params = new Params(getActivity(), true);
        params.put("email", email);
        params.put("psw", password);
        // The check code is sent only when one was passed, and EmailImportFragment always passes
        // none.
        if (checkCode != null) {
            params.put("checkcode", checkCode);
        }

        // The mailbox password goes in the POST body, not in the URL that proxies and logs keep.
        String url = PojoHttp.generateUrl("autoemail", null);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        MBLog.d("response: " + response.toString());
                        mProgressBar.setProgress(100);

                        // OK shows the count from the context field. NOT_SUPPORT shows the
                        // server's tip in a dialog, and any other code shows a failure toast; both
                        // of those show a count of 0.
                        if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
                            importComplete(response.optString("context"));
                        } else if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_NOT_SUPPORT)) {
                            showTip(response.optString(TIP_MESSAGE));
                            importComplete("0");
                        } else {
                            ViewUtils.showToast(getActivity(), getString(R.string.failure_to_import));
                            importComplete("0");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MBLog.e("Volley error: " + error.getMessage());
                        ViewUtils.showToastNetworkError(getActivity());
                        importComplete("0");
                    }
                });

        TripScheduleApplication.getApplication().addToRequestQuene(request, 30, REQUEST_TAG);
    }

    /**
     * The tip travels in the arguments so that a re-created dialog still has its text.
     */
    private void showTip(String tipMessage) {
        TipDialogFragment tipDialogFragment = new TipDialogFragment();
        Bundle args = new Bundle();
        args.putString(TIP_MESSAGE, tipMessage);
        tipDialogFragment.setArguments(args);
        tipDialogFragment.show(getFragmentManager(), "tip");
    }

    /**
     * screenNum is shown as given in both count views. The panel switch goes one way only, since
     * nothing here shows the importing panel again.
     */
    private void importComplete(String screenNum) {
        mCount.setText(screenNum);
        mCount2.setText(screenNum);
        mImporting.setVisibility(View.GONE);
        mComplete.setVisibility(View.VISIBLE);

        // NEED_REFRESH is sent on success and failure alike, so receivers refresh even when
        // nothing was imported.
        Intent intent = new Intent("NEED_REFRESH");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /** Static and public, with its message in the arguments, so that it can be re-created. */
    public static class TipDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.email_tip)).setMessage(getArguments().getString(TIP_MESSAGE));

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
