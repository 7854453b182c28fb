/*
 * Shows a single-button alert titled with the app name, which can close itself after a timeout and
 * runs a follow-up action chosen by a ContinuationType when dismissed. The static createAndShow
 * overloads pack the message and options into the fragment's arguments on the main activity's UI
 * thread, and onCreateDialog reads them back to build the dialog. onDismiss then dispatches to the
 * business controller or to another dialog. A dismissal caused by the view being torn down is
 * skipped; onDestroyView marks that case and also drops any pending timeout.
 */
package com.brametor.player.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brametor.R;

public class MessageBoxDialogFragment extends DialogFragment
{
    /**
     * Argument keys shared by the createAndShow overloads, onCreateDialog and onDismiss; callers
     * passing their own Bundle use USER_ID and USER_PASSWORD to feed the Login continuation.
     */
    public static final String MESSAGE = "Message";
    public static final String OK_TEXT = "OkText";
    public static final String CANCEL_TEXT = "CancelText";
    public static final String TIMEOUT = "Timeout";
    public static final String CONTINUATION_TYPE = "ContinuationType";
    public static final String USER_ID = "UserId";
    public static final String USER_PASSWORD = "UserPwd";

    /**
     * Stored in the arguments by name through toString and read back with valueOf, which throws
     * IllegalArgumentException for a name that matches no constant.
     */
    public enum ContinuationType
    {
        Nothing,
        StartRegistration,
        ShowResellerCodeDialog,
        ShowLoginDialog,
        Login,
        SignupWebPage
    };

    /**
     * Stays Nothing when the arguments carry no CONTINUATION_TYPE, and then dismissing only closes
     * the dialog.
     */
    private ContinuationType continuationType = ContinuationType.Nothing;

    /**
     * Runs the timeout's dismissal; its pending dismissal is dropped when the view goes.
     */
    private Handler handler;

    /**
     * Set when the view is torn down, as on a rotation, where the dialog closes without the user.
     */
    private boolean viewDestroyed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A touch outside the dialog doesn't close it, so it ends only through its button, the
        // timeout or back navigation.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Defaults used when an argument is absent: no message text, the localized OK and Cancel
        // strings, and no timeout.
        String message = null;
        String okButtonText = getString(R.string.ok);
        String cancelButtonText = getString(R.string.cancel);
        long timeoutValue = 0;

        Bundle args = getArguments();
        if (args != null)
        {
            // Each key is read only if present, so an overload that sets fewer keys leaves the
            // matching default in place.
            if (args.containsKey(CONTINUATION_TYPE))
                continuationType = ContinuationType.valueOf(args.getString(CONTINUATION_TYPE));

            if (args.containsKey(MESSAGE))
                message = args.getString(MESSAGE);

            if (args.containsKey(OK_TEXT))
                okButtonText = args.getString(OK_TEXT);

            if (args.containsKey(CANCEL_TEXT))
                cancelButtonText = args.getString(CANCEL_TEXT);

            if (args.containsKey(TIMEOUT))
                timeoutValue = args.getLong(TIMEOUT);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The only button sits in the negative slot with okButtonText as its label; it cancels the
        // dialog, which also dismisses it and so reaches onDismiss and the continuation.
        builder
                .setTitle(com.brametor.player.R.string.app_name)
                .setMessage(message)
                .setNegativeButton(okButtonText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });

        // Close the dialog automatically after the timeout
        if (timeoutValue > 0)
        {
            // The handler binds to the thread building the dialog, which is the UI thread, so the
            // delayed dismissal runs there after timeoutValue milliseconds.
            handler = new Handler();
            Runnable r = new Runnable()
            {
                public void run() {
                    // the app may be in the background, with its state saved
                    dismissAllowingStateLoss();
                }
            };

            handler.postDelayed(r, timeoutValue);
        }

