/*
 * Backs a country picker list with name/value pairs, putting a placeholder entry for a secret
 * country at the front when the adapter is built. Callers find a row by code with
 * indexOfCountryCode and read it back with getCountryItem, while getView renders the placeholder
 * differently from real countries.
 */
package com.torvitro.hitmeup.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.NamedValue;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NamedValue> countries = new ArrayList<>();

	private CurrentUser profile;

	private LayoutInflater inflater;

	public CountryAdapter(Context context, CurrentUser profile, ArrayList<NamedValue> countries) {
		this.context = context;
		this.profile = profile;
		this.countries = countries;

		this.inflater = LayoutInflater.from(this.context);

		// 最初は秘密の国を追加する
		NamedValue secretCountry = new NamedValue();
		secretCountry.name = "";
		secretCountry.value = context.getString(R.string.editprofile_message_country_secret);
		// Inserting at index 0 shifts every supplied country down one position; the caller's list
		// is changed in place, not copied.
		this.countries.add(0, secretCountry);
	}

	/**
	 * Scans in order and returns the first position whose name equals code, or -1 when none does.
	 */
	public int indexOfCountryCode(String code) {
		for (int i = 0; i < this.countries.size(); i++) {
			if (TextUtils.equals(this.countries.get(i).name, code)) {
				return i;
			}
		}
		return -1;
	}

	public NamedValue getCountryItem(int position) {
		return this.countries.get(position);
	}

	@Override
	public int getCount() {
		return this.countries.size();
	}

	@Override
	public Object getItem(int position) {
        return getCountryItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.item_select_country, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NamedValue nv = this.countries.get(position);
		// Position 0 is the placeholder and shows only its message; other rows show code and name,
		// e.g. name JP and value Japan give "JP - Japan".
		if (position == 0) {
			holder.titleView.setText(nv.value);
		} else {
			holder.titleView.setText(nv.name + " - " + nv.value);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView titleView;

		public ViewHolder(View v) {
			this.titleView = (TextView) v.findViewById(R.id.text_title);
		}
	}

}
