/*
 * Shows the signed-in user panel, a frameless, dimmed dialog near the bottom-left like the
 * signed-out panel, with the stored user id and logout and feedback actions. The profile store is
 * fetched in onActivityCreated and is also used by the logout callback, so it must be set before
 * any click. Logout sends a request through the application's Volley queue. Only a success code
 * clears the login state and closes the panel, and failures are only logged.
 */
package com.lorvenia.tripschedule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ProfileConstant;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONObject;

public class UserPanelLoginDialogFragment extends DialogFragment implements OnClickListener{
	public static final String FRAGMENT_TAG = "userPanelLogin";
	private TextView mUserId;
	private TextView mLogout;
	private TextView mFeedback;
	
	private ProfileConstant mProfileConstant;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same frameless style as the signed-out panel, so the look comes from the inflated layout
		// and the window settings in onStart.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
	}

	@Override
	public void onStart(){
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.6f;		
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.dialog_user_panel_logedin, container, false);
		mUserId = (TextView) dialog.findViewById(R.id.user_id);
		mLogout = (TextView) dialog.findViewById(R.id.logout);
		mFeedback = (TextView) dialog.findViewById(R.id.feedback);
		
		// getDialog() must already return the dialog here, since positioning changes its window
		// rather than the view.
		setDialogPosition();
		
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mProfileConstant = ProfileConstant.getInstance(getActivity());
		// Shows the id held by the profile store, the same store that postLogout reads the
		// username from and whose login state it clears.
		mUserId.setText(mProfileConstant.getUserId());
		mUserId.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
	
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Starts an analytics page view that onPause ends under the same name.
	    MobclickAgent.onPageStart("UserPanelLoginDialogFragment"); 
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("UserPanelLoginDialogFragment"); 
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		MBLog.d("in Onclick. Id is "+ id);
		if (id == R.id.user_id) {
			// clicking the user id does nothing
		} else if (id == R.id.logout) {
			// This only records the tap and sends the request, and the panel stays open until the
			// server answers.
			MobclickAgent.onEvent(getActivity(), "logout");
			postLogout();
					
		} else if (id == R.id.feedback) {
			MobclickAgent.onEvent(getActivity(), "feedback");
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
		}
		
	}

	private void postLogout() {
		String username = mProfileConstant.getUserName();
		// Without a stored username no request is sent and nothing visible happens.
		if (username != null) {
			// Kept for the answer, which may come after the panel was closed and left its activity.
			final Context context = getActivity();
			Params params = new Params(getActivity(), false);
			params.put("username", username);
			// The username goes into the logout endpoint URL, and with a null body the
			// JsonObjectRequest is sent as a GET.
			String requestUrl = PojoHttp.generateUrl("logout", params);
			
			JsonObjectRequest req = new JsonObjectRequest(requestUrl, null,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// retcode 10086 marks a successful logout
						if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
							MBLog.d("in postLogout(). Log out success");
							ViewUtils.showToast(context, 
									context.getString(R.string.hint_logout_success));
							// Login state is cleared only after the server confirms, not when the
							// request is sent. A panel already closed has no dialog left to dismiss.
							mProfileConstant.setLoginState(false);
							if (getDialog() != null) {
								getDialog().dismiss();
							}
						}
						
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and parse failures end here with the login state untouched, so
						// the user stays signed in and can try again.
						MBLog.e("in postLogout(). Volley error: "+error.getMessage());
					}
				});
			// The request runs asynchronously on the application-wide queue, so postLogout returns
			// before either listener is called.
			TripScheduleApplication.getApplication().addToRequestQuene(req);
		}
	}

	// Anchors the panel to the bottom-left corner, 56dp above the bottom edge.
	private void setDialogPosition() {
		Window window = getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.y = dpToPx(56);
		window.setAttributes(lp);
	}
	
	private int dpToPx(int dp) {
		DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
		// Converts by screen density and truncates, so 56dp becomes 84px at density 1.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, display);
	}
	
	
}
