/*
 * List adapter for SMS detail entries that works in two modes. In SELECT_MODE each row shows a
 * checked or unchecked icon from the entry's selected flag. In CONFIRM_MODE it shows a delete icon
 * whose click opens a confirm dialog that removes the entry. notifyDataSetChanged is overridden so
 * that setDetails, clear and a confirmed delete all call the registered listener's updateConfig
 * before the list refreshes.
 */
package com.lorvenia.tripschedule.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.model.SmsDetail;
import com.lorvenia.tripschedule.widget.MBDialog;

import java.util.ArrayList;

public class SmsDetailAdapter extends BaseAdapter {

	private Activity context;

	private ArrayList<SmsDetail> details;

	private NotifyDataSetChangedListener listener;

	/**
	 * Compared against SELECT_MODE and CONFIRM_MODE; any other value gets no background change,
	 * the delete icon and a non-clickable icon area.
	 */
	private int mode;

	public static final int SELECT_MODE = 2;

	public static final int CONFIRM_MODE = 3;

	public SmsDetailAdapter(Activity context, int mode) {
		this.context = context;
		details = new ArrayList<SmsDetail>();
		this.mode = mode;
	}

	public ArrayList<SmsDetail> getDetails() {
		return this.details;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Keeps the caller's list itself, so clear() and deletes also change that list.
	 */
	public void setDetails(ArrayList<SmsDetail> details) {
		this.details = details;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// The owner is told before the view refreshes, each time the data changes through this
		// adapter.
		if (listener != null) {
			listener.updateConfig();
		}
		super.notifyDataSetChanged();
	}

	public void setNotifyDataSetChangedListener(NotifyDataSetChangedListener listener) {
		this.listener = listener;
	}

	public void clear() {
		// Empties the list in place rather than replacing it, and notifies only when a list
		// exists.
		if (details != null) {
			details.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return details == null ? 0 : details.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sms_detail_item, parent, false);
			// The background is chosen only when a row is inflated, so after setMode a reused row
			// keeps its old background.
			if (mode == CONFIRM_MODE) {
				convertView.setBackgroundResource(R.drawable.no_color);
			} else if (mode == SELECT_MODE) {
				convertView.setBackgroundResource(R.drawable.selector_normal_bg);
			}

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.initData(details.get(position));
		return convertView;
	}

	class ViewHolder {
		/* 短信日期 */
		TextView dateView;
		/* 短信内容 */
		TextView contentView;
		/* 右侧icon按钮 */
		ImageView iconView;
		/* 重点，并设置其点击监听 */
		View iconHolder;

		public ViewHolder(View view) {
			dateView = (TextView) view.findViewById(R.id.detail_date);
			contentView = (TextView) view.findViewById(R.id.detail_content);
			iconView = (ImageView) view.findViewById(R.id.detail_icon);
			iconHolder = view.findViewById(R.id.right_rl);
		}

		public void initData(final SmsDetail detail) {
			dateView.setText(detail.date);
			contentView.setText(detail.content);
			// In SELECT_MODE a selected value of 0 gives the unchecked icon and any other value
			// the checked one; other modes always get the delete icon.
			iconView.setImageResource(mode == SELECT_MODE ? (detail.selected == 0 ? R.drawable.criyle_checker_unchecked
					: R.drawable.criyle_checker_checked)
					: R.drawable.ic_delete);

			// Only CONFIRM_MODE attaches a click listener; otherwise the area is made
			// non-clickable.
			if (mode == CONFIRM_MODE)
				iconHolder.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is 4/5 of the screen width, e.g. 1080 px gives 864 px.
						int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
						final MBDialog dialog = new MBDialog(context);
						dialog.setDialogSize(width, RelativeLayout.LayoutParams.WRAP_CONTENT)
								.setMessage("确定删除此条导入信息？").setTitle("提示")
								.setPositiveButton("确定", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Removes the entry this row was bound to; calling the
										// adapter's notify keeps the listener informed.
										details.remove(detail);
										SmsDetailAdapter.this.notifyDataSetChanged();
										dialog.dismiss();
									}
								}).setNegativeButton("取消", null).show();

					}
				});
			else
				iconHolder.setClickable(false);

		}

	}

	/**
	 * Implemented by the owner to react after each data change in this adapter.
	 */
	public interface NotifyDataSetChangedListener {
		void updateConfig();
	}

}
