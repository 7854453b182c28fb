/*
 * Shows an alert with an error message followed by an exit notice, and any cancellation ends the
 * app. The static createAndShow methods post the work to the main activity's UI thread, so
 * background threads can call them. A custom message travels in the arguments under MESSAGE, and
 * without it a generic service-down text is used.
 */
package com.brametor.player.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brametor.R;

public class CriticalErrorDialogFragment extends DialogFragment {
	
	public static final String MESSAGE = "Message";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside no longer dismiss the dialog; the back key still cancels it, which goes
        // through onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = null;
    	Bundle b = getArguments();
    	if (b != null && b.containsKey(MESSAGE)) { 
    		msg = b.getString(MESSAGE);
    	} else {
    		msg = getString(R.string.service_is_down);
    	}
    	// The exit notice is always appended, to a custom message and to the default text alike.
    	msg += getString(R.string.app_will_exit);
    	
    	// Use the Builder class for convenient dialog construction
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	builder.setTitle(com.brametor.player.R.string.app_name)
	    	.setMessage(msg)
	    	.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	// cancel() rather than dismiss() is used so that onCancel runs and the process
	        	// exits.
	        	getDialog().cancel();
	        }
	    });          	

    	return builder.create();
    	
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	getActivity().finish();
    	// finish() alone would leave the process alive; System.exit ends it.
    	System.exit(0);
    }

    public static void createAndShow() {
		AppGlobal.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        CriticalErrorDialogFragment dialogFragment = new CriticalErrorDialogFragment();
		        dialogFragment.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_critical_error");
			}
		});
    }
    
    /**
     * Any exception from posting, for example a null mainActivity, is swallowed, so the call then
     * shows nothing.
     */
    public static void createAndShow(final String message) {
    	try {
    		AppGlobal.mainActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    		        CriticalErrorDialogFragment dialogFragment = new CriticalErrorDialogFragment();
    		        Bundle bundle = new Bundle();
    		        bundle.putString(MESSAGE, message);
    		        dialogFragment.setArguments(bundle);
    		        dialogFragment.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_critical_error");
    			}
    		});
    	} catch (Exception e) {}
    }

}
