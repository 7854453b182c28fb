/*
 * Lets the user pick how many days of programme guide to download and applies the choice after a
 * confirmation dialog. The stored choice is an index 0–4 into the radio group; setSelectedItem
 * converts day counts to that index and checkRadioButton draws it. When the guide is enabled,
 * picking an option records the day count in newEpgValue and asks for confirmation. On confirm, a
 * non-zero value starts an EPGDownloader and zero is stored at once. Cancelling, or picking while
 * the guide is disabled, redraws the stored choice, with revertingSelection muting the listener.
 */
package com.brametor.fragments.single.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.player.business.EPGDownloader;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.AppConfig;

public class SettingsEpgFragment extends Fragment {
	
	private RadioGroup radio_button_group;
	/**
	 * This is an index into the radio options, not a day count: 0 is 4 days, 1 is 6, 2 is 14, 3 is
	 * 21 and 4 is 0.
	 */
	private int selectedItem = 0; // default 4
	
	private AlertDialog dialog;
	private ProgressDialog progressDialog;
	
	/**
	 * Day count of the pending choice, kept from the click until the confirm button or
	 * onEPGChangeSuccess uses it.
	 */
	private int newEpgValue = 0;
	
	/**
	 * True only while revertRadioButton redraws the saved choice, so that the programmatic check
	 * does not open another dialog.
	 */
	private boolean revertingSelection = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Layout
        View view = inflater.inflate(R.layout.fragment_single_epg_settings, container, false);
        
        init(view);
        setListeners(view);
        
        return view;
	}
	
	private void init(View view){
	
		radio_button_group = (RadioGroup)view.findViewById(R.id.radio_button_epg_group);
		// Draws the stored choice before setListeners attaches the listener, so this first check
		// opens no dialog.
		checkRadioButton();
	}
	
	private void checkRadioButton(){
		if(selectedItem == 0){
			radio_button_group.check(R.id.radio_epg_4days);
		}else if(selectedItem == 1){
			radio_button_group.check(R.id.radio_epg_6days);
		}else if(selectedItem == 2){
			radio_button_group.check(R.id.radio_epg_14days);
		}else if(selectedItem == 3){
			radio_button_group.check(R.id.radio_epg_21days);
		}else if(selectedItem == 4){
			radio_button_group.check(R.id.radio_epg_0days);
		}
	}
	
	private void setListeners(final View view){
		radio_button_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(revertingSelection){
						return;
					}
					if(BusinessGlobal.epgEnabled == 1){
						// Uses the checked button's position among the group's children, so the
						// mapping below depends on layout order. A position outside 0–4 falls back
						// to 21 days.
						int item = radio_button_group.indexOfChild(view.findViewById(checkedId));
						
						newEpgValue = 21;
						if(item == 0){
							newEpgValue = 4;
						}else if(item == 1){
							newEpgValue = 6;
						}else if(item == 2){
							newEpgValue = 14;
						}else if(item == 3){
							newEpgValue = 21;
						}else if(item == 4){
							newEpgValue = 0;
						}
						showConfigDialog();
					}else{
						Toast.makeText(getActivity(), getString(R.string.epg_disabled), Toast.LENGTH_SHORT).show();
						revertRadioButton();
					}
			 }
		});
	}

	private void revertRadioButton(){
		// RadioGroup.check calls the listener synchronously, so setting the flag around it is
		// enough to stop the dialog.
		revertingSelection = true;
		checkRadioButton();
		revertingSelection = false;
	}

	/**
	 * Converts a day count to the index form; any value other than 4, 6, 14, 21 or 0 leaves the
	 * current index unchanged.
	 */
	public void setSelectedItem(int selectedItem) {
		if(selectedItem == 4){
			this.selectedItem = 0;
		}else if(selectedItem == 6){
			this.selectedItem = 1;
		}else if(selectedItem == 14){
			this.selectedItem = 2;
		}else if(selectedItem == 21){
			this.selectedItem = 3;
		}else if(selectedItem == 0){
			this.selectedItem = 4;
		}
	}
	
	private void showConfigDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled, so it closes only through one of its two buttons.
		builder.setTitle(R.string.app_name)
		   .setCancelable(false)
	       .setMessage(R.string.epg_settings_dialog)
	       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                revertRadioButton();
	           }
	       })
	       .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	  // Zero days needs no download and is applied at once. It is saved to
	        	  // preferences, copied to the controller, and hideProgramsFromPvrItems(true) is
	        	  // called; any exception in that step is ignored.
	        	  if(newEpgValue != 0){
	        		   downloadEpg();
	        	   }else{
	        		   try{
	        			   SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity).edit();
	        			   editor.putInt("epgDurationIdDays", newEpgValue);
	        			   editor.commit();
	        			   AppGlobal.businessController.epgDurationInDays = newEpgValue;
	        			   setSelectedItem(newEpgValue);
	        			   AppGlobal.businessController.hideProgramsFromPvrItems(true);
	        		   }catch(Exception e){}
	        	   }
	           }
	       });
		dialog = builder.create();
		dialog.show();
	}
	
	private void downloadEpg(){
		showProgressDialog();
		// A 21-day choice sends an empty day parameter; any other value sends its number, for
		// example "&day=14".
		String url = AppConfig.EPG_URI_PHP + "?mac="+BusinessGlobal.getExistingMac()+"&session="+BusinessGlobal.sessionId+"&os=android&day="+(newEpgValue==21?"":newEpgValue);
		// SERIAL_EXECUTOR queues this download behind other serial AsyncTasks instead of running
		// it in parallel.
		new EPGDownloader(getActivity(),true).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url);
	}
	
    private void showProgressDialog(){
    	progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setTitle(getString(R.string.app_name));
    	progressDialog.setMessage(getString(R.string.updating)+" "+getString(R.string.settings_EPG));
    	progressDialog.setCancelable(false);
    	progressDialog.show();
    }
    
    private void cancelProgressDialog(){
    	if(progressDialog!=null && progressDialog.isShowing()){
    		progressDialog.cancel();
    	}
    }
    
    /**
     * Closes both the confirmation dialog and the progress dialog. Each is checked for null and
     * for being shown first, so a second call does nothing.
     */
    public void epgUpdated(){
    	if(dialog != null && dialog.isShowing()){
    		dialog.cancel();
    	}
    	cancelProgressDialog();
    }

	/**
	 * Saves under the same "epgDurationIdDays" key as the zero-day path, then redraws the group
	 * from the converted index.
	 */
	public void onEPGChangeSuccess() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity).edit();
			editor.putInt("epgDurationIdDays", newEpgValue);
			editor.commit();
			AppGlobal.businessController.epgDurationInDays = newEpgValue;
			setSelectedItem(newEpgValue);
			checkRadioButton();
	}
}
