/*
 * Builds a one-row grid of nine main-menu tiles and tints the tile that has focus or was last
 * clicked with an orange filter. Each feature tile (live TV, replay, PVR, video) gets a normal or
 * a not-allowed icon. The choice depends on the global BusinessGlobal flags, or on the "features"
 * preferences when BusinessController reports provisioning. A click passes the tile's position to
 * the hosting activity through PlayerCallback.menuPressed. The D-pad listener wraps selection from
 * one end of the row to the other. onCreateView must call init first, because populateMenu and
 * setListeners both use the grid and the filter it creates.
 */
package com.brametor.fragments.single;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.brametor.R;
import com.brametor.adapter.MenuAdapter;
import com.brametor.business.BusinessGlobal;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.domain.ItemMenu;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.player.business.BusinessController;
import com.brametor.utils.Helper;

public class MenuFragment extends BackHandledFragment {

    private GridView menu_gridview;
    /**
     * Icon view tinted by the last selection event. It is null until the first selection; in that
     * case the icon of the grid's first child is cleared instead.
     */
    private ImageView item_menu_icon;
    /**
     * Created once in init. LightingColorFilter multiplies by orange and then adds orange, pulling
     * the icon colours toward orange. Selection and click highlighting share this one instance.
     */
    private ColorFilter orangeFilter;

