/*
 * List adapter that shows SMS summaries, one row per SmsInfo. setSmsLists swaps in a new list and
 * refreshes the view. getView reuses row views through a ViewHolder stored as the view's tag, and
 * ViewHolder.initData writes the title, message, date, a repeat count and a colored type badge.
 */
package com.lorvenia.tripschedule.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.model.SmsInfo;

import java.util.ArrayList;

public class SmsAdapter extends BaseAdapter {

	private ArrayList<SmsInfo> smsLists;

	private Activity context;

	/**
	 * Starts with an empty list so the count is zero until data is set.
	 */
	public SmsAdapter(Activity mContext) {
		context = mContext;
		smsLists = new ArrayList<SmsInfo>();
	}

	public void setSmsLists(ArrayList<SmsInfo> smsLists) {
		// Keeps the caller's list itself, so later changes the caller makes show up after the next
		// notify.
		this.smsLists = smsLists;
		notifyDataSetChanged();
	}

	public ArrayList<SmsInfo> getSmsLists(){
		return smsLists;
	}
	@Override
	public int getCount() {
		return smsLists == null ? 0 : smsLists.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when none is offered for reuse; otherwise the holder saved in
		// the tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sms_selector_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SmsInfo info = smsLists.get(position);
		holder.initData(info);
		return convertView;

	}

	static class ViewHolder {
		/* 公司名称 */
		public TextView titleView;
		/* 内容 */
		public TextView contentView;
		/* 日期 */
		public TextView dateView;
		/* 相同类型的短信条数 */
		public TextView countView;
		/* 短信类型 */
		public TextView typeView;

		public ViewHolder(View convertView) {
			titleView = (TextView) convertView.findViewById(R.id.sms_title);
			contentView = (TextView) convertView.findViewById(R.id.sms_content);
			dateView =(TextView)convertView.findViewById(R.id.sms_date);
			countView=(TextView)convertView.findViewById(R.id.sms_count);
			typeView=(TextView)convertView.findViewById(R.id.sms_type);
		}

		public void initData(SmsInfo info) {
			titleView.setText(info.title);
			contentView.setText(info.getShowMessage());
			dateView.setText(info.date);
			// The count shows only above one, e.g. 3 becomes "(3)"; one or less is cleared
			// explicitly so a reused row keeps no old count.
			if (info.count > 1) {
				countView.setText("(" + info.count + ")");
			} else {
				countView.setText("");
			}
			// Reset to visible first because a reused row may have been hidden by the default
			// branch.
			typeView.setVisibility(View.VISIBLE);
			// Codes 1 to 5 each set their own label and color; any other code hides the badge.
			switch (info.type) {
			case 1:
				typeView.setText("机票");
				typeView.setTextColor(Color.YELLOW);
				break;
			case 2:
				typeView.setText("酒店");
				typeView.setTextColor(Color.rgb(218, 112, 214));
				break;
			case 3:
				typeView.setText("景点");
				typeView.setTextColor(Color.GREEN);
				break;
			case 4:
				typeView.setText("租车");
				typeView.setTextColor(Color.CYAN);
				break;
			case 5:
				typeView.setText("火车");
				typeView.setTextColor(Color.rgb(255,99,50));
				break;
             default:
            	 typeView.setVisibility(View.GONE);
            	 break;
			}

		}

	}
}
