/*
 * Asks for a mailbox address and password, or offers a trial with a test account held in
 * ProfileConstant. Either pair goes to an EmailImportingFragment, which replaces this fragment in
 * the content container. The start button validates both fields first; the trial button uses the
 * stored test account without checks.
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

import com.lorvenia.tripschedule.util.MBLog;
import com.umeng.analytics.MobclickAgent;

public class EmailImportFragment extends BaseFragment implements View.OnClickListener {

    private EditText mEmail;
    private EditText mPassword;
    private Button mTrial;
    private Button mStartImport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_email_import, container, false);
        mEmail = (EditText) v.findViewById(R.id.email);
        mPassword = (EditText) v.findViewById(R.id.password);
        mTrial = (Button) v.findViewById(R.id.trial);
        mStartImport = (Button) v.findViewById(R.id.start_import);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mStartImport.setOnClickListener(this);
        mTrial.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("EmailImportFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EmailImportFragment");
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.start_import) {
            // The && stops at a bad address, so the password check and its toast run only after
            // the address passes.
            if (checkEmailAddress() && checkEmailPassword()) {
                MobclickAgent.onEvent(getActivity(), "import_email_import");
                // No check code is given on this path, so the importing request leaves it out.
                EmailImportingFragment fragment = EmailImportingFragment.newInstance(
                        mEmail.getText().toString(), mPassword.getText().toString(), null);
                // Replaced without adding the transaction to the back stack, so Back does not
                // return to this form.
                getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
            }
        } else if (id == R.id.trial) {
            MobclickAgent.onEvent(getActivity(), "import_email_trial");
            MBLog.d("test email: " + mProfileConstant.getTestEmail());
            // The trial skips validation. Its account comes from mProfileConstant, which
            // BaseFragment.onActivityCreated sets before the listeners are attached.
            EmailImportingFragment fragment = EmailImportingFragment.newInstance(
                    mProfileConstant.getTestEmail(), mProfileConstant.getTestEmailPass(), null);
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    /**
     * An empty text and a text that does not match Patterns.EMAIL_ADDRESS each show their own
     * toast and return false.
     */
    private boolean checkEmailAddress() {
        boolean pass = false;
        String email = mEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.please_enter_email_address),
                    Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.invalidate_email_address),
                    Toast.LENGTH_SHORT).show();
        } else {
            pass = true;
        }
        return pass;
    }

    /**
     * Only emptiness is checked, so any non-empty password passes.
     */
    private boolean checkEmailPassword() {
        boolean pass = false;
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.please_enter_password),
                    Toast.LENGTH_SHORT).show();
        } else {
            pass = true;
        }
        return pass;
    }
}
