/*
 * Checks MainActivity at launch: it runs in TripScheduleApplication, shows the schedule screen,
 * and has a three-entry operate panel whose first entry is auto import. It then waits until the
 * user id, the config and the empty-schedule state have all arrived from TripServer.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.tripschedule.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnTheScheduleScreenWithItsOperatePanel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof TripScheduleApplication);
        assertTrue(activity.findViewById(R.id.status_schedule).isShown());
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.operate_panel);
        assertEquals(3, panel.getChildCount());
        assertEquals(activity.getString(R.string.ac_main_auto_import), ((TextView) panel.getChildAt(0)).getText().toString());
    }

    @Test
    public void startFetchesUserIdAndConfigThenShowsTheEmptySchedule() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ProfileConstant profile = ProfileConstant.getInstance(activity);
        // The SMS window of 15 days and the test mailbox both come from TripServer's config
        // answer.
        waitFor(() -> profile.hasUserId() && profile.getSmsDays() == 15
                && activity.findViewById(R.id.status_empty).isShown());
        assertEquals("trial@mail.example", profile.getTestEmail());
        // Scans every log line so the config's mailbox password never appears in it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("trial-pass")); // the config's mailbox password
        }
    }
}
