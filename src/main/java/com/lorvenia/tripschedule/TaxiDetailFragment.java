/*
 * Shows one car-rental booking passed in as a serializable Model under the "data" argument,
 * filling in pick-up and optional return details. It also lets the user look up the booking's
 * source text and dial the shop numbers. onCreateView binds every view, copies the model's values
 * into them and stores the source id and type. onActivityCreated then attaches the click handlers
 * that use those fields and the texts already shown. The source lookup asks the server's
 * querysource endpoint and shows the answer in a DetailDialogFragment, and onResume and onPause
 * bracket the page for analytics.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class TaxiDetailFragment extends BaseFragment {
    private TextView mGetDate;
    private TextView mReturnDate;
    private TextView mCompany;
    private TextView mCarType;
    private TextView mName;
    private TextView mGetTime;
    private TextView mFromShop;
    private LinearLayout mReturnContainer;
    private TextView mReturnTime;
    private TextView mReturnShop;
    private TextView mCheckTaxiDetail;
    private TextView mFromShop2;
    private TextView mFromShopAddress;
    private TextView mFromShopPhone;
    private TextView mFromShopRunTime;
    private LinearLayout mReturnShopCard;
    private TextView mReturnShop2;
    private TextView mReturnShopAddress;
    private TextView mReturnShopPhone;
    private TextView mReturnShopRunTime;
    /**
     * Booking read from the arguments. When it is null, the views keep their layout defaults and
     * both source fields stay null.
     */
    private Model mData;
    /**
     * Source id and type copied from the model; the check-source click needs both non-empty before
     * it queries the server.
     */
    private String sourceId;
    private String sourceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_detail, container, false);
        mGetDate = (TextView) view.findViewById(R.id.taxi_detail_get_date);
        mReturnDate = (TextView) view.findViewById(R.id.taxi_detail_return_date);
        mCompany = (TextView) view.findViewById(R.id.taxi_detail_company);
        mCarType = (TextView) view.findViewById(R.id.taxi_detail_car_type);
        mName = (TextView) view.findViewById(R.id.taxi_detail_name);
        mGetTime = (TextView) view.findViewById(R.id.taxi_detail_get_time);
        mFromShop = (TextView) view.findViewById(R.id.taxi_detail_from_shop);
        mReturnContainer = (LinearLayout) view.findViewById(R.id.taxi_detail_container_return);
        mReturnTime = (TextView) view.findViewById(R.id.taxi_detail_return_time);
        mReturnShop = (TextView) view.findViewById(R.id.taxi_detail_return_shop);
        mCheckTaxiDetail = (TextView) view.findViewById(R.id.taxi_detail_check_taxi);

        mFromShop2 = (TextView) view.findViewById(R.id.taxi_detail_from_shop_2);
        mFromShopAddress = (TextView) view.findViewById(R.id.taxi_detail_from_shop_address);
        mFromShopPhone = (TextView) view.findViewById(R.id.taxi_detail_from_shop_phone);
        mFromShopRunTime = (TextView) view.findViewById(R.id.taxi_detail_from_shop_run_time);

        mReturnShopCard = (LinearLayout) view.findViewById(R.id.taxi_detail_return_shop_card);
        mReturnShop2 = (TextView) view.findViewById(R.id.taxi_detail_return_shop_2);
        mReturnShopAddress = (TextView) view.findViewById(R.id.taxi_detail_return_shop_address);
        mReturnShopPhone = (TextView) view.findViewById(R.id.taxi_detail_return_shop_phone);
        mReturnShopRunTime = (TextView) view.findViewById(R.id.taxi_detail_return_shop_run_time);

        // getArguments() is used without a null check, so the fragment must be created with
        // arguments; a missing "data" entry just gives null.
        mData = (Model) getArguments().getSerializable("data");
        if (mData != null) {
            // Start and end raw times are converted from the full date-time pattern to month and
            // day only, with the taxi_date_unknown string passed alongside.
            mGetDate.setText(DateUtils.convertDateFormat(DateUtils.getStartRawTime(mData),
                    "yyyy-MM-dd HH:mm:ss", "MM.dd", getResources().getString(R.string.taxi_date_unknown))
            );
            mReturnDate.setText(DateUtils.convertDateFormat(DateUtils.getEndRawTime(mData),
                    "yyyy-MM-dd HH:mm:ss", "MM.dd", getResources().getString(R.string.taxi_date_unknown))
            );
            mCompany.setText(mData.getCompany());
            mCarType.setText(mData.getCarType());
            mName.setText(mData.getName());
            // The pick-up time comes from DateUtils.getStartTime, not from the raw start value
            // used for the date above.
            mGetTime.setText(DateUtils.getStartTime(mData));
            mFromShop.setText(mData.getShopName());

            // The shop card repeats the pick-up shop name next to its address, phone and opening
            // time; the phone text set here is what the dial handler later reads.
            mFromShop2.setText(mData.getShopName());
            mFromShopAddress.setText(mData.getShopAddr());
            mFromShopPhone.setText(mData.getPhone());
            mFromShopRunTime.setText(mData.getRunTime());
            // An empty return shop hides both the return line and the return shop card, and their
            // text views are left unfilled.
            if (TextUtils.isEmpty(mData.getReturnShop())) {
                mReturnContainer.setVisibility(View.GONE);
                mReturnShopCard.setVisibility(View.GONE);
            } else {
				/* 有还车门店情况 */
                mReturnTime.setText(DateUtils.getEndTime(mData));
                mReturnShop.setText(mData.getReturnShop());

                mReturnShop2.setText(mData.getReturnShop());
                mReturnShopAddress.setText(mData.getReturnShopAddr());
                mReturnShopPhone.setText(mData.getReturnShopPhone());
                mReturnShopRunTime.setText(mData.getReturnShopRuntime());
            }
            // Read whether or not a return shop exists; either value may be empty, which the
            // check-source click handles.
            sourceId = mData.getSource_id();
            sourceType = mData.getSource_type();
			/* 没有司机工号的情况, 隐藏此处去掉空行 */
            if (TextUtils.isEmpty(mData.getName())) {
                mName.setVisibility(View.GONE);
                view.findViewById(R.id.taxi_detail_field_name).setVisibility(View.GONE);
            } else {
                mName.setVisibility(View.VISIBLE);
                view.findViewById(R.id.taxi_detail_field_name).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has stored sourceId and sourceType.
        mCheckTaxiDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged on every tap, whether or not a source exists.
                MobclickAgent.onEvent(getActivity(), "check_taxi_source");
                // Without both values no request is made; the detail_no_source text opens in the
                // same dialog type used for a server answer.
                if (TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(sourceType)) {
                    String source = getResources().getString(R.string.detail_no_source);
                    DetailDialogFragment df = DetailDialogFragment.newInstance(source);
                    df.show(getFragmentManager(), "source");
                } else {
                    // The loading dialog stays up until the response or error listener hides it.
                    ViewUtils.showLoadingDialog(getFragmentManager());
                    Params params = new Params(getActivity(), false);
                    params.put("source_id", sourceId);
                    params.put("source_type", sourceType);
                    String url = PojoHttp.generateUrl("querysource", params);
                    JsonObjectRequest request = new JsonObjectRequest(url, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    MBLog.d("response: " + response.toString());
                                    // A detail left before the answer has no activity to show it in.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    ViewUtils.hideLoadingDialog(getFragmentManager());
                                    // optString gives an empty string when the response has no
                                    // return field, so the dialog can open with no text.
                                    String source = response.optString("return");
                                    DetailDialogFragment df = DetailDialogFragment.newInstance(
                                            source);
                                    df.show(getFragmentManager(), "source");
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    MBLog.e("Volley error: " + error.getMessage());
                                    if (!isAdded()) {
                                        return;
                                    }
                                    ViewUtils.showToastNetworkError(getActivity());
                                    ViewUtils.hideLoadingDialog(getFragmentManager());
                                }
                            });
                    // Queued on the application's shared request queue without a tag.
                    TripScheduleApplication.getApplication().addToRequestQuene(request);
                }
            }
        });
        mFromShopPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials whatever the view currently shows, so an empty phone value from the model
                // leads to no action.
                String phoneNum = mFromShopPhone.getText().toString();
                if (!TextUtils.isEmpty(phoneNum)) {
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNum));
                    startActivity(intent);
                }
            }
        });
        mReturnShopPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handling as the pick-up phone, reading the return shop's phone view
                // instead.
                String phoneNum = mReturnShopPhone.getText().toString();
                if (!TextUtils.isEmpty(phoneNum)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNum));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so analytics times each visit to this page under the
        // same name.
        MobclickAgent.onPageStart("TaxiDetailFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TaxiDetailFragment");
    }
}
