/*
 * Declares the single notification that the channel list has been updated.
 */
package com.brametor.player.business;

public interface BusinessCallback {
	public void channelListUpdated();
}
