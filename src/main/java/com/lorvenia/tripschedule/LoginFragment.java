/*
 * Lets the user sign in with a user name and password. A tap on the login button first checks that
 * both fields are filled, then POSTs them to the login endpoint while a loading dialog shows. On
 * an OK return code, the profile is marked logged in with the user name and any returned user id.
 * A local NEED_REFRESH broadcast is then sent and the hosting activity finishes; any other code
 * shows a failure toast.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

public class LoginFragment extends BaseFragment implements View.OnClickListener{
	private EditText mEmail;
	private EditText mPassword;
	private Button mLogin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		mEmail = (EditText) view.findViewById(R.id.email);
		mPassword = (EditText) view.findViewById(R.id.password);
		mLogin = (Button) view.findViewById(R.id.login);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Set once the activity exists; onClick then routes each tap by view id.
		mLogin.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginFragment");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// check shows its own warning toast when it fails, so nothing more is done here.
			if(check()){
				MobclickAgent.onEvent(getActivity(), "login_login");
				postLogin();
			}
			break;
		}
	}
	
	private void postLogin() {
		ViewUtils.showLoadingDialog(getFragmentManager());
		
		Params params = new Params(getActivity(), true);
		params.put("username", mEmail.getText().toString());
		params.put("password", mPassword.getText().toString());
		// The password goes in the POST body, not in the URL that proxies and server logs keep.
		String url = PojoHttp.generateUrl("login", null);
		// Volley POSTs this JSONObject as the request body and parses the reply as JSON.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// A screen left before the answer has no activity to show it in.
						if (!isAdded()) {
							return;
						}
						ViewUtils.hideLoadingDialog(getFragmentManager());
						
						// A missing retcode reads as an empty string rather than null, so equals
						// can be called on it.
						String returnString = response.optString("retcode");
						if(returnString.equals(PojoHttp.RETURN_CODE_OK)){
							MBLog.d("in postLogin(). log in success. username: " + mEmail.getText().toString());
							mProfileConstant.setLoginState(true);
							mProfileConstant.setUserName(mEmail.getText().toString());
							String userId = response.optString("user_id");
							// An empty user_id leaves any earlier stored id unchanged.
							if (!TextUtils.isEmpty(userId)) {
								mProfileConstant.setUserId(userId);
							}
							// Sent before finish(), so receivers registered through
							// LocalBroadcastManager for NEED_REFRESH hear about the new login.
							Intent intent = new Intent("NEED_REFRESH");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
							getActivity().finish();
						}else{
							MBLog.d("in postLogin(). failure to login");
							ViewUtils.showToast(getActivity(), getString(R.string.warn_login_failure));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MBLog.e("in postLogin(). Volley error: " + error.getMessage());
						if (!isAdded()) {
							return;
						}
						ViewUtils.showToastNetworkError(getActivity());
						ViewUtils.hideLoadingDialog(getFragmentManager());
					}
				});
		TripScheduleApplication.getApplication().addToRequestQuene(jsonObjectRequest);
		
		
	}
	
	/**
	 * Checks the user name first and stops at the first empty field, so at most one warning toast
	 * appears; returns true only when both fields have text.
	 */
	private boolean check(){
		boolean flag = false;
		if(TextUtils.isEmpty(mEmail.getText().toString())){
			ViewUtils.showToast(getActivity(),  getString(R.string.warn_please_enter_user_name));
		}else{
			if(TextUtils.isEmpty(mPassword.getText().toString())){
				ViewUtils.showToast(getActivity(),  getString(R.string.warn_please_enter_password));
			}else{
				flag = true;
			}
		}
		return flag;
	}

}
