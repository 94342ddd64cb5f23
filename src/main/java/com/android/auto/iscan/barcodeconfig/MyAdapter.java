/*
 * Feeds a ListView with one row for each entry of the barcode_types string array. Row views are
 * reused through a viewHolder kept as the view's tag. Each row's check state comes from the static
 * isSelected map, which this adapter only reads.
 */
package com.android.auto.iscan.barcodeconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.auto.iscan.R;

import java.util.HashMap;

/**
 * The barcode types, one row each: the name and a check box that shows isSelected.
 */
public class MyAdapter extends BaseAdapter {
	/**
	 * Keyed by row position and shared by every adapter instance because it is static. A row with
	 * no entry, or a null entry, shows unchecked.
	 */
	public static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private final String[] types;
	private final LayoutInflater inflater;

	public MyAdapter(Context context) {
		types = context.getResources().getStringArray(R.array.barcode_types);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return types.length;
	}

	@Override
	public Object getItem(int position) {
		return types[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// A recycled row already carries its holder as the tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, parent, false);
			holder = new viewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
			holder.cBox = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		holder.tv.setText(types[position]);
		// Boolean.TRUE.equals returns false for a missing position instead of unboxing a null.
		holder.cBox.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	public static class viewHolder {
		public TextView tv;
		public CheckBox cBox;
	}
}
