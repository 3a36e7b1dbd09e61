/*
 * Registration form that checks the email and the two password fields, then posts the credentials
 * with Volley as a JSON body to the "signin" endpoint. A loading dialog is shown before sending
 * and hidden by either callback. On success the profile is marked logged in with the email as user
 * name, and the host activity finishes. On any other retcode, the server's tip_message is toasted.
 * Page start and end are reported to the analytics agent in onResume and onPause.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
	private EditText mEmail;
	private EditText mPassword;
	private EditText mRepeatPassword;
	private Button mRegister;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);
		
		mEmail = (EditText)view.findViewById(R.id.email);
		mPassword = (EditText)view.findViewById(R.id.password);
		mRepeatPassword = (EditText)view.findViewById(R.id.repeat_password);
		mRegister = (Button)view.findViewById(R.id.register);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The click listener is attached here, after onCreateView has bound mRegister.
		mRegister.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegisterFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterFragment");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.register) {
			// When check fails, it has already toasted the reason, so nothing is sent.
			if (check()) {
				MobclickAgent.onEvent(getActivity(), "register_register");
				postRegister();
			}
		}
	}
	
	private void postRegister() {
		// Build Loading dialog
		ViewUtils.showLoadingDialog(this.getFragmentManager());
		
		
		Params params = new Params(getActivity(), true);
		params.put("username", mEmail.getText().toString());
		params.put("password", mPassword.getText().toString());
		// The password goes in the POST body, not in the URL that proxies and server logs keep.
		String url = PojoHttp.generateUrl("signin", null);


        // Both callbacks run after the fragment may have been detached, so each one tests isAdded
        // before touching the activity or the fragment manager.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A screen left before the answer has no activity to show it in.
				if (!isAdded()) {
					return;
				}
				ViewUtils.hideLoadingDialog(getFragmentManager());
				// optString gives an empty string for a missing key, so equals never sees null; a
				// reply without retcode takes the failure branch.
				String str = response.optString("retcode");
				if (str.equals(PojoHttp.RETURN_CODE_OK)) {
					MBLog.d("in postRegister(). register success");
					Toast.makeText(getActivity(), getResources().getString(R.string.ack_register_success), 
                            Toast.LENGTH_SHORT).show();

					mProfileConstant.setLoginState(true);
					// The user name is read again from the field at reply time, not at send time.
					mProfileConstant.setUserName(mEmail.getText().toString());

					getActivity().finish();

				} else {
					MBLog.d("in postRegister(). register failure");
					Toast.makeText(getActivity(), response.optString("tip_message"), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MBLog.e("in postRegister(). Volley error: " + error.getMessage());
				// The error is logged even when the screen is already gone; only the UI steps are
				// skipped.
				if (!isAdded()) {
					return;
				}
				ViewUtils.showToastNetworkError(getActivity());
				ViewUtils.hideLoadingDialog(getFragmentManager());
			}
		});

        // Volley delivers the callbacks later on its own schedule; this method returns right after
        // queueing.
        TripScheduleApplication.getApplication().addToRequestQuene(request);
	}
	
	/**
	 * Tests the rules in a fixed order and toasts only the first one that fails; returns true only
	 * when all pass. Example: "a@b" is not empty, but it fails EMAIL_ADDRESS because that pattern
	 * needs a dot in the domain, so the format warning shows.
	 */
	private boolean check() {
		if (TextUtils.isEmpty(mEmail.getText().toString())) {
			Toast.makeText(getActivity(), getResources().getString(R.string.warn_please_enter_register_email), Toast.LENGTH_SHORT).show();
		} else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
			Toast.makeText(getActivity(), getResources().getString(R.string.invalidate_email_address), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mPassword.getText().toString())) {
			Toast.makeText(getActivity(), getResources().getString(R.string.warn_please_enter_password), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mRepeatPassword.getText().toString())) {
			Toast.makeText(getActivity(), getResources().getString(R.string.warn_please_enter_password_again), Toast.LENGTH_SHORT).show();
		} else if (!mRepeatPassword.getText().toString().equals(mPassword.getText().toString())) {
			Toast.makeText(getActivity(), getResources().getString(R.string.warn_password_not_same), Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		
		return false;
	}
}
