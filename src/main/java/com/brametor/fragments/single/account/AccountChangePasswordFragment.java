package com.brametor.fragments.single.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Changes the user's password on the server. The current password is checked by the server; the
 * new one must be typed twice.
 */
public class AccountChangePasswordFragment extends Fragment {
	
	private Button button;
	private String OLD_PWD;
	private String NEW_PWD;
	private String CONFIRM_PWD;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_change_password,
				container, false);
		init(v);
		return v;
	}

	private void init(final View v) {
		button = (Button) v.findViewById(R.id.btn_change_password);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				OLD_PWD = ((EditText) v.findViewById(R.id.old_password_value)).getText().toString();
				NEW_PWD = ((EditText) v.findViewById(R.id.new_password_value)).getText().toString();
				CONFIRM_PWD = ((EditText) v.findViewById(R.id.confirm_password_value)).getText().toString();
				
				// Only one toast shows per click, and nothing is sent while a field is empty or
				// the two new entries differ.
				if(OLD_PWD.isEmpty() || NEW_PWD.isEmpty()){
					Toast.makeText(getActivity(), R.string.mandatory_password, Toast.LENGTH_LONG).show();
				}
				else if(!NEW_PWD.equals(CONFIRM_PWD)){
					Toast.makeText(getActivity(), R.string.password_not_matched, Toast.LENGTH_LONG).show();
				}
				else{
					updatePassword(OLD_PWD, NEW_PWD);
				}
			}
		});
	}
	
	/**
	 * Sends the change on a new thread and reports the outcome with a toast. On success the new
	 * password replaces the one the account prompt and the automatic login use.
	 */
	private void updatePassword(final String oldPassword, final String newPassword){
		Runnable runnable = new Runnable(){
			
			@Override
			public void run(){
				Bundle bundle = new Bundle();
				bundle.putString("password", oldPassword);
				bundle.putString("new_password", newPassword);
				
				JSONArray jsonArray = new JsonClient().read(JsonClient.ApiMethod.user_pwd_update, bundle);
				// A null response or a missing key ends the thread with a failure toast.
				try{
					JSONObject jsonObj = jsonArray.getJSONObject(0);
					Helper.log("update password response: " + jsonObj);
					
					if(jsonObj.getInt("success") == 1){
						BusinessGlobal.password = newPassword;
						if(AppGlobal.businessController.autoLogin){
							AppGlobal.businessController.autoLoginUserPassword = newPassword;
							AppGlobal.businessController.saveSettings();
						}
						showToast(R.string.password_updated, null);
					}
					else{
						final String reason = jsonObj.getString("reason");
						showToast(0, reason);
					}
				}catch(Exception e){
					Helper.log("update password failed: " + e);
					showToast(0, "Password could not be changed");
				};
			}
		};
		new Thread(runnable).start();
	}
	
	private void showToast(final int resId, final String text){
		final Activity activity = getActivity();
		if(activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text != null ? text : activity.getString(resId), Toast.LENGTH_LONG).show();
			}
		});
	}
	
}
