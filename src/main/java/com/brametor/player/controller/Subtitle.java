/*
 * Holds one subtitle's timestamps, render times, text and segment sequence number. Each new
 * instance takes a unique id from a static counter under a lock, while clone keeps the source's
 * id.
 */
package com.brametor.player.controller;

public class Subtitle
{
	private static long idCounter = 1;
	private static Object idLock = new Object();
	
	public long id = 0;
	public long startTimestamp;
	public long endTimestamp;
	public long startRenderTime;
	public long endRenderTime;
	public String content = "";
	public long segmentSequenceNo = -1;
	
	public Subtitle()
	{
		synchronized(idLock)
		{
			id = idCounter++;
		}
	}
	
	@Override
	public Subtitle clone()
	{
		Subtitle s2 = new Subtitle();
		
		// The constructor has already used up a fresh counter value, and this line replaces it so
		// the copy shares the original's id.
		s2.id = this.id;
		s2.startTimestamp = this.startTimestamp;
		s2.endTimestamp = this.endTimestamp;
		s2.startRenderTime = this.startRenderTime;
		s2.endRenderTime = this.endRenderTime;
		s2.content = this.content;
		s2.segmentSequenceNo = this.segmentSequenceNo;
		
		return s2;
	}

}
