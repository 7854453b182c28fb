/*
 * Shows an account menu of eight rows and a detail area beside it. Clicking a row compares its
 * label with string resources and then either swaps a child fragment, created on first use, into
 * the wrapper layout, opens the company URL with the device MAC appended, or removes the current
 * child; the clicked row turns orange and the previously clicked one goes back to white. Whenever
 * the fragment resumes and no prompt is already showing, a non-cancelable password dialog appears;
 * it closes on a matching password, or hides this fragment through the activity on cancel.
 */
package com.brametor.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.adapter.AccountAdapter;
import com.brametor.business.BusinessGlobal;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.domain.ItemAccount;
import com.brametor.fragments.single.account.AccountChangeLoginNameFragment;
import com.brametor.fragments.single.account.AccountChangePasswordFragment;
import com.brametor.fragments.single.account.AccountOrderFragment;
import com.brametor.fragments.single.account.AccountUpdateContactInfo;
import com.brametor.fragments.single.account.AccountUpdatePaymentInformation;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

public class AccountFragment  extends BackHandledFragment {
	
	private ListView account_listview;
	private ImageView account_logo;
	private LinearLayout account_fragment_wrapper;
	
	private ColorFilter whiteFilter;
	private ColorFilter orangeFilter;
	
	private ImageView menu_icon;
	private ImageView back_icon;
	
	private AccountAdapter adapter;
	
	/**
	 * The activity's support manager is used, so child screens are placed into this fragment's
	 * wrapper layout through the activity's transactions; one transaction field is reused by each
	 * show method.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	
	/**
	 * The child now in the wrapper, or null when none is shown; the show methods compare against
	 * it to skip re-adding the same screen.
	 */
	private Fragment currentFragment;
	/**
	 * Each detail fragment is created on first use and then kept, so reopening a row reuses the
	 * same instance.
	 */
	private AccountOrderFragment accountOrderFragment;
	private AccountChangePasswordFragment changePasswordFragment;
	private AccountChangeLoginNameFragment changeLoginNameFragment;
	private AccountUpdatePaymentInformation updatePaymentInformation;
	private AccountUpdateContactInfo updateContactInfo;
	
