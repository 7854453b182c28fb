/*
 * A numeric keypad grid for entering a traffic-saving time. The caller sets the starting value and
 * a type before the view is created. Digit keys replace the shown value and CLR resets it to 0. GO
 * parses the value and passes it to the SettingsCallback method that the type selects.
 */
package com.brametor.fragments.single.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.adapter.SettingsNumpadAdapter;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.domain.ItemNumpad;

public class SettingsNumPadFragment extends Fragment {
	
	private GridView settings_numpad_gridview;
	private TextView settings_numpad_text_value;

	
	private int value;
	/**
	 * Holds TYPE_TV or TYPE_LC; it must be set before GO is pressed, because it is compared
	 * without a null check.
	 */
	private String type;
	
	public static final String TYPE_TV = "TV";
	public static final String TYPE_LC = "LC";
	
	/**
	 * Labels of the two command keys; populateNumpad adds keys with the same text so the click
	 * handler can match them.
	 */
	public static final String CLEAR = "CLR";
	public static final String GO = "GO";
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Layout
        View view = inflater.inflate(R.layout.fragment_single_settings_numpad, container, false);
        
        init(view);
        populateNumpad();
        setListeners();
        
        return view;
	}
	
	private void init(View view){
		
		settings_numpad_text_value = (TextView)view.findViewById(R.id.settings_numpad_text_value);
		settings_numpad_text_value.setText(String.valueOf(value));
		settings_numpad_gridview = (GridView)view.findViewById(R.id.settings_numpad_gridview);
	}
	
	private void populateNumpad(){
		// Four columns arrange the twelve keys in three rows: 1–4, 5–8, then 9, 0, CLR and GO.
		settings_numpad_gridview.setNumColumns(4);
		SettingsNumpadAdapter adapter = new SettingsNumpadAdapter(getActivity());
		
		adapter.add(new ItemNumpad("1", null));
		adapter.add(new ItemNumpad("2", null));
		adapter.add(new ItemNumpad("3", null));
		
		adapter.add(new ItemNumpad("4", null));
		adapter.add(new ItemNumpad("5", null));
		adapter.add(new ItemNumpad("6", null));

		adapter.add(new ItemNumpad("7", null));
		adapter.add(new ItemNumpad("8", null));
		adapter.add(new ItemNumpad("9", null));
		
		adapter.add(new ItemNumpad("0", null));
		
		adapter.add(new ItemNumpad("CLR", null));
		adapter.add(new ItemNumpad("GO", null));
		
		settings_numpad_gridview.setAdapter(adapter);
	}
	
	
	private void setListeners(){
		settings_numpad_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long Id) {
				ItemNumpad rowItem = (ItemNumpad)settings_numpad_gridview.getItemAtPosition(position);  
				if(rowItem.name.equals(CLEAR)){
					settings_numpad_text_value.setText("0");
				}else if(rowItem.name.equals(GO)){
					int numpad = 3;
					try{
						// A value that cannot be parsed falls back to 3 before it is sent.
						numpad = Integer.valueOf(settings_numpad_text_value.getText().toString());
					}catch(Exception e){}
					// A type that matches neither constant sends nothing.
					if(type.equals(TYPE_TV)){
						((SettingsCallback)getActivity()).setTrafficSavingTime(numpad);
					}else if(type.equals(TYPE_LC)){
						((SettingsCallback)getActivity()).setTrafficSavingTimeLC(numpad);
					}
				}else{
					// Each digit replaces the whole display instead of being appended, so after a
					// digit key the value is always a single digit.
					settings_numpad_text_value.setText(rowItem.name);
				}
			}	
		});
	}

	
	public void setData(int value) {
		this.value = value;
	}

	public void setType(String type) {
		this.type = type;
	}
}
