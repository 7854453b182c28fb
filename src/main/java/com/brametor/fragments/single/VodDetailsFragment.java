/*
 * Shows the details of one video-on-demand item and a grid of related items. setItem must be
 * called before the view is created, because populateScreen reads the item with no null check once
 * onViewCreated runs. populateScreen loads the playscreen image at the resolution picked by
 * Helper.is1080 and fills the title, info line and description. It then starts a background thread
 * that fetches related items as JSON, turns each entry into a Vod, saves the list through
 * VodStorage and fills the grid on the UI thread. Clicking the image asks the host activity to
 * play the item; clicking a grid entry replaces the item and asks the activity to show its
 * details.
 */
package com.brametor.fragments.single;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.adapter.VodAdapter;
import com.brametor.business.JsonClient;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.domain.Img_1080;
import com.brametor.domain.Img_720;
import com.brametor.domain.RelatedVod;
import com.brametor.domain.Vod;
import com.brametor.elements.vod.TwoWayAdapterView;
import com.brametor.elements.vod.TwoWayGridView;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;
import com.brametor.utils.VodStorage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodDetailsFragment extends Fragment {

    private ImageView vods_details_image;
    private TextView vods_details_title;
    private TextView vods_details_info;
    private TextView vods_details_desc;
    private TextView vods_more_like_grid_title;
    private TwoWayGridView vods_more_like_grid;
    private VodAdapter adapter;
    /**
     * Set by setItem; it must not be null when onViewCreated runs, and a grid click later replaces
     * it.
     */
    private Vod item;
    private RelativeLayout vods_details_images_wrapper;
    private ScrollView vods_scroll;

    public VodDetailsFragment() {
    }

    public void setItem(Vod item) {
        this.item = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_single_vod_details, container, false);
        // init must run before registerListener, since the listeners are attached to the views
        // that init looks up.
        init(view);
        registerListener();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Filling the screen waits until the view exists, because populateScreen writes into the
        // views bound by init.
        populateScreen();
    }

    private void init(View v) {
        vods_scroll = (ScrollView) v.findViewById(R.id.vods_scroll);
        vods_details_images_wrapper = (RelativeLayout) v.findViewById(R.id.vods_details_images_wrapper);
        // The image wrapper starts with the selector background and with focus, so it is
        // highlighted from the start; the focus listener then switches the background on and off.
        vods_details_images_wrapper.setBackgroundResource(R.drawable.vod_selector);
        vods_details_images_wrapper.requestFocus();
        vods_details_image = (ImageView) v.findViewById(R.id.vods_details_image);
        vods_details_title = (TextView) v.findViewById(R.id.vods_details_title);
        vods_details_info = (TextView) v.findViewById(R.id.vods_details_info);
        vods_details_desc = (TextView) v.findViewById(R.id.vods_details_desc);
        // Lets the description scroll inside its own TextView when it is longer than the view.
        vods_details_desc.setMovementMethod(new ScrollingMovementMethod());
        vods_more_like_grid_title = (TextView) v.findViewById(R.id.vods_more_like_grid_title);
        vods_more_like_grid = (TwoWayGridView) v.findViewById(R.id.vods_more_like_grid);
    }

    private void populateScreen() {
        if(item.img_1080!=null && item.img_720!=null) {
            Helper.log("playscreen image: " + item.img_1080.getPlayscreen() + " --- " + item.img_720.getPlayscreen());
        }
        // The image is loaded only when both resolutions are present; otherwise the image view
        // keeps whatever its layout gives it.
        if (item.img_1080 != null && item.img_720 != null) {
            if (Helper.is1080(getContext())) {
                PicassoCache.getPicassoInstance(getContext()).load(item.img_1080.getPlayscreen()).into(vods_details_image);
            }else{
                PicassoCache.getPicassoInstance(getContext()).load(item.img_720.getPlayscreen()).into(vods_details_image);
            }
        }
        vods_details_title.setText(item.name);
        // Null, empty and the literal text "null" all count as absent. For example, year "2010",
        // no rating and duration "95" give "2010  95m", with two spaces because the format keeps
        // every separator.
        String year = item.productionYear != null && !item.productionYear.isEmpty() && !item.productionYear.equals("null") ? item.productionYear : "";
        String rating = item.rating != null && !item.rating.isEmpty() && !item.rating.equals("null") ? item.rating : "";
        String duration = item.duration != null && !item.duration.isEmpty() && !item.duration.equals("null") ? item.duration + "m" : "";
        vods_details_info.setText(String.format("%s %s %s", year, rating, duration));
        // The description, actors and director are appended in that order, each after a blank
        // line. If the description is absent, the text begins with the blank line before
        // "Actors:".
        StringBuilder sb = new StringBuilder();
        if (item.description != null && !item.description.isEmpty() && !item.description.equals("null")) {
            sb.append(item.description);
        }
        if (item.actors != null && !item.actors.isEmpty() && !item.actors.equals("null")) {
            sb.append("\n\n");
            sb.append("Actors: ");
            sb.append(item.actors);
        }
        if (item.director != null && !item.director.isEmpty() && !item.director.equals("null")) {
            sb.append("\n\n");
            sb.append("Director: ");
            sb.append(item.director);
        }
        vods_details_desc.setText(sb.toString());
        populateRelatedVods(item.vodId);
    }

    /**
     * Each call starts a new thread that nothing cancels, so it can finish after the fragment has
     * left the screen.
     */
    private void populateRelatedVods(final Integer vodId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle param = new Bundle();
                param.putString("vod_id",String.valueOf(vodId));
                // The read blocks until the request finishes, which is why it runs off the UI
                // thread. A null result skips the rest, and the grid keeps its previous contents.
                final JSONArray array = new JsonClient().read(JsonClient.ApiMethod.vod_related,param);
                if(array!=null){
                    Helper.log("related vods response for vod id " + String.valueOf(vodId) + " response: " + array.toString());
                    final List<Vod> vods = new ArrayList<>();
                    for(int j=0;j<array.length();j++){
                        Img_1080 img_1080 = null;
                        Img_720 img_720 = null;
                        // Each entry is parsed in its own try, so a malformed entry is logged and
                        // skipped while the others are still added.
                        try{
                            JSONObject objItem = array.getJSONObject(j);
                            if (objItem.has("img_1080")) {
                                JSONObject img_1080Item = objItem.getJSONObject("img_1080");
                                if (img_1080Item != null) {
                                    // Each image file name from the response is prefixed with the
                                    // image base address to form a full URL.
                                    String poster = "http://images.example/json/" + img_1080Item.getString("poster");
                                    String slideshow = "http://images.example/json/" + img_1080Item.getString("slideshow");
                                    String playscreen = "http://images.example/json/" + img_1080Item.getString("playscreen");
                                    img_1080 = new Img_1080(slideshow, poster, playscreen);
                                }
                            }
                            if (objItem.has("img_720")) {
                                JSONObject img_720Item = objItem.getJSONObject("img_720");
                                if (img_720Item != null) {
                                    String poster = "http://images.example/json/" + img_720Item.getString("poster");
                                    String slideshow = "http://images.example/json/" + img_720Item.getString("slideshow");
                                    String playscreen = "http://images.example/json/" + img_720Item.getString("playscreen");
                                    img_720 = new Img_720(slideshow, poster, playscreen);
                                }
                            }
                            // Every field read here is required, because getString, getInt and
                            // getDouble throw when a key is missing; only the image blocks are
                            // optional. vodId is passed in as the id of the item these entries
                            // relate to.
                            RelatedVod rel = new RelatedVod(objItem.getInt("vod_id"),objItem.getString("name"),objItem.getString("description")
                                    ,objItem.getString("director"),objItem.getString("actors"),objItem.getString("production_year")
                                    ,objItem.getString("duration"),objItem.getString("quality"),objItem.getString("rating")
                                    ,objItem.getString("b_image"),objItem.getString("s_image"),objItem.getDouble("price")
                                    ,objItem.getString("expiry"),objItem.getString("url"),vodId,img_720,img_1080);
                            vods.add(new Vod(rel));
                        }catch (Exception e){
                            Helper.logError("error getting vod for subcategory",e);
                        }
                    }
                    // The list is saved before the activity check below, so storage is updated
                    // even if the fragment has already been detached.
                    VodStorage.saveVods(vods);
                    // the fragment may have been detached while the request was running, or
                    // before the update below runs, so the update uses the activity read here
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Views may only be changed on the UI thread, so the grid update is posted to
                    // it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // item is read when this runnable runs, not when the request started,
                            // so it shows the current item's name.
                            vods_more_like_grid_title.setText(activity.getString(R.string.vod_details_fragment_grid_more_like) + " " + item.name);
                            List<Vod> moreLikeVods = vods;
                            // The entries are copied into a new list, and that list is handed to
                            // the adapter.
                            List<Vod> arrayVods = new LinkedList<>();
                            for (Vod vod : moreLikeVods) {
                                arrayVods.add(vod);
                            }
                            adapter = new VodAdapter(activity, arrayVods);
                            vods_more_like_grid.setAdapter(adapter);
                            // Scrolls back to the top after the grid is filled.
                            vods_scroll.smoothScrollTo(0, 0);
                        }
                    });
                }
            }
        });
        t.start();
    }

    private void registerListener() {
        vods_details_images_wrapper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    vods_details_images_wrapper.setBackgroundResource(R.drawable.vod_selector);
                } else {
                    vods_details_images_wrapper.setBackground(null);
                }
            }
        });
        vods_details_images_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must implement PlayerCallback; the cast fails otherwise.
                PlayerCallback callback = (PlayerCallback) getActivity();
                callback.playVod(item, 0, false);
            }
        });
        vods_more_like_grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> twoWayAdapterView, View view, int i, long l) {
                // The clicked entry becomes this fragment's item first, then the activity is asked
                // to show details for it.
                Vod vod = (Vod) vods_more_like_grid.getItemAtPosition(i);
                setItem(vod);
                ((VodCallback) getActivity()).showDetailsFragment(vod);
            }
        });
    }
}
