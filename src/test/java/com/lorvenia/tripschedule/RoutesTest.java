/*
 * Drives the route screens under Robolectric against the TripServer backend, reached through
 * AppTest's call helper. The tests cover listing routes with their photos and deleting ticked
 * ones, the empty and network-error states, and creating a route with field checks, date pickers
 * and a built-in or gallery photo. They also open a route to see the items inside its dates.
 * Routes are seeded by server calls before a screen starts, photo choices are read back from
 * ProfileConstant, and what a screen did is checked by querying the server afterwards.
 */
package com.lorvenia.tripschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorvenia.tripschedule.model.Route;
import com.lorvenia.tripschedule.util.PojoParser;
import com.lorvenia.tripschedule.util.ProfileConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Gallery;

public class RoutesTest extends AppTest {

    private static ProfileConstant profile() {
        return ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Creates the route for the current user through the addroute call and returns the route_id
     * from its JSON answer, so a test can later match it against screen extras or ProfileConstant
     * entries.
     */
    private static String addRoute(String name, String start, String end) throws Exception {
        return new org.json.JSONObject(call("addroute", "user_id", userId(), "route_name", name,
                "start_time", start, "end_time", end)).getString("route_id");
    }

    /**
     * Reads the user's routes straight from the server, independent of any screen, so deletes and
     * creates can be confirmed.
     */
    private static List<Route> routesOnServer() throws Exception {
        return PojoParser.parseRoutes(call("queryroute", "user_id", userId()));
    }

    private static ListView routeList(Activity activity, int count) {
        final ListView list = (ListView) activity.findViewById(R.id.manage_schedule_content);
        // Waits for both the row count and the loading view to clear, so rows read afterwards come
        // from the finished load.
        waitFor(() -> list.getAdapter().getCount() == count && !activity.findViewById(R.id.status_loading).isShown());
        return list;
    }

    /** A route row, laid out so that its photo view picks what it shows. */
    private static View row(ListView list, int position) {
        // A null convertView gives a fresh, detached row; it is measured at an exact width of 320
        // with unconstrained height, so it takes its natural height before layout.
        View row = list.getAdapter().getView(position, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 320, row.getMeasuredHeight());
        return row;
    }

    private static int photoOf(View row) {
        // Reads back the resource id the shown drawable was made from, so built-in photos can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.manage_schedule_photo)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The routes are added after MainActivity has launched the manage screen, and a separate
     * ManageScheduleActivity is then built so that its load sees both. Only the second route gets
     * a stored photo; the first shows photo1.
     */
    @Test
    public void manageListsRoutesWithTheirPhotosAndDeletesTheTickedOnes() throws Exception {
        userId();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.manageSchedule(null);
        assertEquals(ManageScheduleActivity.class.getName(), nextStarted(main));
        String kept = addRoute("上海", "2027-04-01", "2027-04-03");
        String gone = addRoute("杭州", "2027-05-01", "2027-05-02");
        profile().setRoutePhoto(gone, R.drawable.photo3);

        ActivityController<ManageScheduleActivity> controller = Robolectric.buildActivity(ManageScheduleActivity.class).setup();
        ManageScheduleActivity manage = controller.get();
        ListView list = routeList(manage, 2);
        View first = row(list, 0), second = row(list, 1);
        assertEquals("上海", text(first, R.id.manage_schedule_route_name));
        assertEquals("至2027-04-03", text(first, R.id.manage_schedule_route_end_date));
        assertEquals(R.drawable.photo1, photoOf(first));
        assertEquals(R.drawable.photo3, photoOf(second));

        second.findViewById(R.id.manage_schedule_check_layout).performClick();
        manage.findViewById(R.id.delete_schedule).performClick();
        // The row disappears at once, without waiting, while the stored photo entry for the
        // deleted route is cleared later, hence the wait that follows.
        assertEquals(1, list.getAdapter().getCount());
        waitFor(() -> !profile().hasRoutePhoto(gone));
        assertEquals(kept, routesOnServer().get(0).getRoute_id());
        assertEquals(1, routesOnServer().size());

        // Closed, the screen takes no more refreshes.
        View loading = manage.findViewById(R.id.status_loading);
        controller.destroy();
        // The synchronous send delivers the broadcast before the next line, so a loading view
        // still GONE shows the destroyed screen ignored it.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(ManageScheduleFragment.ACTION_MANAGE_SCHEDULE_REFRESH));
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * With the proxy port set to 1, the first load is expected to end on the network-error view; a
     * tap retries once the port is back, and the user has no routes, so the empty view and its
     * create button follow.
     */
    @Test
    public void manageShowsEmptyAndRetriesAfterANetworkError() throws Exception {
        userId();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        ManageScheduleActivity manage;
        try {
            manage = Robolectric.setupActivity(ManageScheduleActivity.class);
            waitFor(() -> manage.findViewById(R.id.status_network_error).isShown());
        } finally {
            // Restored in finally so a failed wait doesn't leave later requests and tests on the
            // broken port.
            System.setProperty("http.proxyPort", port);
        }
        manage.findViewById(R.id.status_network_error).performClick();
        waitFor(() -> manage.findViewById(R.id.status_empty).isShown());
        manage.findViewById(R.id.create_schedule).performClick();
        assertEquals(CreateScheduleActivity.class.getName(), nextStarted(manage));
    }

    private static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        // Idling lets the click's dialog be shown before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months here are zero-based: month 5 comes out as "2027-06-01" in the field, as the tests
        // below check.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's date reach the field before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each press of create with a missing field shows that field's warning, in the order name,
     * start date, end date. The chosen built-in photo is expected to end up stored in
     * ProfileConstant under the new route's id.
     */
    @Test
    public void createChecksItsFieldsTakesPickedDatesAndKeepsTheBuiltInPhoto() throws Exception {
        userId();
        ActivityController<CreateScheduleActivity> controller = Robolectric.buildActivity(CreateScheduleActivity.class).setup();
        CreateScheduleActivity create = controller.get();
        create.findViewById(R.id.create_schedule).performClick();
        assertEquals(create.getString(R.string.warn_please_enter_schedule_name), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.schedule_name)).setText("北京");
        create.findViewById(R.id.create_schedule).performClick();
        assertEquals(create.getString(R.string.warn_please_pick_schedule_start_date), ShadowToast.getTextOfLatestToast());
        pickDate(create, R.id.schedule_start_time, 2027, 5, 1);
        assertEquals("2027-06-01", text(create, R.id.schedule_start_time));
        create.findViewById(R.id.create_schedule).performClick();
        assertEquals(create.getString(R.string.warn_please_pick_schedule_end_date), ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.schedule_end_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the old activity is gone, so the test picks up the new instance and the
        // restored picker; the end field gets "2027-06-04" while the start date picked earlier
        // survives.
        controller.recreate(); // turned with the end date's picker up: the picker comes back for the end date
        create = controller.get();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, 5, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2027-06-04", text(create, R.id.schedule_end_time));
        assertEquals("2027-06-01", text(create, R.id.schedule_start_time));

        create.findViewById(R.id.set_schedule_photo).performClick();
        Intent setPhoto = shadowOf(create).getNextStartedActivity();
        SetPhotoActivity photos = Robolectric.buildActivity(SetPhotoActivity.class, setPhoto).setup().get();
        photos.findViewById(R.id.photo4).performClick();
        assertEquals(View.VISIBLE, photos.findViewById(R.id.check4).getVisibility());
        photos.findViewById(R.id.check4).performClick(); // the check mark keeps the photo chosen
        photos.findViewById(R.id.actionbar_complete).performClick();
        assertTrue(photos.isFinishing());
        // Hands SetPhotoActivity's result intent back to the create screen as if it had returned.
        shadowOf(create).receiveResult(setPhoto, Activity.RESULT_OK, shadowOf(photos).getResultIntent());

        create.findViewById(R.id.create_schedule).performClick();
        waitFor(create::isFinishing);
        Route route = routesOnServer().get(0);
        assertEquals("北京", route.getRoute_name());
        assertEquals("2027-06-04", route.getEnd_time());
        assertEquals(R.drawable.photo4, profile().getRoutePhoto(route.getRoute_id()));
    }

    /**
     * Native graphics let a real 40×30 PNG be encoded here and decoded later, which the positive
     * intrinsic width below depends on. The gallery provider is registered under the authority
     * "gallery", and the dates are typed in directly, bypassing the pickers.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createUploadsAGalleryPhotoWhichTheListThenShowsByUrl() throws Exception {
        userId();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trip.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CreateScheduleActivity create = Robolectric.setupActivity(CreateScheduleActivity.class);
        ((EditText) create.findViewById(R.id.schedule_name)).setText("苏州");
        ((EditText) create.findViewById(R.id.schedule_start_time)).setText("2027-07-01");
        ((EditText) create.findViewById(R.id.schedule_end_time)).setText("2027-07-02");
        create.findViewById(R.id.set_schedule_photo).performClick();
        Intent setPhoto = shadowOf(create).getNextStartedActivity();
        SetPhotoActivity photos = Robolectric.buildActivity(SetPhotoActivity.class, setPhoto).setup().get();
        photos.findViewById(R.id.pick_from_gallery).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivity();
        // The gallery pick is expected to target the external images content URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // A pick that no provider answers picks nothing.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        // The URI is the gallery authority followed by the file's absolute path, which the
        // registered provider is expected to resolve.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery" + image.getAbsolutePath())));
        photos.findViewById(R.id.actionbar_complete).performClick();
        shadowOf(create).receiveResult(setPhoto, Activity.RESULT_OK, shadowOf(photos).getResultIntent());

        create.findViewById(R.id.create_schedule).performClick();
        waitFor(() -> create.isFinishing());
        // The upload toast and the route's image URL, which ends in the route id, show the picked
        // image went to the server rather than to a built-in photo.
        assertEquals(create.getString(R.string.success_to_upload_photo), ShadowToast.getTextOfLatestToast());
        Route route = routesOnServer().get(0);
        assertEquals("http://api.travel.example/photo/" + route.getRoute_id(), route.getImage_url());

        ManageScheduleActivity manage = Robolectric.setupActivity(ManageScheduleActivity.class);
        final ListView list = routeList(manage, 1);
        // The list's own row: a detached one is never handed an image the loader already holds.
        waitFor(() -> list.getChildCount() == 1 && ((ImageView) list.getChildAt(0).findViewById(R.id.manage_schedule_photo))
                .getDrawable() != null);
        // The image is checked on the list's own child after the wait above, since that is the row
        // the loader fills.
        NetworkImageView photo = (NetworkImageView) list.getChildAt(0).findViewById(R.id.manage_schedule_photo);
        assertEquals(route.getImage_url(), photo.getImageURL());
        assertTrue(photo.getDrawable().getIntrinsicWidth() > 0);

        // Left before the server answers: the route is made, and its answer finds no screen.
        ActivityController<CreateScheduleActivity> left = Robolectric.buildActivity(CreateScheduleActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.schedule_name)).setText("无锡");
        ((EditText) left.get().findViewById(R.id.schedule_start_time)).setText("2027-07-03");
        ((EditText) left.get().findViewById(R.id.schedule_end_time)).setText("2027-07-04");
        // The server now holds the first route and the one made by the left screen.
        clickAndLeave(left, R.id.create_schedule);
        assertEquals(2, routesOnServer().size());
    }

    /**
     * Of the four messages, only the two dated 2027-08-01 and 2027-08-03 fall inside the route's
     * 08-01 to 08-03 span. Both ends are inclusive, while 07-31 and 08-04 are left out.
     */
    @Test
    public void openingARouteShowsTheItemsWithinItsDates() throws Exception {
        String id = addRoute("广州", "2027-08-01", "2027-08-03");
        for (String text : new String[] {"酒店 入住 2027-07-31 14:00", "酒店 入住 2027-08-01 14:00",
                "景点 门票 2027-08-03 09:00", "火车 车次 2027-08-04 08:00"}) {
            call("scanmessage", "user_id", userId(), "content", text);
        }
        ManageScheduleActivity manage = Robolectric.setupActivity(ManageScheduleActivity.class);
        // Tapping the only row opens SubScheduleActivity with the route id under
        // ScheduleFragment.KEY_ROUTE_ID; that intent is then used to build the sub screen.
        routeList(manage, 1).performItemClick(null, 0, 0);
        Intent open = shadowOf(manage).getNextStartedActivity();
        assertEquals(id, open.getStringExtra(ScheduleFragment.KEY_ROUTE_ID));
        SubScheduleActivity sub = Robolectric.buildActivity(SubScheduleActivity.class, open).setup().get();
        assertEquals("广州", text(sub, R.id.title));
        final ListView list = (ListView) sub.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("2027-08-01", text(list.getAdapter().getView(0, null, list), R.id.title_date));
        assertEquals("2027-08-03", text(list.getAdapter().getView(1, null, list), R.id.title_date));
        // With items present, the auto-import prompt of the empty state stays hidden.
        assertFalse(sub.findViewById(R.id.status_empty_auto_import).isShown());
    }
}
