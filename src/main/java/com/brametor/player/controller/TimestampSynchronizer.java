/*
 * Keeps one start timestamp per slot and turns them into a single shared start time. The shared
 * start is the smallest reported value, and it is fixed only once every slot has reported. At that
 * moment the wall-clock time is captured as the local start, and pause/resume or a resync later
 * shift that local start. A second per-slot list holds download positions, and the lowest of them
 * is returned as the common download point. Every method locks on the instance, so any thread may
 * call it, and Long.MIN_VALUE marks a value that has not been set.
 */
package com.brametor.player.controller;

import java.util.ArrayList;

public class TimestampSynchronizer {
	
	/**
	 * Wall-clock millis captured when the shared start is fixed, then moved forward by pause
	 * durations and resync offsets; Long.MIN_VALUE until then.
	 */
	private long startLocalTime = Long.MIN_VALUE;
	private long startStreamTime = Long.MIN_VALUE;
	/**
	 * One entry per slot index; Long.MIN_VALUE means that slot has not reported its start yet.
	 */
	private ArrayList<Long> startStreamTimes = new ArrayList<Long>();
	/**
	 * Long.MIN_VALUE while not paused; a repeated pause() keeps the first timestamp, so the whole
	 * pause is counted once.
	 */
	private long pauseStarted = Long.MIN_VALUE;
	/**
	 * Slots start at 0, so the minimum stays 0 until every slot has reported a positive position.
	 */
	private ArrayList<Long> downloadStreamTimes = new ArrayList<Long>();
	public int originalInstanceCount=0;
	
	public TimestampSynchronizer(int instanceCount) {
		originalInstanceCount = instanceCount;
		for (int i=0; i<instanceCount; i++) {
			startStreamTimes.add(Long.MIN_VALUE);
			downloadStreamTimes.add(0L);
		}
	}
	
	public void reset() {
		synchronized (this) {
			startLocalTime = Long.MIN_VALUE;
			startStreamTime = Long.MIN_VALUE;
			for (int i=0; i<startStreamTimes.size(); i++) {
				startStreamTimes.set(i, Long.MIN_VALUE);
				downloadStreamTimes.set(i, 0L);
			}
		}
	}
	
	/**
	 * Keeps the lists when the count matches and rebuilds them otherwise; pauseStarted is not
	 * touched by either reset.
	 */
	public void reset(int instanceCount) {
		synchronized (this) {
			startLocalTime = Long.MIN_VALUE;
			startStreamTime = Long.MIN_VALUE;
			if (instanceCount == startStreamTimes.size()) {
				for (int i=0; i<startStreamTimes.size(); i++) {
					startStreamTimes.set(i, Long.MIN_VALUE);
					downloadStreamTimes.set(i, 0L);
				}
			} else {
				startStreamTimes.clear();
				downloadStreamTimes.clear();
				for (int i=0; i<instanceCount; i++) {
					startStreamTimes.add(Long.MIN_VALUE);
					downloadStreamTimes.add(0L);
				}
			}
		}
	}
	
	/**
	 * Example with two slots: slot 0 reports 5000 and gets MIN_VALUE back because slot 1 is unset.
	 * Slot 1 then reports 3000, the start becomes min(5000, 3000) = 3000, the local time is
	 * captured and 3000 is returned. After that every call returns 3000 whatever starttime is, and
	 * an index out of range returns the current value unchanged.
	 */
	public long getStartStreamTime(int instance, long starttime) {
		synchronized (this) {
			if (instance < startStreamTimes.size()) {
				if (startStreamTime == Long.MIN_VALUE) {
					if (startStreamTimes.get(instance) == Long.MIN_VALUE) {

						startStreamTimes.set(instance, starttime);
						boolean canStart = true;
						// The loop stops at the first unset slot, so minVal only matters when all
						// slots are filled.
						long minVal = startStreamTimes.get(0);
						for (int i=0; i<startStreamTimes.size(); i++) {
							if ((startStreamTimes.get(i) == Long.MIN_VALUE)) {
								canStart = false;
								break;
							}
							minVal = Math.min(minVal, startStreamTimes.get(i));
						}
						if (canStart) {
							startStreamTime = minVal;
							startLocalTime = System.currentTimeMillis();
						} else {
							return Long.MIN_VALUE;
						}
					}
					else
						return Long.MIN_VALUE;
				}
			}
			return startStreamTime;
		}
	}
	
	public long getStartLocalTime() {
		synchronized (this) {
			return startLocalTime;
		}
	}
	
	/**
	 * The caller passes a signed offset in millis that is added to the local start.
	 */
	public void resyncLocalTime(long localTime) {
		synchronized (this) {
			startLocalTime += localTime;
		}
	}
	
	public void pause() {
		synchronized (this) {
			if (pauseStarted == Long.MIN_VALUE) {
				pauseStarted = System.currentTimeMillis();
			}
		}
	}
	
	public void resume() {
		synchronized (this) {
			if (pauseStarted != Long.MIN_VALUE) {
				long pauseDuration = System.currentTimeMillis() - pauseStarted;
				startLocalTime += pauseDuration;
				pauseStarted=Long.MIN_VALUE;
			}
		}
	}
	
	/**
	 * Stores the position for an index in range, then returns the lowest position over all slots;
	 * with zero slots the result is Long.MAX_VALUE.
	 */
	public long getDownloadStreamTime(int instance, long downloadTime) {
		synchronized (this) {
			if (instance < downloadStreamTimes.size()) {
				downloadStreamTimes.set(instance,downloadTime);
 			}
			long minVal = Long.MAX_VALUE;
			for (int i=0; i<downloadStreamTimes.size(); i++) {
				long val = downloadStreamTimes.get(i);
				if (val < minVal) {
					minVal = val;
				}
			}
			return minVal;
		}
	}
}
