/*
 * Shows one hotel booking passed in the arguments under "data". It fills in the name, address, a
 * dialable phone, check-in and check-out dates, the room number, and a Baidu map with a marker.
 * The map first centres on the booking's own coordinates. When both coordinates are below 1.0, an
 * address geocode runs, and if it finds a location it replaces the marker and recentres the map. A
 * tap on the book-detail text either shows the no-source text or fetches the source text from the
 * server into a dialog. The fragment's resume, pause and destroy are forwarded to the map view,
 * which is nulled on destroy.
 */
package com.lorvenia.tripschedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lorvenia.tripschedule.api.Params;
import com.lorvenia.tripschedule.model.Model;
import com.lorvenia.tripschedule.util.DateUtils;
import com.lorvenia.tripschedule.util.GeoCoderUtils;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class HotelDetailFragment extends BaseFragment {
	
	private TextView mName;
	private TextView mAddress;
	private TextView mPhone;
	private TextView mCheckinTime;
	private TextView mCheckoutTime;
	private TextView mLastCheckinTime;
	private TextView mRoomNumber;
	
	private TextView mCheckBookDetail;
	
	/**
	 * Set to null in onDestroy, and the geocode callback checks it, so a result that arrives after
	 * destroy draws nothing.
	 */
	private MapView mMapView=null;
	private UiSettings mUiSettings;
	
	private BaiduMap baiduMap;

	private Model mData;
	/**
	 * Both values are copied from the booking in onCreateView and stay null when there is no
	 * booking, which sends a source tap to the no-source dialog.
	 */
	private String sourceId;
	private String sourceType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hotel_detail, container, false);
		mName = (TextView) view.findViewById(R.id.hotel_detail_name);
		mAddress = (TextView) view.findViewById(R.id.hotel_detail_address);
		mPhone = (TextView) view.findViewById(R.id.hotel_detail_phone);
		mLastCheckinTime = (TextView) view.findViewById(R.id.hotel_detail_last_checkin_time);
		mCheckinTime = (TextView) view.findViewById(R.id.hotel_detail_checkin_time);
		mCheckoutTime = (TextView) view.findViewById(R.id.hotel_detail_checkout_time);
		mRoomNumber = (TextView) view.findViewById(R.id.hotel_detail_room_number);
		mCheckBookDetail = (TextView) view.findViewById(R.id.hotel_detail_check_book_detail);
		
		mMapView = (MapView) view.findViewById(R.id.hotel_detail_map);
		baiduMap = mMapView.getMap();
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mUiSettings = baiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		
		// hide the map's zoom controls and logo
		int childCount = mMapView.getChildCount();   
        // Only direct children of the map view are checked, and INVISIBLE keeps their layout space
        // where GONE would not.
        for (int i = 0; i < childCount; i++) {      
            View child = mMapView.getChildAt(i);
            if (child instanceof ZoomControls || child instanceof ImageView) {      
                child.setVisibility(View.INVISIBLE);      
            }      
        }
		
		Bundle bundle = getArguments();
		// A missing "data" entry leaves mData null, and the map then falls back to the fixed
		// coordinates in the else branch.
		mData = (Model) bundle.getSerializable("data");
		LatLng latLng = null;
		if (null != mData) {
			mName.setText(mData.getHotel_name());
			mAddress.setText(mData.getAddress());
			final String phone = mData.getPhone();
			// An empty or null phone hides the field entirely, so no dial listener is set.
			if (TextUtils.isEmpty(phone)) {
				mPhone.setVisibility(View.GONE);
			} else {
				mPhone.setText(mData.getPhone());
				mPhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// Dials only the text before the first "转"; split returns the whole string
						// as element 0 when it is absent, so such a number is dialled unchanged.
						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call.
						intent.setData(Uri.parse("tel:" + phone.split("转")[0]));
						startActivity(intent);
					}
				});
			}
			mLastCheckinTime.setText(DateUtils.getStartTime(mData));
			mCheckinTime.setText(DateUtils.getStartDate(mData));
			mCheckoutTime.setText(DateUtils.getEndDate(mData));
			mRoomNumber.setText(mData.getRoom_number());
			
			sourceId = mData.getSource_id();
			sourceType = mData.getSource_type();
			
			// An empty end date hides the check-out value and its label together, and a non-empty
			// one shows both.
			if (TextUtils.isEmpty(DateUtils.getEndDate(mData))) {
				mCheckoutTime.setVisibility(View.GONE);
				view.findViewById(R.id.hotel_detail_field_checkout_time).setVisibility(View.GONE);
			} else {
				mCheckoutTime.setVisibility(View.VISIBLE);
				view.findViewById(R.id.hotel_detail_field_checkout_time).setVisibility(View.VISIBLE);
			}
			double lat = Double.parseDouble(mData.getLat());
			double lon = Double.parseDouble(mData.getLon());
			MBLog.d("lat is " + lat + "; lon is " + lon);
			// The marker further down is placed at these coordinates even when the geocode branch
			// runs, so (0, 0) is shown until a geocode result replaces it.
			latLng = new LatLng(lat, lon);
			// query position using address
			if (lat < 1.0 && lon < 1.0) {
				GeoCoderUtils.search("", mData.getAddress(), new OnGetGeoCoderResultListener() {
					
					@Override
					public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
					}
					
					@Override
					public void onGetGeoCodeResult(GeoCodeResult result) {
						// Only a result that found the address carries a location.
						if (null != baiduMap && null != mMapView && result != null && result.getLocation() != null) {
							// Clearing first removes the marker placed from the raw coordinates,
							// so only the geocoded marker remains.
							baiduMap.clear();
							baiduMap.addOverlay(new MarkerOptions()
									.position(result.getLocation())
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_address)));
							// Moves only the centre and leaves the zoom level as it is.
							baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));
						}
					}
				});
			}
			
		} else { // default value
			// Fixed fallback position used when no booking was passed; nothing is geocoded in this
			// case.
			double lat = 39.915;
			double lon = 116.404;
			latLng = new LatLng(lat, lon);
		}
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_address);
		OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
		// Leaves exactly one marker on the map, at latLng.
		baiduMap.clear();
		baiduMap.addOverlay(option);
				
		// 控制地图
		MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(latLng, 15);
		// Zoom level 15 is animated to rather than set at once.
		baiduMap.animateMapStatus(status);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Set here rather than in onCreateView, relying on sourceId and sourceType having been
		// filled there already.
		mCheckBookDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "check_hotel_source");
				
				// If either value is empty there is nothing to ask the server for, so the local
				// no-source text is shown without sending a request.
				if (TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(sourceType)) {
					String source = getResources().getString(R.string.detail_no_source);
					DetailDialogFragment dialogFragment = DetailDialogFragment.newInstance(source);
					dialogFragment.show(getFragmentManager(), "source");
				} else {
					// Hidden again by whichever Volley listener runs.
					ViewUtils.showLoadingDialog(getFragmentManager());
					
					Params params = new Params(getActivity(), false);
        			params.put("source_id", sourceId);
        			params.put("source_type", sourceType);
        			// With a null body this JsonObjectRequest is sent as a GET, with both ids
        			// carried in the URL that PojoHttp builds.
        			String url = PojoHttp.generateUrl("querysource", params);
        			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
        					new Response.Listener<JSONObject>() {

        						@Override
        						public void onResponse(JSONObject response) {
        							MBLog.d("response: " + response.toString());
        							// A detail left before the answer has no activity to show it in.
        							if (!isAdded()) {
        								return;
        							}
        							
        							ViewUtils.hideLoadingDialog(getFragmentManager());
        							
        							// optString gives an empty string when "return" is missing,
        							// and the dialog is then given that empty string.
        							String source = response.optString("return");
        							DetailDialogFragment dialogFragment = DetailDialogFragment.newInstance(source);
        							dialogFragment.show(getFragmentManager(), "source");
        						}
        					}, new Response.ErrorListener() {

        						@Override
        						public void onErrorResponse(VolleyError error) {
        							MBLog.e("Volley error: " + error.getMessage());
        							if (!isAdded()) {
        								return;
        							}
        							// The toast and the dismissal both need the activity, hence
        							// the isAdded check above.
        							ViewUtils.showToastNetworkError(getActivity());
        							ViewUtils.hideLoadingDialog(getFragmentManager());
        						}
        					});
        			TripScheduleApplication.getApplication().addToRequestQuene(jsonObjectRequest);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HotelDetailFragment");
		// The map view is resumed and paused together with the fragment.
		mMapView.onResume();
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("HotelDetailFragment");
		// The map is paused before super.onPause, the reverse of the order used in onResume.
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// The map is destroyed before super; the nulled field afterwards also keeps a late geocode
		// result from touching the map.
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

}
