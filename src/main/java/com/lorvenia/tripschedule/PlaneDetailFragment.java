/*
 * Shows one flight's details from a Model passed in the fragment arguments under "data", and wires
 * the actions on that screen. onCreateView fills the views and keeps the booking source id and
 * type. onActivityCreated attaches the click handlers. Checking the ticket queries the server with
 * that source id and type and shows the answer in a dialog. The airport phone fields open the
 * dialer, and the recommend button opens the food screen for the destination city.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.net.Uri;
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

public class PlaneDetailFragment extends BaseFragment {


    private TextView mFromCity;
    private TextView mToCity;
    private TextView mCompany;
    private TextView mFlightNumber;
    private TextView mName;
    private TextView mTakeOffTime;
    private TextView mFromCity2;
    private TextView mLandTime;
    private TextView mToCity2;
    private TextView mCheckPlaneTicket;
    private TextView mFromAirport;
    private TextView mFromAirportAddress;
    private TextView mFromAirportPhone;
    private TextView mToAirport;
    private TextView mToAirportAddress;
    private TextView mToAirportPhone;
    private Button mRecommendFood;

    /**
     * Copied from the model and used to query the booking source. When either is empty, a fixed
     * message is shown instead of sending a request.
     */
    private String sourceId;
    private String sourceType;

    private Model mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plane_detail, container, false);
        mFromCity = (TextView) view.findViewById(R.id.plane_detail_from_city);
        mToCity = (TextView) view.findViewById(R.id.plane_detail_to_city);
        mCompany = (TextView) view.findViewById(R.id.plane_detail_company);
        mFlightNumber = (TextView) view.findViewById(R.id.plane_detail_flight_number);
        mName = (TextView) view.findViewById(R.id.plane_detail_name);
        mTakeOffTime = (TextView) view.findViewById(R.id.plane_detail_take_off_time);
        mFromCity2 = (TextView) view.findViewById(R.id.plane_detail_from_city_2);
        mLandTime = (TextView) view.findViewById(R.id.plane_detail_land_time);
        mToCity2 = (TextView) view.findViewById(R.id.plane_detail_to_city_2);
        mCheckPlaneTicket = (TextView) view.findViewById(R.id.plane_detail_check_plane_ticket);
        mFromAirport = (TextView) view.findViewById(R.id.plane_detail_from_airport);
        mFromAirportAddress = (TextView) view.findViewById(R.id.plane_detail_from_airport_address);
        mFromAirportPhone = (TextView) view.findViewById(R.id.plane_detail_from_airport_phone);
        mToAirport = (TextView) view.findViewById(R.id.plane_detail_to_airport);
        mToAirportAddress = (TextView) view.findViewById(R.id.plane_detail_to_airport_address);
        mToAirportPhone = (TextView) view.findViewById(R.id.plane_detail_to_airport_phone);
        mRecommendFood = (Button) view.findViewById(R.id.recommend_food);
        //从arguments获取数据
        mData = (Model) getArguments().getSerializable("data");
        //设置数据
        if(mData != null) {
            mFromCity.setText(mData.getFrom_city());
            mToCity.setText(mData.getTo_city());
            mCompany.setText(mData.getAirlines());
            mFlightNumber.setText(mData.getFlight_number());
            mName.setText(mData.getName());
            mTakeOffTime.setText(DateUtils.getStartTime(mData));
            mFromCity2.setText(mData.getFrom_city());
            mLandTime.setText(DateUtils.getEndTime(mData));
            mToCity2.setText(mData.getTo_city());
            mFromAirport.setText(mData.getFrom_airport());
            mFromAirportAddress.setText(mData.getFrom_airport_address());
            mFromAirportPhone.setText(mData.getFrom_airport_phone());
            mToAirport.setText(mData.getTo_airport());
            mToAirportAddress.setText(mData.getTo_airport_address());
            mToAirportPhone.setText(mData.getTo_airport_phone());
            sourceId = mData.getSource_id();
            sourceType = mData.getSource_type();
            // The name row and its label are hidden together, so a flight without a passenger name
            // leaves no empty row.
            if(TextUtils.isEmpty(mData.getName())) {
                mName.setVisibility(View.GONE);
                view.findViewById(R.id.plane_detail_field_name).setVisibility(View.GONE);
            } else {
                mName.setVisibility(View.VISIBLE);
                view.findViewById(R.id.plane_detail_field_name).setVisibility(View.VISIBLE);
            }
            // The button shows, with the city in its text, only when a destination city exists.
            if(TextUtils.isEmpty(mData.getTo_city())) {
                mRecommendFood.setVisibility(View.GONE);
            } else {
                mRecommendFood.setText("去" + mData.getTo_city() + "逛逛吧");
                mRecommendFood.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCheckPlaneTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "check_plane_source");
                // Both source fields must be non-empty to send the query; otherwise the dialog
                // opens straight away with the no-source message.
                if(!TextUtils.isEmpty(sourceId) && !TextUtils.isEmpty(sourceType)) {
                    ViewUtils.showLoadingDialog(getFragmentManager());
                    Params params = new Params(getActivity(), false);
                    params.put("source_id", sourceId);
                    params.put("source_type", sourceType);
                    String url = PojoHttp.generateUrl("querysource", params);
                    JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            MBLog.d("response: " + response.toString());
                            // A detail left before the answer has no activity to show it in.
                            if (!isAdded()) {
                                return;
                            }
                            ViewUtils.hideLoadingDialog(getFragmentManager());
                            // optString returns an empty string when the "return" field is
                            // missing, so the dialog still opens, with empty text.
                            String source = response.optString("return");
                            DetailDialogFragment fragment = DetailDialogFragment.newInstance(source);
                            fragment.show(getFragmentManager(), "source");
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MBLog.e("Volley error: " + error.getMessage());
                            // The same guard as the success path, since the error can also arrive
                            // after the fragment has left.
                            if (!isAdded()) {
                                return;
                            }
                            ViewUtils.showToastNetworkError(getActivity());
                            ViewUtils.hideLoadingDialog(getFragmentManager());
                        }
                    });
                    TripScheduleApplication.getApplication().addToRequestQuene(request);
                } else {
                    String source = getResources().getString(R.string.detail_no_source);
                    DetailDialogFragment fragment = DetailDialogFragment.newInstance(source);
                    fragment.show(getFragmentManager(), "source");
                }
            }
        });

        // ACTION_DIAL only fills in the dialer and places no call. The number is read from the
        // displayed text, and an empty field does nothing.
        mFromAirportPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mFromAirportPhone.getText().toString();
                if(!TextUtils.isEmpty(phone)) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + phone));
                    startActivity(i);
                }
            }
        });
        mToAirportPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mToAirportPhone.getText().toString();
                if(!TextUtils.isEmpty(phone)) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + phone));
                    startActivity(i);
                }
            }
        });
        mRecommendFood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecommendFoodActivity.class);
                // A null destination city is sent as an empty string, so the food screen always
                // gets a non-null "city" extra.
                intent.putExtra("city", (mData.getTo_city() == null ? "" : mData.getTo_city()));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here pairs with onPageEnd in onPause, so the analytics page time covers only
        // the visible period.
        MobclickAgent.onPageStart("PlaneDetailFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PlaneDetailFragment");
    }
}
