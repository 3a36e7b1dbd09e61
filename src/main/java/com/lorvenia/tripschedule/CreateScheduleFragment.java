/*
 * Collects a route name, a start date, an end date and an optional photo choice, then creates the
 * route on the server and finishes the host activity. Taps on either date field open one shared
 * date dialog, whose flag picks which field it fills. The photo field starts SetPhotoActivity, and
 * its result sets mPhotoMode and mPhotoResult. The create button runs check, then postSchedule
 * sends an addroute request. On success the photo mode decides between storing a built-in photo id
 * locally, uploading a picture through postPicture, or doing nothing more, and each path ends by
 * broadcasting a refresh and finishing.
 */
package com.lorvenia.tripschedule;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.util.BitmapUtils;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.MultipartRequest;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class CreateScheduleFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the answer from SetPhotoActivity.
     */
    private static final int REQUEST_CODE_SET_PHOTO = 1;

    private EditText mScheduleName;
    private EditText mStartTime;
    private EditText mEndTime;
    private TextView mSetSchedulePhoto;
    private Button mCreateSchedule;

    /**
     * One dialog instance serves both date fields, so setFlag must be called before each show for
     * the picked date to land in the right field.
     */
    private DatePickerDialogFragment mDatePickerDialogFragment;

    /**
     * Stays PHOTO_MODE_DEFAULT until a photo is chosen; that value sends postSchedule down its
     * plain branch, which broadcasts a refresh and finishes with no photo step.
     */
    private int mPhotoMode = SetPhotoFragment.PHOTO_MODE_DEFAULT;
    /**
     * Bundle returned by SetPhotoActivity. It is read for photoId in local mode and for photoPath
     * in network mode, so it must be set whenever mPhotoMode holds one of those.
     */
    private Bundle mPhotoResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_schedule, container, false);

        mScheduleName = (EditText) v.findViewById(R.id.schedule_name);
        mStartTime = (EditText) v.findViewById(R.id.schedule_start_time);
        mEndTime = (EditText) v.findViewById(R.id.schedule_end_time);
        mSetSchedulePhoto = (TextView) v.findViewById(R.id.set_schedule_photo);
        mCreateSchedule = (Button) v.findViewById(R.id.create_schedule);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mStartTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mSetSchedulePhoto.setOnClickListener(this);
        mCreateSchedule.setOnClickListener(this);

        // Made here, once the views exist, and given this fragment as its target so that onDateSet
        // can write into mStartTime or mEndTime.
        mDatePickerDialogFragment = new DatePickerDialogFragment();
        mDatePickerDialogFragment.setTargetFragment(this, 0);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.set_schedule_photo) {
            MobclickAgent.onEvent(getActivity(), "create_schedule_set_photo");
            Intent intent = new Intent(getActivity(), SetPhotoActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SET_PHOTO);
        } else if (id == R.id.schedule_start_time) {
            mDatePickerDialogFragment.setFlag(DatePickerDialogFragment.FLAG_START_TIME);
            mDatePickerDialogFragment.show(getFragmentManager(), "datePicker");
        } else if (id == R.id.schedule_end_time) {
            mDatePickerDialogFragment.setFlag(DatePickerDialogFragment.FLAG_END_TIME);
            mDatePickerDialogFragment.show(getFragmentManager(), "datePicker");
        } else if (id == R.id.create_schedule) {
            // postSchedule runs only when check finds all three text fields filled; otherwise
            // check has already shown a toast.
            if (check()) {
                MobclickAgent.onEvent(getActivity(), "create_schedule_create");
                postSchedule();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SET_PHOTO &&
                resultCode == Activity.RESULT_OK) {
           // Only an OK result replaces the photo choice, so a cancelled SetPhotoActivity keeps
           // whatever mode was picked before.
           mPhotoResult = data.getBundleExtra("data");
           mPhotoMode = mPhotoResult.getInt("photoMode");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the time this screen is visible, for
        // the analytics page report.
        MobclickAgent.onPageStart("CreateScheduleFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CreateScheduleFragment");
    }

    /**
     * Checks the name, then the start date, then the end date, and stops at the first empty one,
     * so at most one toast appears. For example, an empty name together with an empty end date
     * reports only the name.
     */
    private boolean check() {
        boolean pass = false;

        if (TextUtils.isEmpty(mScheduleName.getText().toString())) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.warn_please_enter_schedule_name),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mStartTime.getText().toString())) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.warn_please_pick_schedule_start_date),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mEndTime.getText().toString())) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.warn_please_pick_schedule_end_date),
                    Toast.LENGTH_SHORT).show();
        } else {
            pass = true;
        }

        return pass;
    }

    private void postSchedule() {
        // Captured now so the error listener still has a context for its toast.
        final Context context = getActivity();
        // The loading dialog stays up until one of the listeners hides it.
        ViewUtils.showLoadingDialog(getFragmentManager());

        Params params = new Params(getActivity(), true);
        params.put("route_name", mScheduleName.getText().toString());
        params.put("start_time", mStartTime.getText().toString());
        params.put("end_time", mEndTime.getText().toString());

        // The three form values are put into params before generateUrl builds the addroute address
        // from them.
        String url = PojoHttp.generateUrl("addroute", params);
        JsonObjectRequest request = new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        MBLog.d("response: " + response.toString());
                        // A screen left before the answer has no activity to show it in.
                        if (!isAdded()) {
                            return;
                        }

                        // Any other retcode, including a missing one (optString reads it as an
                        // empty string), counts as failure: it shows a toast and leaves the screen
                        // open.
                        if (response.optString("retcode").equals(PojoHttp.RETURN_CODE_OK)) {
                            // Local mode stores the chosen photo id under the returned route_id,
                            // falling back to the literal default when the answer lacks one, then
                            // refreshes and finishes.
                            if (mPhotoMode == SetPhotoFragment.PHOTO_MODE_LOCAL) {
                                // remember the chosen built-in photo for this route
                                mProfileConstant.setRoutePhoto(response.optString("route_id", "9898"),
                                        mPhotoResult.getInt("photoId"));
                                // The refresh goes through LocalBroadcastManager, so only
                                // receivers registered in this app for this action hear it. It is
                                // sent before finish, while getActivity still returns the host.
                                Intent intent = new Intent("com.lorvenia.tripschedule.manageschedule.refresh");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                getActivity().finish();
                            } else if (mPhotoMode == SetPhotoFragment.PHOTO_MODE_NET) {
                                // upload the picture
                                postPicture(mPhotoResult.getString("photoPath"), response.optString("route_id", "9898"));
                            } else {
                                // Default mode has nothing to attach, so the route is done.
                                Intent intent = new Intent("com.lorvenia.tripschedule.manageschedule.refresh");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                getActivity().finish();
                            }
                        } else {
                            ViewUtils.showToast(getActivity(),
                                    getString(R.string.warn_failure_create_schedule));
                        }

                        // Runs after every branch of a response that arrives while the fragment is
                        // added, so the dialog shown in postSchedule is closed whether creation
                        // worked or not.
                        ViewUtils.hideLoadingDialog(getFragmentManager());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MBLog.e("Volley error: " + error.getMessage());
                        // Same guard as on the success path; when the fragment is detached, the
                        // dialog and toast are skipped.
                        if (!isAdded()) {
                            return;
                        }
                        ViewUtils.hideLoadingDialog(getFragmentManager());
                        ViewUtils.showToastNetworkError(context);
                    }
                });

        // Queued on the application-wide Volley queue; the listeners run later on the main thread,
        // after this method has returned.
        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }

    /**
     * Uploads the picture for a route that addroute has just created, as a multipart request
     * carrying its route id. Only these listeners broadcast the refresh and finish, so
     * network-mode creation ends here rather than in postSchedule.
     */
    private void postPicture(String photoPath, String routeId) {
        MBLog.d("in postPicture(). url: " + PojoHttp.API_UPLOAD_PICTURE);
        ViewUtils.showLoadingDialog(getFragmentManager());
        ViewUtils.showToast(getActivity(), getResources().getString(R.string.hint_start_to_upload_photo));

        // The file sent is the one that BitmapUtils.getSmallBitmapFile returns for photoPath.
        File photo = BitmapUtils.getSmallBitmapFile(getActivity(), photoPath);
        MultipartRequest request = new MultipartRequest(
                PojoHttp.API_UPLOAD_PICTURE,
                photo,
                routeId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MBLog.d("response: " + response);
                        // A detached fragment skips the toast, the broadcast and finish.
                        if (!isAdded()) {
                            return;
                        }

                        MBLog.d("Upload picture successfully");
                        ViewUtils.showToast(getActivity(), getString(R.string.success_to_upload_photo));

                        Intent intent = new Intent("com.lorvenia.tripschedule.manageschedule.refresh");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // The dialog is hidden before finish, while the fragment manager is still
                        // reachable.
                        ViewUtils.hideLoadingDialog(getFragmentManager());
                        getActivity().finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MBLog.e("Volley error: " + error.getMessage());
                        if (!isAdded()) {
                            return;
                        }
                        // On failure the route already exists on the server without its picture;
                        // the dialog closes and the screen stays open.
                        ViewUtils.hideLoadingDialog(getFragmentManager());
                        ViewUtils.showToastNetworkError(getActivity());
                    }
                });

        TripScheduleApplication.getApplication().addToRequestQuene(request);
    }

    /**
     * Static, so that a rotated screen can re-create it; it fills in the fields of its target
     * fragment, and keeps which one through a re-creation.
     */
    public static class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Which field onDateSet fills. It is kept across re-creation by onSaveInstanceState and
         * read back in onCreateDialog.
         */
        private int flag = FLAG_START_TIME;
        public static final int FLAG_START_TIME = 0;
        public static final int FLAG_END_TIME = 1;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fresh show has no saved state and keeps the flag that setFlag set.
            if (savedInstanceState != null) {
                flag = savedInstanceState.getInt("flag");
            }
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker always opens on today, not on a date already typed into the field.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("flag", flag);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            // Calendar months count from zero, the same as the picker's monthOfYear, so no shift
            // is needed; the MM pattern then prints month index 2 as 03.
            calendar.set(year, monthOfYear, dayOfMonth);

            // check and postSchedule pass this yyyy-MM-dd text on unchanged as start_time or
            // end_time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String formatedDate = format.format(calendar.getTime());
            // The target is the fragment set in onActivityCreated. Its private fields are reached
            // directly because this class is nested in it.
            CreateScheduleFragment target = (CreateScheduleFragment) getTargetFragment();
            // A flag with any other value writes nothing.
            if (flag == FLAG_START_TIME) {
                target.mStartTime.setText(formatedDate);
            } else if (flag == FLAG_END_TIME) {
                target.mEndTime.setText(formatedDate);
            }
        }
    }
}