        return builder.create();
    }

    @Override
    public void onDestroyView()
    {
        // The flag must be set before super.onDestroyView, because the superclass dismisses the
        // dialog there and onDismiss must already see the flag to skip the continuation.
        viewDestroyed = true;
        // Passing null removes every pending callback, so the timeout can't dismiss a fragment
        // whose view is gone.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every dismissal by the button or the timeout, so both trigger the continuation.
        // A dialog closed because its view is torn down, as on a rotation, runs none: the
        // recreated activity shows it again.
        if (viewDestroyed)
            return;
        switch (continuationType)
        {
            case StartRegistration:
                AppGlobal.businessController.onTrialRegister();
                break;

            case ShowLoginDialog:
                // The login dialog receives this dialog's arguments and a flag that is true only
                // when the controller is both registered and on its first login.
                LoginDialogFragment.createAndShow(AppGlobal.businessController.registered && AppGlobal.businessController.firstLogin, getArguments());
                break;

            case Login:
                // Credentials come from this dialog's arguments, set through the Bundle overload
                // of createAndShow; a missing key leaves null, which goes to loginUser unchanged.
                String userId = null, userPwd = null;
                Bundle args = getArguments();
                if (args != null)
                {
                    if (args.containsKey(USER_ID))
                        userId = args.getString(USER_ID);

                    if (args.containsKey(USER_PASSWORD))
                        userPwd = args.getString(USER_PASSWORD);
                }

                AppGlobal.businessController.loginUser(userId, userPwd);
                break;

            case SignupWebPage:
                AppGlobal.businessController.showSignupWebPage();
                break;

            case ShowResellerCodeDialog:
                ResellerCodeDialogFragment.createAndShow();
                break;

            case Nothing:
            default:
                break;
        }
    }

    /**
     * Each overload builds and shows the fragment through runOnUiThread on the main activity, so
     * it can be called from any thread; all of them show it under the same tag.
     */
    public static void createAndShow(final String message)
    {
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBoxDialogFragment dlg = new MessageBoxDialogFragment();;

                Bundle args = new Bundle();
                args.putString(MESSAGE, message);
                dlg.setArguments(args);

                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_message_box");
            }
        });
    }

    /**
     * timeoutValue is in milliseconds; zero or less gives a dialog that stays open until the user
     * closes it.
     */
    public static void createAndShow(final String message, final long timeoutValue)
    {
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBoxDialogFragment dlg = new MessageBoxDialogFragment();;

                Bundle args = new Bundle();
                args.putString(MESSAGE, message);
                args.putLong(TIMEOUT, timeoutValue);
                dlg.setArguments(args);

                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_message_box");
            }
        });
    }

    /**
     * okButtonText relabels the dialog's single button.
     */
    public static void createAndShow(final String message, final String okButtonText, final String cancelButtonText)
    {
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBoxDialogFragment dlg = new MessageBoxDialogFragment();;

                Bundle args = new Bundle();
                args.putString(MESSAGE, message);
                args.putString(OK_TEXT, okButtonText);
                args.putString(CANCEL_TEXT, cancelButtonText);
                dlg.setArguments(args);

                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_message_box");
            }
        });
    }

    /**
     * Stores the continuation by its enum name so onDismiss can run it once the dialog is closed.
     */
    public static void createAndShow(final String message, final ContinuationType continuationType)
    {
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBoxDialogFragment dlg = new MessageBoxDialogFragment();;

                Bundle args = new Bundle();
                args.putString(MESSAGE, message);
                args.putString(CONTINUATION_TYPE, continuationType.toString());
                dlg.setArguments(args);

                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_message_box");
            }
        });
    }

    /**
     * The caller's Bundle becomes the arguments and has MESSAGE and CONTINUATION_TYPE written into
     * it, so extra keys such as USER_ID and USER_PASSWORD reach onDismiss; args must not be null,
     * since putString is called on it directly.
     */
    public static void createAndShow(final String message, final ContinuationType continuationType, final Bundle args)
    {
        AppGlobal.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageBoxDialogFragment dlg = new MessageBoxDialogFragment();;

                args.putString(MESSAGE, message);
                args.putString(CONTINUATION_TYPE, continuationType.toString());
                dlg.setArguments(args);

                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_message_box");
            }
        });
    }
}
