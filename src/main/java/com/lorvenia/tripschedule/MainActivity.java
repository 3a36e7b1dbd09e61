/*
 * The home screen hosts the schedule fragment, reports resume, pause and button events to
 * MobclickAgent, and opens the import and manage screens. When the stored profile says auto import
 * is on, creation also starts ImportFromMessageActivity right away. The import dialog's checkbox
 * writes that same flag, so a change takes effect on the next creation. Key presses reach the
 * schedule fragment before the activity's own handling.
 */
package com.lorvenia.tripschedule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity {

    /**
     * Kept so that onKeyDown can hand key presses to the fragment created in onCreate.
     */
    private ScheduleFragment mScheduleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mScheduleFragment = new ScheduleFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content, mScheduleFragment).commit();

        // With auto import on, the schedule waits for the import's NEED_REFRESH to load.
        if (mProfileConstant.getIsAutoImport()) {
            startActivity(new Intent(this, ImportFromMessageActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void autoImport(View view) {
        MobclickAgent.onEvent(this, "auto_import");
        // The dialog is built fresh on each tap. Its checkbox starts from the stored flag, and
        // each change is saved at once, with no confirm step.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_autoimport);
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox);
        checkBox.setChecked(mProfileConstant.getIsAutoImport());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mProfileConstant.setIsAutoImport(isChecked);
            }
        });
        dialog.findViewById(R.id.from_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving so that it does not stay attached to this
                // activity's window.
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, ImportFromMessageActivity.class));
            }
        });
        dialog.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, EmailImportActivity.class));
            }
        });
        dialog.show();
    }

    public void manualImport(View view) {
        MobclickAgent.onEvent(this, "manual_import");
        startActivity(new Intent(this, ManualImportActivity.class));
    }

    public void manageSchedule(View view) {
        MobclickAgent.onEvent(this, "manage_schedule");
        startActivity(new Intent(this, ManageScheduleActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment answers first. Only when it returns false does the default Activity
        // handling see the key, and true means the key was consumed.
        return mScheduleFragment.onKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
