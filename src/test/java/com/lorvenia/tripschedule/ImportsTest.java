/*
 * Drives the app's import screens against TripServer and a fake SMS inbox: the auto-import dialog,
 * message import, email import, manual import, the message selector with its detail screens, and
 * the type filter. Each test inserts messages through the content resolver, opens a screen, and
 * waits with waitFor until its completion view shows. It then compares the on-screen counts with
 * the items TripServer holds for the same user id. A receiver registered before each test records
 * the refresh broadcasts the app sends. Tests that hold the server's monitor make TripServer
 * answer only after a turn, cancel or loading state.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvenia.tripschedule.adapters.SmsAdapter;
import com.lorvenia.tripschedule.adapters.SmsDetailAdapter;
import com.lorvenia.tripschedule.adapters.TypeAdapter;
import com.lorvenia.tripschedule.model.SmsInfo;
import com.lorvenia.tripschedule.model.TypeInfo;
import com.lorvenia.tripschedule.util.PojoParser;
import com.lorvenia.tripschedule.util.ProfileConstant;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.SmsInbox;

public class ImportsTest extends AppTest {

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000. Because it is a long, multiples such
     * as 60 * DAY (5,184,000,000) stay correct past the int limit.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * FLIGHT and HOTEL carry dated times and CHAT carries none. When all three fall inside the
     * window, the tests expect two to be accepted, so CHAT is the one left out.
     */
    static final String FLIGHT = "航班 CA1 2027-03-01 08:00 起飞 2027-03-01 10:00 到达";
    static final String HOTEL = "酒店 入住 2027-03-01 14:00 离店 2027-03-02 12:00";
    static final String CHAT = "周末一起吃饭吗";

    /**
     * Actions received by this test's receiver, in order of arrival. JUnit builds a new instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * This test's SMS provider. It is replaced before each test and shut down after it.
     */
    private SmsInbox inbox;

    @Before
    public void registerInboxAndListen() {
        inbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // Only ScheduleFragment.ACTION_NEED_REFRESH is caught, so a test can assert exactly one
        // refresh per successful import.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(ScheduleFragment.ACTION_NEED_REFRESH));
    }

    @After
    public void closeInbox() {
        // Closes this test's provider; the next test registers its own before it runs.
        inbox.shutdown();
    }

    /**
     * Inserts one received message with its sender, its body and its epoch-millisecond date, as it
     * would arrive on a phone.
     */
    private static void receive(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /**
     * Asks TripServer's query API for the items of userId(), parses the JSON with the app's own
     * PojoParser, and counts them. The count therefore covers the same user the app imported for.
     */
    private static int itemsOnServer() throws Exception {
        return PojoParser.parseModels(call("query", "user_id", userId())).size();
    }

    @Test
    public void autoImportDialogOpensBothImportsAndItsCheckboxImportsAtStart() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Each option is tried from a freshly opened dialog, which is fetched with
        // getLatestDialog.
        main.autoImport(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.from_message).performClick();
        assertEquals(ImportFromMessageActivity.class.getName(), nextStarted(main));
        main.autoImport(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.email).performClick();
        assertEquals(EmailImportActivity.class.getName(), nextStarted(main));
        main.autoImport(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.checkbox).performClick();
        assertTrue(ProfileConstant.getInstance(main).getIsAutoImport());

        // With the auto-import flag saved, a new MainActivity starts the message import on its own
        // at startup.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(ImportFromMessageActivity.class.getName(), nextStarted(again));
    }

    @Test
    public void messageImportSendsTheInboxWithinTheWindowAndCountsTheAccepted() throws Exception {
        long now = System.currentTimeMillis();
        // The messages are 1, 2, 3 and 60 days old. The first three fall inside the app's SMS
        // window and the 60-day-old train message falls outside it, so three are sent and two
        // accepted.
        receive("95583", FLIGHT, now - DAY);
        receive("95583", CHAT, now - 2 * DAY);
        receive("10086", HOTEL, now - 3 * DAY);
        receive("10086", "火车 G2 次 2027-03-03 09:00 发车", now - 60 * DAY);
        // Fixes the id before the screen starts, so itemsOnServer queries the user the import
        // wrote to.
        userId();
        ImportFromMessageActivity activity = Robolectric.setupActivity(ImportFromMessageActivity.class);
        waitFor(() -> activity.findViewById(R.id.complete).isShown());
        assertEquals("2", text(activity, R.id.count2));
        assertEquals(2, itemsOnServer());
        // The stored last import time is the date of the newest message sent, now − DAY, not the
        // time of the run. The second run compares against it.
        assertEquals(now - DAY, ProfileConstant.getInstance(activity).getLastImportTime());
        // Exactly one refresh broadcast comes for the whole run.
        assertEquals(List.of(ScheduleFragment.ACTION_NEED_REFRESH), broadcasts);
        activity.findViewById(R.id.btn_complete).performClick();
        assertTrue(activity.isFinishing());

        // A second run sends nothing already sent, the first run's newest message included.
        ImportFromMessageActivity second = Robolectric.setupActivity(ImportFromMessageActivity.class);
        waitFor(() -> second.findViewById(R.id.complete).isShown());
        // The expected toast takes its day count from the profile, so it follows the configured
        // window rather than a fixed number.
        assertEquals("抱歉，您没有最近" + ProfileConstant.getInstance(second).getSmsDays() + "天的短信",
                ShadowToast.getTextOfLatestToast());

        // Turned while importing: the re-created screen reads the loader's cursor again, from its start.
        receive("95583", "火车 G5 次 2027-03-04 09:00 发车", now);
        // The only message newer than the stored time is the G5 message dated now.
        ActivityController<ImportFromMessageActivity> turned = Robolectric.buildActivity(ImportFromMessageActivity.class);
        synchronized (server) { // TripServer answers after the turn
            turned.setup();
            // A maximum of 1 shows the loader counted that one new message before the turn.
            waitFor(() -> ((ProgressBar) turned.get().findViewById(R.id.message_importing_progress)).getMax() == 1);
            turned.recreate();
        }
        waitFor(() -> turned.get().findViewById(R.id.complete).isShown());
        // Three items: the two from the first run plus G5.
        assertEquals(3, itemsOnServer());
    }

    @Test
    public void messageImportWithNothingInTheWindowSaysSoAndCancelCloses() {
        // Sixty days old lies outside the window, so the screen finds nothing to send.
        receive("95583", FLIGHT, System.currentTimeMillis() - 60 * DAY);
        ImportFromMessageActivity activity = Robolectric.setupActivity(ImportFromMessageActivity.class);
        waitFor(() -> activity.findViewById(R.id.complete).isShown());
        assertEquals("抱歉，您没有最近" + ProfileConstant.getInstance(activity).getSmsDays() + "天的短信",
                ShadowToast.getTextOfLatestToast());
        // A second screen is used only to check that cancel closes it.
        ImportFromMessageActivity other = Robolectric.setupActivity(ImportFromMessageActivity.class);
        other.findViewById(R.id.cancel).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void emailImportChecksItsInputsAndShowsTheTipForAnUnknownMailbox() {
        ActivityController<EmailImportActivity> controller = Robolectric.buildActivity(EmailImportActivity.class).setup();
        EmailImportActivity activity = controller.get();
        // Each row holds an email, a password and the expected toast. The rows check, in order, an
        // empty address, a malformed address and a missing password.
        String[][] cases = {
            {"", "", activity.getString(R.string.please_enter_email_address)},
            {"nobody", "", activity.getString(R.string.invalidate_email_address)},
            {"nobody@mail.example", "", activity.getString(R.string.please_enter_password)}};
        for (String[] c : cases) {
            ((EditText) activity.findViewById(R.id.email)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.password)).setText(c[1]);
            activity.findViewById(R.id.start_import).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        ((EditText) activity.findViewById(R.id.password)).setText("pw");
        activity.findViewById(R.id.start_import).performClick();
        // findViewById may give null until the completion view is present, hence the null check
        // before isShown.
        waitFor(() -> activity.findViewById(R.id.complete) != null && activity.findViewById(R.id.complete).isShown());
        assertEquals("0", text(activity, R.id.count2));
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("暂不支持该邮箱", shadowOf(tip).getMessage().toString());

        controller.recreate(); // turned with the tip up: it comes back with its text
        tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("暂不支持该邮箱", shadowOf(tip).getMessage().toString());
    }

    @Test
    public void emailTrialImportsTheConfigsTestMailbox() throws Exception {
        final ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
        // The test mailbox comes from the config that TripServer sends at startup, so the trial
        // needs it to be set first.
        waitFor(() -> "trial@mail.example".equals(profile.getTestEmail()));
        userId();
        EmailImportActivity activity = Robolectric.setupActivity(EmailImportActivity.class);
        activity.findViewById(R.id.trial).performClick();
        waitFor(() -> activity.findViewById(R.id.complete) != null && activity.findViewById(R.id.complete).isShown());
        assertEquals("2", text(activity, R.id.count2));
        assertEquals(2, itemsOnServer());
        assertTrue(server.requests.contains("POST http://api.travel.example/autoemail")); // no password in the URL

        // Turned while importing: the re-created screen imports the same mailbox (nothing new in it).
        ActivityController<EmailImportActivity> turned = Robolectric.buildActivity(EmailImportActivity.class).setup();
        synchronized (server) { // TripServer answers after the turn
            turned.get().findViewById(R.id.trial).performClick();
            // Idling lets the click's request go out while the server's answer is still held.
            shadowOf(Looper.getMainLooper()).idle();
            turned.recreate();
        }
        waitFor(() -> turned.get().findViewById(R.id.complete) != null && turned.get().findViewById(R.id.complete).isShown());
        assertEquals("0", text(turned.get(), R.id.count2));
        // No dialog appeared at all in this test, so the unknown-mailbox tip was never shown.
        assertNull(ShadowDialog.getLatestDialog()); // no tip that the mailbox is unknown
    }

    @Test
    public void cancellingAnEmailImportDropsItsPendingRequest() {
        EmailImportActivity activity = Robolectric.setupActivity(EmailImportActivity.class);
        synchronized (server) { // TripServer answers only after the cancel
            activity.findViewById(R.id.trial).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.cancel).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Waits one second after the server is released so the held answer can arrive. The
        // importing view is still shown afterwards, so that late answer did not move the closed
        // screen to its completion state.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(activity.findViewById(R.id.importing).isShown());
    }

    @Test
    public void manualImportSendsTheCheckedTypeThenRefusesTheSameTextAndATextWithoutTime() throws Exception {
        userId();
        ManualImportActivity activity = Robolectric.setupActivity(ManualImportActivity.class);
        // With no content, the screen shows the please-enter-content toast and sends nothing.
        activity.manualImport(null);
        assertEquals(activity.getString(R.string.please_enter_content), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.content)).setText("G3 2027-03-05 07:00 北京南 2027-03-05 12:00 上海虹桥");
        // Checks the train-ticket type, which the server then stores as type 3 on the first item.
        activity.findViewById(R.id.train_ticket).performClick();
        activity.manualImport(null);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.success_to_import), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(ScheduleFragment.ACTION_NEED_REFRESH), broadcasts);
        assertEquals(3, PojoParser.parseModels(call("query", "user_id", userId())).get(0).getType());

        ManualImportActivity again = Robolectric.setupActivity(ManualImportActivity.class);
        ((EditText) again.findViewById(R.id.content)).setText("G3 2027-03-05 07:00 北京南 2027-03-05 12:00 上海虹桥");
        // The same text is refused as a duplicate, and the screen stays open.
        again.manualImport(null);
        waitFor(() -> again.getString(R.string.duplicate_importing).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        ((EditText) again.findViewById(R.id.content)).setText("G3 北京南 上海虹桥");
        again.manualImport(null);
        waitFor(() -> again.getString(R.string.failure_to_import).equals(ShadowToast.getTextOfLatestToast()));
        again.selectorFrom(null);
        assertEquals(SmsSelectorActivity.class.getName(), nextStarted(again));
    }

    /** The day before the run; the inbox's flight message comes at 15:30 on it, shown in 24-hour form. */
    static final LocalDate YESTERDAY = LocalDate.now().minusDays(1);

    /**
     * Three messages from two sender addresses. The flight message is dated 15:30 yesterday in the
     * local zone, and the list is awaited until it shows two rows.
     */
    private static SmsSelectorActivity selectorWithInbox() {
        long now = System.currentTimeMillis();
        receive("95583", FLIGHT, YESTERDAY.atTime(15, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        receive("95583", CHAT, now - 2 * DAY);
        receive("10086", HOTEL, now - 3 * DAY);
        final SmsSelectorActivity selector = Robolectric.setupActivity(SmsSelectorActivity.class);
        waitFor(() -> ((ListView) selector.findViewById(R.id.list)).getAdapter().getCount() == 2);
        return selector;
    }

    @Test
    public void selectorPicksMessagesConfirmsThemAndImports() throws Exception {
        userId();
        SmsSelectorActivity selector = selectorWithInbox();
        ListView list = (ListView) selector.findViewById(R.id.list);
        // Tapping the first row opens the detail screen in select mode.
        list.performItemClick(null, 0, 0);
        Intent pick = shadowOf(selector).getNextStartedActivity();
        assertEquals(SmsDetailAdapter.SELECT_MODE, pick.getIntExtra("mode", 0));
        SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class, pick).setup().get();
        ListView details = (ListView) detail.findViewById(R.id.list);
        // LocalDate's toString gives yyyy-MM-dd, so the expected date text is that form followed
        // by " 15:30" in 24-hour time.
        assertEquals(YESTERDAY + " 15:30", text(details.getAdapter().getView(1, null, details), R.id.detail_date));
        details.performItemClick(null, 1, 0);
        details.performItemClick(null, 2, 0);
        detail.findViewById(R.id.importBtn).performClick();
        assertEquals(SmsDetailAdapter.SELECT_MODE, shadowOf(detail).getResultCode());
        // The detail screen's result is handed back to the selector by hand, since the two
        // activities were built separately.
        shadowOf(selector).receiveResult(pick, SmsDetailAdapter.SELECT_MODE, shadowOf(detail).getResultIntent());
        // Picking the two messages at positions 1 and 2 shows a count of 2 and enables import.
        assertEquals("2", text(selector, R.id.sms_number));
        assertTrue(selector.findViewById(R.id.importBtn).isEnabled());

        selector.findViewById(R.id.sms_status).performClick();
        Intent confirm = shadowOf(selector).getNextStartedActivity();
        assertEquals(SmsDetailAdapter.CONFIRM_MODE, confirm.getIntExtra("mode", 0));
        SmsDetailActivity check = Robolectric.buildActivity(SmsDetailActivity.class, confirm).setup().get();
        ListView checked = (ListView) check.findViewById(R.id.list);
        // Removing one picked message through its confirm dialog leaves two list entries and sets
        // the selector's count to 1.
        checked.getAdapter().getView(2, null, checked).findViewById(R.id.right_rl).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_button_sure).performClick();
        assertEquals(2, checked.getAdapter().getCount());
        check.findViewById(R.id.back).performClick();
        shadowOf(selector).receiveResult(confirm, SmsDetailAdapter.CONFIRM_MODE, shadowOf(check).getResultIntent());
        assertEquals("1", text(selector, R.id.sms_number));

        selector.findViewById(R.id.importBtn).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The import runs under a progress dialog. Its completion shows one accepted item, which
        // the server holds too.
        waitFor(() -> progress.findViewById(R.id.complete).isShown());
        assertEquals("1", ((TextView) progress.findViewById(R.id.count2)).getText().toString());
        assertEquals(1, itemsOnServer());
        progress.findViewById(R.id.btn_complete).performClick();
        // Completing the import hides the selected count.
        assertEquals(View.GONE, selector.findViewById(R.id.sms_number).getVisibility());
    }

    @Test
    public void confirmListImportsEachMessageUnderProgress() throws Exception {
        userId();
        SmsSelectorActivity selector = selectorWithInbox();
        // The confirm list is built straight from the first row's messages, the flight and the
        // chat, without going through select mode.
        ArrayList<com.lorvenia.tripschedule.model.SmsDetail> contents =
                ((SmsAdapter) ((ListView) selector.findViewById(R.id.list)).getAdapter()).getSmsLists().get(0).contents;
        Intent confirm = new Intent(selector, SmsDetailActivity.class).putParcelableArrayListExtra("sms_details", contents)
                .putExtra("mode", SmsDetailAdapter.CONFIRM_MODE);
        SmsDetailActivity check = Robolectric.buildActivity(SmsDetailActivity.class, confirm).setup().get();
        // The button reads "开始导入" before the import and "返回" after it.
        assertEquals("开始导入", text(check, R.id.importBtn));
        check.manualImport(null);
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> progress.findViewById(R.id.complete).isShown());
        assertEquals("1", ((TextView) progress.findViewById(R.id.count2)).getText().toString());
        assertEquals("返回", text(check, R.id.importBtn));
    }

    @Test
    public void typeFilterMovesTheChosenTypeFirstAndNoFilterRestores() {
        SmsSelectorActivity selector = selectorWithInbox();
        SmsAdapter adapter = (SmsAdapter) ((ListView) selector.findViewById(R.id.list)).getAdapter();
        SmsInfo first = adapter.getSmsLists().get(0), second = adapter.getSmsLists().get(1);
        // The type is set directly so that one row matches the filter chosen below.
        second.type = 2;
        selector.findViewById(R.id.actionbar_selector).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView types = (ListView) popup.getContentView().findViewById(R.id.type_list);
        // Choosing the item at position 1 moves the row whose type is 2 to the front.
        types.performItemClick(null, 1, 1);
        popup.getContentView().findViewById(R.id.sure).performClick();
        assertEquals(List.of(second, first), adapter.getSmsLists());
        // Position 5 removes the filter and restores the original order.
        types.performItemClick(null, 5, 5);
        popup.getContentView().findViewById(R.id.sure).performClick();
        assertEquals(List.of(first, second), adapter.getSmsLists());
    }

    @Test
    public void typeAdapterLastItemExcludesTheOthers() {
        TypeAdapter adapter = new TypeAdapter(Robolectric.setupActivity(Activity.class));
        ArrayList<TypeInfo> infos = new ArrayList<TypeInfo>();
        for (String name : new String[] {"机票", "酒店", "景点", "不筛选"}) {
            infos.add(new TypeInfo(name));
        }
        // The last item starts out selected.
        infos.get(3).selected = true;
        adapter.setInfos(infos);
        adapter.onItemClick(null, null, 0, 0);
        adapter.onItemClick(null, null, 2, 2);
        // Clicks at positions 0 and 2 give [1, 3], one more than each position, and clear the last
        // item.
        assertEquals(List.of(1, 3), adapter.getSelectedArray());
        assertFalse(infos.get(3).selected);
        adapter.onItemClick(null, null, 3, 3);
        // Clicking the last item gives [0] and clears the others, position 0 included.
        assertEquals(List.of(0), adapter.getSelectedArray());
        assertFalse(infos.get(0).selected);
    }
}
