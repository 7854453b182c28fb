/*
 * Builds an about screen from values held in AppGlobal.businessController: two remote images
 * loaded through the shared Picasso cache, address, website and note texts shown only when
 * non-empty, and the installed package's version name. The website and note texts open an external
 * browser when clicked, and the menu and back icons forward to the hosting activity through
 * PlayerCallback, turning orange while focused and white otherwise. The key, tag and back hooks
 * required by BackHandledFragment return false or null.
 */
package com.brametor.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brametor.R;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;
import com.brametor.utils.PicassoCache;

public class AboutFragment extends BackHandledFragment{

	private TextView website;
	private TextView version;
	private TextView tvCipherds;	
	private TextView about_address;

	/**
	 * Built once in init and swapped onto the icons by their focus listeners.
	 */
	private ColorFilter whiteFilter;
	private ColorFilter orangeFilter;
	
	private ImageView menu_icon;
	private ImageView back_icon;
	private ImageView about_logo;
	private ImageView about_cipherds_image;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		init(view);
		setListeners();

		return view;
	}

	private void init(View view) {

		website 		  = (TextView) view.findViewById(R.id.about_website);
		version 		  = (TextView) view.findViewById(R.id.about_version);
		tvCipherds 	 	  = (TextView) view.findViewById(R.id.about_cipherds);
		about_address 	  = (TextView) view.findViewById(R.id.about_address);
		
		// LightingColorFilter gives each channel pixel times the first color plus the second,
		// clamped to 255, so with white every pixel turns pure white while alpha is kept; with
		// orange a black pixel becomes exactly orange and lighter pixels become brighter.
		whiteFilter 	= new LightingColorFilter(Color.WHITE, Color.WHITE);
		orangeFilter 	= new LightingColorFilter(getResources().getColor(R.color.default_orange), getResources().getColor(R.color.default_orange));
		menu_icon		= (ImageView) view.findViewById(R.id.about_menu_icon);
		back_icon		= (ImageView) view.findViewById(R.id.about_back_icon);
		about_logo		= (ImageView) view.findViewById(R.id.about_logo);
		about_cipherds_image		= (ImageView) view.findViewById(R.id.about_cipherds_image);

        PicassoCache.getPicassoInstance(getActivity())
                .load("http://tools.provider.example/json/" + AppGlobal.businessController.about_logo)
                .into(about_logo);
		
        PicassoCache.getPicassoInstance(getActivity())
        .load("http://tools.provider.example/json/" + AppGlobal.businessController.about_img)
        .into(about_cipherds_image);
        
        // Each text view is made visible only for a non-null, non-empty value; otherwise it keeps
        // whatever visibility the layout gives it.
        if (AppGlobal.businessController.about_isp != null && 
        		!AppGlobal.businessController.about_isp.isEmpty()) {
        	about_address.setVisibility(View.VISIBLE);
        	// The Java literal matches the four characters backslash, r, backslash, n in the
        	// stored text, so a value typed as "Line one\r\nLine two" shows as two lines.
        	about_address.setText(AppGlobal.businessController.about_isp.replace("\\r\\n", "\n"));
        }
        
        if (AppGlobal.businessController.isp_domain != null && 
        		!AppGlobal.businessController.isp_domain.isEmpty()) {
        	website.setVisibility(View.VISIBLE);
        	website.setText(AppGlobal.businessController.isp_domain.replace("\\r\\n", "\n"));
        }
        
        if (AppGlobal.businessController.about_note != null && 
        		!AppGlobal.businessController.about_note.isEmpty()) {
        	tvCipherds.setVisibility(View.VISIBLE);
        	tvCipherds.setText(AppGlobal.businessController.about_note.replace("\\r\\n", "\n"));
        }

        // If the package lookup throws, the exception is swallowed and the version view keeps its
        // layout text.
        String versionName = null;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(
			    getActivity().getPackageName(), 0).versionName;
		    version.setText("Version: " + versionName);
		} 
		catch (PackageManager.NameNotFoundException e) {}
		
	}

	private void setListeners() {
		// Clicking the website text opens it in a browser; the text is what isp_domain filled in
		// above, or the layout's text if that was empty.
		website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBrowser();
			}
		});

		tvCipherds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCipherds();
			}
		});
		
		// The hosting activity must implement PlayerCallback or these casts throw at click time.
		menu_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PlayerCallback) getActivity()).showMenu();
			}
		});
		
		menu_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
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
		
		back_icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					back_icon.setColorFilter(orangeFilter);
				else
					back_icon.setColorFilter(whiteFilter);
			}
		});

	}
	
	private void openBrowser() {
		try {
			// Set before the intent is built, so the flag stays true even when starting the
			// browser fails.
			AppGlobal.fromBrowserIntent = true;
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://" + website.getText()));
			// NEW_TASK makes the browser open in its own task rather than on top of this
			// activity's stack.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} 
		catch (Exception e) {
			Helper.log("unable to open browser: " + e);
		}
	}
	
	private void openCipherds() {
		try {
			// Same launch as openBrowser, but with a fixed URL in place of the displayed text.
			AppGlobal.fromBrowserIntent = true;
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.developer.example"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} 
		catch (Exception e) {
			Helper.log("unable to open browser: " + e);
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Returns false for every key.
		return false;
	}

	@Override
	public String getTagText() {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
