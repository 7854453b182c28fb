/*
 * Shows, creates and updates the account's payment card. On view creation the fields are bound,
 * the button listener is set, and PrepareUserCCBackgroundTasks fetches the stored card off the UI
 * thread through getPaymentInfo. populateFragment then fills the form and labels the button as new
 * or update. A button click reads and checks the form in createOrUpdateCard, which passes the
 * values to createOrUpdateCardRequest. That method sends them on a plain thread and, on success,
 * reruns the same fetch task so the form shows the server's copy.
 */
package com.brametor.fragments.single.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.domain.CreditCard;
import com.brametor.player.main.CreditCardEditText;
import com.brametor.utils.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountUpdatePaymentInformation extends Fragment{
	
	private CreditCardEditText editTextCardNumber;
	private EditText editTextCardHolderName, editTextCardExpiryMonth,
	editTextCardExpiryYear;
	
	private RadioGroup radioGroupCardType;
	private JsonClient jsonApi;
	
	private Button btnCreateUpdateCard;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Layout
        View view = inflater.inflate(R.layout.fragment_account_update_payment_information, container, false);
        
        // init must run before setListeners and the fetch task, because both use the views and the
        // jsonApi that it assigns.
        init(view);
        setListeners();
        
        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of waiting
        // behind them on the serial executor.
        new PrepareUserCCBackgroundTasks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        return view;
	}
	
	private void init(View view){
		// Only getPaymentInfo uses jsonApi; the submit thread creates its own client.
		jsonApi = new JsonClient();
		radioGroupCardType = (RadioGroup)view.findViewById(R.id.cc_type_radio);
		editTextCardNumber = (CreditCardEditText)view.findViewById(R.id.cc_number);
		editTextCardHolderName = (EditText)view.findViewById(R.id.cc_holder_name);
		editTextCardExpiryMonth = (EditText)view.findViewById(R.id.cc_expiry_month);
		editTextCardExpiryYear = (EditText)view.findViewById(R.id.cc_expiry_year);
		btnCreateUpdateCard = (Button)view.findViewById(R.id.cc_create_update_btn);
	}
	
	private void setListeners(){
		btnCreateUpdateCard.setOnClickListener(new View.OnClickListener() {       
			@Override
			public void onClick(View v) {
				createOrUpdateCard();
			}
		});
	}
	
	private void createOrUpdateCard(){
		   
		    // Maps the checked radio button to card type code 1, 2 or 3; 0 means no type is
		    // chosen, and the check below then blocks the submit.
		    int cc_method = 0;
		    switch(radioGroupCardType.getCheckedRadioButtonId()){
		    	case R.id.cc_visa_1: {cc_method = 1; break;}
		    	case R.id.cc_master_card_2:{cc_method = 2; break;}
		    	case R.id.cc_amex_3:{cc_method = 3; break;}
		    	default:cc_method = 0;
		    }
		    // Strips the hyphens that formatCCNumber inserts, so "4111-1111-1111-1111" is sent as
		    // sixteen digits.
		    String cc_num = editTextCardNumber.getText().toString().replace("-", "");
		    String cc_name = editTextCardHolderName.getText().toString();
		    int month = -1;
		    int year = -1;
			// A blank or non-numeric month or year stops here with the same fill-all-fields toast
			// as the check below.
			try{month = Integer.parseInt(editTextCardExpiryMonth.getText().toString());}catch (Exception e){Toast.makeText(getActivity(), getString(R.string.fill_all_forms), Toast.LENGTH_LONG).show();return;}
			try{year = Integer.parseInt(editTextCardExpiryYear.getText().toString());}catch (Exception e){Toast.makeText(getActivity(), getString(R.string.fill_all_forms), Toast.LENGTH_LONG).show();return;}
		    // Builds MMYY with zero padding, so month 3 and year 27 give "0327"; populateFragment
		    // later splits this back at index 2.
		    String cc_expiry = String.format("%02d", month) + String.format("%02d", year);
		    
		    // A request is made only when a card type is chosen and the number and holder name are
		    // non-empty; otherwise the user gets the toast.
		    if(!cc_expiry.isEmpty() && !cc_num.isEmpty() && !cc_name.isEmpty() && cc_method!=0){
		    	createOrUpdateCardRequest(cc_num,cc_method,cc_name,cc_expiry);
			}else{
				Toast.makeText(getActivity(), getString(R.string.fill_all_forms), Toast.LENGTH_LONG).show();
			}
		
    }
	
	/**
	 * The network call runs on a new thread, so the parameters are final for the Runnable to
	 * capture, and every UI update from it is posted back with runOnUiThread.
	 */
	private void createOrUpdateCardRequest(final String cc_num_final,final int cc_method_final,final String cc_name_final, final String cc_expiry_final){
		new Thread(new Runnable() {
			public void run() {
		
					JsonClient clientApi = new JsonClient();
					// Only the card number goes through BusinessGlobal.encrypt, keyed with the
					// first 32 characters of the session id; the other fields are sent as entered.
					String data_encrypted_string = BusinessGlobal.encrypt(BusinessGlobal.sessionId.substring(0, 32), cc_num_final);
					Bundle b = new Bundle();
					b.putInt("cc_method", cc_method_final);
					b.putString("cc_num", data_encrypted_string);
					b.putString("cc_name", cc_name_final);
					b.putString("cc_expiry", cc_expiry_final);
					
					// The response is read as an array whose first object holds an integer success
					// flag and, on failure, a reason string.
					JSONArray mainArray = clientApi.read(JsonClient.ApiMethod.user_cc_update, b);
					// Any exception while parsing, including one from a null response array, ends
					// the request with no toast.
					try {
						final JSONObject jSONDevice = mainArray.getJSONObject(0);
						Helper.log("update payment response: "+jSONDevice);
						int success = jSONDevice.getInt("success");
						if(success==1){
							Helper.log("update payment response: success");
							// Toasts and AsyncTask execution must run on the main thread, so the
							// code hops back from this worker thread.
							getActivity().runOnUiThread(new Runnable() {
						        public void run() {
						        	Toast.makeText(getActivity(), getString(R.string.cc_updated), Toast.LENGTH_LONG).show();
						        	// Fetches the card again so the form and the button label show
						        	// what the server now stores.
						        	new PrepareUserCCBackgroundTasks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
						}else{
							final String reason = jSONDevice.getString("reason");
		    				 getActivity().runOnUiThread(new Runnable() {
			        			 public void run() {
			        				 Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
			        			 }
		        			});
						}
					} catch (Exception e) {
		
					}
		 }
		}).start();
	}
	
	/**
	 * Runs on the background thread of PrepareUserCCBackgroundTasks. It returns null when the
	 * response is missing, unsuccessful or unparseable, and populateFragment treats null as no
	 * stored card.
	 */
	private CreditCard getPaymentInfo(){
		CreditCard creditCard = null;
		JSONArray mainArray = jsonApi.read(JsonClient.ApiMethod.user_cc, null, null);
		
		try{
			if(mainArray!=null){
				JSONObject mainObj = mainArray.getJSONObject(0);
				if(mainObj.getInt("success")==1){
					JSONArray ccArray = mainObj.getJSONArray("cc");
					if(ccArray!=null){
						JSONObject ccObj = ccArray.getJSONObject(0);
						if(ccObj!=null){
							Integer cc_method; 
							// Each field is read separately, so a missing key leaves only that
							// field null instead of dropping the whole card.
							try{cc_method = ccObj.getInt("cc_method");}catch(Exception e){cc_method = null;}
							String cc_num; 
							try{cc_num = ccObj.getString("cc_num");}catch(Exception e){cc_num = null;}
							String cc_name; 
							try{cc_name = ccObj.getString("cc_name");}catch(Exception e){cc_name = null;}
							String cc_expiry; 
							try{cc_expiry = ccObj.getString("cc_expiry");}catch(Exception e){cc_expiry = null;}
							creditCard = new CreditCard(cc_method, cc_num, cc_name, cc_expiry);
						}
					}
				}
			}
		}catch(Exception e){
			Helper.logError("error getting user cc: ", e);
		}
		
		return creditCard;
	}
	
	/**
	 * Runs on the UI thread from onPostExecute; a null card only switches the button to the
	 * new-card label and leaves the form unchanged.
	 */
	private void populateFragment(CreditCard creditCard){
		if(creditCard == null){
			btnCreateUpdateCard.setText(getString(R.string.new_cc));
		}else{
			btnCreateUpdateCard.setText(getString(R.string.update_cc));
			int cc_method = creditCard.cc_method;
			// Codes other than 1, 2 or 3 leave the radio group as it is.
			switch(cc_method){
				case 1: radioGroupCardType.check(R.id.cc_visa_1);break;
				case 2: radioGroupCardType.check(R.id.cc_master_card_2);break;
				case 3: radioGroupCardType.check(R.id.cc_amex_3);break;
			}
			// Also skips the literal text "null", which getString can return for a JSON null.
			if(creditCard.cc_num!= null && !creditCard.cc_num.equals("null")){
				String number = AccountUpdatePaymentInformation.formatCCNumber(creditCard.cc_num);
				editTextCardNumber.setText(number);
			}
			if(creditCard.cc_name!= null && !creditCard.cc_name.equals("null")){
				editTextCardHolderName.setText(creditCard.cc_name);
			}
			// Needs at least four characters so that both parts exist; "0327" gives month "03" and
			// year "27".
			if(creditCard.cc_expiry != null && creditCard.cc_expiry.length() > 3){
				editTextCardExpiryMonth.setText(creditCard.cc_expiry.substring(0, 2));
				editTextCardExpiryYear.setText(creditCard.cc_expiry.substring(2));
		}
		
		}
	}
	
	/**
	 * Groups characters in fours joined by hyphens, so "4111111111111111" becomes
	 * "4111-1111-1111-1111". A shorter final group is kept, so "1234567" gives "1234-567", and an
	 * empty string gives "".
	 */
	public static String formatCCNumber(String source) {

	    int STRIDE = 4; // places to stride before inserting a hyphen

	    // The capacity covers the source, one hyphen per full group, and one spare character.
	    StringBuilder output = new StringBuilder(source.length() + (source.length() / STRIDE) * 1 + 1);

	    int inPtr = 0;
	    String sep = "";
	    while (inPtr < source.length()) {
	        output.append(sep).append(
	            source.substring(inPtr, Math.min(inPtr + STRIDE, source.length()))
	        );
	        inPtr += STRIDE;
	        // sep is empty only for the first group, so the output never starts with a hyphen.
	        sep = "-";
	    }

	    return output.toString();
	}
	
	/**
	 * Fetches in doInBackground on a worker thread and fills the form in onPostExecute on the UI
	 * thread; only the second step touches the views.
	 */
	public class PrepareUserCCBackgroundTasks extends AsyncTask<Void, Void, CreditCard>{
		
		@Override
		protected CreditCard doInBackground(Void... params) {
			return getPaymentInfo();
		}
		
		@Override
		protected void onPostExecute(CreditCard result) {
			super.onPostExecute(result);
			populateFragment(result);
		}
	}
	
}
