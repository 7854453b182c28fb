/*
 * Shows the shared list AppGlobal.businessController.pvrItems in a PvrView grid. The grid is
 * filled 2.5 s after the view is created, and its selection, click, double-click and info events
 * go on to the activity as PvrCallback. Deleting a liked video or a recorded program sends a
 * JsonClient request on a worker thread. On success the item is removed from the shared list on
 * the UI thread, the grid is given the list again, and a toast reports the result. Fast-forward
 * and rewind scroll the grid by one row height. Focus that reaches the time strip is sent back to
 * the grid.
 */
package com.brametor.fragments.single;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.PvrCallback;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.domain.Program;
import com.brametor.domain.PvrItem;
import com.brametor.domain.PvrSubItem;
import com.brametor.elements.UntouchableHorizontalScrollView;
import com.brametor.elements.pvr.PvrAdapterView;
import com.brametor.elements.pvr.PvrView;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;

import org.json.JSONArray;

public class PvrFragment extends Fragment implements PvrAdapterView.OnItemClickListener, PvrAdapterView.OnItemSelectedListener {

    /**
     * Public so other classes can reach the grid directly. It is null until onCreateView runs
     * init, which is why the rewind and fast-forward methods check it.
     */
    public PvrView mPvrView;
    private UntouchableHorizontalScrollView pvr_time;

