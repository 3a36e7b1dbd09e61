/*
 * Multiple-choice list of types that also serves as its own item-click handler. Clicking any item
 * but the last toggles it and clears the last; clicking the last clears all others and toggles it,
 * so the last acts as an exclusive choice. getSelectedArray turns the state into 1-based positions
 * of the chosen items, with a single 0 meaning none of them is chosen.
 */
package com.lorvenia.tripschedule.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvenia.tripschedule.R;
import com.lorvenia.tripschedule.model.TypeInfo;

import java.util.ArrayList;

public class TypeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Activity context;

	private ArrayList<TypeInfo> infos;

	public TypeAdapter(Activity mContext) {
		context = mContext;
		infos = new ArrayList<TypeInfo>();
	}

	public void setInfos(ArrayList<TypeInfo> infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}

	public ArrayList<Integer> getSelectedArray() {
		ArrayList<Integer> selectedArray = new ArrayList<Integer>();
		// The last item is skipped and index i is reported as i+1, e.g. items 0 and 2 chosen give
		// [1, 3].
		for (int i = 0; i < infos.size() - 1; i++) {
			if (infos.get(i).selected) {
				selectedArray.add(i+1);
			}
		}
		// With nothing chosen, or only the last item, the result is [0]; an empty list gives [0]
		// as well.
		if (selectedArray.size()==0){
			selectedArray.add(0);
		}
		return selectedArray;
	}

	@Override
	public int getCount() {
		return infos == null ? 0 : infos.size();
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.selector_type_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.initData(infos.get(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles a regular item and always clears the exclusive last item.
		if (position >= 0 && position < infos.size() - 1) {
			infos.get(position).selected = !infos.get(position).selected;
			infos.get(infos.size() - 1).selected = false;
			notifyDataSetChanged();
		} else if (position >= 0 && position == infos.size() - 1) {
			for (int i = 0; i < position; i++) {
				infos.get(i).selected = false;
			}
			infos.get(position).selected = !infos.get(position).selected;
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {
		/* 短信类型名称 */
		public TextView nameView;
		/* 此短信类型是否被选中 */
		public CheckBox selectView;

		public ViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.type_name);
			selectView = (CheckBox) view.findViewById(R.id.type_cb);
		}

		public void initData(TypeInfo info) {
			nameView.setText(info.name);
			selectView.setChecked(info.selected);
		}

	}

}
