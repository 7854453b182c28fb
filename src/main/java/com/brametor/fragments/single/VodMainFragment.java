/*
 * Builds the main video-on-demand screen: a rotating slideshow with play and details buttons, a
 * continue-watching grid, a hideable category list, and rows of video grids for smart categories,
 * a chosen category and its subcategories. onCreateView looks up the views, fills the category
 * list, builds the slideshow with one indicator dot per slide, shows the first slide and starts a
 * timer that advances it. Two background tasks run alongside it. One shows local continue-watching
 * items, then replaces them with the server's list, and builds the smart-category rows; the other
 * hands each category's videos to VodStorage. Playback and navigation go through the host
 * activity, which is cast to PlayerCallback and VodCallback.
 */
package com.brametor.fragments.single;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.adapter.VideoOnDemandConWatchAdapter;
import com.brametor.adapter.VodAdapter;
import com.brametor.adapter.VodCategoriesAdapter;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.database.VodContinueWatchingDataAdapter;
import com.brametor.database.VodSlideshowDataAdapter;
import com.brametor.domain.Vod;
import com.brametor.domain.VodCategory;
import com.brametor.domain.VodContinueWatchingItem;
import com.brametor.domain.VodSlideshowItem;
import com.brametor.domain.VodSmartCategory;
import com.brametor.domain.VodSubCategory;
import com.brametor.elements.vod.TwoWayAdapterView;
import com.brametor.elements.vod.TwoWayGridView;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;
import com.brametor.utils.VodStorage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodMainFragment extends Fragment {

    /**
     * Ten seconds, used both as the first delay and as the repeat period of the slideshow timer.
     */
    private static final long SLIDESHOW_TIMER_PERIOD = 10000L;

    private LinearLayout vod_smart_category_wrapper;
    private LinearLayout vod_category_wrapper;
    private LinearLayout vod_sub_category_wrapper;
    private ExpandableListView vods_categories;
    private TextView vods_focus_list;
    private TextView vods_slideshow_info_title;
    private TextView vods_slideshow_info_info;
    private TextView vods_slideshow_info_desc;
    private Button vods_slideshow_info_btn_play;
    private Button vods_slideshow_info_btn_more;
    private ImageView vods_slideshow;
    private LinearLayout vods_slideshow_indicator_wrapper;
    private TwoWayGridView continue_watching_grid;
    /**
     * Built once in init and reused on every focus change of the play button, so no filter is
     * allocated per event.
     */
    private ColorFilter orangeFilter;
    private ColorFilter whiteFilter;
    private ScrollView vods_scroll;
    /**
     * Filled by getSlideShowData; slide i matches indicator child i in
     * vods_slideshow_indicator_wrapper, which changeSlideShowItem relies on.
     */
    private List<VodSlideshowItem> slideshow;
    private Timer slideshowTimer;
    /**
     * Stays null until a slide is shown successfully; both slideshow buttons do nothing while it
     * is null.
     */
    private VodSlideshowItem currentSlideshowItem = null;
    /**
     * Index of the indicator that is currently marked active, so the next change can reset it.
     */
    private int previousSlideshowItemIndex = 0;
    /**
     * Written on the timer thread and read on the UI thread when the slide is switched.
     */
    private int currentSlideshowItemIndex = 0;
    private VodCategoriesAdapter categoriesAdapter;
    private Target slideshowTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view.
        View rootView = inflater.inflate(R.layout.fragment_single_vod_main, container, false);

        // init must run first: every later step reads the view fields and filters it assigns.
        init(rootView);

        registerListener();

        // Also starts PopulateCategoriesVods, and requires the host activity to be a
        // PlayerCallback.
        populateVodCategories();
        // Must precede changeSlideShowItem and startSlideshowTimer, which index into slideshow and
        // into the indicator views created here.
        getSlideShowData();

        // The index is 0 here, so the first slide is shown; with no slides the lookup throws and
        // is logged inside changeSlideShowItem.
        changeSlideShowItem(currentSlideshowItemIndex);

        startSlideshowTimer();

        // Runs on the thread pool so it can overlap PopulateCategoriesVods, which execute() places
        // on the serial executor.
        new PopulateViewsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        vods_slideshow_info_btn_play.requestFocus();

        // Posted with a 10 ms delay so the scroll to the top runs on a later turn of the main
        // thread's queue, after the focus request above.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                vods_scroll.smoothScrollTo(0, 0);
            }
        }, 10);

        return rootView;
    }

    private void init(View rootView) {
        vods_scroll = (ScrollView) rootView.findViewById(R.id.vods_scroll);
        vods_categories = (ExpandableListView) rootView.findViewById(R.id.vods_categories);
        vods_focus_list = (TextView) rootView.findViewById(R.id.vods_focus_list);
        vods_slideshow_info_title = (TextView) rootView.findViewById(R.id.vods_slideshow_info_title);
        vods_slideshow_info_info = (TextView) rootView.findViewById(R.id.vods_slideshow_info_info);
        vods_slideshow_info_desc = (TextView) rootView.findViewById(R.id.vods_slideshow_info_desc);
        vods_slideshow_info_btn_play = (Button) rootView.findViewById(R.id.vods_slideshow_info_btn_play);
        vods_slideshow_info_btn_more = (Button) rootView.findViewById(R.id.vods_slideshow_info_btn_more);
        vods_slideshow = (ImageView) rootView.findViewById(R.id.vods_slideshow);
        vods_slideshow_indicator_wrapper = (LinearLayout) rootView.findViewById(R.id.vods_slideshow_indicator_wrapper);
        continue_watching_grid = (TwoWayGridView) rootView.findViewById(R.id.continue_watching_grid);

        vod_smart_category_wrapper = (LinearLayout) rootView.findViewById(R.id.vod_smart_category_wrapper);
        vod_category_wrapper = (LinearLayout) rootView.findViewById(R.id.vod_category_wrapper);
        vod_sub_category_wrapper = (LinearLayout) rootView.findViewById(R.id.vod_sub_category_wrapper);

        // LightingColorFilter multiplies each channel by the first color and then adds the second;
        // adding white's 255 saturates every channel, so any opaque pixel turns white while alpha
        // is kept.
        whiteFilter = new LightingColorFilter(Color.WHITE, Color.WHITE);
        // With the same orange for multiply and add, each channel becomes at least orange's value
        // for that channel, which tints the icon toward orange.
        orangeFilter = new LightingColorFilter(getResources().getColor(R.color.default_orange),
                getResources().getColor(R.color.default_orange));
    }

    private void registerListener() {
        // Picking a category fills the category and subcategory rows and then hides the list
        // through toggleVodCategoriesVisibility.
        vods_categories.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (categoriesAdapter != null) {
                    VodCategory category = (VodCategory) categoriesAdapter.getChild(groupPosition, childPosition);

                    Helper.log("category click: " + category);
                    populateVodCategoriesAndSubCategories(category);
                }

                // Returning false leaves the click unconsumed, so the list's own child click
                // handling still runs.
                return false;
            }
        });

        vods_categories.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming every group click stops a tap on the single header from collapsing or
                // expanding it; only toggleVodCategoriesVisibility changes that.
                return true;
            }
        });

        // The list sits inside vods_scroll, so while a finger is down the ScrollView is told not
        // to steal the gesture, letting the list scroll by itself.
        vods_categories.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        vods_scroll.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        vods_scroll.requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event has already been handed to the list's own onTouchEvent, so returning
                // true marks it as handled here.
                return true;
            }
        });

        // This view only acts as a focus entry point: when it gains focus, focus moves straight on
        // to the category list.
        vods_focus_list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Helper.log("vods_focus_list - setOnFocusChangeListener");
                    vods_categories.requestFocus();
                }
            }
        });

        vods_slideshow_info_btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts playback of the shown slide from position 0, unlike the continue-watching
                // grid, which resumes.
                if (currentSlideshowItem != null) {
                    Vod vod = new Vod(currentSlideshowItem);
                    ((PlayerCallback) getActivity()).playVod(vod, 0, false);
                }
            }
        });

        vods_slideshow_info_btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentSlideshowItem != null) {
                    ((VodCallback) getActivity()).showDetailsFragment(new Vod(currentSlideshowItem));
                }
            }
        });

        vods_slideshow_info_btn_play.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vods_slideshow_info_btn_play.setTextColor(getResources().getColor(R.color.default_orange));
                    // getCompoundDrawables returns left, top, right and bottom; index 0 is the
                    // left icon, tinted to match the text color.
                    vods_slideshow_info_btn_play.getCompoundDrawables()[0].setColorFilter(orangeFilter);
                } else {
                    vods_slideshow_info_btn_play.setTextColor(getResources().getColor(R.color.color_white));
                    vods_slideshow_info_btn_play.getCompoundDrawables()[0].setColorFilter(whiteFilter);
                }
            }
        });

        // Only the text color changes here; this button's icon is not tinted.
        vods_slideshow_info_btn_more.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vods_slideshow_info_btn_more.setTextColor(getResources().getColor(R.color.default_orange));
                } else {
                    vods_slideshow_info_btn_more.setTextColor(getResources().getColor(R.color.color_white));
                }
            }
        });

        continue_watching_grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // Resumes at the stored pause_sec instead of starting from 0.
                VodContinueWatchingItem item = (VodContinueWatchingItem) continue_watching_grid.getItemAtPosition(position);
                ((PlayerCallback) getActivity()).playVod(new Vod(item), item.pause_sec, false);
            }
        });
    }

    /**
     * Puts every category from the activity under one group whose header is an empty string, then
     * starts a background task that fetches each category's videos.
     */
    private void populateVodCategories() {
        List<String> listDataHeader = new ArrayList<>();
        // The single header key is also the map key for the child list, so both must be the same
        // string.
        listDataHeader.add("");

        HashMap<String, List<VodCategory>> listDataChild;
        VodCategoriesAdapter listAdapter;

        listDataChild = new HashMap<>();
        List<VodCategory> vodCategories = ((PlayerCallback) getActivity()).getVodCategories();
        listDataChild.put(listDataHeader.get(0), vodCategories); // Header, Child data

        listAdapter = new VodCategoriesAdapter(getActivity(), listDataHeader, listDataChild);

        // Kept in a field so the child click listener can map a position back to a VodCategory.
        categoriesAdapter = listAdapter;

        // setting list adapter
        vods_categories.setAdapter(listAdapter);

        // Save vods by categories
        new PopulateCategoriesVods().execute(vodCategories, null, null);
    }


    /**
     * Returns the new visibility: false after hiding the list, true after showing it.
     */
    public boolean toggleVodCategoriesVisibility() {
        if (this.vods_categories.getVisibility() == View.VISIBLE) {
            // Making vods_focus_list unfocusable while the list is hidden stops it from taking
            // focus and redirecting it into an invisible list.
            this.vods_focus_list.setFocusable(false);
            this.vods_focus_list.setFocusableInTouchMode(false);
            vods_categories.collapseGroup(0);
            this.vods_categories.setVisibility(View.GONE);
            return false;
        } else {
            this.vods_focus_list.setFocusable(true);
            this.vods_focus_list.setFocusableInTouchMode(true);
            // Showing scrolls the page to the top, expands the one group and selects its first
            // entry before the list takes focus.
            vods_scroll.smoothScrollTo(0, 0);
            vods_categories.expandGroup(0);
            vods_categories.smoothScrollToPosition(0);
            vods_categories.setSelection(0);
            this.vods_categories.setVisibility(View.VISIBLE);
            vods_categories.requestFocus();
            return true;
        }
    }

    // check if categories list is visible
    public boolean isCategoriesViewVisible() {
        return this.vods_categories.getVisibility() == View.VISIBLE;
    }

    /**
     * Loads continue-watching items in two stages: local items are shown at once through
     * publishProgress, then the server list, or the local list again if that fails, is shown in
     * onPostExecute.
     */
    private class PopulateViewsAsync extends AsyncTask<String, Void, String> {
        /**
         * Written on the background thread and read on the UI thread in onProgressUpdate and
         * onPostExecute.
         */
        List<VodContinueWatchingItem> continueWatchingItems;
        List<VodSmartCategory> categories;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            JSONArray objects;

            continueWatchingItems = VodContinueWatchingDataAdapter.getAllContinueWatchingItems();

            // Triggers onProgressUpdate on the UI thread, so stored items appear before the
            // network request finishes.
            publishProgress();

            JsonClient client = new JsonClient();

            try {
                // A null result falls back to the local items below, and so does any exception
                // thrown by the request.
                objects = client.read(JsonClient.ApiMethod.vod,
                        "continue", null);

                if (objects != null) {
                    // A fresh list replaces the local one, so a server reply with zero entries
                    // leaves it empty; populateContinueWatchingData then keeps the grid as it was.
                    continueWatchingItems = new ArrayList<>();

                    for (int i = 0; i < objects.length(); i++) {
                        try {
                            JSONObject obj = objects.getJSONObject(i);

                            // Every key except playtime is required: a missing one makes the
                            // getter throw, and only that entry is skipped and logged.
                            int vod_id = obj.getInt("vod_id");
                            int pause_sec = obj.getInt("pause_sec");
                            String name = obj.getString("name");
                            String description = obj.getString("description");
                            String director = obj.getString("director");
                            String actors = obj.getString("actors");
                            String s_image = obj.getString("s_image");
                            String b_image = obj.getString("b_image");
                            String url = obj.getString("url");
                            double price = obj.getDouble("price");

                            String rating = obj.getString("rating");
                            String duration = obj.getString("duration");
                            String production_year = obj.getString("production_year");
                            int playtime = 0;

                            // playtime is optional and stays 0 when the key is absent.
                            if (obj.has("playtime"))
                                playtime = obj.getInt("playtime");

                            String quality = obj.getString("quality");

                            // The loop index i is passed as the last argument, in the server's
                            // order.
                            VodContinueWatchingItem item = new VodContinueWatchingItem(vod_id,
                                    pause_sec, name, description, director, actors, s_image,
                                    b_image, url, price, rating, duration, production_year,
                                    playtime, quality, i);
                            continueWatchingItems.add(item);
                        } catch (Exception e) {
                            Helper.logError("unable to get vod continue watching item", e);
                        }
                    }
                } else {
                    continueWatchingItems = VodContinueWatchingDataAdapter.getAllContinueWatchingItems();
                }
            } catch (Exception e) {
                Helper.logError("unable to get vod continue watching item", e);

                continueWatchingItems = VodContinueWatchingDataAdapter.getAllContinueWatchingItems();
            }

            // getActivity returns null once the fragment is detached; the smart-category rows are
            // then skipped but onPostExecute still shows the items.
            PlayerCallback callback = (PlayerCallback) getActivity();
            if (callback == null) {
                return "";
            }
            categories = callback.getVodSmartCategories();

            Helper.log("VODDATA:: populateVodSmartCategories");
            // Runs on this background thread; its view changes are posted to the UI thread inside
            // populateVodSmartCategories.
            populateVodSmartCategories(categories);

            return "";

        }

        @Override
        protected void onPostExecute(String result) {
            populateContinueWatchingData(continueWatchingItems);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (continueWatchingItems != null) {
                populateContinueWatchingData(continueWatchingItems);
            }
        }
    }

    /**
     * Reads the stored slides, copies each into a Vod passed to VodStorage.saveVods, and adds one
     * indicator dot per slide.
     */
    private void getSlideShowData() {
        this.slideshow = VodSlideshowDataAdapter.getSlideshowItems();
        // Convert the slideshow items to vod objects so they can be cached
        List<Vod> vodData = new ArrayList<>();
        // Field-by-field copy; only the fields listed here reach the Vod.
        for (VodSlideshowItem slide : slideshow) {
            Vod v = new Vod();
            v.description = slide.description;
            v.name = slide.name;
            v.vodId = slide.vodId;
            v.actors = slide.actors;
            v.director = slide.director;
            v.duration = slide.duration;
            v.bigImageUri = slide.bigImageUri;
            v.rating = slide.rating;
            v.price = slide.price;
            v.quality = slide.quality;
            v.smallImageUri = slide.smallImageUri;
            v.order = slide.order;
            v.img_1080 = slide.img_1080;
            v.img_720 = slide.img_720;

            vodData.add(v);
        }
        // Set the cache
        VodStorage.saveVods(vodData);

        // The indicator size comes from an integer resource and is applied as a raw pixel count
        // for both width and height.
        LinearLayout.LayoutParams vodParams = new LinearLayout.LayoutParams(
                getResources().getInteger(R.integer.vod_slideshow_indicator_size),
                getResources().getInteger(R.integer.vod_slideshow_indicator_size)
        );
        // Margins are also raw pixels: 10 on the left and right, 5 on the top and bottom.
        vodParams.setMargins(10, 5, 10, 5);

        // One dot per slide, added in slide order so that child i belongs to slide i.
        for (int i = 0; i < this.slideshow.size(); i++) {
            View indicator = new View(getActivity());

            indicator.setLayoutParams(vodParams);
            indicator.setBackgroundResource(R.drawable.slideshow_indicator);

            vods_slideshow_indicator_wrapper.addView(indicator);
        }
    }

    /**
     * Shows slide index in the info panel, loads its image, and moves the active indicator from
     * the previous index to this one; any exception, such as an index past the end, is logged and
     * leaves the old slide shown.
     */
    private void changeSlideShowItem(int index) {
        try {
            VodSlideshowItem item = this.slideshow.get(index);
            vods_slideshow_info_title.setText(item.name);

            StringBuilder informations = new StringBuilder();
            // Empty values and the literal text "null" are skipped; a rating of "7.5" and a
            // duration of "120" with no year give "7.5 120m ".
            if (item.productionYear != null && !item.productionYear.isEmpty() && !item.productionYear.equals("null")) {
                informations.append(item.productionYear + " ");
            }
            if (item.rating != null && !item.rating.isEmpty() && !item.rating.equals("null")) {
                informations.append(item.rating + " ");
            }
            if (item.duration != null && !item.duration.isEmpty() && !item.duration.equals("null")) {
                informations.append(item.duration + "m ");
            }

            vods_slideshow_info_info.setText(informations.toString());
            vods_slideshow_info_desc.setText(item.description);

            Helper.log("item.smallImageUri: " + item.slideshow);
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Only replaces the image once a bitmap has arrived, so the previous slide's
                    // image stays up until then or when the load fails.
                    if (bitmap != null)
                        vods_slideshow.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // Kept in a field because the image loader holds targets only weakly.
            slideshowTarget = target;
            // The URL comes from item.slideshow, not from either of the poster URIs.
            PicassoCache.getPicassoInstance(getActivity()).load(item.slideshow).into(target);

            // The old dot is reset before the new one is set; on the first call both indices are
            // 0, so dot 0 ends up active.
            vods_slideshow_indicator_wrapper.getChildAt(previousSlideshowItemIndex)
                    .setBackgroundResource(R.drawable.slideshow_indicator);

            vods_slideshow_indicator_wrapper.getChildAt(index)
                    .setBackgroundResource(R.drawable.slideshow_indicator_active);

            // Both fields are updated only after the view changes succeed, so a failed change
            // leaves them pointing at the last good slide.
            this.previousSlideshowItemIndex = index;
            this.currentSlideshowItem = item;
        } catch (Exception e) {
            Helper.logError("changeSlideShowItem ", e);
        }
    }

    /**
     * Starts an automatic rotation only when there are at least two slides; with zero or one the
     * first slide just stays.
     */
    private void startSlideshowTimer() {
        if (slideshow.size() > 1) {
            // Any earlier timer is cancelled so that two timers never advance the slide at once.
            if (slideshowTimer != null) {
                slideshowTimer.cancel();
                slideshowTimer = null;
            }

            slideshowTimer = new Timer();
            // java.util.Timer runs the task on its own thread, so the slide change itself is
            // posted to the UI thread.
            slideshowTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The index wraps to 0 after the last slide; with 3 slides it goes 0, 1,
                        // 2, 0 every ten seconds.
                        currentSlideshowItemIndex++;

                        if (currentSlideshowItemIndex > slideshow.size() - 1)
                            currentSlideshowItemIndex = 0;

                        Activity activity = getActivity();
                        // A detached fragment has no activity, so the task cancels itself instead
                        // of posting.
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeSlideShowItem(currentSlideshowItemIndex);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }, SLIDESHOW_TIMER_PERIOD, SLIDESHOW_TIMER_PERIOD);
        }
    }

    /**
     * Stops the timer together with the view so that no slide change is posted to views that are
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    /**
     * Only sets a new adapter when there are items; for null or empty input the grid keeps
     * whatever it already shows.
     */
    private void populateContinueWatchingData(List<VodContinueWatchingItem> continueWatchingItems) {
        Helper.log("continueWatchingItems: " + continueWatchingItems);

        if (continueWatchingItems != null && !continueWatchingItems.isEmpty()) {
            continue_watching_grid.setAdapter(
                    new VideoOnDemandConWatchAdapter(getActivity(), continueWatchingItems)
            );
        }
    }

    /**
     * Replaces the category and subcategory rows with one grid for category and one grid per
     * subcategory that has videos, then hides the category list; a category without videos only
     * shows a toast.
     */
    private void populateVodCategoriesAndSubCategories(VodCategory category) {
        // Both wrappers are cleared first, so a new choice replaces the rows of the previous one.
        vod_category_wrapper.removeAllViews();
        vod_sub_category_wrapper.removeAllViews();

        List<Vod> vods = ((PlayerCallback) getActivity()).getVodsByCategory(category.pkgId, 1);

        // The empty check is made before filtering, so a category whose videos all lack posters
        // still gets a row with an empty grid.
        if (vods != null && !vods.isEmpty()) {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod_categories_wrapper,
                    null);

            final TextView title = (TextView) layout.findViewById(R.id.vod_cat_wrapper_title);
            final TwoWayGridView grid = (TwoWayGridView) layout.findViewById(R.id.vod_cat_wrapper_grid);

            List<Vod> list = new LinkedList<>();

            // Keeps a video only when it has both the 1080 and the 720 image and each of them has
            // a poster.
            for (Vod v: vods) {
                if (v.img_1080 != null
                        && v.img_720 != null
                        && v.img_1080.getPoster() != null
                        && v.img_720.getPoster() != null
                        ) {
                    list.add(v);
                }
            }

            final VodAdapter vodCategoryVodsAdapter = new VodAdapter(getActivity(),
                    list);

            title.setText(category.name);
            grid.setAdapter(vodCategoryVodsAdapter);
            grid.setTag("grid");

            grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                    Vod vod = (Vod) grid.getItemAtPosition(position);
                    ((VodCallback) getActivity()).showDetailsFragment(vod);
                }
            });
            vod_category_wrapper.addView(layout);


            // Focus goes to the new grid before the list is hidden, so it lands on the first video
            // rather than on the list.
            grid.requestFocus();
            grid.setSelection(0);

            // Called while the list is visible after a child click, so this hides it and collapses
            // its group.
            this.toggleVodCategoriesVisibility();

            List<VodSubCategory> subCats = ((PlayerCallback) getActivity()).getVodSubCategories(category.pkgId);

            if (subCats != null && !subCats.isEmpty()) {
                for (VodSubCategory subCat: subCats) {

                    // Subcategories whose lookup returns null or no videos get no row at all.
                    final List<Vod> subCatVods = ((PlayerCallback) getActivity()).getVodsBySubCategory(subCat.subPkgId, category.pkgId, 1);
                    if (subCatVods != null && !subCatVods.isEmpty()) {
                        View l = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod_categories_wrapper,
                                null);

                        final TextView t = (TextView) l.findViewById(R.id.vod_cat_wrapper_title);
                        final TwoWayGridView g = (TwoWayGridView) l.findViewById(R.id.vod_cat_wrapper_grid);

                        // save the vods
                        VodStorage.saveVods(subCatVods);


                        // Subcategory videos are filtered by their image URIs rather than by
                        // posters: both must be longer than 26 characters after trimming, so "  x
                        // " becomes "x" and is dropped.
                        List<Vod> list2 = new LinkedList<>();

                        for (Vod v: subCatVods) {
                            if (v.bigImageUri != null &&
                                    v.smallImageUri != null) {

                                String bigUri = v.bigImageUri.trim();
                                String smallUri = v.smallImageUri.trim();

                                if (!bigUri.isEmpty() && bigUri.length() > 26 &&
                                        !smallUri.isEmpty() && smallUri.length() > 26) {

                                        list2.add(v);
                                    }
                                }
                        }

                        VodAdapter vodSubCategoryVodsAdapter = new VodAdapter(getActivity(),
                                list2);

                        t.setText(subCat.name);
                        g.setAdapter(vodSubCategoryVodsAdapter);
                        g.setTag("grid");

                        // Each row's listener captures its own grid g, so a click reads the item
                        // from the grid that was clicked.
                        g.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                                Vod vod = (Vod) g.getItemAtPosition(position);
                                Helper.log("image--" + vod.smallImageUri + " --- " + vod.bigImageUri);
                                ((VodCallback) getActivity()).showDetailsFragment(vod);
                            }
                        });
                        vod_sub_category_wrapper.addView(l);
                    }
                }
            }
        } else {
            // Both wrappers were cleared above, so the screen shows no category rows after this
            // toast.
            Toast.makeText(getActivity(), "No videos for this Category!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from PopulateViewsAsync's background thread: the rows are built here, while clearing
     * and adding them are posted to the UI thread.
     */
    private void populateVodSmartCategories(List<VodSmartCategory> categories) {
        // First, remove all previous smart category rows
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted before the adding runnable below, so the old rows are removed before the
                // new ones go in.
                vod_smart_category_wrapper.removeAllViews();
            }
        });

        // For null or empty input only the clearing above happens, which leaves the wrapper empty.
        if (categories != null && !categories.isEmpty()) {

            final List<View> smartCategoriesViews = new ArrayList<View>();

            for (VodSmartCategory category : categories) {
                // Getting the VODs
                List<Vod> vods = ((PlayerCallback) getActivity()).getVodsBySmartCategory(category.smtPkgId, 1);
                // Categories without videos get no row, while one whose videos are all filtered
                // out still gets a row with an empty grid.
                if (vods != null && !vods.isEmpty()) {
                    // Create element as in populateVodCategoriesAndSubCategories() and register listeners

                    View categoryView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod_categories_wrapper,
                            null);

                    final TextView title = (TextView) categoryView.findViewById(R.id.vod_cat_wrapper_title);
                    final TwoWayGridView grid = (TwoWayGridView) categoryView.findViewById(R.id.vod_cat_wrapper_grid);

                    List<Vod> list = new LinkedList<>();

                    for (Vod v: vods) {
                        if (v.bigImageUri != null &&
                                v.smallImageUri != null) {

                            String bigUri = v.bigImageUri.trim();
                            String smallUri = v.smallImageUri.trim();

                            // Same URI filter as for subcategories: both URIs must be longer than
                            // 26 characters after trimming.
                            if (!bigUri.isEmpty() && bigUri.length() > 26 &&
                                    !smallUri.isEmpty() && smallUri.length() > 26) {

                                list.add(v);
                            }
                        }
                    }

                    final VodAdapter vodCategoryVodsAdapter = new VodAdapter(getActivity(),
                            list);

                    title.setText(category.name);
                    grid.setAdapter(vodCategoryVodsAdapter);
                    grid.setTag("grid");
                    grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                            Vod vod = (Vod) grid.getItemAtPosition(position);
                            ((VodCallback) getActivity()).showDetailsFragment(vod);
                        }
                    });
                    // Views are collected first and added in a single posted runnable, so the rows
                    // appear together in category order.
                    smartCategoriesViews.add(categoryView);
                    grid.clearFocus();
                }
            }

            // Runs after the clearing runnable because both are queued on the same main thread in
            // order.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (View v : smartCategoriesViews) {
                        vod_smart_category_wrapper.addView(v);
                    }
                }
            });
        }
    }

    /**
     * Fetches the first page of videos for each category through the activity and passes them to
     * VodStorage.saveVods.
     */
    private class PopulateCategoriesVods extends AsyncTask<List<VodCategory>, Void, Void> {

        @Override
        protected Void doInBackground(List<VodCategory>... params) {
            // execute is passed the category list followed by two nulls; only the first parameter
            // is read.
            List<VodCategory> categories = params[0];

            Helper.log("Saving category vods...");
            for (int i = 0; i < categories.size(); i++) {
                // Each category has its own try, so a failure, including a detached activity,
                // skips only that category and the loop goes on.
                try {
                    VodCategory c = categories.get(i);
                    List<Vod> vods = ((PlayerCallback) getActivity()).getVodsByCategory(c.pkgId, 1);

                    VodStorage.saveVods(vods);
                } catch (Exception e) {
                }
            }
            // There is no onPostExecute; the task's only effect is the calls to VodStorage.
            return null;
        }
    }

}
