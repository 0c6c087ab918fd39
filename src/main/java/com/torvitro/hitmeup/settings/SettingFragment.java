/*
 * Shows the settings menu as a list whose labels come from a string array resource. The first two
 * rows carry checkboxes that read and write sound and vibration flags in shared preferences, and
 * the remaining rows act as links whose clicks are forwarded to the hosting SettingActivity. The
 * adapter is an inner class so it can reach the fragment's preferences and label array.
 */
package com.torvitro.hitmeup.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;

public class SettingFragment extends Fragment {
	private View rootView;
	private ListView listView;
	private String[] settingNames;
	private SettingActivity activity ;
	private SharedPreferences preferences;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SettingActivity; any other activity makes this cast throw.
		this.activity = (SettingActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.setting_fragment, container, false);
		// MODE_MULTI_PROCESS asks for the file to be reread when another process has changed it,
		// so the toggles other code reads from this file are current.
		this.preferences = activity.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS );
		
		settingNames = getResources().getStringArray(R.array.settings);
		listView = (ListView) rootView.findViewById(R.id.settings_list_view);
		
		SettingAdapter tmpAdapter = new SettingAdapter(this.getActivity(), R.layout.switch_item_cell);
		listView.setAdapter(tmpAdapter);
		
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Row positions are tied to the order of R.array.settings: 2, 3 and 4 open
				// screens, while 0 and 1 are handled by their checkboxes and do nothing here.
				switch (position) {
					case 2:
						activity.openNotificationSettings();
						break;
					case 3:
						activity.openBlockedUsers();
						break;
					case 4:
						activity.openInformation();
						break;
					default:
				}
			}
		} );
		
		
		return rootView;
	}
	
	
	/**
	 * Constructed without a backing list; getCount and getItem are overridden to read settingNames
	 * instead.
	 */
	public class SettingAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;
		public SettingAdapter(Context context, int layout) {
			super(context, layout);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// プリファレンスに値を保存
		public void saveToggle(int position,boolean value) {
			SharedPreferences.Editor editor = SettingFragment.this.preferences.edit();
			if ( position == 0 ) {
				editor.putBoolean("sound_toggle", value );
			} else if ( position == 1) {
				editor.putBoolean("vibration_toggle", value );
			}
			// apply writes in the background without a result; positions other than 0 and 1 commit
			// an empty edit.
			editor.apply();
		}
		
		// プリファレンスから値を獲得
		public boolean loadToggle(int position) {
			if ( position == 0 )
				return SettingFragment.this.preferences.getBoolean("sound_toggle", true );
			else if ( position == 1 )
				return SettingFragment.this.preferences.getBoolean("vibration_toggle", true );
			else
				return false;
		}
		
		
		@Override
		public int getCount() {
			return settingNames.length ;
		}
		
		@Override
		public Object getItem(int position) {
			return settingNames[position] ;
		}
		
		@Override
		public long getItemId(int position) {
			return position ;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so no stale
			// listener from another position can be attached.
			convertView = inflater.inflate(R.layout.switch_item_cell, null);
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
			if ( position > 1 ) {
				checkBox.setVisibility(View.INVISIBLE);
			} else {
				checkBox.setVisibility(View.VISIBLE);
				// The state is set before the listener is attached, so showing the stored value
				// does not write it back.
				checkBox.setChecked(this.loadToggle(position));

				checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
						saveToggle(position, isChecked);
					}
				} );
			}
			
			TextView label = (TextView)convertView.findViewById(R.id.textView);
			label.setText(settingNames[position]);
			return convertView ;
		}
	}
}
