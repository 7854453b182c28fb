/*
 * Shows a modal registration dialog whose OK button passes the typed code to
 * AppGlobal.businessController.onResellerCodeEntered, while Exit or a cancel ends the activity and
 * the process. createAndShow builds and shows a new instance on the main activity's UI thread, so
 * it can be called from any thread.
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
import android.widget.EditText;

import com.brametor.R;

/**
 * Asks for the reseller code at registration and hands it to the business controller, which
 * validates it and shows this dialog again after a wrong code. Exit or back ends the process.
 */
public class ResellerCodeDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog from onCreateDialog exists by now, so outside touches can be disabled here;
        // back still cancels.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_reseller_code, null);

        builder.setView(view)
               .setTitle(R.string.registration)
               .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Cancelling rather than dismissing routes into onCancel, which ends the
                       // process.
                       ResellerCodeDialogFragment.this.getDialog().cancel();
                   }
               })
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The text is sent exactly as typed, empty or not; nothing is checked here.
                       String code = ((EditText) view.findViewById(R.id.editTextResellerCode)).getText().toString();
                       AppGlobal.businessController.onResellerCodeEntered(code);
                   }
               });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getActivity().finish();
        // Finishing alone would leave the process alive, so the exit follows it.
        System.exit(0);
    }

    public static void createAndShow() {
        // Each call adds a new fragment, even when one is already showing.
        AppGlobal.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResellerCodeDialogFragment dlg = new ResellerCodeDialogFragment();
                dlg.show(AppGlobal.mainActivity.getFragmentManager(), "dialog_reseller_code");
            }
        });
    }
}
