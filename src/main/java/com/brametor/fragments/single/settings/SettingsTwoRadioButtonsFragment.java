/*
 * Generic two-choice settings screen whose tag decides which SettingsCallback setter receives the
 * user's choice. The labels, tag and initial choice come from setters. They are written to and
 * read back from the instance state bundle so they survive recreation. The initial check is
 * applied before the listener is attached, so only user changes reach the activity.
 */
package com.brametor.fragments.single.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brametor.R;
import com.brametor.callbacks.SettingsCallback;

public class SettingsTwoRadioButtonsFragment extends Fragment {

	private RadioGroup radio_button_group;
	private String itemOne;
	private String itemTwo;
	/**
	 * Compared against several string resources in the listener. It must be non-null by then or
	 * equals throws. A tag that matches none of them makes changes do nothing.
	 */
	private String tag;
	/**
	 * The mapping is reversed: 1 checks the first radio and 0 checks the second.
	 */
	private int selectedItem;

	public void setItemOne(String itemOne) {
		this.itemOne = itemOne;
	}

	public void setItemTwo(String itemTwo) {
		this.itemTwo = itemTwo;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("itemOne", itemOne);
		outState.putString("itemTwo", itemTwo);
		outState.putString("tag", tag);
		outState.putInt("selectedItem", selectedItem);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_single_settings_two_radio_buttons, container,
				false);

		// Restored values replace whatever the setters gave. selectedItem keeps its current value
		// if the key is missing.
		if (savedInstanceState != null) {
			itemOne = savedInstanceState.getString("itemOne");
			itemTwo = savedInstanceState.getString("itemTwo");
			tag = savedInstanceState.getString("tag");
			// The listener never updates selectedItem, so the bundle always carries the value
			// given to setSelectedItem.
			selectedItem = savedInstanceState.getInt("selectedItem", selectedItem);
		}

		init(v);
		setListeners(v);

		return v;
	}

	private void init(View v) {
		radio_button_group = (RadioGroup) v.findViewById(R.id.radio_button_group);

		RadioButton r1 = (RadioButton) radio_button_group.getChildAt(0);
		r1.setText(itemOne);

		RadioButton r2 = (RadioButton) radio_button_group.getChildAt(1);
		r2.setText(itemTwo);

		radio_button_group.clearCheck();

		// For example, selectedItem 1 checks child 0, which intToBoolean turns into true. So 1
		// corresponds to true for the boolean settings.
		if (selectedItem == 1) {
			radio_button_group.check(r1.getId());
		} else if (selectedItem == 0) {
			radio_button_group.check(r2.getId());
		}
	}

	private void setListeners(final View view) {

		radio_button_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// This is the position of the checked radio: 0 for the first and 1 for the
						// second.
						int checkedIndex = radio_button_group
								.indexOfChild(view.findViewById(checkedId));
						// Tags are tested in order and the first match wins. The boolean settings
						// get intToBoolean(index), while audio channel, channel switch and
						// recording type get the raw index.
						if (tag.equals(getString(R.string.settings_item_display_technical_info))) {
							((SettingsCallback) getActivity())
									.setDisplayTechnicalInfo(intToBoolean(checkedIndex));
						} else if (tag.equals(getString(R.string.settings_item_show_parental_control_program))) {
							((SettingsCallback) getActivity())
							.setShowParentalControlProgram(intToBoolean(checkedIndex));
						} else if (tag.equals(getString(R.string.settings_item_default_audio_channel))) {
							((SettingsCallback) getActivity())
							.setDefaultAudioChannel(checkedIndex);
						} else if (tag.equals(getString(R.string.settings_item_closed_captions))) {
							((SettingsCallback) getActivity())
							.setClosedCaptions(intToBoolean(checkedIndex));
						} else if (tag.equals(getString(R.string.settings_item_channel_switch))) {
							((SettingsCallback) getActivity())
							.setChannelSwitch(checkedIndex);
						}
						else if (tag.equals(getString(R.string.settings_item_recording_type))) {
							((SettingsCallback) getActivity())
							.setRecordingType(checkedIndex);
						}
					}
				});
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	/**
	 * Returns true only for 0. For example, 1 gives false, and so does -1.
	 */
	private boolean intToBoolean(int num) {
		boolean flag = false;
		if (num == 0) {
			return true;
		}
		return flag;
	}
}
