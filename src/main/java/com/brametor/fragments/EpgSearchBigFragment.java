/*
 * Shows a full-screen EPG search screen: a free-text box, a grid of genre buttons and a day picker
 * drive a nested EpgSearchFragment that holds the results. Every search path reads the current
 * text or genre and the selected day string, then forwards both through refreshSearchData to the
 * child fragment. Result clicks arrive back through the EpgSearchCallback methods and go to the
 * hosting activity, which must implement PlayerCallback, to preview or play a past or recorded
 * program or switch to a channel. Recording requests run the pvr API on background threads, update
 * ProgramDataAdapter and the child's cache, then update row icons on the UI thread.
 */
package com.brametor.fragments;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.adapter.EpgSearchButtonsAdapter;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.OnReleaseFocus;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.common.FileLog;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Channel;
import com.brametor.domain.Program;
import com.brametor.elements.epg.search.EpgSearchView;
import com.brametor.fragments.single.EpgSearchFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgSearchBigFragment extends BackHandledFragment implements EpgSearchCallback {

    /**
     * Focus tints for the search and back icons: orange while focused, white otherwise.
     */
    private ColorFilter orangeFilter;
    private ColorFilter whiteFilter;

    private ImageView btn_back;
    private EditText etSearch;
    private ImageView searchBtn;
    private GridView gridViewButtons;
    /**
     * Nested results fragment; null until populateFragment runs and again after close().
     */
    private EpgSearchFragment epgSearchFragment;

    /**
     * Last search term. It holds lowercased typed text, or the raw genre label when a genre button
     * is used.
     */
    private String keyword = null;
    /**
     * Genre labels in grid order; index 0 ("ALL") means no keyword filter.
     */
    private List<String> btnList = new ArrayList<>();

    /**
     * Last Channel or Program sent to the activity, read back by startDoubleClickAction.
     */
    private Object playingItem;
    private Spinner epg_search_date_picker;
    /**
     * Day strings in MM/dd/yyyy form, one per day of guide data, backing the date spinner.
     */
    private List<String> dates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the steps below matters: views must be found before adapters and listeners
        // are set, and the child fragment must exist before the click below forwards a search to
        // it.
        View v = inflater.inflate(R.layout.fragment_epg_search, container, false);
        init(v);
        populateButtons();
        populateDates();
        setListeners();
        populateFragment();

        // Runs an initial search with the current text, which is empty on first creation, for the
        // day that populateDates selected.
        searchBtn.performClick();

        return v;
    }

    /**
     * Builds one spinner entry per day from the earliest program start, stopping before the last
     * program end, and preselects today's entry when one exists.
     */
    private void populateDates() {
        Long firstProgramStartDate = ProgramDataAdapter.getFirstProgramStartDate();
        Long lastProgramEndDate = ProgramDataAdapter.getLastProgramEndDate();

        Date date = new Date(firstProgramStartDate);
        dates = new ArrayList<>();
        Format formatter = new SimpleDateFormat("MM/dd/yyyy");
        // Stays 0 when no generated day is today, so the first day is selected.
        int todayIndex = 0;

        // One entry per day from the first program start up to the last program end
        for (int i = 0; i < 1000; i++) {
            // Steps a whole day from the first start time, so every entry keeps that start's time
            // of day; day i is first + i * 86,400,000 ms.
            date.setTime(firstProgramStartDate + DateUtils.DAY_IN_MILLIS * i);

            // An entry that starts exactly at or after the last end time is left out; if first is
            // 0 and last is 2.5 days, entries 0, 1 and 2 are kept.
            if (date.getTime() >= lastProgramEndDate) {
                break;
            }

            if (DateUtils.isToday(date.getTime())) {
                todayIndex = i;
            }

            String dateS = formatter.format(date.getTime());
            dates.add(dateS);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, dates);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        epg_search_date_picker.setAdapter(dataAdapter);
        // Passing true animates the selection change to today's entry.
        epg_search_date_picker.setSelection(todayIndex, true);
    }

    private void init(View v) {
        // LightingColorFilter multiplies by the first color and adds the second, so the orange
        // pair tints the icon toward orange and the white pair gives white.
        orangeFilter = new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));
        whiteFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);

        btn_back = (ImageView) v.findViewById(R.id.epg_search_back);
        etSearch = (EditText) v.findViewById(R.id.epg_search_et_search);
        searchBtn = (ImageView) v.findViewById(R.id.epg_search_btn);
        gridViewButtons = (GridView) v.findViewById(R.id.epg_search_gv_buttons);
        epg_search_date_picker = (Spinner) v.findViewById(R.id.epg_search_date_picker);
    }

    /**
     * Shows a keyword from outside and searches it for the selected day; a null or empty keyword
     * only clears the box and runs no search.
     */
    public void setSearchText(String keyword) {
        if (keyword != null && !keyword.isEmpty()) {
            etSearch.setText(keyword);
            String date = (String) epg_search_date_picker.getSelectedItem();
            refreshSearchData(keyword.toLowerCase(), date);
        } else {
            etSearch.setText("");
        }
    }

    /**
     * Does nothing while the child fragment is absent, for example after close(), so searches in
     * that window are dropped.
     */
    private void refreshSearchData(String keyword, String date) {
        Helper.log("refreshSearchData query: " + keyword);
        if (epgSearchFragment != null) {
            epgSearchFragment.refreshSearchData(keyword, date);
        }
    }

    private void setListeners() {
        // Genre buttons search by the label lowercased, for example "SCI-FI" becomes "sci-fi";
        // position 0 sends an empty keyword, and focus then moves into the results.
        gridViewButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                keyword = btnList.get(position);
                String date = (String) epg_search_date_picker.getSelectedItem();
                refreshSearchData((position == 0) ? "" : keyword.toLowerCase(), date);
                moveFocusToEpgSearchView();
            }
        });

        // Changing the day reruns the current text search by simulating a click on the search
        // button.
        epg_search_date_picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards the click from the date listener so it only runs when the search button
                // field is set.
                if (searchBtn != null) {
                    searchBtn.performClick();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        searchBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchBtn.setColorFilter(orangeFilter);
                } else {
                    searchBtn.setColorFilter(whiteFilter);
                }
            }
        });

        // Searches using the text box, not the last genre, so picking a day after a genre button
        // searches the typed text.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = etSearch.getText().toString().toLowerCase();
                String date = (String) epg_search_date_picker.getSelectedItem();
                refreshSearchData(keyword, date);
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
            }
        });

        btn_back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btn_back.setColorFilter(orangeFilter);
                } else {
                    btn_back.setColorFilter(whiteFilter);
                }
            }
        });

        // Only the Done action triggers a search; returning false leaves the editor's default
        // handling, such as closing the keyboard, in place.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    keyword = etSearch.getText().toString().toLowerCase();
                    String date = (String) epg_search_date_picker.getSelectedItem();
                    refreshSearchData(keyword, date);
                }
                return false;
            }
        });
    }

    /**
     * Builds the grid labels; the "ALL" entry must stay first because the click handler treats
     * position 0 as no filter.
     */
    private void populateButtons() {
        btnList.add("ALL");
        btnList.add("MOVIE");
        btnList.add("FAMILY");
        btnList.add("ART");
        btnList.add("MUSIC");
        btnList.add("ACTION");
        btnList.add("ADVENTURE");
        btnList.add("HORROR");
        btnList.add("COMEDY");
        btnList.add("DRAMA");
        btnList.add("HOME");
        btnList.add("SCI-FI");
        btnList.add("REALITY");
        btnList.add("SPORT");
        btnList.add("NEWS");
        btnList.add("KIDS");

        EpgSearchButtonsAdapter adapter = new EpgSearchButtonsAdapter(getActivity(), btnList);
        gridViewButtons.setAdapter(adapter);
    }

    /**
     * Never consumes a key: it returns false whether or not the fragment is visible, so key
     * handling continues elsewhere.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isVisible()) {
            return false;
        }

        Helper.log("onKeyDown EpgBigFragment " + keyCode);

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isVisible()) {
        }
        return false;
    }

    /**
     * Creates a new results fragment, routes its focus release back to the genre grid and adds it
     * to the wrapper container; commit is asynchronous, so the child is attached later.
     */
    private void populateFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        epgSearchFragment = new EpgSearchFragment();
        epgSearchFragment.setOnReleaseFocusListener(new OnReleaseFocus() {
            @Override
            public void onReleaseFocus() {
                gridViewButtons.requestFocus();
            }
        });
        fragmentTransaction.add(R.id.wrapper_epg_search_big_epg, epgSearchFragment);
        fragmentTransaction.commit();
    }

    /**
     * Closes and removes the current results fragment if present and adds a fresh one; the removal
     * is committed but not executed immediately.
     */
    public void recreateFragment() {
        if (epgSearchFragment != null) {
            epgSearchFragment.close();

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(epgSearchFragment);
            fragmentTransaction.commit();
        }

        populateFragment();
    }

    @Override
    protected void finalize() throws Throwable {
        // Uses the same teardown as close(), so the child is closed and removed if still present.
        close();
    }

    /**
     * Closes the child, removes it and runs the pending transaction at once so it is gone before
     * the field is cleared; a second call does nothing.
     */
    public void close() {
        if (epgSearchFragment != null) {
            epgSearchFragment.close();

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(epgSearchFragment);
            fragmentTransaction.commit();
            fm.executePendingTransactions();

            epgSearchFragment = null;
        }
    }

    @Override
    public String getTagText() {
        // Returns no tag text for this fragment.
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false reports the back press as unhandled by this fragment.
        return false;
    }

    @Override
    public void onItemSelectedSearch(Channel channel, Program program) {
    }

    @Override
    public void onNothingSelectedSearch() {
    }

    /**
     * Past programs, or those with recording state 2, are previewed as a program; current and
     * future ones preview their channel instead.
     */
    @Override
    public void onItemClickSearch(Channel channel, Program program) {
        Helper.log("EPGSEARCHBIGFRAGMENT onItemClick");

        // Same rule as scheduleProgramRecording: state 2 is stored when the program had already
        // ended.
        if (program.recording == 2 || program.endTime.getTime() < System.currentTimeMillis()) {
            this.playingItem = program;
            ((PlayerCallback) getActivity()).playPreviewProgram(program.channelId, program.id);
        } else {
            this.playingItem = channel;
            ((PlayerCallback) getActivity()).setPreviewChannel(channel.id);
        }
    }

    @Override
    public void onItemLongClickSearch(EpgSearchView epgSearchView, View view, Channel channel, Program program) {
        Helper.log("EPGSEARCHBIGFRAGMENT onItemLongClick");
    }

    /**
     * Same choice as a single click but starts full playback instead of a preview.
     */
    @Override
    public void onItemDoubleClickSearch(Channel channel, Program program) {
        Helper.log("EPGSEARCHBIGFRAGMENT onItemDoubleClick");

        if (program.recording == 2 || program.endTime.getTime() < System.currentTimeMillis()) {
            this.playingItem = program;
            ((PlayerCallback) getActivity()).playProgram(program.channelId, program.id);
        } else {
            this.playingItem = channel;
            ((PlayerCallback) getActivity()).setChannelById(channel.id);
        }
    }

    /**
     * Hands focus to the results list; does nothing while the child fragment is absent.
     */
    public void moveFocusToEpgSearchView() {
        if (epgSearchFragment != null) {
            epgSearchFragment.moveFocusToEpgSearchView();
        }
    }

    public void channelListUpdated() {
    }

    /**
     * Repeats full playback of whatever the last click or double click recorded in playingItem; a
     * null value matches neither branch and does nothing.
     */
    private void startDoubleClickAction() {
        Helper.log("startDoubleClickAction: " + playingItem);
        if (this.playingItem instanceof Channel) {
            ((PlayerCallback) getActivity()).setChannelById(((Channel) this.playingItem).id);
        } else if (this.playingItem instanceof Program) {
            ((PlayerCallback) getActivity()).playProgram(((Program) this.playingItem).channelId, ((Program) this.playingItem).id);
        }
    }

    /**
     * Action 0 cancels the program's recording by its recordingId; action 1 schedules one using
     * the program's start and end times; any other value does nothing.
     */
    public void changeProgramState(int action, final View view, final Program data) {
        if (action == 0) {
            cancelProgramRecording(view, data.id, data.channelId, data.recordingId);
        } else if (action == 1) {
            scheduleProgramRecording(view, data.id, data.channelId, data.startTime.getTime(), data.endTime.getTime(), getRecordingType());
        }
    }

    /**
     * Maps the business controller's type flag to the API string: 0 gives "PVR", and 1 or any
     * other value gives "nPVR".
     */
    private String getRecordingType() {
        if (AppGlobal.businessController.recprdingType == 0) {
            return "PVR";
        } else if (AppGlobal.businessController.recprdingType == 1) {
            return "nPVR";
        }
        return "nPVR";
    }

    /**
     * Posts an add request to the pvr API on a new thread; on success it stores the new state and
     * recording id in the database and the child's cache, then updates the row's icons on the UI
     * thread.
     */
    private void scheduleProgramRecording(final View view, final long programId, final int chid, Long startTime, Long endTime, final String type) {
        // Times with as many digits as the current millisecond clock are sent in seconds
        int len = String.valueOf(System.currentTimeMillis()).length();
        String st = String.valueOf(startTime);
        String et = String.valueOf(endTime);

        String start_time = (startTime.toString().length() == len) ? String.valueOf(startTime / 1000) : st;
        String end_time = (endTime.toString().length() == len) ? String.valueOf(endTime / 1000) : et;

        final Bundle params = new Bundle();
        params.putString("customer_id", String.valueOf(BusinessGlobal.userId));
        params.putString("start_time", start_time);
        params.putString("end_time", end_time);
        params.putString("recording_type", type);
        params.putString("channel_id", String.valueOf(chid));

        new Thread(new Runnable() {
            public void run() {
                // Runs the network call here because the request is made on this background
                // thread.
                JSONArray arr = new JsonClient().read(JsonClient.ApiMethod.pvr, "add", params);
                FileLog.Logd("PVR", "schedule program recording response: " + arr);

                if (arr != null) {
                    try {
                        // Only the first object of the response array is read; a missing index or
                        // missing field throws and falls to the failure toast.
                        JSONObject o = arr.getJSONObject(0);
                        FileLog.Logd("PVR", "schedule program response: " + o);

                        if (o.getInt("success") == 1) {
                            int state;
                            // This compares endTime with the clock when the response arrives:
                            // state 2 for an already-ended program, state 1 for one still to air.
                            if (endTime < System.currentTimeMillis()) {
                                ProgramDataAdapter.updateRecording(programId, chid, 2);
                                state = 2;
                            } else {
                                ProgramDataAdapter.updateRecording(programId, chid, 1);
                                state = 1;
                            }

                            refreshProgramInCache(chid, programId, state, o.getInt("recording_id"), type);
                            ProgramDataAdapter.updateRecordingId(programId, chid, o.getInt("recording_id"));
                            ProgramDataAdapter.updateRecordingType(programId, chid, type);


                            // The fragment may have been detached while the request ran; in that
                            // case the stored data is updated but the view is not.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The passed row view must contain the search item's icon
                                    // wrapper and both icons; they are looked up on the UI thread
                                    // before their visibility changes.
                                    final RelativeLayout icon_container = (RelativeLayout) view.findViewById(R.id.item_epg_search_icons_wrapper);
                                    final ImageView icon_recorded = (ImageView) view.findViewById(R.id.item_epg_search_icons_recorded);
                                    final ImageView icon_recording = (ImageView) view.findViewById(R.id.item_epg_search_icons_for_recording);

                                    // Ended programs show the recorded icon; programs still to air
                                    // show the scheduled icon, matching the state stored above.
                                    if (endTime < System.currentTimeMillis()) {
                                        icon_container.setVisibility(View.VISIBLE);
                                        icon_recorded.setVisibility(View.VISIBLE);
                                        icon_recording.setVisibility(View.INVISIBLE);
                                    } else {
                                        icon_container.setVisibility(View.VISIBLE);
                                        icon_recorded.setVisibility(View.INVISIBLE);
                                        icon_recording.setVisibility(View.VISIBLE);
                                    }
                                    ((MainActivity) activity).refreshPvrData();
                                    view.invalidate();
                                }
                            });
                        } else {
                            FileLog.Logd("PVR", "schedule program response success != 1");
                            showUnableToScheduleRecordingToast();
                        }
                    } catch (Exception e) {
                        FileLog.Logd("PVR", "schedule program response error", e.getMessage());
                        showUnableToScheduleRecordingToast();
                    }
                } else {
                    FileLog.Logd("PVR", "schedule program response arr is null");
                    showUnableToScheduleRecordingToast();
                }
            }
        }).start();
    }

    /**
     * Forwards the new recording state to the child's cache; any exception from the child is
     * caught and dropped, so the caller's success path goes on.
     */
    public void refreshProgramInCache(int chid, long programId, int state, int recordingId, String type) {
        try {
            if (epgSearchFragment != null) {
                epgSearchFragment.refreshProgramInCache(chid, programId, state, recordingId, type);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts a delete request for the recording id on a new thread; on success it stores state 0,
     * clears the cache entry's recording id and type, and hides the row's icon wrapper.
     */
    private void cancelProgramRecording(final View view, final long programId, final int chid, final int recordingId) {
        final Bundle params = new Bundle();
        params.putInt("recording_id", recordingId);

        new Thread(new Runnable() {
            public void run() {
                JSONArray arr = new JsonClient().read(JsonClient.ApiMethod.pvr, "delete", params);
                Helper.log("delete program recording response: " + arr);

                if (arr != null) {
                    try {
                        JSONObject o = arr.getJSONObject(0);
                        if (o.getInt("success") == 1) {
                            // Only the recording state is reset in the database; the stored
                            // recording id and type are left as they were.
                            ProgramDataAdapter.updateRecording(programId, chid, 0);

                            refreshProgramInCache(chid, programId, 0, 0, null);

                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    RelativeLayout icon_container = (RelativeLayout) view.findViewById(R.id.item_epg_search_icons_wrapper);
                                    icon_container.setVisibility(View.INVISIBLE);
                                    ((MainActivity) activity).refreshPvrData();
                                    view.invalidate();
                                }
                            });
                        } else {
                            Helper.log("program recording response err1");
                            showUnableToDeleteScheduledRecordingToast();
                        }
                    } catch (Exception e) {
                        Helper.log("program recording response err2: " + e);
                        e.printStackTrace();
                        showUnableToDeleteScheduledRecordingToast();
                    }
                } else {
                    Helper.log("program recording response err1");
                    showUnableToDeleteScheduledRecordingToast();
                }
            }
        }).start();
    }

    /**
     * Safe to call from the worker thread: it posts the toast to the UI thread and does nothing
     * once the fragment has no activity.
     */
    private void showUnableToScheduleRecordingToast() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.scheduling_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same threading and detached-fragment handling as the scheduling toast, with the
     * delete-failure message.
     */
    private void showUnableToDeleteScheduledRecordingToast() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.deleting_scheduled_recording_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

}
