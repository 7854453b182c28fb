/*
 * Holds a thread-safe queue of segments together with the playback and download state that goes
 * with it, all as public mutable fields. clearQueue empties the queue, closing each segment it
 * removes, and finalize calls it as a last step.
 */
package com.brametor.player.controller;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PlaybackQueue
{
	public enum Type
	{
		Undetermined,
		Live,
		LivePause,
		Vod,
		Event,
		File,
	}

	public enum State
	{
		Paused,
		Playing,
	}

	public ConcurrentLinkedQueue<HlsSegment> queue = new ConcurrentLinkedQueue<HlsSegment>();
	public boolean queueLocked = false;

	public boolean downloadingQueueEmpty = true;
	public long firstSequenceNo = -1;
	public long lastPlayingSequenceNo = -1;
	public boolean trackChangeInProgress = false;

	public Type playbackType = Type.Undetermined;
	public State playbackState = State.Playing;

	public String pvrFolder = null;
	
	/**
	 * Both pending positions start at Long.MIN_VALUE rather than 0, so an unset value is distinct
	 * from position zero.
	 */
	public long newPosition = Long.MIN_VALUE;
	public long newPlayerPosition = Long.MIN_VALUE;
	
	public long position = 0;
	public long duration = 0;
	public long maxDuration = 0;
	public long liveDuration = 0;
	public long end = 0;
	public float playbackSpeed = 1;
	
	public long avgSegmentSize = 0;
	public long maxSegmentDuration = 0;
	
	public DownloadState downloadState = DownloadState.None;
	public long downloadPosition = 0;
	
	public String downloadFolder = null;
	
	public TimestampSynchronizer timestampSynchronizer = null;
	
	protected void finalize() throws Throwable
	{
		clearQueue();
	}

	public void clearQueue()
	{
		// The loop removes segments one at a time and calls close on each until the queue is
		// empty.
		while (queue.size() > 0)
			queue.poll().close();
	}
}