	/**
	 * Views of the last clicked row, null until the first click; markSelectedItem resets them to
	 * white before highlighting the new row.
	 */
	private TextView item_account_name;
	private TextView item_account_value;
	private Drawable itemDrawable;
	private AlertDialog.Builder alertDialogBuilder;
	/**
	 * Kept so onResume can tell whether a prompt is still on screen and avoid stacking a second
	 * one.
	 */
	private AlertDialog alertDialog;
	private TextView userName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		init(view);		
		setListeners();
		// Runs after init because it needs account_listview.
		populateList();
		
		
		return view;
	}

	private void init(View view) {
		whiteFilter 	= new LightingColorFilter(Color.WHITE, Color.WHITE);
		orangeFilter 	= new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));
		
		fragmentManager = getActivity().getSupportFragmentManager();
		
		account_fragment_wrapper 	= (LinearLayout) view.findViewById(R.id.account_fragment_wrapper);
		account_listview			= (ListView) view.findViewById(R.id.account_listview);
		menu_icon					= (ImageView) view.findViewById(R.id.menu_icon);
		account_logo				= (ImageView) view.findViewById(R.id.account_logo);
		
		PicassoCache.getPicassoInstance(getActivity())
					.load("http://tools.provider.example/json/"+AppGlobal.businessController.companyLogo)
					.into(account_logo);
		
		back_icon					= (ImageView) view.findViewById(R.id.account_back_icon);
		userName				= (TextView) view.findViewById(R.id.login_name_value);
	}
	
	private void populateList() {
		adapter = new AccountAdapter(getActivity());
		
		// Row labels come from string resources, and displayDetailsFragment matches clicks against
		// the same strings, so a label must change in the resource, not only here.
		adapter.add(new ItemAccount(getString(R.string.account_item_change_login_name), AppGlobal.businessController.registrationLastName, 
				AppGlobal.businessController.lastLoginUserId, R.drawable.login_name));
		
		// The password row always shows a fixed mask, never the stored password.
		adapter.add(new ItemAccount(getString(R.string.account_item_change_password), "********", "", R.drawable.login_password));
		
		adapter.add(new ItemAccount(getString(R.string.account_item_update_contact_information), "", "", R.drawable.settings_parent_control));
		
		adapter.add(new ItemAccount(getString(R.string.account_item_update_payment_information), "", "", R.drawable.payment_info));

		adapter.add(new ItemAccount(getString(R.string.account_item_order_more_tv), "", "", R.drawable.pay_per_view));

		adapter.add(new ItemAccount(getString(R.string.account_item_viewing_history), "", "", R.drawable.viewing_history));

		adapter.add(new ItemAccount(getString(R.string.account_item_pay_per_view), "", "", R.drawable.pay_per_view));
		
		adapter.add(new ItemAccount(getString(R.string.account_item_web_portal), "", "", R.drawable.settings_channel_switch));
		
		account_listview.setAdapter(adapter);
		// Selecting row 0 and requesting focus puts D-pad navigation in the list from the start.
		account_listview.setSelection(0);
		account_listview.requestFocus();
	}
	
	/**
	 * Redraws the rows from the items already in the adapter; if called before onCreateView the
	 * adapter is still null and the resulting exception is only logged.
	 */
	public void refreshData() {
		try {
			adapter.notifyDataSetChanged();
		} 
		catch (Exception e) {
			Helper.log("error refreshing settings data: " + e);
		}
	}

	private void setListeners() {

		back_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
			}
		});
		back_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) 
					back_icon.setColorFilter(orangeFilter);
				else
					back_icon.setColorFilter(whiteFilter);
			}
		});
		account_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemAccount item = (ItemAccount) account_listview.getItemAtPosition(position);
				Helper.log("showing account fragment: " + item.name);
				// The detail screen is switched first, then the clicked row view is highlighted.
				displayDetailsFragment(item.name);
				markSelectedItem(view);
			}
		});	
		
		menu_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).showMenu();
			}
		});
		
		menu_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					menu_icon.setColorFilter(orangeFilter);
				else
					menu_icon.setColorFilter(whiteFilter);
			}
		});
	}
	
	private void markSelectedItem(View view) {
		if (item_account_name != null)
			item_account_name.setTextColor(Color.WHITE);
		
		if (item_account_value != null)
			item_account_value.setTextColor(Color.WHITE);
		
		if(itemDrawable != null)
			itemDrawable.setColorFilter(whiteFilter);
		
		item_account_name = (TextView) view.findViewById(R.id.item_account_name);
		item_account_value = (TextView) view.findViewById(R.id.item_account_value);
		// Index 0 of getCompoundDrawables is the left drawable; the orange filter is set on that
		// drawable object and removed from it on the next click.
		itemDrawable = item_account_name.getCompoundDrawables()[0];
		itemDrawable.setColorFilter(orangeFilter);
		item_account_name.setTextColor(getResources().getColor(R.color.default_orange));
		item_account_value.setTextColor(getResources().getColor(R.color.default_orange));
	}	
	
	private void displayDetailsFragment(String name) {
		// Only six labels are matched; the viewing history and pay-per-view rows fall through to
		// the else branch, so clicking them just removes the shown child. The web portal row opens
		// a browser without changing currentFragment.
		if(name.equals(getString(R.string.account_item_change_login_name)))
			showChangeLoginNameFragment();
		else if(name.equals(getString(R.string.account_item_change_password)))
			showChangePasswordFragment();
		else if(name.equals(getString(R.string.account_item_web_portal)))
			openBrowser();
		else if(name.equals(getString(R.string.account_item_order_more_tv)))
			showOrderFragmentFragment();
		else if(name.equals(getString(R.string.account_item_update_payment_information)))
			showUpdatePaymentInfo();		
		else if(name.equals(getString(R.string.account_item_update_contact_information)))
			showUpdateContactInfo();
		else {
			// Clearing currentFragment after the removal makes the next row click always run a
			// replace.
			if(currentFragment != null) {
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(currentFragment);
				fragmentTransaction.commit();
				currentFragment = null;
			}				
		}	
	}
	
	private void openBrowser() {
		try {
			AppGlobal.fromBrowserIntent = true;
			
			// append MAC to company base URL
			Uri companyUri = Uri.parse(AppGlobal.businessController.company_url);
			// A URL with no query gets "?mac=" and one that already has a query gets "&mac=", so a
			// base ending in "?a=1" becomes "?a=1&mac=" followed by the MAC.
			String appendParam = (companyUri.getQuery() == null || companyUri.getQuery().isEmpty() ? "?mac=" : "&mac=");
			
			String existingMac = BusinessGlobal.getExistingMac();
			appendParam += existingMac;
			
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(AppGlobal.businessController.company_url + appendParam));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} 
		catch (Exception e) {
			Helper.log("unable to open browser: " + e);
		}
	}
	
	/**
	 * Each show method follows the same steps: create the fragment if needed, return if it is
	 * already current, replace the wrapper's content, commit, and record it as current.
	 */
	private void showOrderFragmentFragment() {
		if(accountOrderFragment == null)
			accountOrderFragment = new AccountOrderFragment();
		
		// Clicking the row of the screen already shown does nothing, so no redundant transaction
		// is made.
		if(currentFragment == accountOrderFragment)
			return;
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.account_fragment_wrapper, accountOrderFragment);
		fragmentTransaction.commit();
		// commit runs asynchronously, but currentFragment is set at once, so a quick second click
		// on the same row is still skipped.
		currentFragment = accountOrderFragment;
	}
	
	/**
	 * Same steps as showOrderFragmentFragment, for the payment information screen.
	 */
	private void showUpdatePaymentInfo() {
		if(updatePaymentInformation == null)
			updatePaymentInformation = new AccountUpdatePaymentInformation();
		
		if(currentFragment == updatePaymentInformation)
			return;
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.account_fragment_wrapper, updatePaymentInformation);
		fragmentTransaction.commit();
		currentFragment = updatePaymentInformation;
	}
	
	/**
	 * Same steps, for the contact information screen.
	 */
	private void showUpdateContactInfo() {
		if(updateContactInfo == null)
			updateContactInfo = new AccountUpdateContactInfo();
		
		if(currentFragment == updateContactInfo)
			return;
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.account_fragment_wrapper, updateContactInfo);
		fragmentTransaction.commit();
		currentFragment = updateContactInfo;
	}
	
	/**
	 * Same steps, for the login name screen.
	 */
	private void showChangeLoginNameFragment() {
		if(changeLoginNameFragment == null)
			changeLoginNameFragment = new AccountChangeLoginNameFragment();
		
		if(currentFragment == changeLoginNameFragment)
			return;
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.account_fragment_wrapper, changeLoginNameFragment);
		fragmentTransaction.commit();
		currentFragment = changeLoginNameFragment;
	}
	
	/**
	 * Same steps, for the password screen.
	 */
	private void showChangePasswordFragment() {
		if(changePasswordFragment == null)
			changePasswordFragment = new AccountChangePasswordFragment();
		
		if(currentFragment == changePasswordFragment)
			return;
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.account_fragment_wrapper, changePasswordFragment);
		fragmentTransaction.commit();
		currentFragment = changePasswordFragment;
	}
	
	/**
	 * Runs on every resume, including the return from a browser opened by the web portal row, so
	 * the password prompt shows again each time unless one is still showing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(alertDialog != null && alertDialog.isShowing())
			return;
		
		alertDialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater li = LayoutInflater.from(getActivity());
		View promptsView = li.inflate(R.layout.dialog_login_password, null);
		
		alertDialogBuilder.setView(promptsView);
		// Buttons get null listeners here and real ones after show, because getButton returns null
		// before the dialog is shown; a listener set on the button itself also stops the automatic
		// dismiss, so a wrong entry keeps the prompt open.
		alertDialogBuilder.setPositiveButton(getString(R.string.continue_account), null);
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
		// Not cancelable, so the back key cannot close the prompt; only its two buttons can.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				String passwd = BusinessGlobal.password;
				String enteredPaassword = ((EditText)alertDialog.findViewById(R.id.account_login_password_et)).getText().toString();
				
				// A match is checked first; only a mismatched entry is then reported as empty or
				// as wrong, each in its own message dialog shown over the prompt.
				if(passwd.equals(enteredPaassword)) 
					alertDialog.dismiss();
				else if(enteredPaassword.isEmpty())
					showDialog(getString(R.string.mandatory_password));
		        else 
		        	showDialog(getString(R.string.wrong_password));
		    }
		});
		
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
		        alertDialog.dismiss();
		    }
		});
	}
	
	/**
	 * Shows a message with an OK button whose null listener just closes it; unlike the password
	 * prompt, this one can also be cancelled with back.
	 */
	private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNeutralButton(getString(R.string.ok), null);
		builder.setTitle(getString(R.string.app_name));
		builder.setCancelable(true);
		builder.create().show();
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		 // Logs the key code and the focused view, then returns false for every key.
		 Helper.log("onKeyDown - keyCode: " + keycode + " current focus: " + getActivity().getCurrentFocus());
		 
		 return false;
    }
	
	@Override
	public void onPause() {
		// Switches the window's soft input mode to adjust-resize before the fragment pauses.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onPause();
	}
	
	@Override
	public String getTagText() {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
