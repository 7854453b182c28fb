/*
 * Collects first name, last name, user id, a password with confirmation and an auto-login choice,
 * then passes them to the business controller's registerUser. onCreateDialog inflates the form and
 * pre-fills it from the fragment arguments. onStart then replaces the positive button's click
 * handling, so a failed check shows a message box while the form stays open, and only a valid form
 * is submitted and dismissed. Cancelling the dialog finishes the activity and ends the process.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brametor.R;
import com.brametor.utils.Helper;

public class RegisterUserDialogFragment extends DialogFragment
{
    /**
     * Argument keys written by the five-value createAndShow overload and read in onCreateDialog to
     * pre-fill the form.
     */
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String USER_ID = "UserId";
    public static final String USER_PASSWORD = "UserPwd";
    public static final String AUTO_LOGIN = "AutoLogin";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Outside touches don't cancel the dialog, which matters here because any cancel ends the
        // whole app through onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Helper.log("RegisterUserDialogFragment: onCreateDialog");
        // Empty strings and a checked auto-login box are the defaults when no arguments were
        // given, as with the no-argument createAndShow.
        String strFirstName="", strLastName="", strUserId="", strUserPwd="";
        boolean autoLogin = true;

        Bundle args = getArguments();
        if (args != null)
        {
            if (args.containsKey(FIRST_NAME))
                strFirstName = args.getString(FIRST_NAME);

            if (args.containsKey(LAST_NAME))
                strLastName = args.getString(LAST_NAME);

            if (args.containsKey(USER_ID))
                strUserId = args.getString(USER_ID);

            if (args.containsKey(USER_PASSWORD))
                strUserPwd = args.getString(USER_PASSWORD);

            if (args.containsKey(AUTO_LOGIN))
                autoLogin = args.getBoolean(AUTO_LOGIN);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_register_user, null);
        EditText firstNameEdit = (EditText)v.findViewById(R.id.editTextFirstName);
        firstNameEdit.setText(strFirstName);
        EditText lastNameEdit = (EditText)v.findViewById(R.id.editTextLastName);
        lastNameEdit.setText(strLastName);
        EditText userIdEdit = (EditText)v.findViewById(R.id.editTextUserId);
        userIdEdit.setText(strUserId);
        EditText pwdEdit = (EditText)v.findViewById(R.id.editTextUserPwd);
        pwdEdit.setText(strUserPwd);
        EditText pwdEdit2 = (EditText)v.findViewById(R.id.editTextUserPwd2);
        // Both password fields start with the same value, so a pre-filled form passes the match
        // check unless the user edits one of them.
        pwdEdit2.setText(strUserPwd);
        CheckBox autoLoginCheck = (CheckBox)v.findViewById(R.id.checkBoxAutoLogin);
        autoLoginCheck.setChecked(autoLogin);

        // The positive listener given to the builder does nothing; onStart installs the handler
        // that validates the form and submits it.
        builder.setView(v)
                .setTitle(R.string.registration)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling here goes through onCancel, which closes the app.
                        RegisterUserDialogFragment.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart()
    {
        Helper.log("RegisterUserDialogFragment: onStart");
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        // getDialog is null when the fragment isn't showing a dialog, and then no button handler
        // is installed.
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null)
        {
            Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
            // Setting a View listener directly on the button replaces the dialog's own click
            // handling, which would close the dialog after any press; with this listener, the
            // dialog closes only through the explicit dismiss below.
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Values are read from the live dialog's views at click time, not from the
                    // views found in onCreateDialog.
                    EditText firstNameEdit = (EditText) RegisterUserDialogFragment.this.getDialog().findViewById(R.id.editTextFirstName);
                    String strFirstName = firstNameEdit.getText().toString();
                    EditText lastNameEdit = (EditText) RegisterUserDialogFragment.this.getDialog().findViewById(R.id.editTextLastName);
                    String strLastName = lastNameEdit.getText().toString();
                    EditText userIdEdit = (EditText) RegisterUserDialogFragment.this.getDialog().findViewById(R.id.editTextUserId);
                    String strUserId = userIdEdit.getText().toString();
                    EditText pwdEdit = (EditText) RegisterUserDialogFragment.this.getDialog().findViewById(R.id.editTextUserPwd);
                    String strUserPwd = pwdEdit.getText().toString();
                    EditText pwdEdit2 = (EditText) RegisterUserDialogFragment.this.getDialog().findViewById(R.id.editTextUserPwd2);
                    String strUserPwd2 = pwdEdit2.getText().toString();
                    CheckBox autoLoginCheck = (CheckBox) RegisterUserDialogFragment.this.getDialog().findViewById(R.id.checkBoxAutoLogin);
                    boolean autoLogin = autoLoginCheck.isChecked();

                    // Checks run in form order and stop at the first failure; each failure shows
                    // its own message box on top, while this form stays open with the entered
                    // text.
                    if (strFirstName==null || strFirstName.isEmpty())
                    {
                        // First name is mandatory...
                        MessageBoxDialogFragment.createAndShow(RegisterUserDialogFragment.this.getString(R.string.mandatory_first_name));
                    }
                    else if (strLastName==null || strLastName.isEmpty())
                    {
                        // Last name is mandatory...
                        MessageBoxDialogFragment.createAndShow(RegisterUserDialogFragment.this.getString(R.string.mandatory_last_name));
                    }
                    else if (strUserId==null || strUserId.isEmpty())
                    {
                        // User id is mandatory...
                        MessageBoxDialogFragment.createAndShow(RegisterUserDialogFragment.this.getString(R.string.mandatory_registration_name));
                    }
                    else if (strUserPwd==null || strUserPwd.isEmpty())
                    {
                        // Password is mandatory...
                        MessageBoxDialogFragment.createAndShow(RegisterUserDialogFragment.this.getString(R.string.mandatory_password));
                    }
                    else if (strUserPwd2==null || !strUserPwd.equals(strUserPwd2))
                    {
                        // The confirmation must equal the password exactly, including case and
                        // spaces; any difference reaches this message instead of registration.
                        MessageBoxDialogFragment.createAndShow(RegisterUserDialogFragment.this.getString(R.string.password_not_matched));
                    }
                    else
                    {
                        // Passes the entered values and the auto-login choice to the business
                        // controller, then dismisses; dismiss doesn't go through onCancel, so the
                        // app keeps running.
                        AppGlobal.businessController.registerUser(strFirstName, strLastName, strUserId, strUserPwd, autoLogin);

                        // Close the dialog
                        RegisterUserDialogFragment.this.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        Helper.log("RegisterUserDialogFragment: onCancel");
        // The Cancel button or back navigation lands here: the activity is finished, then
        // System.exit ends the whole process, so nothing after this call runs.
        getActivity().finish();
        System.exit(0);
    }

    /**
     * Shows an empty form on the UI thread under the tag dialog_register_user; without arguments,
     * onCreateDialog keeps its defaults.
     */
    public static void createAndShow()
    {
        Helper.log("RegisterUserDialogFragment: createAndShow1");
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RegisterUserDialogFragment dlg = new RegisterUserDialogFragment();;
                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_register_user");
            }
        });
    }

    /**
     * Shows the form pre-filled by storing each value under its key; the single password value
     * fills both password fields, and autoLogin sets the check box.
     */
    public static void createAndShow(final String strFirstName, final String strLastName, final String strUserId,
                                     final String strUserPwd, final boolean autoLogin)
    {
        Helper.log("RegisterUserDialogFragment: createAndShow2");
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RegisterUserDialogFragment dlg = new RegisterUserDialogFragment();;

                Bundle args = new Bundle();
                args.putString(FIRST_NAME, strFirstName);
                args.putString(LAST_NAME, strLastName);
                args.putString(USER_ID, strUserId);
                args.putString(USER_PASSWORD, strUserPwd);
                args.putBoolean(AUTO_LOGIN, autoLogin);
                dlg.setArguments(args);

                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_register_user");
            }
        });
    }
}
