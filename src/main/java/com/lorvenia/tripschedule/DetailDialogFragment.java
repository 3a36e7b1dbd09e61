package com.lorvenia.tripschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.umeng.analytics.MobclickAgent;

public class DetailDialogFragment extends DialogFragment {

    private String content;

    public DetailDialogFragment() {

    }

    public static DetailDialogFragment newInstance(String content) {
        DetailDialogFragment f = new DetailDialogFragment();
        f.content = content;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.detail_title))
                .setMessage(content);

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
