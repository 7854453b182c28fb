/*
 * Builds the login dialog from an inflated layout with user-id and password fields, an auto-login
 * checkbox and three action buttons. These feed the business controller's login, trial
 * registration, resend-confirmation and password-reset calls. Arguments may prefill the fields and
 * set the first-login flag. The Login button is wired in onStart so that failed validation keeps
 * the dialog open and shows a message box. Cancelling through Exit or the back key finishes the
 * activity and ends the process.
 */
package com.brametor.player.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brametor.R;

public class LoginDialogFragment extends DialogFragment {
	
	public static final String FIRST_LOGIN = "FirstLogin";
	public static final String USER_ID = "UserId";
	public static final String USER_PASSWORD = "UserPwd";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {    	
    	// Defaults used when arguments are missing: first login, and no prefilled credentials.
    	boolean firstLogin = true;
    	String userId = null;
    	String userPwd = null;
    	Bundle b = getArguments();
    	if (b != null) {
			if (b.containsKey(FIRST_LOGIN)) {
				firstLogin = b.getBoolean(FIRST_LOGIN);
			}
	    	if (b.containsKey(USER_ID)) {
	    		userId = b.getString(USER_ID);
			}
	    	if (b.containsKey(USER_PASSWORD)) {
	    		userPwd = b.getString(USER_PASSWORD);
			}
    	}
    	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_user, null);
        
		// Both branches make the same three buttons visible, each with focus colouring.
		if (firstLogin) {
			
	        Button registerButton = ((Button) view.findViewById(R.id.buttonUpdateRegistration));
	        registerButton.setVisibility(Button.VISIBLE);
	        registerButton.setOnFocusChangeListener(new LoginDialogOnFocusChangeListener());
	        Button resendButton = ((Button) view.findViewById(R.id.buttonResendConfirmation));
	        resendButton.setVisibility(Button.VISIBLE);
	        resendButton.setOnFocusChangeListener(new LoginDialogOnFocusChangeListener());
	        Button forgotPasswordButton = ((Button) view.findViewById(R.id.buttonForgotPassword));
	        forgotPasswordButton.setVisibility(Button.VISIBLE);
	        forgotPasswordButton.setOnFocusChangeListener(new LoginDialogOnFocusChangeListener());

		} else {

	        Button registerButton = ((Button) view.findViewById(R.id.buttonUpdateRegistration));
	        registerButton.setVisibility(Button.VISIBLE);
	        registerButton.setOnFocusChangeListener(new LoginDialogOnFocusChangeListener());
	        Button resendButton = ((Button) view.findViewById(R.id.buttonResendConfirmation));
	        resendButton.setVisibility(Button.VISIBLE);
	        resendButton.setOnFocusChangeListener(new LoginDialogOnFocusChangeListener());
	        Button forgotPasswordButton = ((Button) view.findViewById(R.id.buttonForgotPassword));
	        forgotPasswordButton.setVisibility(Button.VISIBLE);
	        forgotPasswordButton.setOnFocusChangeListener(new LoginDialogOnFocusChangeListener());

		}
		
		view.invalidate();
		
