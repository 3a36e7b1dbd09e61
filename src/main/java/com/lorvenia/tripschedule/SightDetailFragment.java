/*
 * Shows one sight's details, passed in as the serializable "data" argument: its name, grade,
 * address, a phone number that can be dialled, and a Baidu map with a single marker. onCreateView
 * fills the views and places the marker. When both stored coordinates are below 1, it starts at
 * the default coordinates and asks GeoCoderUtils to look up the address; that callback later
 * replaces the marker and recenters the map. onActivityCreated wires the source link, which either
 * shows a no-source dialog or queries "querysource" through the app's Volley queue and shows the
 * returned text in a dialog. The lifecycle overrides forward resume, pause and destroy to the
 * MapView and pair page-timing events.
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
import com.lorvenia.tripschedule.util.GeoCoderUtils;
import com.lorvenia.tripschedule.util.MBLog;
import com.lorvenia.tripschedule.util.PojoHttp;
import com.lorvenia.tripschedule.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

// 景点详情
public class SightDetailFragment extends BaseFragment {

	private TextView mSightName;

	private TextView mGrade;

	private TextView mAddress;

	private TextView mPhone;

	private TextView mCheckBookDetail;

	private MapView mMapView = null;

	private BaiduMap baiduMap;

	private UiSettings mUiSettings;

	private Model mData;

	/**
	 * Copied from the model in onCreateView and read by the source link's click handler; if either
	 * is empty, no request is made.
	 */
	private String sourceId, sourceType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sight_detail, group,
				false);
		mSightName = (TextView) view.findViewById(R.id.sight_detail_sight_name);
		mGrade = (TextView) view.findViewById(R.id.sight_detail_grade);
		mAddress = (TextView) view.findViewById(R.id.sight_detail_address);
		mPhone = (TextView) view.findViewById(R.id.sight_detail_phone);
		mCheckBookDetail = (TextView) view
				.findViewById(R.id.sight_detail_check_book_detail);

		mMapView = (MapView) view.findViewById(R.id.sight_detail_map);
		baiduMap = mMapView.getMap();

		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mUiSettings = baiduMap.getUiSettings();
		// 指南针
		mUiSettings.setCompassEnabled(true);

		// 隐藏地图缩放控件和图标
		final int childNum = mMapView.getChildCount();
		// Only direct children of the MapView are checked. INVISIBLE hides them but keeps their
		// layout space, unlike GONE.
		for (int i = 0; i < childNum; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls || child instanceof ImageView) {
				child.setVisibility(View.INVISIBLE);
			}
		}

		// 获取Fragment数据和填充
		Bundle bundle = getArguments();
		// getArguments() must return a bundle here or this line throws; a bundle without "data"
		// leaves mData null and takes the default-location branch below.
		mData = (Model) bundle.getSerializable("data");
		
		LatLng currentPosition = null;
		if (mData != null) {
			mSightName.setText(mData.getSight_name());
			mGrade.setText(mData.getGrade());
			mAddress.setText(mData.getAddress());
			// Held in a final local so the click listener can capture it; an empty or null number
			// hides the phone view instead of wiring a dialer.
			final String phone = mData.getPhone();
			if (TextUtils.isEmpty(phone)) {
				mPhone.setVisibility(View.GONE);
			} else {
				mPhone.setText(mData.getPhone());
				mPhone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// 号码中可能带“转”分机号，只拨打“转”之前的部分
						intent.setData(Uri.parse("tel:" + phone.split("转")[0]));
						startActivity(intent);
					}
				});
			}

			sourceId = mData.getSource_id();
			sourceType = mData.getSource_type();
			// parseDouble throws NumberFormatException on non-numeric text and
			// NullPointerException on null, so the model must carry numeric lat and lon strings.
			double lat = Double.parseDouble(mData.getLat());
			double lon = Double.parseDouble(mData.getLon());
			MBLog.d("lat is " + lat + "; lon is " + lon);
			currentPosition = new LatLng(lat, lon);
			// Both values below 1, for example 0 and 0, count as missing coordinates. Negative
			// values also land here. The marker first goes to the default coordinates and moves
			// only if the address geocode returns a location.
			if(lat<1&&lon<1){
				lat = 39.915;
				lon = 116.404;
				currentPosition = new LatLng(lat, lon);
			//	把地址转换成经纬度
				GeoCoderUtils.search("",mData.getAddress() ,new OnGetGeoCoderResultListener() {
					
					@Override
					public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
					}
					
					@Override
					public void onGetGeoCodeResult(GeoCodeResult result) {
						// When the geocode result arrives, it clears the fallback marker and moves
						// the center to the found point. The zoom level set below is kept. A result
						// that found nothing carries no location.
						if(result != null && result.getLocation() != null){
							MBLog.d("lat is " + result.getLocation().latitude);
							baiduMap.clear();
							baiduMap.addOverlay(new MarkerOptions()
									.position(result.getLocation())
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.ic_address)));	
							
								baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));

						}
					}				
				});
			}
		} 
		
		else {
			// 默认使用北京市经纬度
			double lat = 39.915;
			double lon = 116.404;
			currentPosition =  new LatLng(lat, lon);

		}

		// 定义地图 标识
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_address);

		// 定一个标识位置
		OverlayOptions option = new MarkerOptions().position(currentPosition)
				.icon(bitmap);
		// 清除地图覆盖物
		baiduMap.clear();
		// 添加地图覆盖物
		baiduMap.addOverlay(option);
		// 设置地图中心
		MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(
				currentPosition, 15); // 15是缩放级别
		// 地图缩放
		baiduMap.animateMapStatus(status);

		// The marker and the zoom-15 animation are set up before the view is returned, whichever
		// branch chose currentPosition.
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Wired here and not in onCreateView; onCreateView has already run, so mCheckBookDetail is
		// set.
		mCheckBookDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "check_sight_source");

				if (TextUtils.isEmpty(sourceId)
						|| TextUtils.isEmpty(sourceType)) {
					String source = SightDetailFragment.this.getResources()
							.getString(R.string.detail_no_source);
					DetailDialogFragment newFragment = DetailDialogFragment
							.newInstance(source);
					newFragment.show(SightDetailFragment.this
							.getFragmentManager(), "source");
					return;
				}

				// Shown before the request is queued; each listener below hides it, but only while
				// the fragment is still added.
				ViewUtils.showLoadingDialog(getFragmentManager());

				// 向服务器请求来源详情
				Params params = new Params(getActivity(), false);
				params.put("source_id", sourceId);
				params.put("source_type", sourceType);
				String url = PojoHttp.generateUrl("querysource", params);
				// With a null request body, Volley's JsonObjectRequest uses GET, so source_id and
				// source_type travel only in the generated URL.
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
								// optString yields an empty string instead of throwing when the
								// response has no "return" key.
								String source = response.optString("return");
								DetailDialogFragment newFragment = DetailDialogFragment
										.newInstance(source);
								newFragment.show(getFragmentManager(), "source");
							}
						}, new Response.ErrorListener() {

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

				TripScheduleApplication.getApplication().addToRequestQuene(
						request);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause under the same page name, so the two
		// names must stay equal.
		MobclickAgent.onPageStart("SightDetailFragment");
		// The MapView gets resume, pause and destroy only through the calls forwarded from these
		// overrides.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SightDetailFragment");
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Forwarded after super.onDestroy(); the map view is not used again after this.
		mMapView.onDestroy();
	}

}
