/*
 * Enumerates four states, None, Downloading, Finished and Error, with no behaviour.
 */
package com.brametor.player.controller;

public enum DownloadState
{
    None,
    Downloading,
    Finished,
    Error
}