        ((Button) view.findViewById(R.id.buttonUpdateRegistration)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View f) {
		        // dismiss() does not run onCancel, so the app keeps running while registration
		        // starts.
		        AppGlobal.businessController.onTrialRegister();
		        dismiss();
			}
		});
        ((Button) view.findViewById(R.id.buttonResendConfirmation)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View f) {
				// Reads the fields from the live dialog at click time, so edits made after
				// creation are used. The name is checked before the password, and a failed check
				// shows a message box while the login dialog stays open.
				String userId = ((EditText) getDialog().findViewById(R.id.editTextUserId)).getText().toString();
				String userPwd = ((EditText) getDialog().findViewById(R.id.editTextUserPwd)).getText().toString();
    			if (userId == null || userId.isEmpty()) {
    				MessageBoxDialogFragment.createAndShow(getString(R.string.mandatory_registration_name));
    			} else if (userPwd == null || userPwd.isEmpty()) {
    				MessageBoxDialogFragment.createAndShow(getString(R.string.mandatory_password));
    			} else {
    		        AppGlobal.businessController.onResendConfirmation(userId, userPwd);
    			}
			}
		});
        ((Button) view.findViewById(R.id.buttonForgotPassword)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View f) {
				// Only the user id is needed to request a password reset.
				String userId = ((EditText) getDialog().findViewById(R.id.editTextUserId)).getText().toString();
    			if (userId == null || userId.isEmpty()) {
    				MessageBoxDialogFragment.createAndShow(getString(R.string.mandatory_registration_name));
    			} else {
    		        AppGlobal.businessController.onResetPassword(userId);
    			}
			}
		});

        // Prefills come from the arguments, for example a bundle passed to createAndShow(boolean,
        // Bundle).
        if (userId != null) {
        	((EditText)view.findViewById(R.id.editTextUserId)).setText(userId);
        }
        if (userPwd != null) {
        	((EditText)view.findViewById(R.id.editTextUserPwd)).setText(userPwd);
        }

	    // setPositiveButton is what creates the Login button that onStart looks up; its empty
	    // listener keeps the real handling there.
	    builder.setView(view)
	    .setTitle(com.brametor.player.R.string.app_name)
	    	.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	getDialog().cancel();
	        }
	    })
	    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
	        // Handled in onStart so the dialog stays open when validation fails
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        }
	    });
	    // Create the AlertDialog object and return it
	    return builder.create();
    }
    
    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // getButton returns a button only after the dialog is shown, which is why this happens
            // after super.onStart(). Setting the view listener directly stops AlertDialog from
            // auto-dismissing on click.
            Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        			String userId = ((EditText) getDialog().findViewById(R.id.editTextUserId)).getText().toString();
        			String userPwd = ((EditText) getDialog().findViewById(R.id.editTextUserPwd)).getText().toString();
        			// The auto-login choice is passed to onLogin along with the credentials.
        			boolean autoLogin = ((CheckBox) getDialog().findViewById(R.id.checkBoxAutoLogin)).isChecked();
        			if (userId == null || userId.isEmpty()) {
        				MessageBoxDialogFragment.createAndShow(getString(R.string.mandatory_registration_name));
        			} else if (userPwd == null || userPwd.isEmpty()) {
        				MessageBoxDialogFragment.createAndShow(getString(R.string.mandatory_password));
        			} else {
	                	// The dialog is dismissed before login starts, and without cancel, so
	                	// onCancel does not exit the app.
	                	dismiss();
        			    AppGlobal.businessController.onLogin(autoLogin, userId, userPwd);
        			}
                }
            });
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Reached through the Exit button or the back key; the whole process ends.
    	getActivity().finish();
    	System.exit(0);
    }

    public static void createAndShow(final boolean firstLogin) {
		AppGlobal.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        LoginDialogFragment dialogFragment = new LoginDialogFragment();
		        Bundle bundle = new Bundle();
				bundle.putBoolean(FIRST_LOGIN, firstLogin);
		        dialogFragment.setArguments(bundle);
		        dialogFragment.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_login_user");
			}
		});
    }

    /**
     * The caller's bundle is changed in place by adding FIRST_LOGIN, and it must not be null or
     * putBoolean throws on the UI thread.
     */
    public static void createAndShow(final boolean firstLogin, final Bundle args) {
    	AppGlobal.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        LoginDialogFragment dialogFragment = new LoginDialogFragment();
		        args.putBoolean(FIRST_LOGIN, firstLogin);
		        dialogFragment.setArguments(args);
		        dialogFragment.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_login_user");
			}
		});
    }
    
	/* Event handler class */
	public class LoginDialogOnFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Focused buttons take the default orange text and unfocused ones white, which shows
			// where focus is as it moves.
			if (hasFocus) {
				((Button)view).setTextColor(LoginDialogFragment.this.getResources().getColor(R.color.default_orange));
			} else {
				((Button)view).setTextColor(Color.WHITE);
			}
		}
	}  
}
