/*
 * Shows five bandwidth choices as a radio group, preset from selectedItem. Each new choice is
 * reported to the hosting activity as its child position through
 * SettingsCallback.setDefaultVideoBandwidth. setSelectedItem must be called before the view is
 * created to affect the first check.
 */
package com.brametor.fragments.single.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.brametor.R;
import com.brametor.callbacks.SettingsCallback;

public class SettingsFourRadioButtonsFragment extends Fragment {
	
	private RadioGroup radio_button_group;
	/**
	 * Position in the group: 0 auto, 1 max, 2 2M, 3 800k, 4 min, as mapped in init.
	 */
	private int selectedItem = 0; // default 0
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Layout
        View view = inflater.inflate(R.layout.fragment_single_settings_four_radio_buttons, container, false);
        
        init(view);
        // The listener is attached after init checks the preset, so the preset itself is not
        // reported.
        setListeners(view);
        
        return view;
	}
	
	private void init(View view){
	
		radio_button_group = (RadioGroup)view.findViewById(R.id.radio_button_group);
		
		if(selectedItem == 0){
			radio_button_group.check(R.id.radio_button_auto);
		}else if(selectedItem == 1){
			radio_button_group.check(R.id.radio_button_max);
		}else if(selectedItem == 2){
			radio_button_group.check(R.id.radio_button_2m);
		}else if(selectedItem == 3){
			radio_button_group.check(R.id.radio_button_800k);
		}else if(selectedItem == 4){
			radio_button_group.check(R.id.radio_button_min);
		}
	}
	
	private void setListeners(final View view){
		radio_button_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				public void onCheckedChanged(RadioGroup group, int checkedId) {
			
					// The reported value is the button's position in the group, which matches
					// selectedItem only while the layout keeps the order used in init. The cast
					// requires the activity to implement SettingsCallback.
					int item = radio_button_group.indexOfChild(view.findViewById(checkedId));
					((SettingsCallback)getActivity()).setDefaultVideoBandwidth(item);
			 }
		});
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}
}
