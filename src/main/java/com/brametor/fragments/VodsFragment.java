/*
 * Runs the vod screen: a top bar with nav, search, menu and favorite controls sits above a main
 * list fragment that can be swapped for a details fragment, plus a separate container for search.
 * onCreateView binds the views, attaches listeners, stores the fragment manager and then shows the
 * main fragment, so those steps must finish before any display method runs. The nav icon's tag
 * ("menu" or "back") is the shared state that tells click and back handling whether details are
 * open, while detailsVodId and favorite describe the details item for the favorite button. Back
 * presses close search first, then the category panel, then details, and otherwise return false.
 */
package com.brametor.fragments;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brametor.R;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.domain.Vod;
import com.brametor.fragments.single.VodDetailsFragment;
import com.brametor.fragments.single.VodMainFragment;
import com.brametor.fragments.single.VodSearchFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

public class VodsFragment extends BackHandledFragment {

    /**
     * Created lazily by displayMainVodFragmen and after that only hidden or shown, so category
     * toggles always act on the same instance.
     */
    private VodMainFragment vodMainFragment;
    /**
     * Main and details fragments go through this manager, while the search fragment goes through
     * the child fragment manager.
     */
    private FragmentManager fragmentManager;
    private ImageView vod_nav_icon;
    private ImageView vod_search_icon;
    private ImageView vod_menu_icon;
    private ImageView vods_logo;
    private RelativeLayout vod_search_container;
    private RelativeLayout vod_wrapper;

    /**
     * Replaced on each displayDetailsVodFragment call, with the previous instance removed first so
     * only one details fragment is attached.
     */
    private VodDetailsFragment vodDetailsFragment;
    private Button vods_details_my_list;
    private EditText vod_search_main_et;

    private static final String NAV_ICON_TAG_MENU = "menu";
    private static final String NAV_ICON_TAG_BACK = "back";

    /**
     * String form of the shown vod's id; it stays set after returning to the main list, which is
     * why closeVodSearch also checks the nav tag.
     */
    private String detailsVodId;
    /**
     * Cached favorite state for detailsVodId, passed as the current state to toggleFavoriteVod and
     * refreshed by changeFavButtonText.
     */
    private boolean favorite = false;
    private VodSearchFragment vodSearchFragment;

