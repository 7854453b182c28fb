/*
 * Shows a parental control settings screen with an on/off radio pair, a rating spinner and a
 * change-PIN button. The host passes in the labels, the initial choice and the rating through
 * setters before the view is built. init applies those values, and setListeners then sends each
 * user change to the hosting activity, which must implement SettingsCallback or the casts fail.
 * Choosing the first radio disables the spinner and the PIN button, and choosing the second
 * enables them. The PIN dialog accepts only a four-character entry and hands it to both the
 * activity and the global business controller.
 */
package com.brametor.fragments.single.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.brametor.R;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MessageBoxDialogFragment;

public class SettingsParentalControlFragment extends Fragment {

	private Button buttonChangePin;
	private Spinner spinnerRating;
	private RadioGroup radio_button_group;
	private String itemOne;
	private String itemTwo;
	/**
	 * Index of the radio to check first. 0 checks the first radio and locks the controls, and 1
	 * checks the second and unlocks them. Any other value leaves no radio checked and the controls
	 * in their layout state.
	 */
	private int selectedItem;
	/**
	 * Position in the parental_control_ratings array to preselect. It must be a valid index into
	 * that array.
	 */
	private int rating;
	/**
	 * Kept as a field so the button handlers attached after show() can dismiss this dialog.
	 */
	private AlertDialog pinDialog;

	public void setItemOne(String itemOne) {
		this.itemOne = itemOne;
	}

	public void setItemTwo(String itemTwo) {
		this.itemTwo = itemTwo;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_single_settings_parental_control, container,
				false);

		// init runs first, so the initial radio check happens before the change listener exists
		// and is not reported to the activity.
		init(v);
		setListeners(v);

		return v;
	}

	private void init(View v) {

		buttonChangePin = (Button) v.findViewById(R.id.buttonChangePin);
		spinnerRating = (Spinner) v.findViewById(R.id.spinnerRating);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.parental_control_ratings,
						R.layout.item_spinner_parental_control_rating);
		adapter.setDropDownViewResource(R.layout.item_dropdow_spinner_parental_control_rating);
		spinnerRating.setAdapter(adapter);
		// Setter values are read only here, so setters called after the view is created never
		// reach the widgets.
		spinnerRating.setSelection(rating);

		radio_button_group = (RadioGroup) v
				.findViewById(R.id.radio_button_group);

		// Assumes the group's first two children are RadioButtons. Child index 0 is the "off"
		// choice throughout.
		RadioButton r1 = (RadioButton) radio_button_group.getChildAt(0);
		r1.setText(itemOne);

		RadioButton r2 = (RadioButton) radio_button_group.getChildAt(1);
		r2.setText(itemTwo);

		// Clearing first means only the check applied below stays selected.
		radio_button_group.clearCheck();

		if (selectedItem == 0) {
			radio_button_group.check(r1.getId());
			spinnerRating.setEnabled(false);
			buttonChangePin.setEnabled(false);
		} else if (selectedItem == 1) {
			radio_button_group.check(r2.getId());
			spinnerRating.setEnabled(true);
			buttonChangePin.setEnabled(true);
		}
	}

	private void setListeners(final View view) {

		radio_button_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Turns the checked view id into its position in the group. A view not
						// found in the group gives -1.
						int checkedIndex = radio_button_group
								.indexOfChild(view.findViewById(checkedId));
						// Only index 0 locks the rating and PIN controls and reports false. Every
						// other index, including -1, unlocks them and reports true.
						if (checkedIndex == 0) {
							spinnerRating.setEnabled(false);
							buttonChangePin.setEnabled(false);
							((SettingsCallback) getActivity())
									.setShowParentalControlProgram(false);
						} else {
							spinnerRating.setEnabled(true);
							buttonChangePin.setEnabled(true);
							((SettingsCallback) getActivity())
									.setShowParentalControlProgram(true);
						}
					}
				});

		buttonChangePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayParentalControlDialog();
			}
		});
		// The activity receives the array position, not the label. For example, picking the third
		// entry sends 2.
		spinnerRating.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				((SettingsCallback) getActivity())
						.setParentalControlRating(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	private void displayParentalControlDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_parental_control_pin, null);

		builder.setView(view);
		builder.setTitle(getString(R.string.settings_dialog_title));
		// Null listeners still create the buttons, and getButton can return them only after the
		// dialog is shown.
		builder.setPositiveButton(getString(R.string.settings_dialog_btn_save),
				null);
		builder.setNegativeButton(
				getString(R.string.settings_dialog_btn_cancel), null);

		final EditText pinEt = (EditText) view
				.findViewById(R.id.dialog_parental_control_pin_value);
		pinDialog = builder.create();

		pinDialog.show();

		// Buttons are wired after show() so the dialog stays open on invalid input
		Button b = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button c = pinDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String pin = pinEt.getText().toString();
				// Only exactly four characters pass. For example, "123" or "12345" shows the error
				// and leaves the dialog open. The characters themselves are not checked.
				if (pin == null || pin.isEmpty() || (!(pin.length() == 4))) {
					MessageBoxDialogFragment
							.createAndShow(getString(R.string.settings_dialog_error_enter_pin));
				} else {
					((SettingsCallback) getActivity())
							.setParentalControlPassword(pin);
					((SettingsCallback) getActivity())
							.setEnteredParentalControlPassword(pin);
					AppGlobal.businessController.updateParentalControlPin(pin);
					pinDialog.dismiss();
				}
			}
		});

		c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pinDialog.dismiss();
			}
		});
	}
}
