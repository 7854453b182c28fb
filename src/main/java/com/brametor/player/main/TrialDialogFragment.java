/*
 * Shows the registration dialog for the trial period, with exit, register and a neutral button
 * that reads "not now" or "login". createAndShow builds the fragment on the main activity's UI
 * thread and passes the expired flag as an argument, and onCreateDialog reads that flag back to
 * choose the text. Register and the neutral button hand off to the business controller. Cancelling
 * the dialog, through the exit button or otherwise, finishes the activity and ends the process.
 */
package com.brametor.player.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brametor.R;

public class TrialDialogFragment extends DialogFragment {
	
	/**
	 * Argument key for the boolean that selects the expired wording.
	 */
	public static final String IS_EXPIRED = "IsExpired";
	
	private boolean isExpired = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// If there are no arguments or the key is missing, isExpired keeps its default of false,
    	// so the not-expired text and "not now" are shown.
    	Bundle bundle = this.getArguments();
    	if (bundle != null) {
	    	if (bundle.containsKey(IS_EXPIRED)) {
	    		this.isExpired = bundle.getBoolean(IS_EXPIRED);
	    	}
    	}
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_trial, null);
        
        String textNeutral = this.getString(R.string.not_now);
        
    	// Only the text and the neutral label change when expired; the neutral button calls
    	// onTrialLogin in both cases.
    	if (this.isExpired) {
    		TextView textViewTrialText = (TextView) view.findViewById(R.id.textViewTrialText);
    		textViewTrialText.setText(R.string.trial_period_expired);
    		
    		textNeutral = this.getString(R.string.login);
    	}

        builder.setView(view)
               .setTitle(R.string.registration)
               .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // cancel() rather than dismiss() is used so that onCancel runs and the app
                	   // exits.
                	   TrialDialogFragment.this.getDialog().cancel();
                   }
               })
               .setNeutralButton(textNeutral, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   AppGlobal.businessController.onTrialLogin();
                   }
               })
               .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   AppGlobal.businessController.onTrialRegister();
                   }
               });

        return builder.create();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Runs for the exit button and for back-press cancels; the activity is finished first,
    	// then System.exit(0) terminates the whole process.
    	TrialDialogFragment.this.getActivity().finish();
    	System.exit(0);
    }
	
	/**
	 * Can be called off the UI thread, because the fragment is created and shown inside
	 * runOnUiThread on AppGlobal.mainActivity.
	 */
	public static void createAndShow(final boolean isExpired) {
		AppGlobal.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TrialDialogFragment dlg = new TrialDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean(TrialDialogFragment.IS_EXPIRED, isExpired);
				dlg.setArguments(bundle);
				dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_trial");
			}
		});
	}
	
}
