/*
 * Builds a settings screen: a list of rows, each with an icon, a name and a readable current
 * value, next to a container where the detail fragment for the clicked row appears. onCreateView
 * binds the views, attaches listeners and fills the adapter. Row values come from fields that
 * other code sets through the public setters, except the EPG value, which is read from default
 * shared preferences. A click is dispatched on the row's localized name to a show method that
 * creates and caches a detail fragment, pushes the current value into it, and swaps it into the
 * container. The parental control row first asks for a four-digit PIN in a dialog.
 */
package com.brametor.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.adapter.SettingsAdapter;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.domain.ItemSettings;
import com.brametor.fragments.single.settings.SettingsEpgFragment;
import com.brametor.fragments.single.settings.SettingsFourRadioButtonsFragment;
import com.brametor.fragments.single.settings.SettingsNumPadFragment;
import com.brametor.fragments.single.settings.SettingsParentalControlFragment;
import com.brametor.fragments.single.settings.SettingsTroubleshootFragment;
import com.brametor.fragments.single.settings.SettingsTwoRadioButtonsFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MessageBoxDialogFragment;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

/***
 * This class is responsible to display Settings fragment. Settings fragment contains a ListView
 * that displays all settings items and underneath is a fragment container which displays details
 * for the selected item. Through Settings fragment, user can access various settings like video
 * bandwidth, display technical info, closed caption, etc
 */
public class SettingsFragment extends BackHandledFragment {

    /**
     * Container id that every detail fragment is placed into through replace transactions.
     */
    private LinearLayout settings_fragment_wrapper;
    private ListView settings_listview;
    private ImageView menu_icon;
    private ImageView back_icon;
    private ImageView settings_logo;
    /**
     * Built in populateList; refreshData later edits its items in place by position.
     */
    private SettingsAdapter adapter;

    /**
     * The activity's support fragment manager, not a child manager, so detail fragments are added
     * at activity level into this fragment's container view.
     */
    private FragmentManager fragmentManager;
    /**
     * Holds only the most recently begun transaction; each show method begins and commits a fresh
     * one.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * The detail fragment now in the container, or null. Show methods compare against it by
     * reference to skip a replace when the same fragment is already shown.
     */
    private Fragment currentFragment;
    /**
     * Detail fragments are created on first use and kept, so a selection made in one survives
     * switching to another row and back.
     */
    private SettingsParentalControlFragment showParentalControlFragment;
    private SettingsTroubleshootFragment troubleshootFragment;
    /**
     * Both traffic saving fragments share a class and differ only by the type string passed in
     * their show methods, "TV" here and "LC" for the second.
     */
    private SettingsNumPadFragment trafficSavingTimeFragment;
    private SettingsNumPadFragment trafficSavingTimeFragmentLC; //for cipher LC
    private SettingsTwoRadioButtonsFragment displayTechnicalInfoFragment;
    private SettingsEpgFragment settingsEpgFragment;
    private SettingsFourRadioButtonsFragment defaultVideoBandwidthFragment;
    private SettingsTwoRadioButtonsFragment defaultAudioChannelFragment;
    private SettingsTwoRadioButtonsFragment closedCaptionsFragment;
    private SettingsTwoRadioButtonsFragment channelSwitchFragment;
    private SettingsTwoRadioButtonsFragment recordingTypeFragment;

    /**
     * Views and drawable of the currently highlighted row, kept so markSelectedItem can turn them
     * back to white when another row is chosen.
     */
    private TextView item_settings_name;
    private TextView item_settings_value;
    private Drawable  itemDrawable;

    /**
     * White and orange tint filters reused for focus and selection highlighting; both are built in
     * init.
     */
    private ColorFilter whiteFilter;
    private ColorFilter orangeFilter;

    /**
     * Plain value fields with no defaults, so they start at 0, false or null until the matching
     * setter is called before the list is built or refreshed.
     */
    private int trafficSavingTime;
    private int trafficSavingTimeLC; //for cipher LC
    private boolean displayTechnicalInfo;
    private boolean showParentalControlProgram;
    private String parentalControlPassword;
    private int parentalControlRating;
    private int defaultVideoBandwidth;
    private int defaultAudioChannel;
    private boolean closedCaptions;
    private int channelSwitch;
    private int recordingType;
    /**
     * Set only after a correct PIN is entered in the parental control dialog.
     */
    private String enteredParentalControlPassword;
    /**
     * Read and written only by its getter and setter; the EPG row reads its value from shared
     * preferences instead.
     */
    private int deafultEpgSettings;

