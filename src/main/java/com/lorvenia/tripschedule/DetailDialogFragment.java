package com.lorvenia.tripschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.umeng.analytics.MobclickAgent;

public class DetailDialogFragment extends DialogFragment {

    public DetailDialogFragment() {

    }

    /** The content goes in the arguments, which a re-created dialog gets back. */
    public static DetailDialogFragment newInstance(String content) {
        DetailDialogFragment f = new DetailDialogFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.detail_title))
                .setMessage(getArguments().getString("content"));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("DetailDialogFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DetailDialogFragment");
    }
}
