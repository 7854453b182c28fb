/*
 * Shared application constants: a logo resource path, a month/day/year date pattern, a log tag and
 * a string key.
 */
package com.brametor.utils.constants;

public class Constants {
		
	public static final String LOGO_IMAGE_PATH = "/images/logo.png";
	public static final String DATE_FORMAT = "MM/dd/yyyy";	
	public static final int EGP_DIVIDER = 0;
	
	public static final String TAG = "BrameTor";
	
	public static final String VOD = "vods_list";
}
