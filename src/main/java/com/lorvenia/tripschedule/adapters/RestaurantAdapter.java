/*
 * Backs a list of restaurants. setRestaurantList replaces the rows, addRestaurantList appends a
 * page, and getView fills restaurant_item rows, reusing recycled rows and their cached child
 * views.
 */
package com.lorvenia.tripschedule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.model.RestaurantInfo;
import com.lorvenia.tripschedule.model.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Restaurants of one city, page after page (restaurant_item: name, price, description).
 */
public class RestaurantAdapter extends BaseAdapter {

	private Context context;
	private List<RestaurantInfo> restaurantList = new ArrayList<RestaurantInfo>();

	public RestaurantAdapter(Context context) {
		this.context = context;
	}

	public void setRestaurantList(List<RestaurantInfo> list) {
		// Because this replaces the list and then appends, a null argument leaves the adapter
		// empty and the list still refreshes.
		restaurantList = new ArrayList<RestaurantInfo>();
		addRestaurantList(list);
	}

	public void addRestaurantList(List<RestaurantInfo> list) {
		if (list != null) {
			restaurantList.addAll(list);
		}
		// Called even for a null list, so the list view redraws either way.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return restaurantList.size();
	}

	@Override
	public Object getItem(int position) {
		return restaurantList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setRestaurantList replaces the
		// rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when none is recycled. ViewHolder then finds each child once
			// per row and caches it in the row's tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.restaurant_item, parent, false);
		}
		RestaurantInfo info = restaurantList.get(position);
		((TextView) ViewHolder.get(convertView, R.id.restaurant_name)).setText(info.food_name);
		((TextView) ViewHolder.get(convertView, R.id.restaurant_prize)).setText(info.price);
		((TextView) ViewHolder.get(convertView, R.id.restaurant_commend)).setText(info.descriptions);
		return convertView;
	}
}
