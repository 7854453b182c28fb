/*
 * Holds one title for the slideshow, with its metadata, media URIs, price and two image objects
 * for different resolutions. The full constructor strips quotes from text and turns relative image
 * paths into full ones, while the empty one sets nothing.
 */
package com.brametor.domain;

public class VodSlideshowItem {
	
	public int vodId;
	public String name;
	public String description;
	public String director;
	public String actors;
	public String streamingUri;
	public String bigImageUri;
	public String smallImageUri;
	public String slideshow;
	public double price;
	public Img_720 img_720;
	public Img_1080 img_1080;
	public String duration;
	public String productionYear;
	public String quality;
	public int order;
	public String rating;
	
	public VodSlideshowItem() 
	{		
	}
	
	public VodSlideshowItem(int vodId, String name, String description,
			String director, String actors, String bigImageUri,
			String smallImageUri, String slideshow, String streamingUri,
			double price, String rating, String duration,
			String productionYear, String quality, int order,
			Img_1080 img_1080, Img_720 img_720) {
		super();
		this.vodId = vodId;
		// Single quotes are removed from name and description before storing, so "It's" becomes
		// "Its"; null stays null.
		this.name = (name!=null && name.contains("'"))?name.replace("'", ""):name;
		this.description = (description!=null && description.contains("'"))?description.replace("'", ""):description;
		this.director = director;
		this.actors = actors;
		// The small, big and slideshow images share one fixed base prefix, while the streaming URI
		// and the two image objects are stored as passed.
		this.bigImageUri = "http://media.vendor.example/json/"+bigImageUri;
		this.smallImageUri = "http://media.vendor.example/json/"+smallImageUri;
		this.slideshow = "http://media.vendor.example/json/"+slideshow;
		this.streamingUri = streamingUri;
		this.price = price;
		this.rating = rating;
		this.duration = duration;
		this.productionYear = productionYear;
		this.quality = quality;
		this.order = order;
		this.img_720=img_720;
		this.img_1080=img_1080;
	}	
}
