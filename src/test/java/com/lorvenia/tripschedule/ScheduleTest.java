/*
 * Drives the main schedule list and the detail screens under Robolectric. startWith boots
 * MainActivity, waits for a user id, posts message texts to the backend with scanmessage and
 * reloads the list, so each test starts with one card per text. The fields controller, main and
 * list hold that run for the helpers. Other tests cover selection mode via long press and the
 * popup menu, delete success and failure, empty and network-error states, detail screens built
 * from JSON models, and the time helpers in DateUtils.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.lorvenia.tripschedule.model.Model;
import com.lorvenia.tripschedule.util.DateUtils;
import com.lorvenia.tripschedule.util.PojoParser;
import com.lorvenia.tripschedule.util.ProfileConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScheduleTest extends AppTest {

    /**
     * Sample messages of three kinds whose times fall on 2027-02-01 and 2027-02-02. The cards test
     * feeds them out of order to check sorting and date headers.
     */
    static final String PLANE = "航班号 MU5137 出发城市 北京 到达城市 上海 2027-02-01 08:00 起飞 2027-02-01 10:15 到达";
    static final String HOTEL = "酒店 外滩饭店 地址 中山东一路2号 入住 2027-02-01 14:00 离店 2027-02-03 12:00";
    static final String TRAIN = "火车 车次 G7360 座位 二等座 出发站 杭州东 2027-02-02 09:00 发车 2027-02-02 13:00 到达";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    /** Starts the app, imports the texts for its user through TripServer, and reloads on resume. */
    private void startWith(String... texts) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = (ListView) main.findViewById(R.id.list);
        final ProfileConstant profile = ProfileConstant.getInstance(main);
        // The texts must be posted under the user's id, so the wait covers both the id being
        // assigned and the first load finishing.
        waitFor(() -> profile.hasUserId() && !main.findViewById(R.id.status_loading).isShown());
        for (String text : texts) {
            call("scanmessage", "user_id", profile.getUserId(), "content", text);
        }
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(ScheduleFragment.ACTION_NEED_REFRESH));
        // The refresh broadcast is delivered by idling the main looper; the pause and resume that
        // follow are when the list is expected to reload.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        // One card per text; with no texts this waits for an empty adapter.
        waitFor(() -> list.getAdapter().getCount() == texts.length);
    }

    private View row(int position) {
        // A fresh row each time, so it reflects the adapter's current state, such as selection
        // mode, rather than a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    private static Model model(String json) {
        // Wraps one JSON object in the {"return":[...]} shape parseModels reads and returns the
        // single model.
        return PojoParser.parseModels("{\"return\":[" + json + "]}").get(0);
    }

    private static String latestDialogMessage() {
        // Lets a pending dialog show before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * The input order TRAIN, HOTEL, PLANE comes out as plane (02-01 08:00), hotel (02-01 14:00),
     * train (02-02 09:00). The hotel shares the plane's date, so it has no header and a plain
     * middle line. The train starts a new date, with a header and a bulleted line. 2027-02-01 is a
     * Monday.
     */
    @Test
    public void cardsShowTheirFieldsWithADateHeaderWhereTheDateChanges() throws Exception {
        startWith(TRAIN, HOTEL, PLANE);
        View plane = row(0), hotel = row(1), train = row(2);
        assertEquals("2027-02-01", text(plane, R.id.title_date));
        assertEquals(main.getString(R.string.monday), text(plane, R.id.title_week));
        assertEquals(R.drawable.ic_time_line_header, shadowOf(((android.widget.ImageView) plane.findViewById(R.id.title_time_line)).getDrawable()).getCreatedFromResId());
        assertEquals("08:00", text(plane, R.id.off_time));
        assertEquals("10:15", text(plane, R.id.land_time));
        assertEquals("北京", text(plane, R.id.from_city));
        assertEquals("上海", text(plane, R.id.to_city));
        assertEquals(View.GONE, hotel.findViewById(R.id.title_date).getVisibility());
        assertEquals(R.drawable.ic_time_line_middle, shadowOf(((android.widget.ImageView) hotel.findViewById(R.id.title_time_line)).getDrawable()).getCreatedFromResId());
        assertEquals("入住时间 14:00", text(hotel, R.id.date));
        assertEquals("2027-02-02", text(train, R.id.title_date));
        assertEquals(R.drawable.ic_time_line_middle_with_bullet, shadowOf(((android.widget.ImageView) train.findViewById(R.id.title_time_line)).getDrawable()).getCreatedFromResId());
        assertEquals("09:00", text(train, R.id.leave_time));
        assertEquals("G7360次列车 二等座", text(train, R.id.train_number));
    }

    /**
     * Both empty-state actions are tried before the network failure. After the retry the user
     * still has no cards, so the empty view returns.
     */
    @Test
    public void emptyStateOffersBothImportsAndNetworkErrorRetriesWhenTapped() throws Exception {
        startWith();
        waitFor(() -> main.findViewById(R.id.status_empty).isShown());
        main.findViewById(R.id.status_empty_auto_import).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.from_message).isShown());
        main.findViewById(R.id.status_empty_manual_create).performClick();
        assertEquals(ManualImportActivity.class.getName(), nextStarted(main));

        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            // Unlike ACTION_NEED_REFRESH in startWith, this broadcast is expected to reload
            // without a pause and resume.
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(ScheduleFragment.ACTION_NEED_REFRESH_NOW));
            waitFor(() -> main.findViewById(R.id.status_network_error).isShown());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        main.findViewById(R.id.status_network_error).performClick();
        waitFor(() -> main.findViewById(R.id.status_empty).isShown());

        // Closed, the screen takes no more refreshes.
        View loading = main.findViewById(R.id.status_loading);
        // The full pause, stop, destroy sequence runs before the synchronous broadcast; a loading
        // view still GONE shows it was ignored.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(ScheduleFragment.ACTION_NEED_REFRESH_NOW));
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * The card's intent carries its date as "date"; the detail's check button must show the whole
     * original message text in a dialog, again after rotation.
     */
    @Test
    public void tappingACardOpensItsDetailWhoseCheckShowsTheSourceText() throws Exception {
        startWith(PLANE);
        row(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaneDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2027-02-01", intent.getStringExtra("date"));
        ActivityController<PlaneDetailActivity> details = Robolectric.buildActivity(PlaneDetailActivity.class, intent).setup();
        PlaneDetailActivity detail = details.get();
        assertEquals("08:00", text(detail, R.id.plane_detail_take_off_time));
        assertTrue(detail.findViewById(R.id.recommend_food).isShown());
        clickUnderLoading(detail, R.id.plane_detail_check_plane_ticket);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(PLANE, latestDialogMessage());
        assertFalse(loadingShown(detail));
        details.recreate(); // turned: the source comes back with its text
        assertEquals(PLANE, latestDialogMessage());

        clickAndLeave(details, R.id.plane_detail_check_plane_ticket); // its answer finds no screen
    }

    /**
     * Detail screens are built straight from JSON models, with no server. The hotel dials only the
     * part of its phone before 转 and maps its coordinates. The sight with zero coordinates still
     * gets one marker, but the map centres on latitude 39.915 and the phone row is gone. The
     * train's food link passes to_city as the "city" extra.
     */
    @Test
    public void detailsWithoutSourceOrWithAPhoneOrAPositionUseThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelDetailActivity.class)
                .putExtra("data", model("{\"type\":\"2\",\"hotel_name\":\"外滩酒店\",\"phone\":\"021-1234转8\","
                        + "\"lat\":\"31.2\",\"lon\":\"121.4\",\"latest_time\":\"2027-02-01 14:00:00\"}"));
        HotelDetailActivity hotel = Robolectric.buildActivity(HotelDetailActivity.class, intent).setup().get();
        BaiduMap map = ((MapView) hotel.findViewById(R.id.hotel_detail_map)).getMap();
        assertEquals(1, map.overlays.size());
        assertEquals(31.2, ((MarkerOptions) map.overlays.get(0)).position.latitude, 0);
        assertEquals(121.4, map.status.target.longitude, 0);
        hotel.findViewById(R.id.hotel_detail_phone).performClick();
        Intent dial = shadowOf(hotel).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-1234", dial.getDataString());
        hotel.findViewById(R.id.hotel_detail_check_book_detail).performClick();
        assertEquals(hotel.getString(R.string.detail_no_source), latestDialogMessage());

        intent = new Intent(RuntimeEnvironment.getApplication(), SightDetailActivity.class)
                .putExtra("data", model("{\"type\":\"3\",\"sight_name\":\"外滩\",\"lat\":\"0\",\"lon\":\"0\"}"));
        SightDetailActivity sight = Robolectric.buildActivity(SightDetailActivity.class, intent).setup().get();
        map = ((MapView) sight.findViewById(R.id.sight_detail_map)).getMap();
        assertEquals(1, map.overlays.size());
        assertEquals(39.915, map.status.target.latitude, 0);
        assertEquals(View.GONE, sight.findViewById(R.id.sight_detail_phone).getVisibility());

        intent = new Intent(RuntimeEnvironment.getApplication(), TrainDetailActivity.class)
                .putExtra("data", model("{\"type\":\"4\",\"to_city\":\"上海\"}"));
        TrainDetailActivity train = Robolectric.buildActivity(TrainDetailActivity.class, intent).setup().get();
        assertTrue(train.findViewById(R.id.recommend_food).isShown());
        train.findViewById(R.id.recommend_food).performClick();
        assertEquals("上海", shadowOf(train).getNextStartedActivity().getStringExtra("city"));
    }

    private PopupWindow longPress(int position) {
        // The long click must be consumed; the popup it opens is the selection menu with the
        // delete and cancel icons.
        assertTrue(row(position).performLongClick());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The long press only enters selection mode, since the hotel is the card left after rows 0 and
     * 2 are clicked and deleted. The server query confirms the delete went through. Deleting with
     * nothing ticked must leave the one card in place.
     */
    @Test
    public void deletingTickedCardsKeepsTheRest() throws Exception {
        startWith(PLANE, HOTEL, TRAIN);
        PopupWindow menu = longPress(0);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.delete_btn).getVisibility());
        row(0).performClick();
        row(2).performClick();
        menu.getContentView().findViewById(R.id.delete_icon).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
        assertEquals("入住时间 14:00", text(row(0), R.id.date));
        assertEquals(1, PojoParser.parseModels(call("query", "user_id", ProfileConstant.getInstance(main).getUserId())).size());

        longPress(0).getContentView().findViewById(R.id.delete_icon).performClick(); // nothing ticked
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    /**
     * Both the cancel icon and the back key, which onKeyDown must consume, end selection mode and
     * close the menu. Neither deletes anything or shows a toast.
     */
    @Test
    public void cancelOrBackLeavesSelectionWithoutDeleting() throws Exception {
        startWith(PLANE, HOTEL);
        PopupWindow menu = longPress(0);
        row(0).performClick();
        menu.getContentView().findViewById(R.id.cancel_icon).performClick();
        assertEquals(View.GONE, row(0).findViewById(R.id.delete_btn).getVisibility());
        menu = longPress(1);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(menu.isShowing());
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The delete runs while the proxy port is broken, so a failure toast is expected and the list
     * then shows the network-error view. A tap after the port is restored brings back both cards,
     * since nothing was removed on the server.
     */
    @Test
    public void aFailedDeleteSaysSoAndReloads() throws Exception {
        startWith(PLANE, HOTEL);
        PopupWindow menu = longPress(0);
        row(0).performClick();
        row(1).performClick();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            menu.getContentView().findViewById(R.id.delete_icon).performClick();
            waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        waitFor(() -> main.findViewById(R.id.status_network_error).isShown());
        main.findViewById(R.id.status_network_error).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void startAndEndTimesFollowEachType() {
        // Each row holds a model's JSON followed by the expected start time, end date and end
        // time. A hotel with a date-only checkout gives end time "00:00", and one with no checkout
        // gives empty strings for both. A sight's play_time serves as both start and end.
        String[][] cases = {
            {"{\"type\":\"1\",\"take_off_time\":\"2027-02-01 08:00:00\",\"land_time\":\"2027-02-01 10:15:00\"}", "08:00", "2027-02-01", "10:15"},
            {"{\"type\":\"2\",\"latest_time\":\"2027-02-01 14:00:00\",\"checkout_time\":\"2027-02-03\"}", "14:00", "2027-02-03", "00:00"},
            {"{\"type\":\"3\",\"play_time\":\"2027-02-04 09:30:00\"}", "09:30", "2027-02-04", "09:30"},
            {"{\"type\":\"4\",\"go_off_time\":\"2027-02-02 09:00:00\",\"arrival_time\":\"2027-02-02 13:00:00\"}", "09:00", "2027-02-02", "13:00"},
            {"{\"type\":\"5\",\"getTime\":\"2027-02-05 10:00:00\",\"returnTime\":\"2027-02-06 18:00:00\"}", "10:00", "2027-02-06", "18:00"},
            {"{\"type\":\"2\",\"latest_time\":\"2027-02-01 14:00:00\"}", "14:00", "", ""}};
        for (String[] c : cases) {
            Model m = model(c[0]);
            assertEquals(c[1], DateUtils.getStartTime(m));
            assertEquals(c[2], DateUtils.getEndDate(m));
            assertEquals(c[3], DateUtils.getEndTime(m));
        }
    }
}
