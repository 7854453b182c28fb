/*
 * Holds download-speed figures, with the minimum and maximum starting at -1.
 */
package com.brametor.player.controller;

public class PlayerStatistics
{
	public long averageDownloadSpeed = 0;
	public long minDownloadSpeed = -1;
	public long maxDownloadSpeed = -1;
}
