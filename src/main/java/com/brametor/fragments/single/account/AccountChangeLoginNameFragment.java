/*
 * Lets the user sign in under a different login name: a button click reads the name, password and
 * auto-login checkbox from the inflated layout and passes them to the shared business controller's
 * logoutLogin. Empty input is rejected with a toast before any call is made.
 */
package com.brametor.fragments.single.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.player.main.AppGlobal;

public class AccountChangeLoginNameFragment extends Fragment {
	
	private Button button;
	/**
	 * Refreshed from the input fields on every click, so these hold the values of the last
	 * attempt.
	 */
	private String USER_ID;
	private String USER_PWD;
	private Boolean AUTO_LOGIN;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_change_login_name,
				container, false);
		// init needs the inflated view, because the click listener looks up its input fields
		// through it each time it runs.
		init(v);
		return v;
	}

	private void init(final View v) {
		button = (Button) v.findViewById(R.id.btn_change_login);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				USER_ID = ((EditText) v.findViewById(R.id.login_name_value)).getText().toString();
				USER_PWD = ((EditText) v.findViewById(R.id.login_password_value)).getText().toString();
				AUTO_LOGIN = ((CheckBox)v.findViewById(R.id.login_checkbox)).isChecked();
				
				// The name is checked before the password, so with both boxes empty only the
				// missing-name toast appears; getText().toString() gives "" for an empty box,
				// which the isEmpty tests reject.
				if(USER_ID!=null && !USER_ID.isEmpty()){
					if(USER_PWD!=null && !USER_PWD.isEmpty()){
						AppGlobal.businessController.logoutLogin(AUTO_LOGIN, USER_ID, USER_PWD);
					}
					else{
						Toast toast = Toast.makeText(getActivity(), R.string.mandatory_password, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else{
					Toast toast = Toast.makeText(getActivity(), R.string.mandatory_registration_name, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

	}	
	
}
