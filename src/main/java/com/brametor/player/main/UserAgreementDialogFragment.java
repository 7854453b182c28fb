/*
 * Shows an agreement text in a scrollable view, with agree and not-agree buttons whose labels come
 * from arguments. createAndShow packs the three strings into the fragment's arguments on the UI
 * thread, and onCreateDialog reads them back, falling back to English defaults. Agreeing notifies
 * the business controller. Not agreeing, or any other cancel, finishes the activity and exits the
 * process.
 */
package com.brametor.player.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brametor.R;

public class UserAgreementDialogFragment extends DialogFragment {
	
	/**
	 * Argument keys for the agreement text and the two button labels.
	 */
	public static final String USER_AGREEMENT = "UserAgreement";
	public static final String OK_TEXT = "OkText";
	public static final String CANCEL_TEXT = "CancelText";
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog already exists when onCreateView runs. Turning off outside-touch cancel means
		// a stray tap cannot trigger onCancel and quit the app.
		this.getDialog().setCanceledOnTouchOutside(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final String userAgreement;
    	final String okText;
    	final String cancelText;
    	Bundle bundle = this.getArguments();
    	// A default is used only when a key is absent. A key present with a null value yields
    	// null, and createAndShow always puts all three keys, even when they are null.
    	if (bundle != null) {
    		if (bundle.containsKey(USER_AGREEMENT)) {
    			userAgreement = bundle.getString(USER_AGREEMENT);
    		}
    		else {
    			userAgreement = "User Agreement";
    		}
    		if (bundle.containsKey(OK_TEXT)) {
    			okText = bundle.getString(OK_TEXT);
    		}
    		else {
    			okText = "Agree";
    		}
    		if (bundle.containsKey(CANCEL_TEXT)) {
    			cancelText = bundle.getString(CANCEL_TEXT);
    		}
    		else {
    			cancelText = "Not Agree";
    		}
    	}
    	else {
    		userAgreement = "User Agreement";
    		okText = "Agree";
    		cancelText = "Not Agree";
    	}
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_user_agreement, null);
        
        TextView textViewUserAgreement = (TextView) view.findViewById(R.id.textViewUserAgreement);
        textViewUserAgreement.setText(userAgreement);
        // Lets long agreement text scroll inside the TextView rather than being cut off.
        textViewUserAgreement.setMovementMethod(new ScrollingMovementMethod());
        
        builder.setView(view)
               .setTitle(R.string.registration)
               .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Goes through cancel() so that onCancel finishes the activity and exits.
                	   UserAgreementDialogFragment.this.getDialog().cancel();
                   }
               })
               .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Only notifies the controller; the AlertDialog closes itself after a
                	   // button click, without calling onCancel.
                	   AppGlobal.businessController.onLicenseAgreed();
                   }
               });

        return builder.create();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Reached from the not-agree button or the back key; it ends the activity and then the
    	// process with exit code 0.
    	UserAgreementDialogFragment.this.getActivity().finish();
    	System.exit(0);
    }
	
	/**
	 * Posts to the main activity's UI thread, so callers on any thread can use it.
	 */
	public static void createAndShow(final String userAgreement, final String okText, final String cancelText) {
		AppGlobal.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UserAgreementDialogFragment dlg = new UserAgreementDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putString(USER_AGREEMENT, userAgreement);
				bundle.putString(OK_TEXT, okText);
				bundle.putString(CANCEL_TEXT, cancelText);
				dlg.setArguments(bundle);
				dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_user_agreement");
			}
		});
	}
	
}