    /**
     * 99 is the same value getRatingIndex returns when no mapping applies.
     */
    private int rating = 99;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_single_pvr, container, false);
        init(view);
        registerListeners();

        // A Handler built with no Looper argument uses the current thread's looper, so
        // populatePrograms runs on the main thread 2500 ms after the view is created.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                populatePrograms(true);
            }
        }, 2500);

        return view;
    }

    /**
     * Maps the parental-control age to an index: 7→1, 13→2, 14→3, 18→4. Any other age, or parental
     * control switched off, gives 99. Example: a rating of 14 returns 3.
     */
    private int getRatingIndex() {
        if (AppGlobal.businessController.applyParentalControl) {
            switch (AppGlobal.businessController.parentalControlRating) {
                case 7:
                    return 1;
                case 18:
                    return 4;
                case 13:
                    return 2;
                case 14:
                    return 3;
            }
        }
        return 99;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    private void init(View view) {
        mPvrView = (PvrView) view.findViewById(R.id.pvr_pvr);
        pvr_time = (UntouchableHorizontalScrollView) view.findViewById(R.id.pvr_time);
    }

    /**
     * Listeners are attached only on the first call, so later refreshes don't set them again.
     * initCall is also passed to setItems so the view can tell a first load from a reload.
     */
    private void populatePrograms(boolean initCall) {
        Helper.log("PVR FRAGMENT: populatePrograms");
        if (initCall) {
            mPvrView.setOnItemSelectedListener(this);
            mPvrView.setOnItemClickListener(this);
        }
        mPvrView.setItems(AppGlobal.businessController.pvrItems, initCall);
    }


    /**
     * Redraws through mPvrView.refreshItems only; unlike populatePrograms, it does not hand the
     * list to the view again.
     */
    public void refreshItems() {
        if (AppGlobal.businessController.pvrItems != null && !AppGlobal.businessController.pvrItems.isEmpty()) {
            for (int i = 0; i < AppGlobal.businessController.pvrItems.size(); i++) {
                // The view is redrawn once if any item ended within the last 119999 ms. For
                // example, an item ending at 10:00:00 triggers a refresh on calls until
                // 10:01:59.999. The return stops after the first match. A null or empty list does
                // nothing. Only recordings count: the liked titles listed with them have no end time.
                if (AppGlobal.businessController.pvrItems.get(i).type.equals("program") && AppGlobal.businessController.pvrItems.get(i).endTime.getTime() < System.currentTimeMillis() && (AppGlobal.businessController.pvrItems.get(i).endTime.getTime() + 119999L) > System.currentTimeMillis()) {
                    Helper.log("TIME_TICK timeChangedReceiver pvrFragment refreshing items");
                    mPvrView.refreshItems();
                    return;
                }
            }
        }
    }


    public void moveFocusToEpgView() {
        mPvrView.requestFocus();
    }

    /**
     * On any focus change of the time strip, gained or lost, focus is pushed to the grid, so D-pad
     * navigation cannot rest on the strip.
     */
    private void registerListeners() {
        pvr_time.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                moveFocusToEpgView();
            }
        });
    }

    @Override
    public void onItemSelected(PvrItem item, PvrSubItem sub) {
        ((PvrCallback) getActivity()).onItemSelected(item, sub);
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onItemClick(PvrAdapterView parent, PvrItem item, PvrSubItem sub) {
        // The grid takes focus before the activity handles the click.
        parent.requestFocus();
        Helper.log("pvr item click: " + item + " " + sub);
        ((PvrCallback) getActivity()).onItemClick(item, sub);
    }

    @Override
    public void onItemDoubleClick(PvrAdapterView parent, PvrItem item, PvrSubItem sub) {
        ((PvrCallback) getActivity()).onItemDoubleClick(item, sub);
    }

    @Override
    public void onInfoClick() {
        ((PvrCallback) getActivity()).onPvrInfoClick();
    }

    /**
     * Deletes a liked video by its item id, sending the session id and user id as strings. The
     * outcome is handled only through toasts and removeItem; nothing is returned to the caller.
     */
    public void deleteVideoOnDemand(final PvrItem item) {
        final Bundle parameters = new Bundle();
        parameters.putString("vod_id", item.id);
        parameters.putString("session", BusinessGlobal.sessionId);
        parameters.putString("uid", String.valueOf(BusinessGlobal.userId));

        // The network read runs on a new thread. Every UI effect is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONArray json = new JsonClient().read(JsonClient.ApiMethod.like_vod_del, parameters);
                Helper.log("delete program recording response: " + json);
                if (json != null) {
                    try {
                        // Success means the first object in the response array has "success" equal
                        // to 1. An empty array or a missing key throws and ends in the catch
                        // branch with a failure toast.
                        if (json.getJSONObject(0).getInt("success") == 1) {
                            showSuccessToastForVoD();
                            final Activity activity = getActivity();
                            // The fragment may have been detached while the request ran. With no
                            // activity, the item is left in the list.
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    removeItem(item);
                                }
                            });
                        } else {
                            Helper.log("program recording response err0");
                            showFailedToast();
                        }
                    } catch (Exception e) {
                        Helper.log("program recording response err2: " + e);
                        e.printStackTrace();
                        showFailedToastforVoD();
                    }
                } else {
                    Helper.log("program recording response err1");
                    showFailedToastforVoD();
                }
            }
        }).start();
    }

    /**
     * The activity is captured once and checked for null, so the posted runnable uses a fixed
     * non-null reference even if the fragment detaches later.
     */
    private void showSuccessToastForVoD() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.deleting_video_on_demand_successful), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailedToastforVoD() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.deleting_recorded_program_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void refreshPvrData() {
        populatePrograms(false);
    }

    /**
     * Removes the item from the shared list, then passes the list to the grid again without
     * re-registering listeners. It must run on the UI thread because it updates the view.
     */
    private void removeItem(PvrItem item) {
        AppGlobal.businessController.pvrItems.remove(item);
        populatePrograms(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scrolls the grid up by one row, using the epg_view_height dimension in pixels truncated to
     * int. It then calls setSelectedViewManuallyFromInvisible with fixed arguments.
     */
    public void clickedRewind() {
        Helper.log("clickedRewind");
        if (mPvrView != null) {
            Helper.log("clickedRewind IN");
            mPvrView.offsetBy(0, -(int) getResources().getDimension(R.dimen.epg_view_height));
            mPvrView.setSelectedViewManuallyFromInvisible(10, 40);
        }
    }

    /**
     * Same as clickedRewind, but scrolls down by one row height.
     */
    public void clickedFF() {
        Helper.log("clickedFF");
        if (mPvrView != null) {
            Helper.log("clickedFF IN");
            mPvrView.offsetBy(0, (int) getResources().getDimension(R.dimen.epg_view_height));
            mPvrView.setSelectedViewManuallyFromInvisible(10, 40);
        }
    }

    public void close() {
    }

    private void showSuccessToast() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.deleting_recorded_program_successfull), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailedToast() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(R.string.deleting_recorded_program_failed), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The request identifies the recording by program.recordingId. On success, the local database
     * entry for item.recordingId is set to 0 before the item leaves the list.
     */
    public void deleteRecordedProgram(final PvrItem item, Program program) {
        final Bundle parameters = new Bundle();
        parameters.putInt("recording_id", program.recordingId);

        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONArray json = new JsonClient().read(JsonClient.ApiMethod.pvr, "delete", parameters);
                Helper.log("delete program recording response: " + json);
                if (json != null) {
                    try {
                        if (json.getJSONObject(0).getInt("success") == 1) {
                            showSuccessToast();
                            // This database write runs on the worker thread, before the activity
                            // check, so it happens even if the fragment has been detached.
                            ProgramDataAdapter.updateRecording(item.recordingId, 0);
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    removeItem(item);
                                }
                            });
                        } else {
                            Helper.log("program recording response err1");
                            showFailedToast();
                        }
                    } catch (Exception e) {
                        Helper.log("program recording response err2: " + e);
                        e.printStackTrace();
                        showFailedToast();
                    }
                } else {
                    Helper.log("program recording response err1");
                    showFailedToast();
                }
            }
        }).start();
    }
}