    /**
     * Kept as a field so the button listeners created inside the dialog method can dismiss it.
     */
    private AlertDialog pinDialog;

    /**
     * Package name probed through the package manager to decide whether the extra traffic saving
     * row is added.
     */
    private final static String CIPHER_LC_PACKAGE = "com.brametor.launcher";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: init binds the views and filters that setListeners and populateList
        // use, and populateList calls getString, which needs the fragment attached.
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        init(root);
        setListeners();
        populateList();
        return root;
    }

    private void init(View root) {
        // Multiplying and adding white saturates every channel, so a drawable tinted with this
        // filter turns fully white.
        whiteFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
        // With the orange color as both multiplier and additive term, the tint pushes the image
        // toward the theme orange, used for focused or selected state.
        orangeFilter = new LightingColorFilter(this.getResources().getColor(R.color.default_orange),
                this.getResources().getColor(R.color.default_orange));

        // getActivity must be non-null here, which holds while onCreateView runs.
        fragmentManager = getActivity().getSupportFragmentManager();

        settings_fragment_wrapper = (LinearLayout) root.findViewById(R.id.settings_fragment_wrapper);
        settings_listview = (ListView) root.findViewById(R.id.settings_listview);
        menu_icon = (ImageView) root.findViewById(R.id.menu_icon);
        settings_logo = (ImageView) root.findViewById(R.id.settings_logo);
        // Picasso loads the company logo asynchronously into the header image, the URL being a
        // fixed prefix plus the logo name held by the shared business controller.
        PicassoCache.getPicassoInstance(getActivity())
                .load("http://logos.example/json/" + AppGlobal.businessController.companyLogo)
                .into(settings_logo);
        back_icon = (ImageView) root.findViewById(R.id.settings_back_icon);
    }

    /**
     * Rows are added in a fixed order that refreshData relies on: index 0 is the internet setting
     * and index 11 the update check, with the extra traffic saving row at index 12 only when the
     * launcher package is present.
     */
    private void populateList() {
        adapter = new SettingsAdapter(getActivity());

        // A null value means the row shows no current value; the internet, troubleshooting and
        // update rows are actions rather than stored settings.
        adapter.add(new ItemSettings(
                getString(R.string.settings_item_internet_setting),
                null,
                R.drawable.settings_channel_switch));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_traffic_saving_time),
                getReadableTrafficSavingTime(),
                R.drawable.settings_traffic_saving_time));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_EPG),
                getReadableEpgSettingsInfo(),
                R.drawable.settings_epg));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_display_technical_info),
                getReadableDisplayTechnicalInfo(),
                R.drawable.settings_display_technical_info));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_show_parental_control_program),
                getReadableParentalControl(),
                R.drawable.settings_parent_control));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_troubleshooting),
                null,
                R.drawable.settings_troubleshoot));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_default_video_bandwidth),
                getReadableDefaultVideoBandwidth(),
                R.drawable.settings_def_video_bandwidth));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_default_audio_channel),
                getReadableDefaultAudioChannel(),
                R.drawable.settings_def_audio_channel));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_closed_captions),
                getReadableClosedCaptions(),
                R.drawable.settings_closed_captions));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_channel_switch),
                getReadableChannelSwitch(),
                R.drawable.settings_channel_switch));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_recording_type),
                getReadableRecordingType(),
                R.drawable.settings_channel_switch));

        adapter.add(new ItemSettings(
                getString(R.string.settings_item_check_for_update),
                null,
                R.drawable.settings_channel_switch));

        // The extra row exists only when the package check succeeds at build time, which gives the
        // list 12 or 13 rows.
        if (isCipherLCInstalled()) { //for cipher LC
            adapter.add(new ItemSettings(
                    getString(R.string.settings_item_traffic_saving_time_lc),
                    getReadableTrafficSavingTimeLC(),
                    R.drawable.settings_traffic_saving_time_lc));
        }

        // Selecting row 0 and requesting focus lets D-pad navigation start from the top of the
        // list right away.
        settings_listview.setAdapter(adapter);
        settings_listview.setSelection(0);
        settings_listview.requestFocus();
    }

    /**
     * Checks if Cipher LC is installed. Cipher LC package is com.brametor.launcher
     */
    private boolean isCipherLCInstalled() {
        // Returns true only when the package is found and reports a non-empty version name.
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; a null
            // versionName would throw on isEmpty. Both fall into the catch and leave the result
            // false.
            String lcVersion = getActivity().getPackageManager().getPackageInfo(CIPHER_LC_PACKAGE, 0).versionName;
            installed = !lcVersion.isEmpty();
        } catch (Exception ignored) {}
        return installed;
    }

    /**
     * Refresh settings list view. We make change directly to ItemSettings list and notify the
     * adapter that data has changed.
     */
    public void refreshData() {
        // Rewrites each row's value field in place, then notifies the adapter once. Positions must
        // match the order in populateList, or values land on the wrong rows.
        try {
            Helper.log("refresh-refresh: refreshData");
            ((ItemSettings) adapter.getItem(0)).value = null;
            ((ItemSettings) adapter.getItem(1)).value = getReadableTrafficSavingTime();
            ((ItemSettings) adapter.getItem(2)).value = getReadableEpgSettingsInfo();
            ((ItemSettings) adapter.getItem(3)).value = getReadableDisplayTechnicalInfo();
            ((ItemSettings) adapter.getItem(4)).value = getReadableParentalControl();
            ((ItemSettings) adapter.getItem(5)).value = null;
            ((ItemSettings) adapter.getItem(6)).value = getReadableDefaultVideoBandwidth();
            ((ItemSettings) adapter.getItem(7)).value = getReadableDefaultAudioChannel();
            ((ItemSettings) adapter.getItem(8)).value = getReadableClosedCaptions();
            ((ItemSettings) adapter.getItem(9)).value = getReadableChannelSwitch();
            ((ItemSettings) adapter.getItem(10)).value = getReadableRecordingType();
            ((ItemSettings) adapter.getItem(11)).value = null;
            // The package is checked again here rather than using the row count, so index 12 is
            // written only when the check currently passes.
            if (isCipherLCInstalled()) {
                ((ItemSettings) adapter.getItem(12)).value = getReadableTrafficSavingTimeLC();
            }
            // Without this call the ListView keeps showing the old values even though the items
            // were changed.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any failure, such as a null adapter before the view exists or an index past the list
            // end, is logged and swallowed, leaving the rows as they were.
            Helper.logError("refresh-refresh: refreshData error", e);
        }
    }

    /**
     * Set all necessary listeners.
     */
    private void setListeners() {
        // The back icon and the menu icon both cast the hosting activity to PlayerCallback; the
        // activity must implement it or the click throws ClassCastException.
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
            }
        });

        // Tints the icon orange while it has focus and white otherwise, which is the only focus
        // cue on a D-pad screen.
        back_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) back_icon.setColorFilter(orangeFilter);
                else back_icon.setColorFilter(whiteFilter);
            }
        });

        // Opens the detail for the clicked row first and then moves the highlight to that row
        // view.
        settings_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item's name string is the dispatch key in displayDetailsFragment, so it must
                // equal the localized string used when the row was added.
                ItemSettings item = (ItemSettings) settings_listview.getItemAtPosition(i);
                displayDetailsFragment(item.name);
                markSelectedItem(view);
            }
        });

        // menu_icon action listeners
        menu_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerCallback) getActivity()).showMenu();
            }
        });

        // Same focus tinting as the back icon.
        menu_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) menu_icon.setColorFilter(orangeFilter);
                else menu_icon.setColorFilter(whiteFilter);
            }
        });
    }

    /**
     * Clears the old highlight before storing the new row's views, so at most one row is orange at
     * a time. On the first call the stored views are null and only the new row is tinted.
     */
    private void markSelectedItem(View view){
        if (item_settings_name != null) item_settings_name.setTextColor(Color.WHITE);
        if (item_settings_value != null) item_settings_value.setTextColor(Color.WHITE);
        if (itemDrawable != null) itemDrawable.setColorFilter(whiteFilter);

        item_settings_name = (TextView) view.findViewById(R.id.item_settings_name);
        item_settings_value = (TextView) view.findViewById(R.id.item_settings_value);

        // Index 0 of getCompoundDrawables is the left drawable, so the row layout's name view must
        // carry a left icon for this tint to work.
        itemDrawable = item_settings_name.getCompoundDrawables()[0];
        itemDrawable.setColorFilter(orangeFilter);
        item_settings_name.setTextColor(getResources().getColor(R.color.default_orange));
        item_settings_value.setTextColor(getResources().getColor(R.color.default_orange));
    }

    /**
     * Dispatches on the localized item name; each comparison calls getString again, so it depends
     * on the same locale as when the rows were built.
     */
    private void displayDetailsFragment(String itemName) {
        if (itemName.equals(getString(R.string.settings_item_traffic_saving_time))) {
            showTraficSavingTimeFragment();
        }
        else if (itemName.equals(getString(R.string.settings_item_EPG))) {
            showEpgSettingsFragment();
        }

        else if (itemName.equals(getString(R.string.settings_item_display_technical_info))) {
            showDisplayTechnicalInfoFragment(getString(R.string.settings_item_display_technical_info));
        }

        else if (itemName.equals(getString(R.string.settings_item_show_parental_control_program))) {
            showShowParentalControlFragment();
        }

        else if (itemName.equals(getString(R.string.settings_item_troubleshooting))) {
            showTroubleshootFragment();
        }

        else if (itemName.equals(getString(R.string.settings_item_default_video_bandwidth))) {
            showDefaultVideoBandwidthFragment();
        }

        else if (itemName.equals(getString(R.string.settings_item_default_audio_channel))) {
            showDefaultAudioChannelFragment(getString(R.string.settings_item_default_audio_channel));
        }

        else if (itemName.equals(getString(R.string.settings_item_closed_captions))) {
            showClosedCaptionsFragment(getString(R.string.settings_item_closed_captions));
        }

        else if (itemName.equals(getString(R.string.settings_item_channel_switch))) {
            showChannelSwitchFragment(getString(R.string.settings_item_channel_switch));
        }

        else if (itemName.equals(getString(R.string.settings_item_recording_type))) {
            showRecordingTypeFragment(getString(R.string.settings_item_recording_type));
        }

        else if (itemName.equals(getString(R.string.settings_item_traffic_saving_time_lc))) { //for cipher LC
            showTraficSavingTimeFragmentLC();
        }
        else if (itemName.equals(getString(R.string.settings_item_internet_setting))) {
            // The internet, update and parental control branches do not change currentFragment;
            // the detail shown before stays in the container.
            openAndroidSetting();
        }
        else if (itemName.equals(getString(R.string.settings_item_check_for_update))) {
            // The true argument is passed through to the business controller's update check; its
            // meaning is defined there.
            AppGlobal.businessController.checkForUpdateNewVersion(true);
        }
        else {
            // A name matching none of the branches removes whatever detail fragment is shown and
            // resets currentFragment, so the next show method performs a full replace.
            if (currentFragment != null) {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(currentFragment);
                fragmentTransaction.commit();
                currentFragment = null;
            }
        }
    }

    /**
     * Open Android's settings
     */
    private void openAndroidSetting(){
        // The global flag is set before the system settings activity starts, so code reading it
        // after this fragment's activity is paused sees it already true.
        AppGlobal.fromBrowserIntent=true;
        // Settings.ACTION_SETTINGS opens the platform's main settings screen; request code 0 is
        // returned to onActivityResult when it closes.
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(i,0);
    }

    /**
     * Show traffic saving time fragment.
     */
    public void showTraficSavingTimeFragment() {
        // The shape of every show method: create on first use, push the current value, return
        // early if already shown, otherwise replace the container contents and record the
        // fragment.
        if (trafficSavingTimeFragment == null) {
            trafficSavingTimeFragment = new SettingsNumPadFragment();
        }
        // Data and type are pushed before the early return, so a fragment already on screen still
        // gets the latest value on a repeat click.
        trafficSavingTimeFragment.setData(getTrafficSavingTime());
        trafficSavingTimeFragment.setType("TV");
        if (currentFragment == trafficSavingTimeFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, trafficSavingTimeFragment);
        fragmentTransaction.commit();
        currentFragment = trafficSavingTimeFragment;
    }

    /**
     * Show EPG settings fragment.
     */
    public void showEpgSettingsFragment() {
        if (settingsEpgFragment == null) {
            settingsEpgFragment = new SettingsEpgFragment();
        }
        // Reads the same preference key and default as getReadableEpgSettingsInfo, so the detail's
        // selection and the row label agree. With nothing stored, 4 is used.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
        int defaultEpgSetting = settings.getInt("epgDurationIdDays", 4);
        settingsEpgFragment.setSelectedItem(defaultEpgSetting);
        if (currentFragment == settingsEpgFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, settingsEpgFragment);
        fragmentTransaction.commit();
        currentFragment = settingsEpgFragment;
    }

    /**
     * Show display technical info fragment
     */
    public void showDisplayTechnicalInfoFragment(String tag) {
        // The labels and tag are set only at creation; later calls only update the selection.
        if (displayTechnicalInfoFragment == null) {
            displayTechnicalInfoFragment = new SettingsTwoRadioButtonsFragment();
            displayTechnicalInfoFragment.setItemOne(getString(R.string.settings_word_on));
            displayTechnicalInfoFragment.setItemTwo(getString(R.string.settings_word_off));
            displayTechnicalInfoFragment.setTag(tag);
        }

        // booleanToInt maps the setting to a selection index: true gives 1 and false gives 0.
        displayTechnicalInfoFragment.setSelectedItem(booleanToInt(getDisplayTechnicalInfo()));
        if (currentFragment == displayTechnicalInfoFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, displayTechnicalInfoFragment);
        fragmentTransaction.commit();
        currentFragment = displayTechnicalInfoFragment;
    }

    // option to set parental control on/off
    public void showShowParentalControlFragment() {
        // No fragment is shown directly; the PIN dialog's save button shows the parental control
        // fragment only after a correct PIN.
        displayParentalControlDialog();
    }

    /**
     * Troubleshoot has no value to push, so a repeat click on the same row does nothing.
     */
    public void showTroubleshootFragment() {
        if(troubleshootFragment == null){
            troubleshootFragment = new SettingsTroubleshootFragment();
        }
        if (currentFragment == troubleshootFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, troubleshootFragment);
        fragmentTransaction.commit();
        currentFragment = troubleshootFragment;
    }

    public void showDefaultVideoBandwidthFragment() {
        if(defaultVideoBandwidthFragment == null){
            defaultVideoBandwidthFragment = new SettingsFourRadioButtonsFragment();
        }
        // The stored value is passed unchanged as the selection index, unlike the two-option rows,
        // which convert theirs.
        defaultVideoBandwidthFragment.setSelectedItem(getDefaultVideoBandwidth());
        if (currentFragment == defaultVideoBandwidthFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, defaultVideoBandwidthFragment);
        fragmentTransaction.commit();
        currentFragment = defaultVideoBandwidthFragment;
    }

    public void showDefaultAudioChannelFragment(String tag) {
        if (defaultAudioChannelFragment == null) {
            defaultAudioChannelFragment = new SettingsTwoRadioButtonsFragment();
            defaultAudioChannelFragment.setItemOne(getString(R.string.settings_word_main_audio));
            defaultAudioChannelFragment.setItemTwo(getString(R.string.settings_word_described_video));
            defaultAudioChannelFragment.setTag(tag);
        }
        // switchInt inverts the stored index: stored 0 becomes selection 1 and any other value
        // becomes 0.
        defaultAudioChannelFragment.setSelectedItem(switchInt(getDefaultAudioChannel()));
        if (currentFragment == defaultAudioChannelFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, defaultAudioChannelFragment);
        fragmentTransaction.commit();
        currentFragment = defaultAudioChannelFragment;
    }

    public void showClosedCaptionsFragment(String tag) {
        if (closedCaptionsFragment == null) {
            closedCaptionsFragment = new SettingsTwoRadioButtonsFragment();
            closedCaptionsFragment.setItemOne(getString(R.string.settings_word_on));
            closedCaptionsFragment.setItemTwo(getString(R.string.settings_word_off));
            closedCaptionsFragment.setTag(tag);
        }
        // Same boolean to index mapping as technical info: captions on gives 1.
        closedCaptionsFragment.setSelectedItem(booleanToInt(getClosedCaptions()));
        if (currentFragment == closedCaptionsFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, closedCaptionsFragment);
        fragmentTransaction.commit();
        currentFragment = closedCaptionsFragment;
    }

    public void showChannelSwitchFragment(String tag) {
        if (channelSwitchFragment == null) {
            channelSwitchFragment = new SettingsTwoRadioButtonsFragment();
            channelSwitchFragment.setItemOne(getString(R.string.settings_word_switch_immediately));
            channelSwitchFragment.setItemTwo(getString(R.string.settings_word_show_as_pip));
            channelSwitchFragment.setTag(tag);
        }
        // Inverted through switchInt like audio channel: stored 1 gives selection 0 and stored 0
        // gives 1.
        channelSwitchFragment.setSelectedItem(switchInt(getChannelSwitch()));
        if (currentFragment == channelSwitchFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, channelSwitchFragment);
        fragmentTransaction.commit();
        currentFragment = channelSwitchFragment;
    }

    public void showRecordingTypeFragment(String tag) {
        if (recordingTypeFragment == null) {
            recordingTypeFragment = new SettingsTwoRadioButtonsFragment();
            recordingTypeFragment.setItemOne(getString(R.string.settings_word_program_recording_local));
            recordingTypeFragment.setItemTwo(getString(R.string.settings_word_program_recording_server));
            recordingTypeFragment.setTag(tag);
        }
        // Inverted through switchInt: stored 0 gives selection 1. A stored value outside 0 and 1,
        // such as 5, also gives 0.
        recordingTypeFragment.setSelectedItem(switchInt(getRecordingType()));
        if (currentFragment == recordingTypeFragment) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, recordingTypeFragment);
        fragmentTransaction.commit();
        currentFragment = recordingTypeFragment;
    }

    /**
     * For cipher LC: Show traffic saving time fragment.
     */
    public void showTraficSavingTimeFragmentLC() {
        // Separate instance from the TV traffic saving fragment so each keeps its own state; it is
        // filled from the LC value with type "LC".
        if (trafficSavingTimeFragmentLC == null) {
            trafficSavingTimeFragmentLC = new SettingsNumPadFragment();
        }
        trafficSavingTimeFragmentLC.setData(getTrafficSavingTimeLC());
        trafficSavingTimeFragmentLC.setType("LC");
        if (currentFragment == trafficSavingTimeFragmentLC) return;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.settings_fragment_wrapper, trafficSavingTimeFragmentLC);
        fragmentTransaction.commit();
        currentFragment = trafficSavingTimeFragmentLC;
    }

    @Override
    public String getTagText() {
        // Returns null, so this fragment supplies no tag text to its base class.
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false does not consume back presses, leaving handling to the hosting activity.
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Logs the key and the view holding focus, then returns false so the key is not consumed.
        Helper.log("onKeyDown - keyCode: " + keycode + " current focus: " + getActivity().getCurrentFocus());
        return false;
    }

    public int getTrafficSavingTime() {
        return trafficSavingTime;
    }

    public int getTrafficSavingTimeLC() { //for cipher LC
        return trafficSavingTimeLC;
    }

    public void setTrafficSavingTime(int trafficSavingTime) {
        this.trafficSavingTime = trafficSavingTime;
    }

    public void setTrafficSavingTimeLC(int trafficSavingTimeLC) { //for cipher LC
        this.trafficSavingTimeLC = trafficSavingTimeLC;
    }

    public boolean getDisplayTechnicalInfo() {
        return displayTechnicalInfo;
    }

    public void setDisplayTechnicalInfo(boolean displayTechnicalInfo) {
        this.displayTechnicalInfo = displayTechnicalInfo;
    }

    public boolean getShowParentalControlProgram() {
        return showParentalControlProgram;
    }

    public void setShowParentalControlProgram(boolean showParentalControlProgram) {
        this.showParentalControlProgram = showParentalControlProgram;
    }

    public String getParentalControlPassword() {
        return parentalControlPassword;
    }

    public void setParentalControlPassword(String parentalControlPassword) {
        this.parentalControlPassword = parentalControlPassword;
    }

    /**
     * Holds the PIN that last passed the dialog check, for other code to read through the getter.
     */
    public void setEnteredParentalControlPassword(String password) {
        enteredParentalControlPassword = password;
    }

    public String getEnteredParentalControlPassword() {
        return enteredParentalControlPassword;
    }

    public int getParentalControlRating() {
        return parentalControlRating;
    }

    public void setParentalControlRating(int rating) {
        parentalControlRating = rating;
    }

    public int getDefaultVideoBandwidth() {
        return defaultVideoBandwidth;
    }

    public int getDeafultEpgSettings() {
        return deafultEpgSettings;
    }

    public void setDeafultEpgSettings(int deafultEpgSettings) {
        this.deafultEpgSettings = deafultEpgSettings;
    }

    public void setDefaultVideoBandwidth(int defaultVideoBandwidth) {
        this.defaultVideoBandwidth = defaultVideoBandwidth;
    }

    public int getDefaultAudioChannel() {
        return defaultAudioChannel;
    }

    public void setDefaultAudioChannel(int defaultAudioChannel) {
        this.defaultAudioChannel = defaultAudioChannel;
    }

    public boolean getClosedCaptions() {
        return closedCaptions;
    }

    public void setClosedCaptions(boolean closedCaptions) {
        this.closedCaptions = closedCaptions;
    }

    public int getChannelSwitch() {
        return channelSwitch;
    }

    public void setChannelSwitch(int channelSwitch) {
        this.channelSwitch = channelSwitch;
    }

    public int getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(int recordingType) {
        this.recordingType = recordingType;
    }

    /**
     * The integer is joined with a fixed English unit, for example 6 gives "6 hours"; the unit is
     * not taken from string resources.
     */
    private String getReadableTrafficSavingTime() {
        return getTrafficSavingTime()+" hours";
    }

    private String getReadableTrafficSavingTimeLC() { //for cipher LC
        return getTrafficSavingTimeLC()+" hours";
    }

    private String getReadableDisplayTechnicalInfo() {
        return booleanToString(getDisplayTechnicalInfo());
    }

    private String getReadableParentalControl() {
        return booleanToString(getShowParentalControlProgram());
    }

    /**
     * Reports on only when a password is non-null and non-empty; both null and "" give off.
     */
    private String getReadableParentalControlPassword() {
        return booleanToString(getParentalControlPassword() != null && !getParentalControlPassword().isEmpty());
    }

    /**
     * Maps 0 to 4 to labels; any other value, such as 5 or -1, falls through to the same auto
     * label as 0.
     */
    private String getReadableDefaultVideoBandwidth() {
        int videoBandwidth = getDefaultVideoBandwidth();
        if (videoBandwidth == 0) return getString(R.string.settings_word_auto);
        else if (videoBandwidth == 1) return getString(R.string.settings_word_max_short);
        else if (videoBandwidth == 2) return getString(R.string.settings_word_2m);
        else if (videoBandwidth == 3) return getString(R.string.settings_word_800k);
        else if (videoBandwidth == 4) return getString(R.string.settings_word_min_short);
        return getString(R.string.settings_word_auto);
    }

    /**
     * Labels are defined only for the stored values 4, 6, 14, 21 and 0; any other stored value,
     * say 7, shows the auto label. Missing preference defaults to 4.
     */
    private String getReadableEpgSettingsInfo() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppGlobal.mainActivity);
        int defaultEpgSetting = settings.getInt("epgDurationIdDays", 4);
        if (defaultEpgSetting == 4) return getString(R.string.settings_EPG_4days);
        else if (defaultEpgSetting == 6) return getString(R.string.settings_EPG_6days);
        else if (defaultEpgSetting == 14) return getString(R.string.settings_EPG_14days);
        else if (defaultEpgSetting == 21) return getString(R.string.settings_EPG_21days);
        else if (defaultEpgSetting == 0) return getString(R.string.settings_EPG_0days);
        return getString(R.string.settings_word_auto);
    }


    /**
     * 0 and 1 have labels; any other value falls back to main audio, the same as 0.
     */
    private String getReadableDefaultAudioChannel() {
        int defaultChannel = getDefaultAudioChannel();
        if (defaultChannel == 0) return getString(R.string.settings_word_main_audio);
        else if (defaultChannel == 1) return getString(R.string.settings_word_described_video);
        return getString(R.string.settings_word_main_audio);

    }

    private String getReadableClosedCaptions() {
        return booleanToString(getClosedCaptions());
    }

    /**
     * Any value other than 1 shows switch immediately, the same as 0.
     */
    private String getReadableChannelSwitch() {
        int channelOption = getChannelSwitch();
        if (channelOption == 0) return getString(R.string.settings_word_switch_immediately);
        else if (channelOption == 1) return getString(R.string.settings_word_show_as_pip);
        return getString(R.string.settings_word_switch_immediately);
    }

    /**
     * Unlike the other fallbacks, a value outside 0 and 1 shows the server label, the same as 1,
     * not the label of 0.
     */
    private String getReadableRecordingType() {
        int recordingOption = getRecordingType();
        if (recordingOption == 0) return getString(R.string.settings_word_program_recording_local);
        else if (recordingOption == 1) return getString(R.string.settings_word_program_recording_server);
        return getString(R.string.settings_word_program_recording_server);
    }

    /**
     * Shared on/off label for boolean settings, using localized strings.
     */
    private String booleanToString(boolean data) {
        return getString((data)?R.string.settings_word_on:R.string.settings_word_off);
    }

    /**
     * Used to turn boolean settings into radio selection indices: true gives 1.
     */
    private int booleanToInt(boolean data) {
        return (data)?1:0;
    }

    /**
     * Compares exactly against the localized off and on words; off gives 0, on gives 1, and any
     * other text also gives 0.
     */
    private int stringToInt(String data) {
        if (data.equals(getString(R.string.settings_word_off))) return 0;
        else if (data.equals(getString(R.string.settings_word_on))) return 1;
        return 0;
    }

    /**
     * Flips a two-option index: 0 gives 1, and every other value, including 1, gives 0.
     */
    private int switchInt(int val) {
        return (val==0)?1:0;
    }

    // display dialog to enter parental control pin
    private void displayParentalControlDialog() {
        // A new dialog and layout are built on every call, so the PIN field always starts empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater li = LayoutInflater.from(getActivity());
        View view = li.inflate(R.layout.dialog_parental_control_pin, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.settings_dialog_title));

        // The default PIN hint is shown when the controller flags its password as default or its
        // stored password equals the literal checked here; the hint is not linked to the field
        // compared on save.
        if (AppGlobal.businessController.isDefaultParentalControlPassword || AppGlobal.businessController.parentalControlPassword.equals("0000")) {
            builder.setMessage(getString(R.string.settings_dialog_default_pin));
        }

        // Buttons are added with null listeners and given real ones after show, so a wrong PIN
        // does not dismiss the dialog, as a builder listener would.
        builder.setPositiveButton(getString(R.string.settings_dialog_btn_save), null);
        builder.setNegativeButton(getString(R.string.settings_dialog_btn_cancel), null);
        builder.setNeutralButton(getString(R.string.settings_dialog_btn_forgot_pin), null);

        final EditText pinEt = (EditText) view.findViewById(R.id.dialog_parental_control_pin_value);

        // show must run before getButton, because AlertDialog creates its buttons only when it is
        // shown; before that getButton returns null.
        pinDialog = builder.create();
        pinDialog.show();

        final Button positive = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negative = pinDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button neutral = pinDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Lets Enter, D-pad center and the period key submit the PIN, as TV remotes may lack a
        // separate confirm button.
        pinEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_PERIOD)) {
                    // Only the key-down event clicks, so one press triggers one submit.
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                        positive.performClick();
                    // Returns true for both down and up of these keys, so the EditText does not
                    // also act on them.
                    return true;
                }
                return false;
            }
        });

        // Validates length, compares the PIN, and on a match shows the parental control fragment
        // and closes the dialog; on failure the dialog stays open and an error box appears.
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredPin = pinEt.getText().toString();
                // A PIN passes this check only with exactly four characters; "123" or "12345"
                // shows the length error.
                if (enteredPin != null && !enteredPin.isEmpty() && enteredPin.length() == 4) {
                    // Compares with this fragment's parentalControlPassword field, set through its
                    // setter. If that field is null, equals returns false and the wrong PIN error
                    // is shown.
                    if(enteredPin.equals(parentalControlPassword)) {
                        // password is set up and correct password has been entered, show parental control
                        enteredParentalControlPassword = enteredPin;
                        if (showParentalControlFragment == null) {
                            showParentalControlFragment = new SettingsParentalControlFragment();
                            // Item one is off and item two is on, so the selection below uses 1
                            // for on.
                            showParentalControlFragment.setItemOne(getString(R.string.settings_word_off));
                            showParentalControlFragment.setItemTwo(getString(R.string.settings_word_on));
                        }
                        // Selection and rating are refreshed on every correct PIN, even if the
                        // fragment is already on screen.
                        showParentalControlFragment.setSelectedItem(showParentalControlProgram ? 1 : 0);
                        showParentalControlFragment.setRating(parentalControlRating);
                        // When already shown, the dialog is closed without another replace, like
                        // the other show methods.
                        if (currentFragment == showParentalControlFragment) {
                            pinDialog.dismiss();
                            return;
                        }
                        // Same replace and record steps as the other show methods, done only after
                        // the PIN check.
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.settings_fragment_wrapper, showParentalControlFragment);
                        fragmentTransaction.commit();
                        currentFragment = showParentalControlFragment;
                        pinDialog.dismiss();
                    } else {
                        // show wrong pin error
                        MessageBoxDialogFragment.createAndShow(getString(R.string.settings_dialog_error_wrong_pin));
                    }
                } else {
                    // show enter pin of length 4 error
                    MessageBoxDialogFragment.createAndShow(getString(R.string.settings_dialog_error_enter_pin));
                }
            }
        });

        // Cancel only closes the dialog, with nothing changed.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });

        // Forgot PIN asks the business controller to email the PIN and leaves the dialog open.
        neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobal.businessController.emailParentalControlPin();
            }
        });
    }

    /**
     * Does nothing until the EPG detail fragment has been created. Afterward it notifies that
     * fragment and refreshes every row, so the EPG label rereads preferences.
     */
    public void epgUpdated(){
        if(settingsEpgFragment!=null){
            settingsEpgFragment.epgUpdated();
            refreshData();
        }
    }

    /**
     * Same guard and refresh as epgUpdated, forwarding the success notice to the EPG detail
     * fragment.
     */
    public void onEPGChangeSuccess() {
        if(settingsEpgFragment!=null){
            settingsEpgFragment.onEPGChangeSuccess();
            refreshData();
        }
    }
}
