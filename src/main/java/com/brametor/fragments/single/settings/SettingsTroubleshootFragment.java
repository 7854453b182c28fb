/*
 * Lets the user type a description of a problem and report it. Focus listeners switch the field's
 * background and the button's text colour to show which one has focus. Clicking the button hides
 * the soft keyboard, then either shows an error for an empty description or passes the text to the
 * hosting activity, which must implement PlayerCallback.
 */
package com.brametor.fragments.single.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brametor.R;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.player.main.MessageBoxDialogFragment;

public class SettingsTroubleshootFragment extends Fragment {

	private EditText troubleshoot_issue_description;
	private Button troubleshoot_report_issue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_single_settings_troubleshoot, container, false);

		// Must run after init, because the listeners attach to the fields that init assigns.
		init(v);
		setListeners();

		return v;
	}

	private void init(View v) {
		troubleshoot_issue_description = (EditText) v
				.findViewById(R.id.troubleshoot_issue_description);
		troubleshoot_report_issue = (Button) v
				.findViewById(R.id.troubleshoot_report_issue);
	}

	private void setListeners() {

		troubleshoot_issue_description
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View focusedView, boolean focus) {
						// The focused field gets the boxcolor drawable, and on focus loss it
						// returns to standardboxcolor.
						if (focus == true) {
							troubleshoot_issue_description
									.setBackgroundDrawable(getResources()
											.getDrawable(R.drawable.boxcolor));
						} else {
							troubleshoot_issue_description
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.standardboxcolor));
						}
					}
				});

		troubleshoot_report_issue
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View focusedView, boolean focus) {
						if (focus == true) {
							// The button text turns orange while focused and white otherwise.
							troubleshoot_report_issue.setTextColor(getResources().getColor(R.color.default_orange));
						} else {
							troubleshoot_report_issue
									.setTextColor(getResources().getColor(
											R.color.color_white));
						}
					}
				});

		troubleshoot_report_issue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The keyboard is hidden before validation, so it closes whether the error box or
				// the report follows.
				hideKeyboard(getActivity());
				String issue = troubleshoot_issue_description.getText().toString();
				// Only a zero-length string is rejected. Text made only of spaces passes and is
				// reported.
				if (issue.isEmpty()) {
					MessageBoxDialogFragment.createAndShow(getString(R.string.mandatory_description));
				} else {
					((PlayerCallback)getActivity()).reportIssue(issue);
				}
			}
		});
	}
	
	/**
	 * Works for any activity. It takes the window token from the focused view, or from a fallback
	 * view when nothing has focus.
	 */
	public void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    View view = activity.getCurrentFocus();
	    //If no view currently has focus, create a new one, just so we can grab a window token from it
	    if (view == null) {
	        view = new View(activity);
	    }
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
