/*
 * Holds one title for the continue-watching list, with its metadata, media URIs, price and the
 * second at which playback was paused. The full constructor cleans the text and builds image URIs,
 * while the empty one leaves every field at its default.
 */
package com.brametor.domain;

public class VodContinueWatchingItem {
	
	public int vodId;
	public String name;
	public String description;
	public String director;
	public String actors;
	public String streamingUri;
	public String bigImageUri;
	public String smallImageUri;
	public double price;
	public int playtime;
	public String duration;
	public String productionYear;
	public String quality;
	public int order;
	public String rating;
	public int pause_sec;
	
	public VodContinueWatchingItem() 
	{		
	}
	
	public VodContinueWatchingItem(int vodId, int pauseSec, String name,
			String description, String director, String actors,
			String smallImageUri, String bigImageUri, String streamingUri,
			double price, String rating, String duration,
			String productionYear, int playtime, String quality,
			int order) {
		super();
		this.vodId = vodId;
		// Single quotes are removed from name and description, so "Rock'n Roll" becomes "Rockn
		// Roll"; null stays null.
		this.name = (name!=null && name.contains("'"))?name.replace("'", ""):name;
		this.description = (description!=null && description.contains("'"))?description.replace("'", ""):description;
		this.director = director;
		this.actors = actors;
		this.streamingUri = streamingUri;
		// Both image fields get a fixed media-server base put in front of the relative path given.
		this.bigImageUri = "http://media.vendor.example/json/"+bigImageUri;
		this.smallImageUri = "http://media.vendor.example/json/"+smallImageUri;
		this.price = price;
		this.rating = rating;
		this.duration = duration;
		this.productionYear = productionYear;
		this.playtime = playtime;
		this.quality = quality;
		this.order = order;
		this.pause_sec = pauseSec;
	}	
}
