/*
 * A dialog fragment that shows the dialog_loading layout in the app's MyDialog style.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle is read when the dialog is built, which happens after onCreate, so it has to be
        // called here or earlier to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
    }

    // The layout is the fragment's view, so isVisible() holds and ViewUtils.hideLoadingDialog
    // dismisses it.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }
}
