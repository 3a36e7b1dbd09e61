/*
 * Drives the account screens under Robolectric: registering, logging in and logging out. They are
 * reached from the main screen's user button, the menu key and the user panels, and each is backed
 * by the test server inherited from AppTest. Checks read back the latest toast, the stored
 * ProfileConstant values, local broadcasts and the server's recorded requests. Server answers
 * arrive asynchronously, so the tests wait with waitFor before asserting on anything an answer
 * changes.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lorvenia.tripschedule.util.ProfileConstant;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {

    /**
     * Fills an EditText on the activity in place of the user typing into it.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Robolectric's shadow records the popup windows shown in the application, and this returns
     * the most recent one.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Registers through TripServer's own API, as another phone would. */
    private static void signin(String name, String password) throws Exception {
        // The user id is "owner-" plus the name, which is the value the login test expects back
        // from getUserId.
        call("signin", "user_id", "owner-" + name, "username", name, "password", password);
    }

    private static MainActivity loggedInMain(String name) {
        // The login state and name are written after setup, so only what runs later sees them.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ProfileConstant.getInstance(main).setLoginState(true);
        ProfileConstant.getInstance(main).setUserName(name);
        return main;
    }

    @Test
    public void userButtonLeadsToRegisterWhichSignsInAndCloses() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The user button opens a popup whose register entry must start RegisterActivity.
        main.findViewById(R.id.btn_user).performClick();
        latestPopup().getContentView().findViewById(R.id.user_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(main));

        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.email, "ann@mail.example");
        type(register, R.id.password, "secret");
        type(register, R.id.repeat_password, "secret");
        register.findViewById(R.id.register).performClick();
        // Registration answers asynchronously, and success ends with the activity finishing.
        waitFor(register::isFinishing);
        ProfileConstant profile = ProfileConstant.getInstance(register);
        assertEquals(register.getString(R.string.ack_register_success), ShadowToast.getTextOfLatestToast());
        // The success path both logs in and stores the email as the user name.
        assertTrue(profile.isLogin());
        assertEquals("ann@mail.example", profile.getUserName());
        assertTrue(server.requests.contains("POST http://api.travel.example/signin")); // no password in the URL

        // A second registration with the same email is refused by the server. The refusal text is
        // shown as a toast and the screen stays open.
        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        type(again, R.id.email, "ann@mail.example");
        type(again, R.id.password, "other");
        type(again, R.id.repeat_password, "other");
        again.findViewById(R.id.register).performClick();
        waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());

        // Built through a controller so that clickAndLeave can drive the activity's lifecycle
        // after the click.
        ActivityController<RegisterActivity> left = Robolectric.buildActivity(RegisterActivity.class).setup();
        type(left.get(), R.id.email, "bea@mail.example");
        type(left.get(), R.id.password, "secret");
        type(left.get(), R.id.repeat_password, "secret");
        clickAndLeave(left, R.id.register); // its answer finds no screen
    }

    @Test
    public void registerChecksEachInputInTurn() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        // Each row fills just enough fields to pass the checks before it. The five toasts
        // therefore come in the order the screen checks: email, address form, password, repeat,
        // then match.
        String[][] cases = {
            {"", "", "", register.getString(R.string.warn_please_enter_register_email)},
            {"not-an-address", "", "", register.getString(R.string.invalidate_email_address)},
            {"bo@mail.example", "", "", register.getString(R.string.warn_please_enter_password)},
            {"bo@mail.example", "a", "", register.getString(R.string.warn_please_enter_password_again)},
            {"bo@mail.example", "a", "b", register.getString(R.string.warn_password_not_same)}};
        for (String[] c : cases) {
            type(register, R.id.email, c[0]);
            type(register, R.id.password, c[1]);
            type(register, R.id.repeat_password, c[2]);
            register.findViewById(R.id.register).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No row passes every check, so no registration happens and the profile stays logged out.
        assertFalse(ProfileConstant.getInstance(register).isLogin());
    }

    @Test
    public void loginStoresTheAccountAndAsksForARefresh() throws Exception {
        // Registers through the API first so the login below has an account to match.
        signin("cy@mail.example", "pw1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_user).performClick();
        latestPopup().getContentView().findViewById(R.id.user_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));

        final List<String> broadcasts = new ArrayList<String>();
        // Registered before the login so the refresh broadcast sent on success is captured.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(ScheduleFragment.ACTION_NEED_REFRESH));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.email, "cy@mail.example");
        type(login, R.id.password, "pw1");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        ProfileConstant profile = ProfileConstant.getInstance(login);
        assertTrue(profile.isLogin());
        assertEquals("cy@mail.example", profile.getUserName());
        // The user id comes from the server account that signin created, not from the typed email.
        assertEquals("owner-cy@mail.example", profile.getUserId());
        // Comparing the whole list proves that exactly one NEED_REFRESH was sent.
        assertEquals(List.of(ScheduleFragment.ACTION_NEED_REFRESH), broadcasts);
        assertTrue(server.requests.contains("POST http://api.travel.example/login")); // no password in the URL
    }

    @Test
    public void loginChecksItsInputsAndRefusesAWrongPassword() throws Exception {
        signin("di@mail.example", "right");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Empty fields are checked locally, name before password, and their toasts appear at once
        // without waiting.
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.warn_please_enter_user_name), ShadowToast.getTextOfLatestToast());
        type(login, R.id.email, "di@mail.example");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.warn_please_enter_password), ShadowToast.getTextOfLatestToast());
        type(login, R.id.password, "wrong");
        clickUnderLoading(login, R.id.login);
        waitFor(() -> login.getString(R.string.warn_login_failure).equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses the password, the screen stays open, the loading dialog is gone
        // and no login is stored.
        assertFalse(login.isFinishing());
        assertFalse(loadingShown(login));
        assertFalse(ProfileConstant.getInstance(login).isLogin());
    }

    @Test
    public void menuKeyShowsTheUserPopupWhoseLogOutEntryLogsOut() throws Exception {
        MainActivity main = loggedInMain("ed@mail.example");
        // MainActivity gives the key to the schedule fragment. A true result means the key was
        // consumed, and the user popup must now be showing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // With a user logged in, tapping the name entry still starts LoginActivity.
        popup.getContentView().findViewById(R.id.user_name).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));

        main.findViewById(R.id.btn_user).performClick();
        // Logging out waits for the server. On success the login flag clears, a toast confirms it
        // and the popup closes.
        latestPopup().getContentView().findViewById(R.id.user_out).performClick();
        waitFor(() -> !ProfileConstant.getInstance(main).isLogin());
        assertEquals(main.getString(R.string.hint_logout_success), ShadowToast.getTextOfLatestToast());
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void userPanelOpensRegisterLoginAndFeedback() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DialogFragment panel = new UserPanelDialogFragment();
        panel.show(main.getSupportFragmentManager(), UserPanelDialogFragment.FRAGMENT_TAG);
        // Idling the main looper runs the pending show transaction, so panel.getView() exists
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View view = panel.getView();
        view.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(main));
        view.findViewById(R.id.login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        view.findViewById(R.id.feedback).performClick();
        // The feedback entry is checked through the first log line under the FeedbackAgent tag.
        assertEquals("feedback started", ShadowLog.getLogsForTag("FeedbackAgent").get(0).msg);
    }

    @Test
    public void loggedInPanelShowsTheUserIdAndLogsOut() {
        // Taken from AppTest's user id before logging in, to compare with the panel's user_id
        // text.
        String userId = userId();
        MainActivity main = loggedInMain("fay@mail.example");
        DialogFragment panel = new UserPanelLoginDialogFragment();
        panel.show(main.getSupportFragmentManager(), UserPanelLoginDialogFragment.FRAGMENT_TAG);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(userId, text(panel.getView(), R.id.user_id));
        panel.getView().findViewById(R.id.logout).performClick();
        waitFor(() -> !ProfileConstant.getInstance(main).isLogin());
        assertEquals(main.getString(R.string.hint_logout_success), ShadowToast.getTextOfLatestToast());
        // On a successful logout the panel removes itself from the activity.
        assertFalse(panel.isAdded());

        // Closed before the server answers: the answer still logs out.
        ProfileConstant.getInstance(main).setLoginState(true);
        // A second panel is shown with the login flag set back on, so a logout is needed again.
        DialogFragment closed = new UserPanelLoginDialogFragment();
        closed.show(main.getSupportFragmentManager(), UserPanelLoginDialogFragment.FRAGMENT_TAG);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The click, the dismissal and the looper idle all run while this thread holds the server
        // object's monitor. Only after that does the wait for the logout begin.
        synchronized (server) {
            closed.getView().findViewById(R.id.logout).performClick();
            closed.dismiss();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Passing here shows that the logout still reaches the profile after the panel is gone.
        waitFor(() -> !ProfileConstant.getInstance(main).isLogin());
    }
}
