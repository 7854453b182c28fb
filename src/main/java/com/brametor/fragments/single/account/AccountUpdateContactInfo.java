/*
 * Shows and edits the signed-in user's contact details. onCreateView binds the seventeen text
 * fields and the save button, attaches the save listener, then starts a background task that
 * fetches the stored contact record through JsonClient and, back on the UI thread, copies each
 * usable value into its field. Saving reads every field into a string and posts them as a Bundle
 * to the contact-update API on a new thread, then reports the server's answer with a toast posted
 * to the activity's UI thread. The fetch and the save share only the field widgets.
 */
package com.brametor.fragments.single.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.JsonClient;
import com.brametor.domain.UserInfo;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUpdateContactInfo extends Fragment{

	/**
	 * Save button; its listener, set in setListeners, collects the form and calls
	 * updateContactInfo.
	 */
	private Button btnSaveContactInfo;
	
	/**
	 * Used only by getContactInfo on the AsyncTask's worker thread; updateContactInfo creates its
	 * own client.
	 */
	private JsonClient jsonApi;

	/**
	 * Form fields, all bound in init from the inflated layout; populateFragment writes them and
	 * the save listener reads them.
	 */
	private EditText accInfoFirstName;
	private EditText accInfoLastName;
	private EditText accInfoCellPhone;
	private EditText accInfoHomePhone;
	private EditText accInfoworkPhone;
	private EditText accInfoEmail;
	private EditText accInfoWorkEmail;
	private EditText accInfoCity;
	private EditText accInfoStreet;
	private EditText accInfoState;
	private EditText accInfoPostal;
	private EditText accInfoSkype;
	private EditText accInfoWechat;
	private EditText accInfoLine;
	private EditText accInfoCountry;
	private EditText accInfoWhatsapp;
	private EditText accInfoFacebook;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_update_contact_info,
				container, false);
		init(v);
		// Must follow init, since the listener is attached to btnSaveContactInfo, which init
		// assigns.
		setListeners();
		// THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of queueing behind other
		// AsyncTasks on the default serial executor; its result reaches populateFragment through
		// onPostExecute on the UI thread.
		new PrepareUserInfoBackgroundTasks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return v;
	}
	
	private void init(View v){
		// Created here so getContactInfo has a client when the background task started in
		// onCreateView runs.
		jsonApi = new JsonClient();
		
		accInfoFirstName = (EditText) v.findViewById(R.id.et_contact_info_first_name);
		accInfoLastName = (EditText) v.findViewById(R.id.et_contact_info_last_name);
		accInfoCellPhone = (EditText) v.findViewById(R.id.et_contact_info_cell_phone);
		accInfoHomePhone = (EditText) v.findViewById(R.id.et_contact_info_home_phone);
		accInfoworkPhone = (EditText) v.findViewById(R.id.et_contact_info_work_phone);
		accInfoEmail = (EditText) v.findViewById(R.id.et_contact_info_email);
		accInfoWorkEmail = (EditText) v.findViewById(R.id.et_contact_info_work_email);
		accInfoCity = (EditText) v.findViewById(R.id.et_contact_info_city);
		accInfoStreet = (EditText) v.findViewById(R.id.et_contact_info_street_number);
		accInfoState = (EditText) v.findViewById(R.id.et_contact_info_state);
		accInfoPostal = (EditText) v.findViewById(R.id.et_contact_info_postal_code);
		accInfoSkype = (EditText) v.findViewById(R.id.et_contact_info_skype);
		accInfoWechat = (EditText) v.findViewById(R.id.et_contact_info_wechat);
		accInfoLine = (EditText) v.findViewById(R.id.et_contact_info_line);
		btnSaveContactInfo = (Button) v.findViewById(R.id.btn_contact_info_save);
		accInfoCountry = (EditText) v.findViewById(R.id.et_contact_info_country);
		accInfoWhatsapp = (EditText) v.findViewById(R.id.et_contact_info_whatsapp);
		accInfoFacebook = (EditText) v.findViewById(R.id.et_contact_info_facebook);
	}
	
	private void setListeners(){
		// The listener reads all views on the UI thread and hands only plain strings to the
		// background thread started by updateContactInfo.
		btnSaveContactInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each field is read in its own try, so a failed read leaves that value as "" and
				// the other values are still sent.
				String street = "";
				try{
					street = accInfoStreet.getText().toString();
				}catch(Exception e){};
				
				String city = "";
				try{
					city = accInfoCity.getText().toString();
				}catch(Exception e){};
				
				String state = "";
				try{
					state = accInfoState.getText().toString();
				}catch(Exception e){};
				
				String postal = "";
				try{
					postal = accInfoPostal.getText().toString();
				}catch(Exception e){};
				
				String country = "";
				try{
					country = accInfoCountry.getText().toString();
				}catch(Exception e){};
				
				String homePhone = "";
				try{
					homePhone = accInfoHomePhone.getText().toString();
				}catch(Exception e){};
				
				String cellPhone = "";
				try{
					cellPhone = accInfoCellPhone.getText().toString();
				}catch(Exception e){};
				
				String officePhone = "";
				try{
					officePhone = accInfoworkPhone.getText().toString();
				}catch(Exception e){};
				
				String emailHome = "";
				try{
					emailHome = accInfoEmail.getText().toString();
				}catch(Exception e){};
				
				String emailOffice = "";
				try{
					emailOffice = accInfoWorkEmail.getText().toString();
				}catch(Exception e){};
				
				String skype = "";
				try{
					skype = accInfoSkype.getText().toString();
				}catch(Exception e){};
				
				String wechat = "";
				try{
					wechat = accInfoWechat.getText().toString();
				}catch(Exception e){};
				
				String line = "";
				try{
					line = accInfoLine.getText().toString();
				}catch(Exception e){};
				
				String firstName = "";
				try{
					firstName = accInfoFirstName.getText().toString();
				}catch(Exception e){};
				
				String lastName = "";
				try{
					lastName = accInfoLastName.getText().toString();
				}catch(Exception e){};
				
				String facebook = "";
				try{
					facebook = accInfoFacebook.getText().toString();
				}catch(Exception e){};
				
				String whatsapp = "";
				try{
					whatsapp = accInfoWhatsapp.getText().toString();
				}catch(Exception e){};

				// Values are passed by position: for example street lands in the address parameter
				// and state in province, which become the "address" and "province" keys of the
				// request.
				updateContactInfo(street, city, state, postal, country, homePhone, cellPhone, officePhone, emailHome,
						emailOffice, skype, wechat, line, firstName, lastName, whatsapp, facebook);
			}
		});
	}
	
	/**
	 * Sends all seventeen values in one contact-update request off the UI thread and reports the
	 * outcome with a toast; the parameters are final so the anonymous Runnable can capture them.
	 */
	private void updateContactInfo(final String address, final String city, final String province, final String postal,
			final String country, final String home_phone, final String cell_phone, final String office_phone,
			final String email_home, final String email_office, final String skype, final String wechat, final String line,
			final String firstName, final String lastName, final String whatsapp, final String facebook){
		
		Runnable runnable = new Runnable(){
			
			@Override
			public void run(){
				// A fresh client per save, separate from the jsonApi field used by the fetch.
				JsonClient jsonApi = new JsonClient();
				// Bundle keys are the request's field names; first and last name go under "f_name"
				// and "L_name", the social handles under "sns_" keys.
				Bundle bundle = new Bundle();
				bundle.putString("address", address);
				bundle.putString("city", city);
				bundle.putString("province", province);
				bundle.putString("postal", postal);
				bundle.putString("country", country);
				bundle.putString("home_phone", home_phone);
				bundle.putString("cell_phone", cell_phone);
				bundle.putString("office_phone", office_phone);
				bundle.putString("email_home", email_home);
				bundle.putString("email_office", email_office);
				bundle.putString("sns_skype", skype);
				bundle.putString("sns_wechat", wechat);
				bundle.putString("sns_line", line);
				bundle.putString("f_name", firstName);
				bundle.putString("L_name", lastName);
				bundle.putString("sns_fb", facebook);
				bundle.putString("sns_whatsapp", whatsapp);
				
				JSONArray jsonArray = jsonApi.read(JsonClient.ApiMethod.user_contact_update, bundle);
				// Any failure here, such as a null response or a missing key, is logged and shown
				// with an error toast if the fragment is still attached.
				try{
					// Only the first element of the response array is read; a null or empty array
					// throws here and ends in the catch below.
					JSONObject jsonObj = jsonArray.getJSONObject(0);
					Helper.log("update contact info response: " + jsonObj);
					
					int success = jsonObj.getInt("success");
					// A success value of 1 shows the update_contact_info string; any other value
					// shows the server's "reason" text as given.
					if(success == 1){
						Helper.log("update contact info response: success");
						// Toasts have to be shown on the main thread, so each result is posted
						// through runOnUiThread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), getString(R.string.update_contact_info), Toast.LENGTH_LONG).show();
							}
						});
					}
					else{
						// getString throws if "reason" is absent, which falls through to the catch
						// and its generic toast.
						final String reason = jsonObj.getString("reason");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
							}
						});
					}
				}catch(Exception e){
					Helper.logError("error updating contact info: ", e);
					final Activity activity = getActivity();
					if(activity != null){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Contact info could not be saved", Toast.LENGTH_LONG).show();
							}
						});
					}
				};
			}
		};
		// A plain thread, not an AsyncTask, so results reach the UI only through the runOnUiThread
		// calls above.
		new Thread(runnable).start();
	}
	
	/**
	 * Runs on the AsyncTask worker thread and returns null when the response array is null or its
	 * first element can't be read; each key is read in its own try, so a missing key just leaves
	 * that value as "".
	 */
	private UserInfo getContactInfo(){
		String address = "";
		String city = "";
		String state = "";
		String postal = "";
		String country = "";
		String homePhone = "";
		String cellPhone = "";
		String officePhone = "";
		String emailHome = "";
		String emailOffice = "";
		String skype = "";
		String wechat = "";
		String line = "";
		String firstName = "";
		String lastName = "";
		String facebook = "";
		String whatsapp = "";
		
		JSONArray jsonArray = jsonApi.read(JsonClient.ApiMethod.user_contact, null, null);
		if(jsonArray!=null){
			try{
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				try{
					address = jsonObject.getString("address");
				}catch(Exception e){};
				
				try{
					city = jsonObject.getString("city");
				}catch(Exception e){};
				
				try{
					state = jsonObject.getString("province");
				}catch(Exception e){};
				
				try{
					postal = jsonObject.getString("postal");
				}catch(Exception e){};
				
				try{
					country = jsonObject.getString("country");
				}catch(Exception e){};
				
				try{
					homePhone = jsonObject.getString("home_phone");
				}catch(Exception e){};
				
				try{
					cellPhone = jsonObject.getString("cell_phone");
				}catch(Exception e){};
				
				try{
					officePhone = jsonObject.getString("office_phone");
				}catch(Exception e){};
				
				try{
					emailHome = jsonObject.getString("email_home");
				}catch(Exception e){};
				
				try{
					emailOffice = jsonObject.getString("email_office");
				}catch(Exception e){};
				
				try{
					skype = jsonObject.getString("sns_skype");
				}catch(Exception e){};
				
				try{
					wechat = jsonObject.getString("sns_wechat");
				}catch(Exception e){};
				
				try{
					line = jsonObject.getString("sns_line");
				}catch(Exception e){};
				
				try{
					firstName = jsonObject.getString("f_name");
				}catch(Exception e){};
				
				try{
					lastName = jsonObject.getString("l_name");
				}catch(Exception e){};
				
				try{
					facebook = jsonObject.getString("sns_fb");
				}catch(Exception e){};
				
				try{
					whatsapp = jsonObject.getString("sns_whatsapp");
				}catch(Exception e){};
				
				// UserInfo is built by position, so any change to its constructor's parameter
				// order must be matched in this call.
				return new UserInfo(address, city, state, postal, country, homePhone, cellPhone, officePhone, emailHome,
						emailOffice, skype, line, wechat, facebook, whatsapp, firstName, lastName);
			}catch(Exception e){
				Helper.logError("error getting user info: ", e);
			}
		}
		return null;
	}
	
	/**
	 * Keeps the network fetch off the UI thread; doInBackground returns getContactInfo's result,
	 * possibly null, and onPostExecute hands it to populateFragment on the UI thread.
	 */
	public class PrepareUserInfoBackgroundTasks extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			return getContactInfo();
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			populateFragment(result);
		}
	}

	/**
	 * Fills each field independently, skipping values that are null or the literal text "null";
	 * every block has its own try, so a null userInfo or one failing field only skips that block.
	 * With a null userInfo the only fields that can still be filled are first and last name from
	 * the business controller.
	 */
	private void populateFragment(UserInfo userInfo){
		try{
			if (userInfo.address!= null && !userInfo.address.equals("null")) {
				this.accInfoStreet.setText(userInfo.address);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.cell_phone!= null && !userInfo.cell_phone.equals("null")) {
				this.accInfoCellPhone.setText(userInfo.cell_phone);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.city!= null && !userInfo.city.equals("null")) {
				this.accInfoCity.setText(userInfo.city);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.country!= null && !userInfo.country.equals("null")) {
				this.accInfoCountry.setText(userInfo.country);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.email_home!= null && !userInfo.email_home.equals("null")) {
				this.accInfoEmail.setText(userInfo.email_home);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.email_office!= null && !userInfo.email_office.equals("null")) {
				this.accInfoWorkEmail.setText(userInfo.email_office);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.home_phone!= null && !userInfo.home_phone.equals("null")) {
				this.accInfoHomePhone.setText(userInfo.home_phone);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.office_phone!= null && !userInfo.office_phone.equals("null")) {
				this.accInfoworkPhone.setText(userInfo.office_phone);
			}
		}catch(Exception e){};
		
		try{
			// Names are first taken from the business controller's registration values; the checks
			// near the end replace them with the fetched names only when those are non-empty. For
			// example, registrationFirstName "Ann" with a fetched firstName of "" leaves "Ann",
			// while a fetched "Bob" replaces it.
			if (AppGlobal.businessController.registrationFirstName != null && !AppGlobal.businessController.registrationFirstName.equals("null")) {
				this.accInfoFirstName.setText(AppGlobal.businessController.registrationFirstName);
			}
		}catch(Exception e){};
		
		try{
			if (AppGlobal.businessController.registrationLastName != null && !AppGlobal.businessController.registrationLastName.equals("null")) {
				this.accInfoLastName.setText(AppGlobal.businessController.registrationLastName);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.province != null && !userInfo.province.equals("null")) {
				this.accInfoState.setText(userInfo.province);
			}
		}catch(Exception e){};		
		
		try{
			if (userInfo.sns_skype != null && !userInfo.sns_skype.equals("null")) {
				this.accInfoSkype.setText(userInfo.sns_skype);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.sns_wechat != null && !userInfo.sns_wechat.equals("null")) {
				this.accInfoWechat.setText(userInfo.sns_wechat);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.sns_line != null && !userInfo.sns_line.equals("null")) {
				this.accInfoLine.setText(userInfo.sns_line);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.postal != null && !userInfo.postal.equals("null")) {
				this.accInfoPostal.setText(userInfo.postal);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.sns_fb != null && !userInfo.sns_fb.equals("null")) {
				this.accInfoFacebook.setText(userInfo.sns_fb);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.sns_whatsapp != null && !userInfo.sns_whatsapp.equals("null")) {
				this.accInfoWhatsapp.setText(userInfo.sns_whatsapp);
			}
		}catch(Exception e){};
		
		try{
			// Unlike the other fields, an empty name is also skipped, so it cannot wipe the
			// registration name set above.
			if (userInfo.firstName != null && !userInfo.firstName.isEmpty() && !userInfo.firstName.equals("null")) {
				this.accInfoFirstName.setText(userInfo.firstName);
			}
		}catch(Exception e){};
		
		try{
			if (userInfo.lastName != null && !userInfo.lastName.isEmpty() && !userInfo.lastName.equals("null")) {
				this.accInfoLastName.setText(userInfo.lastName);
			}
		}catch(Exception e){};
		
	}
	
	@Override
	public void onResume() {
		// ADJUST_PAN pans the window to keep the focused field visible when the soft keyboard
		// opens, instead of resizing the layout; it is reapplied on every resume, before the
		// superclass call.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onResume();
	}
	
	
}