    /**
     * Both filters multiply and add the same color: adding white saturates every channel so the
     * icon turns fully white, while the orange pair lifts each channel to at least the orange
     * value.
     */
    private ColorFilter orangeFilter;
    private ColorFilter whiteFilter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vods, container, false);
        init(view);
        registerListener();
        // Must be assigned before displayMainVodFragmen, which begins a transaction on it.
        fragmentManager = getFragmentManager();
        displayMainVodFragmen();
        return view;
    }

    private void init(View view) {
        vod_search_main_et = (EditText) view.findViewById(R.id.vod_search_main_et);
        vod_nav_icon = (ImageView) view.findViewById(R.id.vod_nav_icon);
        vod_search_icon = (ImageView) view.findViewById(R.id.vod_search_icon);
        vod_menu_icon = (ImageView) view.findViewById(R.id.vod_menu_icon);
        vods_logo = (ImageView) view.findViewById(R.id.vods_logo);
        vod_search_container = (RelativeLayout) view.findViewById(R.id.vod_search_container);
        vod_wrapper = (RelativeLayout) view.findViewById(R.id.vod_wrapper);
        vods_details_my_list = (Button) view.findViewById(R.id.vods_details_my_list);

        // Picasso loads the logo asynchronously, so the logo view can stay empty until the image
        // arrives.
        String url = "http://tools.example/json/" + AppGlobal.businessController.companyLogo;
        PicassoCache.getPicassoInstance(getActivity()).load(url).into(vods_logo);

        whiteFilter = new LightingColorFilter(Color.WHITE, Color.WHITE);
        orangeFilter = new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));

    }

    private void registerListener() {
        vod_nav_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // displayMainVodFragmen sets a tag during onCreateView and every later path sets
                // one too, so the cast and equals here rely on the tag being non-null.
                String tag = (String) v.getTag();

                if (tag.equals(NAV_ICON_TAG_BACK)) {
                    displayMainVodFragmen();
                } else if (tag.equals(NAV_ICON_TAG_MENU)) {
                    if (vodMainFragment != null) {
                        // A true result swaps in the back image, but the tag stays "menu", so a
                        // second click toggles the panel again rather than leaving details.
                        if (vodMainFragment.toggleVodCategoriesVisibility()) {
                            vod_nav_icon.setImageResource(R.drawable.back_icon);
                        } else {
                            vod_nav_icon.setImageResource(R.drawable.vod_nav);
                        }
                        vod_nav_icon.setTag(NAV_ICON_TAG_MENU);
                    }
                }
            }
        });

        vod_search_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is lowercased before the search opens; empty text still opens the
                // search view.
                String searchText = vod_search_main_et.getText().toString().toLowerCase();
                showVodSearch(searchText);
            }
        });

        vod_menu_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerCallback) VodsFragment.this.getActivity()).showMenu();
            }
        });
        vod_nav_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vod_nav_icon.setColorFilter(orangeFilter);
                } else {
                    vod_nav_icon.setColorFilter(whiteFilter);
                }
            }
        });

        vod_search_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vod_search_icon.setColorFilter(orangeFilter);
                } else {
                    vod_search_icon.setColorFilter(whiteFilter);
                }
            }
        });

        vod_menu_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vod_menu_icon.setColorFilter(orangeFilter);
                } else {
                    vod_menu_icon.setColorFilter(whiteFilter);
                }
            }
        });


        vods_details_my_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a details item has been shown, because detailsVodId is only
                // set in displayDetailsVodFragment.
                if (detailsVodId != null && !detailsVodId.isEmpty()) {
                    ((PlayerCallback) VodsFragment.this.getActivity()).toggleFavoriteVod(detailsVodId, favorite);
                }
            }
        });

        vods_details_my_list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vods_details_my_list.setTextColor(getResources().getColor(R.color.default_orange));
                } else {
                    vods_details_my_list.setTextColor(getResources().getColor(R.color.color_white));
                }
            }
        });

    }

    /**
     * Same steps as the nav icon's menu branch, exposed for callers outside this fragment; it does
     * nothing before the main fragment exists.
     */
    public void toggleVodCategoriesVisibility() {
        if (vodMainFragment != null) {
            if (vodMainFragment.toggleVodCategoriesVisibility()) {
                vod_nav_icon.setImageResource(R.drawable.back_icon);
            } else {
                vod_nav_icon.setImageResource(R.drawable.vod_nav);
            }
            vod_nav_icon.setTag(NAV_ICON_TAG_MENU);
        }
    }

    /**
     * Resets the bar to its menu state and hides the favorite button; the details fragment is only
     * hidden, so it stays attached until the next details call removes it.
     */
    public void displayMainVodFragmen() {
        vods_details_my_list.setVisibility(View.GONE);
        vod_nav_icon.setImageResource(R.drawable.vod_nav);
        vod_nav_icon.setTag(NAV_ICON_TAG_MENU);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (vodDetailsFragment != null) {
            fragmentTransaction.hide(vodDetailsFragment);
        }

        // The first call adds the main fragment and later calls only show it, so its scroll and
        // category state survive trips to details.
        if (vodMainFragment == null) {
            vodMainFragment = new VodMainFragment();
            fragmentTransaction.add(R.id.vod_linear_wrapper, vodMainFragment);
        }

        fragmentTransaction.show(vodMainFragment);
        fragmentTransaction.commit();
    }

    public void displayDetailsVodFragment(Vod vod) {
        vod_nav_icon.setImageResource(R.drawable.back_icon);
        vod_nav_icon.setTag(NAV_ICON_TAG_BACK);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Removal and the new add happen in one commit, so the container never holds two details
        // fragments.
        if (vodDetailsFragment != null) {
            fragmentTransaction.remove(vodDetailsFragment);
        }

        vodDetailsFragment = new VodDetailsFragment();
        vodDetailsFragment.setItem(vod);
        // vodMainFragment is non-null here because onCreateView already ran displayMainVodFragmen.
        fragmentTransaction.hide(vodMainFragment);
        fragmentTransaction.add(R.id.vod_linear_wrapper, vodDetailsFragment);
        fragmentTransaction.show(vodDetailsFragment);
        fragmentTransaction.commit();

        // For example, a vodId of 42 becomes "42", the key used for the favorite lookup and
        // toggle.
        detailsVodId = String.valueOf(vod.vodId);
        favorite = ((MainActivity) getActivity()).isVodFav(detailsVodId);
        // The button has to be visible before changeFavButtonText runs, since that method ignores
        // a hidden button.
        vods_details_my_list.setVisibility(View.VISIBLE);
        changeFavButtonText(favorite);
    }

    public void changeFavButtonText(boolean fav) {
        // While the main list or search is showing, calls leave both favorite and the button text
        // unchanged.
        if (vods_details_my_list != null && vods_details_my_list.getVisibility() == View.VISIBLE) {
            favorite = fav;
            if (fav) {
                vods_details_my_list.setText(R.string.vod_details_fragment_btn_my_list_remove);
            } else {
                vods_details_my_list.setText(R.string.vod_details_fragment_btn_my_list_add);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        Helper.log("VODS: onBackPressed");

        // The wrapper is hidden only while search is open, so that case is closed first and
        // consumes the press.
        if (vod_wrapper.getVisibility() != View.VISIBLE) {
            closeVodSearch();
            return true;
        }

        if (vodMainFragment != null) {

            if (vodMainFragment.isCategoriesViewVisible()) {
                vodMainFragment.toggleVodCategoriesVisibility();
                vod_nav_icon.setImageResource(R.drawable.vod_nav);
                vod_nav_icon.requestFocus();
                // Set explicitly because requestFocus fires no focus change, and so no listener,
                // when the icon already has focus.
                vod_nav_icon.setColorFilter(orangeFilter);
                vod_nav_icon.setTag(NAV_ICON_TAG_MENU);
            } else if (((String) vod_nav_icon.getTag()).equals(NAV_ICON_TAG_BACK)) {
                VodsFragment.this.displayMainVodFragmen();
            } else {
                // Returning false leaves the press unhandled for the caller.
                return false;
            }
        }
        // Also reached when vodMainFragment is null, so the press is consumed without any action.
        return true;
    }

    @Override
    public String getTagText() {
        return null;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the focused view and returns false, so no key is consumed here.
        View v = getActivity().getCurrentFocus();
        Helper.log("current focus: " + v);
        return false;
    }

    private void showVodSearch(final String searchText) {
        if (getActivity() == null)
            return;

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise; the activity check above avoids a null activity after detach.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vod_search_container.setVisibility(View.VISIBLE);
                vod_wrapper.setVisibility(View.GONE);
                vods_details_my_list.setVisibility(View.GONE);


                // A new search fragment is built on each call, and replace drops any earlier one
                // in the container.
                vodSearchFragment = new VodSearchFragment();
                vodSearchFragment.setSearchText(searchText);
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.vod_search_container, vodSearchFragment, "vodSearchFragment");
                fragmentTransaction.commit();
            }
        });
    }

    private void closeVodSearch() {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vod_search_container.setVisibility(View.GONE);
                vod_wrapper.setVisibility(View.VISIBLE);
                // Restores the favorite button only when details are open, and re-reads the state
                // from the activity rather than trusting the cached flag.
                if (NAV_ICON_TAG_BACK.equals(vod_nav_icon.getTag()) && detailsVodId != null) {
                    vods_details_my_list.setVisibility(View.VISIBLE);
                    changeFavButtonText(((MainActivity) getActivity()).isVodFav(detailsVodId));
                }

                if (vodSearchFragment != null) {
                    // the search fragment was added through the child fragment manager
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(vodSearchFragment);
                    fragmentTransaction.commit();
                }
            }
        });
    }
}
