/*
 * Describes one stream variant with its bandwidth, codecs, resolution, group names, URI and an
 * optional linked I-frame stream. The clone method copies every field, sharing the string
 * references and recursively cloning the I-frame stream, so that changing the copy's fields leaves
 * the original untouched.
 */
package com.brametor.player.controller;

public class HlsVariantStream
{
	public int index = 0;
	public long bandwidth = 0;
	public long averageBandwidth = 0;
	public String codecs;
	public int resolutionWidth = 0;
	public int resolutionHeight = 0;
	public String audioGroup;
	public String videoGroup;
	public String subtitlesGroup;
	public String closedCaptionsGroup;
	public String uri;
	public HlsVariantStream iframesStream;
	
	@Override
	public HlsVariantStream clone()
	{
		HlsVariantStream clone = new HlsVariantStream();
		
		clone.index = this.index;
		clone.bandwidth = this.bandwidth;
		clone.averageBandwidth = this.averageBandwidth;
		clone.codecs = this.codecs;
		clone.resolutionWidth = this.resolutionWidth;
		clone.resolutionHeight = this.resolutionHeight;
		clone.audioGroup = this.audioGroup;
		clone.videoGroup = this.videoGroup;
		clone.subtitlesGroup = this.subtitlesGroup;
		clone.closedCaptionsGroup = this.closedCaptionsGroup;
		clone.uri = this.uri;
		
		// A null I-frame stream stays null. Otherwise it is cloned recursively, so the nested
		// object is never shared between the copy and the original.
		if (this.iframesStream == null)
			clone.iframesStream = null;
		else
			clone.iframesStream = this.iframesStream.clone();
		
		return clone;
	}
}