    /**
     * These names label the tiles. The click callback receives the tile's position, not its name,
     * so the order of the add calls in populateMenu fixes what each position means.
     */
    public static final String LIVE_TV = "liveTV";
    public static final String REPLAY = "replay";
    public static final String PVR = "pvr";
    public static final String VIDEO = "video";
    public static final String OTHERS = "others";
    public static final String ACCOUNT = "account";
    public static final String ABOUT = "about";
    public static final String SETTING = "setting";
    public static final String FAVORITES = "favorites";

    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_single_menu, container, false);

        init(view);
        populateMenu();

        setListeners();
        return view;
    }

    private void init(View view) {
        menu_gridview = (GridView) view.findViewById(R.id.menu_gridview);
        orangeFilter = new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));
    }

    /**
     * Clears the filter on every other item's icon, tints the clicked item's icon, then calls
     * notifyDataSetChanged so the grid redraws the changed drawables. This marks the clicked tile
     * even after focus has moved on.
     */
    private void refreshItemSelected(MenuAdapter menuAdapter, int position) {
        for (int i = 0; i < menuAdapter.getCount(); i++) {
            if (i != position) ((ItemMenu) menuAdapter.getItem(i)).icon.setColorFilter(null);
        }
        ((ItemMenu) menuAdapter.getItem(position)).icon.setColorFilter(orangeFilter);
        menuAdapter.notifyDataSetChanged();
    }


    /**
     * Populate Menu
     */
    public void populateMenu() {
        // Nine columns for the nine tiles added below, so they fit on one row: favorites 0, live
        // TV 1, replay 2, PVR 3, video 4, others 5, account 6, about 7, settings 8.
        menu_gridview.setNumColumns(9);
        // A missing key reads as 0 through the getInt defaults below, which counts as off.
        SharedPreferences preferences = getActivity().getSharedPreferences("features", Context.MODE_PRIVATE);
        final MenuAdapter menuAdapter = new MenuAdapter(getActivity());

        if(BusinessGlobal.favoritesEnabled == 1){
        	menuAdapter.add(new ItemMenu(FAVORITES, getResources().getDrawable(R.drawable.menu_favorites_new)));
        }else{
        	menuAdapter.add(new ItemMenu(FAVORITES, getResources().getDrawable(R.drawable.menu_favorites_new)));	
        }

        // A disabled feature still gets a tile with its not-allowed icon, so every later position
        // keeps its index.
        if (BusinessGlobal.liveTvEnabled == 1) {
            menuAdapter.add(new ItemMenu(LIVE_TV, getResources().getDrawable(R.drawable.menu_livetv_new)));
        } else {
            menuAdapter.add(new ItemMenu(LIVE_TV, getResources().getDrawable(R.drawable.menu_livetv_not_allowed)));
        }
        // Example: replayEnabled 0, stored "replay" 1 and provisioning true gives the normal icon.
        // The same stored value with provisioning false gives not-allowed. replayEnabled 1 wins
        // regardless of the preferences.
        if (BusinessGlobal.replayEnabled == 1 || ((preferences.getInt("replay", 0) == 1) && BusinessController.isProvisioning())) {
            menuAdapter.add(new ItemMenu(REPLAY, getResources().getDrawable(R.drawable.menu_replay_new)));
        } else {
            menuAdapter.add(new ItemMenu(REPLAY, getResources().getDrawable(R.drawable.menu_replay_not_allowed)));
        }
        if (BusinessGlobal.pvrEnabled == 1 || ((preferences.getInt("pvr", 0) == 1) && BusinessController.isProvisioning())) {
            menuAdapter.add(new ItemMenu(PVR, getResources().getDrawable(R.drawable.menu_pvr_new)));
        } else {
            menuAdapter.add(new ItemMenu(PVR, getResources().getDrawable(R.drawable.menu_pvr_not_allowed)));
        }
        if (BusinessGlobal.vodEnabled == 1 || ((preferences.getInt("vod", 0) == 1) && BusinessController.isProvisioning())) {
            menuAdapter.add(new ItemMenu(VIDEO, getResources().getDrawable(R.drawable.menu_vod_new)));
        } else {
            menuAdapter.add(new ItemMenu(VIDEO, getResources().getDrawable(R.drawable.menu_vod_not_allowed)));
        }
        
        menuAdapter.add(new ItemMenu(OTHERS, getResources().getDrawable(R.drawable.menu_help)));
        

        menuAdapter.add(new ItemMenu(ACCOUNT, getResources().getDrawable(R.drawable.menu_account_new)));
        menuAdapter.add(new ItemMenu(ABOUT, getResources().getDrawable(R.drawable.menu_about_new)));
        menuAdapter.add(new ItemMenu(SETTING, getResources().getDrawable(R.drawable.menu_settings_new)));

        menu_gridview.setAdapter(menuAdapter);
        menu_gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Helper.log("onItemSelected " + position);
                // Re-applies the grid's own current selection; the position passed in is used only
                // for the log line.
                int nextPos = menu_gridview.getSelectedItemPosition();
                menu_gridview.setSelection(nextPos);
                // Removes the tint from the previously highlighted icon before the new one is
                // stored and tinted, so only one icon is orange at a time.
                if (item_menu_icon != null) {
                    item_menu_icon.setColorFilter(null);
                } else {
                    ImageView img = (ImageView) menu_gridview.getChildAt(0).findViewById(R.id.item_menu_icon);
                    img.setColorFilter(null);
                }
                item_menu_icon = (ImageView) view.findViewById(R.id.item_menu_icon);
                item_menu_icon.setColorFilter(orangeFilter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        menu_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                ((PlayerCallback) getActivity()).menuPressed(position);
                // The activity is told first, then the highlight moves to the clicked tile.
                refreshItemSelected(menuAdapter, position);
            }

        });

        // Starts on position 1, live TV, rather than favorites at 0.
        menu_gridview.setSelection(1);
    }


    private void setListeners() {
        // Only key-down events for left and right are examined. Left on position 0 jumps to the
        // last visible tile, and right on the last visible tile jumps to 0.
        menu_gridview.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View x, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (menu_gridview.getSelectedItemPosition() == 0) {
                            menu_gridview.setSelection(menu_gridview.getLastVisiblePosition());
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (menu_gridview.getSelectedItemPosition() == menu_gridview.getLastVisiblePosition()) {
                            menu_gridview.setSelection(0);
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the grid's normal key handling
                // still runs after this listener.
                return false;
            }
        });
    }

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Always false; this fragment does no back or key handling of its own.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
