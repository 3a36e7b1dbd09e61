/*
 * Subclassing fragments get mProfileConstant, fetched from the host activity in onActivityCreated,
 * and it stays null until then, so onCreateView must not use it.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorvenia.tripschedule.util.ProfileConstant;

public class BaseFragment extends Fragment {

    protected ProfileConstant mProfileConstant = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProfileConstant = ProfileConstant.getInstance(getActivity());
    }
}
