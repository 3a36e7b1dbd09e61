/*
 * Subclassing activities get mProfileConstant, fetched for this activity in onCreate, so they may
 * use it only after calling super.onCreate.
 */
package com.lorvenia.tripschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorvenia.tripschedule.util.ProfileConstant;

public class BaseActivity extends FragmentActivity {

    protected ProfileConstant mProfileConstant = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mProfileConstant = ProfileConstant.getInstance(this);
    }
}
