/*
 * Shows one train trip taken from a Model passed in the arguments under "data". onCreateView binds
 * the views, fills them and keeps the trip's source id and type. onActivityCreated then wires two
 * buttons, so it relies on those fields already being set. The ticket button either shows a local
 * message dialog or sends a Volley "querysource" request and shows its "return" text in a dialog.
 * The food button opens RecommendFoodActivity for the destination city, and onResume/onPause
 * bracket the page for analytics.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.Model;
import com.lorvenia.tripschedule.util.DateUtils;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class TrainDetailFragment extends BaseFragment {
    private TextView mFromCity;
    private TextView mToCity;
    private TextView mStation;
    private TextView mTrainNumber;
    private TextView mFieldSeatNumber;
    private TextView mSeatNumber;
    private TextView mGuestName;
    private TextView mGoOffTime;
    private TextView mCheckTrainTicket;
    private Button mRecommendFood;
    /**
     * Trip being shown; when it is null every view keeps its layout state and sourceId/sourceType
     * stay null.
     */
    private Model mData;

    /**
     * Copied from mData; the lookup request is sent only when both this and sourceType are
     * non-empty.
     */
    private String sourceId;
    private String sourceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_train_detail, container, false);

        mFromCity = (TextView) v.findViewById(R.id.train_detail_from_city);
        mToCity = (TextView) v.findViewById(R.id.train_detail_to_city);
        mStation = (TextView) v.findViewById(R.id.train_detail_station);
        mTrainNumber = (TextView) v.findViewById(R.id.train_detail_train_number);
        mFieldSeatNumber = (TextView) v.findViewById(R.id.train_detail_field_seat_number);
        mSeatNumber = (TextView) v.findViewById(R.id.train_detail_seat_number);
        mGuestName = (TextView) v.findViewById(R.id.train_detail_guest_name);
        mGoOffTime = (TextView) v.findViewById(R.id.train_detail_go_off_time);
        mCheckTrainTicket = (TextView) v.findViewById(R.id.train_detail_check_train_detail);
        mRecommendFood = (Button) v.findViewById(R.id.recommend_food);

        // getArguments() must return a bundle, so the fragment has to be created with arguments
        // even when "data" is absent.
        mData = (Model) getArguments().getSerializable("data");
        if (null != mData) {
            mFromCity.setText(mData.getFrom_city());
            mToCity.setText(mData.getTo_city());
            mStation.setText(mData.getFrom_trainstation());
            mTrainNumber.setText(mData.getTrain_number());
            String seat = mData.getSeat();
            // The seat label and value are only ever made visible here, so with an empty seat they
            // keep whatever visibility the layout gives them.
            if (!TextUtils.isEmpty(seat)) {
                mSeatNumber.setText(seat);
                mFieldSeatNumber.setVisibility(View.VISIBLE);
                mSeatNumber.setVisibility(View.VISIBLE);
            }
            mGuestName.setText(mData.getName());
            // Date and time are joined by one space, e.g. a date "D" and a time "T" show as "D T".
            mGoOffTime.setText(DateUtils.getStartDate(mData) + " " + DateUtils.getStartTime(mData));
            sourceId = mData.getSource_id();
            sourceType = mData.getSource_type();
            // Label and value are hidden or shown together, so a missing name leaves no empty row.
            if (TextUtils.isEmpty(mData.getName())) {
                mGuestName.setVisibility(View.GONE);
                v.findViewById(R.id.train_detail_field_guest_name).setVisibility(View.GONE);
            } else {
                mGuestName.setVisibility(View.VISIBLE);
                v.findViewById(R.id.train_detail_field_guest_name).setVisibility(View.VISIBLE);
            }

            // With no destination city the button is hidden; otherwise the city is inserted into
            // its text.
            if (TextUtils.isEmpty(mData.getTo_city())) {
                mRecommendFood.setVisibility(View.GONE);
            } else {
                mRecommendFood.setText("去" + mData.getTo_city() + "逛逛吧");
                mRecommendFood.setVisibility(View.VISIBLE);
            }
        }

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreateView; it reads mCheckTrainTicket and the source fields,
        // which onCreateView must have filled first.
        mCheckTrainTicket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The event is logged on every tap, before deciding whether a request is possible.
                MobclickAgent.onEvent(getActivity(), "check_train_source");
                // If either value is missing no request is sent; a dialog with the fixed message
                // is shown instead.
                if (TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(sourceType)) {
                    String message = getResources().getString(R.string.detail_no_source);
                    DetailDialogFragment dialog = DetailDialogFragment.newInstance(message);
                    dialog.show(getFragmentManager(), "source");
                } else {
                    // Each of the two callbacks below hides this loading dialog, but only while
                    // the fragment is still added.
                    ViewUtils.showLoadingDialog(getFragmentManager());
                    Params params = new Params(getActivity(), false);
                    params.put("source_id", sourceId);
                    params.put("source_type", sourceType);
                    String url = PojoHttp.generateUrl("querysource", params);
                    // Passing null as the body makes this a GET to the generated URL.
                    JsonObjectRequest request = new JsonObjectRequest(url, null,
                            new Response.Listener<JSONObject>() {

                                public void onResponse(JSONObject response) {
                                    MBLog.d("response: " + response.toString());
                                    // A detail left before the answer has no activity to show it in.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    ViewUtils.hideLoadingDialog(getFragmentManager());
                                    // optString gives an empty string when "return" is missing, so
                                    // the dialog may show no text.
                                    String content = response.optString("return");
                                    DetailDialogFragment dialog = DetailDialogFragment
                                            .newInstance(content);
                                    dialog.show(getFragmentManager(), "source");
                                }
                            }, new Response.ErrorListener() {

                                public void onErrorResponse(VolleyError error) {
                                    MBLog.e("Volley error: " + error.getMessage());
                                    // Same guard as in onResponse; without it getActivity() and
                                    // getFragmentManager() could be used after detach.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    ViewUtils.showToastNetworkError(getActivity());
                                    ViewUtils.hideLoadingDialog(getFragmentManager());
                                }
                            });
                    // The request runs on the application-wide queue, and Volley delivers both
                    // callbacks on the main thread.
                    TripScheduleApplication.getApplication().addToRequestQuene(request);
                }
            }
        });
        mRecommendFood.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecommendFoodActivity.class);
                // The destination city reaches RecommendFoodActivity as the "city" extra.
                intent.putExtra("city", mData.getTo_city());
                startActivity(intent);

            }
        });
    }

    /**
     * onPageStart here and onPageEnd in onPause keep each analytics page visit paired.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("TrainDetailFragment");
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TrainDetailFragment");
    }
}
