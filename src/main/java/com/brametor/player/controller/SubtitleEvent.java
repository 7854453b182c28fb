/*
 * Bundles an event type with a subtitle or its id. The Type-only constructor leaves the subtitle
 * null and the id 0.
 */
package com.brametor.player.controller;

public class SubtitleEvent
{
	public enum Type
	{
		Start,
		End,
		Cleanup,
	}
	
	public Type eventType;
	public Subtitle subtitle;
	public long subtitleId;
	
	public SubtitleEvent(Type eventType)
	{
		this.eventType = eventType;
	}
	
	public SubtitleEvent(Subtitle subtitle)
	{
		this.eventType = Type.Start;
		this.subtitle = subtitle;
		// The subtitle must be non-null, because its id is read here.
		this.subtitleId = subtitle.id; 
	}
	
	public SubtitleEvent(long subtitleId)
	{
		this.eventType = Type.End;
		this.subtitleId = subtitleId;
	}
}
