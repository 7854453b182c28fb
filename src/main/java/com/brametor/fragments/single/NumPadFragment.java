/*
 * Builds a five-column grid of 25 on-screen remote keys: the ten digits, then command keys
 * labelled by the constants below. Each key is an ItemNumpad made of a label and an optional
 * drawable, and NumpadAdapter turns the items into views. No click or key listeners are attached
 * here.
 */
package com.brametor.fragments.single;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brametor.R;
import com.brametor.adapter.NumpadAdapter;
import com.brametor.domain.ItemNumpad;
import com.brametor.utils.Helper;

public class NumPadFragment extends Fragment {

    private GridView numpad_gridview;

    /**
     * Labels of the command keys; the digit keys use their own digit text as the label.
     */
    public static final String CLEAR = "CLR";
    public static final String DV = "DV";
    public static final String PREV = "PREV";
    public static final String PC = "PC";
    public static final String MENU = "MENU";
    public static final String GO = "GO";
    public static final String CC = "CC";
    public static final String CH = "CH";
    public static final String QUIT = "QUIT";
    public static final String EPG = "EPG";
    public static final String REPLAY = "REP";
    public static final String PIP = "PIP";
    public static final String FAVORITES = "FAV";
    public static final String VOD = "VOD";
    public static final String PVR = "PVR";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_single_numpad, container, false);

        init(view);

        populateNumpad();


        return view;
    }

    private void init(View view) {
        numpad_gridview = (GridView) view.findViewById(R.id.numpad_gridview);
    }

    public void populateNumpad() {

        // Five columns over the 25 keys give five rows: 1–5, 6–0, GO CLR CC DV PC, CH PIP EPG PVR
        // VOD, and REP FAV PREV MENU QUIT.
        numpad_gridview.setNumColumns(5);
        final NumpadAdapter numpadAdapter = new NumpadAdapter(getActivity());

        // A key's grid position is its add order, so inserting or moving an add call shifts every
        // later key. A null drawable means the key shows only its label.
        numpadAdapter.add(new ItemNumpad("1", null));
        numpadAdapter.add(new ItemNumpad("2", null));
        numpadAdapter.add(new ItemNumpad("3", null));
        numpadAdapter.add(new ItemNumpad("4", null));
        numpadAdapter.add(new ItemNumpad("5", null));
        numpadAdapter.add(new ItemNumpad("6", null));
        numpadAdapter.add(new ItemNumpad("7", null));
        numpadAdapter.add(new ItemNumpad("8", null));
        numpadAdapter.add(new ItemNumpad("9", null));
        numpadAdapter.add(new ItemNumpad("0", null));
        numpadAdapter.add(new ItemNumpad(GO, null));
        numpadAdapter.add(new ItemNumpad(CLEAR, null));
        numpadAdapter.add(new ItemNumpad(CC, null));
        numpadAdapter.add(new ItemNumpad(DV, null));
        numpadAdapter.add(new ItemNumpad(PC, null));
        numpadAdapter.add(new ItemNumpad(CH, null));
        numpadAdapter.add(new ItemNumpad(PIP, null));
        numpadAdapter.add(new ItemNumpad(EPG, null));
        numpadAdapter.add(new ItemNumpad(PVR, null));
        numpadAdapter.add(new ItemNumpad(VOD, null));
        numpadAdapter.add(new ItemNumpad(REPLAY, null));
        // FAV and PREV are the only keys given a drawable.
        numpadAdapter.add(new ItemNumpad(FAVORITES, getActivity().getResources().getDrawable(R.drawable.favorites_empty)));
        numpadAdapter.add(new ItemNumpad(PREV, getActivity().getResources().getDrawable(R.drawable.icon_back)));
        numpadAdapter.add(new ItemNumpad(MENU, null));
        numpadAdapter.add(new ItemNumpad(QUIT, null));
        Helper.log("populateNumpad ");
        numpad_gridview.setAdapter(numpadAdapter);
        // Initial selection is position 0, the "1" key.
        numpad_gridview.setSelection(0);
    }
}
