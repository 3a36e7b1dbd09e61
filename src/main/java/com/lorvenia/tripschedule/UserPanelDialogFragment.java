/*
 * Shows the signed-out user panel as a frameless, dimmed dialog near the bottom-left of the
 * screen, with register, login and feedback actions. The layout is inflated and positioned in
 * onCreateView, and listeners are attached once the activity exists. onClick routes each tap by
 * view id to its screen. Resume and pause bracket an analytics page view.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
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

import com.lorvenia.tripschedule.util.MBLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class UserPanelDialogFragment extends DialogFragment implements OnClickListener{
	public static final String FRAGMENT_TAG = "userPanel";
	private TextView mRegister;
	private TextView mLogin;
	private TextView mFeedback;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame with the platform dialog theme, so the panel's look comes from the inflated
		// layout and the window settings in onStart.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
	}

	@Override
	public void onStart(){
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Dims the content behind the panel to 60 percent, and the transparent background lets the
		// layout draw its own.
		lp.dimAmount = 0.6f;		
		window.setAttributes(lp);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.dialog_user_panel, container, false);
		mRegister = (TextView) dialog.findViewById(R.id.register);
		mLogin = (TextView) dialog.findViewById(R.id.login);
		mFeedback = (TextView) dialog.findViewById(R.id.feedback);
		
		// getDialog() must already return the dialog here, because positioning changes the
		// dialog's window rather than the view.
		setDialogPosition();
		
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fields come from onCreateView, which the fragment lifecycle runs before this
		// callback.
		mRegister.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
	
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with onPageEnd under the same name in onPause, and the two names must match for
	    // the page view to close.
	    MobclickAgent.onPageStart("UserPanelDialogFragment"); 
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("UserPanelDialogFragment"); 
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		MBLog.d("in Onclick. Id is "+ id);
		// Each branch records its analytics event before opening the chosen screen, and ids other
		// than the three buttons do nothing.
		if (id == R.id.register) {
			MobclickAgent.onEvent(getActivity(), "register");
			intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
		} else if (id == R.id.login) {
			MobclickAgent.onEvent(getActivity(), "login");
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		} else if (id == R.id.feedback) {
			MobclickAgent.onEvent(getActivity(), "feedback");
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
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
		// Multiplies dp by the screen density and truncates, so 56dp is 112px at density 2.0 and
		// 84px at 1.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, display);
	}
	
	
}
