package com.lorvenia.tripschedule;

import android.view.View;
import android.widget.TextView;

/**
 * An activity whose layout includes the app's own bar (layout actionbar): back finishes, the title
 * and left title show in the bar.
 */
public class BaseActionBarActivity extends BaseActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setLeftTitle(String title) {
        ((TextView) findViewById(R.id.left_title)).setText(title);
    }
}
