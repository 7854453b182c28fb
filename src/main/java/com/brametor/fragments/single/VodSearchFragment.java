/*
 * Searches the video-on-demand list that is cached as Gson JSON under the "vods_list" key in the
 * default shared preferences. onCreateView loads that list, binds the views and sets the
 * listeners, and it runs a search right away if setSearchText supplied a non-empty text
 * beforehand. show keeps the items whose name, actors, director or description contains the
 * lowercase query. It adds the image base prefix to each image path that lacks it, then fills the
 * grid, or shows a toast when nothing matches. Picking a result asks the activity to show that
 * item's details and then triggers a back press.
 */
package com.brametor.fragments.single;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brametor.R;
import com.brametor.adapter.VodSearchAdapter;
import com.brametor.callbacks.VodCallback;
import com.brametor.domain.Vod;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class VodSearchFragment extends BackHandledFragment {

    /**
     * White is used for an unfocused button and orange for a focused one.
     */
    private ColorFilter whiteFilter, orangeFilter;
    private GridView gridView;
    private List<Vod> vodList;
    private VodSearchAdapter adapter;
    private ImageView vod_search_back, vod_search_btn;
    private TextView vod_search_tv;
    private EditText vod_search_et;
    /**
     * Set through setSearchText before the view is created, so the search runs as soon as the view
     * is built.
     */
    private String searchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod_search, container, false);
        Helper.log("Vod Search Fragment on create");
        // Runs before any search, because show iterates over vodList.
        getVods();
        init(view);
        setListeners();
        if (searchText != null && !searchText.isEmpty()) {
            vod_search_et.setText(searchText);
            // show expects a lowercase query and lowercases each field it checks, which makes the
            // match case-insensitive.
            show(searchText.toLowerCase());
        }
        return view;
    }

    private void getVods() {
        // Starts as an empty list, so a missing key or a parse error leaves the search with
        // nothing to match rather than failing.
        vodList = new ArrayList<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    AppGlobal.mainActivity);
            String json = prefs.getString("vods_list", "");
            if (!json.isEmpty()) {
                Gson gson = new Gson();
                vodList = gson.fromJson(json, new TypeToken<List<Vod>>() {
                }.getType());
            }
        } catch (Exception e) {
            Helper.log(e.toString());
        }
    }

    private void init(View v) {
        // Passing the same colour as both multiplier and addend tints the icon fully in that
        // colour.
        whiteFilter = new LightingColorFilter(Color.WHITE, Color.WHITE);
        orangeFilter = new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));
        vod_search_back = (ImageView) v.findViewById(R.id.vod_search_back);
        gridView = (GridView) v.findViewById(R.id.gv_vod_search);
        vod_search_tv = (TextView) v.findViewById(R.id.vod_search_tv);
        vod_search_btn = (ImageView) v.findViewById(R.id.vod_search_btn);
        vod_search_et = (EditText) v.findViewById(R.id.vod_search_et);
    }

    private void setListeners() {
        vod_search_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The details are requested first, and then the back press is forwarded to the
                // activity.
                Vod vod = (Vod) gridView.getItemAtPosition(i);
                ((VodCallback) getActivity()).showDetailsFragment(vod);
                getActivity().onBackPressed();
            }
        });
        vod_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed query is lowercased, and an empty query is ignored without a toast.
                String s = vod_search_et.getText().toString().toLowerCase();
                if (s != null && !s.isEmpty()) {
                    show(s);
                }
            }
        });
        vod_search_back.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    vod_search_back.setColorFilter(orangeFilter);
                } else {
                    vod_search_back.setColorFilter(whiteFilter);
                }
            }
        });
        vod_search_btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    vod_search_btn.setColorFilter(orangeFilter);
                } else {
                    vod_search_btn.setColorFilter(whiteFilter);
                }
            }
        });
    }

    /**
     * A plain substring match over four fields. For example, the query "smith" matches an item
     * whose actors are "John Smith", even if its name does not contain it.
     */
    private void show(String s) {
        final List<Vod> searchList = new ArrayList<>();
        for (Vod vod : vodList) {
            if ((vod.name != null && vod.name.toLowerCase().contains(s))
                    || (vod.actors != null && vod.actors.toLowerCase().contains(s))
                    || (vod.director != null && vod.director.toLowerCase().contains(s))
                    || (vod.description != null && vod.description.toLowerCase().contains(s))) {
                // Changes the Vod objects held in vodList in place. The contains check keeps the
                // prefixing from repeating: "a.jpg" gets the prefix on the first search and is
                // left unchanged on later ones.
                if (vod.img_720 != null) {
                    if (vod.img_720.getPlayscreen() != null) {
                        vod.img_720.setPlayscreen(vod.img_720.getPlayscreen().contains("http://images.example/json/") ? vod.img_720.getPlayscreen() : "http://images.example/json/" + vod.img_720.getPlayscreen());
                    }
                    if (vod.img_720.getPoster() != null) {
                        vod.img_720.setPoster(vod.img_720.getPoster().contains("http://images.example/json/") ? vod.img_720.getPoster() : "http://images.example/json/" + vod.img_720.getPoster());
                    }
                    if (vod.img_720.getSlideshow() != null) {
                        vod.img_720.setSlideshow(vod.img_720.getSlideshow().contains("http://images.example/json/") ? vod.img_720.getSlideshow() : "http://images.example/json/" + vod.img_720.getSlideshow());
                    }
                }
                if (vod.img_1080 != null) {
                    if (vod.img_1080.getPlayscreen() != null) {
                        vod.img_1080.setPlayscreen(vod.img_1080.getPlayscreen().contains("http://images.example/json/") ? vod.img_1080.getPlayscreen() : "http://images.example/json/" + vod.img_1080.getPlayscreen());
                    }
                    if (vod.img_1080.getPoster() != null) {
                        vod.img_1080.setPoster(vod.img_1080.getPoster().contains("http://images.example/json/") ? vod.img_1080.getPoster() : "http://images.example/json/" + vod.img_1080.getPoster());
                    }
                    if (vod.img_1080.getSlideshow() != null) {
                        vod.img_1080.setSlideshow(vod.img_1080.getSlideshow().contains("http://images.example/json/") ? vod.img_1080.getSlideshow() : "http://images.example/json/" + vod.img_1080.getSlideshow());
                    }
                }
                Helper.log("SEARCHED VOD: " + vod.name + " ----- " + vod.img_720 + " --- " + vod.img_1080);
                searchList.add(vod);
            }
        }
        // With no activity attached, neither the grid nor the toast is updated.
        if (getActivity() != null) {
            if (!searchList.isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vod_search_tv.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        // The adapter is created and attached on the first search with results;
                        // later searches clear and refill that same adapter.
                        if (adapter == null) {
                            adapter = new VodSearchAdapter(getActivity());
                            adapter.addAll(searchList);
                            gridView.setAdapter(adapter);
                        } else {
                            adapter.clear();
                            adapter.addAll(searchList);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                // When nothing matches, the toast appears while the grid still shows the previous
                // results.
                Toast.makeText(getActivity(), getString(R.string.no_vods), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press; what the host does with that result is defined by
        // BackHandledFragment.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key code.
        return false;
    }
}
