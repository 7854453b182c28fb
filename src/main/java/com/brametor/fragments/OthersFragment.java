/*
 * Shows a fixed list of eight help entries, each naming an image to load, and swaps between that
 * list and a full-panel view of one entry's image. onCreateView runs init, setListeners and
 * populateData in that order, because the listeners and the adapter attach to views that init
 * looks up. Picking a row hides the list wrapper and shows the details wrapper. The exit image or
 * a back press reverses that swap. The menu and back icons are tinted orange while focused and
 * white otherwise, and their clicks go to the hosting activity through PlayerCallback.
 */
package com.brametor.fragments;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brametor.R;
import com.brametor.adapter.OthersAdapter;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.domain.OthersItem;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.PicassoCache;

public class OthersFragment extends BackHandledFragment {

	private OthersAdapter adapter;
	private ImageView menu_icon, back_icon, back_logo;
	private ListView othersList;
	private RelativeLayout othersMainWrapper, othersDetailsWrapper;
	private ImageView othersDetailsImage, othersDetailsExitImage;
	/**
	 * Both filters pass the same colour as multiply and add, so every channel ends up at least
	 * that colour's value; for white that clamps all channels to full, drawing the icon as solid
	 * white.
	 */
	private ColorFilter whiteFilter;
	private ColorFilter orangeFilter;

	public OthersFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_others, container, false);
		// init must run first: setListeners and populateData dereference the views it looks up and
		// would throw on nulls otherwise.
		init(v);
		setListeners();
		populateData();
		return v;
	}

	private void init(View v) {
		whiteFilter = new LightingColorFilter(Color.WHITE, Color.WHITE);
		orangeFilter = new LightingColorFilter(getResources().getColor(
				R.color.default_orange), getResources().getColor(
				R.color.default_orange));

		menu_icon = (ImageView) v.findViewById(R.id.others_menu_icon);
		back_icon = (ImageView) v.findViewById(R.id.others_back_icon);
		back_logo = (ImageView) v.findViewById(R.id.others_logo);

		// The logo path is built from a fixed base plus the company logo name held by the global
		// business controller; Picasso loads it asynchronously into the header image.
		PicassoCache.getPicassoInstance(getActivity())
				.load("http://tools.example/json/"
						+ AppGlobal.businessController.companyLogo).into(back_logo);

		othersList = (ListView) v.findViewById(R.id.others_list);
		othersMainWrapper = (RelativeLayout) v
				.findViewById(R.id.others_main_wrapper);
		othersDetailsWrapper = (RelativeLayout) v
				.findViewById(R.id.others_details_wrapper);
		othersDetailsImage = (ImageView) v
				.findViewById(R.id.others_details_image);
		othersDetailsExitImage = (ImageView) v
				.findViewById(R.id.others_details_exit_image);
	}

	private void setListeners() {
		menu_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).showMenu();
			}
		});
		menu_icon
				.setOnFocusChangeListener(new ImageView.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean gotFocus) {
						if (gotFocus)
							menu_icon.setColorFilter(orangeFilter);
						else
							menu_icon.setColorFilter(whiteFilter);
					}
				});
		back_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).hideFragmentOnBackPressed();
			}
		});
		back_icon
				.setOnFocusChangeListener(new ImageView.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean gotFocus) {
						if (gotFocus)
							back_icon.setColorFilter(orangeFilter);
						else
							back_icon.setColorFilter(whiteFilter);
					}
				});
		othersList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast relies on the adapter holding only OthersItem entries, which
				// populateData guarantees.
				OthersItem item = (OthersItem) othersList
						.getItemAtPosition(position);
				// INVISIBLE rather than GONE keeps the list's layout space, so swapping back does
				// not re-measure the screen.
				othersMainWrapper.setVisibility(View.INVISIBLE);
				othersDetailsWrapper.setVisibility(View.VISIBLE);
				PicassoCache.getPicassoInstance(getActivity())
						.load(item.image).into(othersDetailsImage);
			}
		});
		othersDetailsExitImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				othersDetailsWrapper.setVisibility(View.INVISIBLE);
				othersMainWrapper.setVisibility(View.VISIBLE);
			}
		});
	}

	private void populateData() {
		adapter = new OthersAdapter(getActivity());
		// Entries are added in id order 1 to 8, so list position n shows the item with id n + 1.
		adapter.add(new OthersItem(1, "IR Remote Info",
				"http://tools.example/json/doc/IR_Remote.png"));
		adapter.add(new OthersItem(2, "AIR Mouse Info",
				"http://tools.example/json/doc/AIR_Mouse_Game.png"));
		adapter.add(new OthersItem(3, "BrameTor Features",
				"http://tools.example/json/doc/Features.png"));
		adapter.add(new OthersItem(4, "AIR Mouse for Live TV",
				"http://tools.example/json/doc/AIR_Mouse_LiveTV.png"));
		adapter.add(new OthersItem(5, "Screen Keypad Info",
				"http://tools.example/json/doc/Screen_Keypad.png"));
		adapter.add(new OthersItem(6, "Video Controls Info",
				"http://tools.example/json/doc/Video_Control.png"));
		adapter.add(new OthersItem(7, "BrameTor STB Info",
				"http://tools.example/json/doc/BrameTor_STB.png"));
		adapter.add(new OthersItem(8, "How to use PVR",
				"http://tools.example/json/doc/How_To_Use_PVR.png"));
		othersList.setAdapter(adapter);
	}

	@Override
	public String getTagText() {
		// Returns null, so this fragment supplies no tag text.
		return null;
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the details panel first and reports the key as consumed; only when the list
		// is already showing does it return false so the caller handles back itself.
		if (othersDetailsWrapper.getVisibility() == View.VISIBLE) {
			othersDetailsWrapper.setVisibility(View.INVISIBLE);
			othersMainWrapper.setVisibility(View.VISIBLE);
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Never consumes key-down events.
		return false;
	}

}
