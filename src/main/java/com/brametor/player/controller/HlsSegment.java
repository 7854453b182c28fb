/*
 * Carries either one playlist segment or a control marker (any Type other than Normal) through
 * download and playback, as public fields that other classes read and write directly. A segment
 * holds one reference on its binaryContent buffer. close releases that reference once and nulls
 * the field, and finalize calls close as a fallback. clone hands the same buffer to the copy, so
 * each copy must be closed on its own.
 */
package com.brametor.player.controller;

import com.brametor.common.PacketBuffer;

public class HlsSegment
{
    protected void finalize() throws Throwable
    {
        close();
    }

    public void close()
    {
        // The null check makes a second call, such as from finalize after an explicit close, do
        // nothing.
        if (binaryContent != null)
        {
            binaryContent.Release();
            binaryContent = null;
        }
    }

    public enum Type
    {
        Normal, NewTrack, NewFormat, Discontinuity, Bos, Eos, NewAudioTrack, NewPosition
    }
    public Type segmentType = Type.Normal;
    public String path;
    public String uri;
    public String localFileName;
    public String localFilePath;
    public PacketBuffer binaryContent;
    public String stringContent;
    public long sequenceNo = 0;
    public long duration = 0;
    /**
     * Long.MIN_VALUE marks a segment that has no position yet. The volatile fields make a write
     * from one thread visible to other threads without locking.
     */
    public volatile long position = Long.MIN_VALUE;
    public volatile boolean positionLocked = false;
    public volatile boolean isRequested = false;
    public volatile boolean isDownloadFinished = false;
    public boolean isPushed = false;
    public volatile boolean isPlaybackFinished = false;
    public int downloadRetries = 0;
    public int downloadedSize = 0;
    public long expired = 0;
    public int selectedAudioTrack = -1;
    public String encryptionKeyUri = null;
    public boolean iframesOnly = false;

    public HlsSegment()
    {
    }

    public HlsSegment(Type type)
    {
        segmentType = type;
    }
    public HlsSegment clone()
    {
        HlsSegment s = new HlsSegment();

        s.segmentType = segmentType;
        s.path = path;
        s.uri = uri;
        s.localFileName = localFileName;
        s.localFilePath = localFilePath;
        s.binaryContent = binaryContent;
        // The copy shares the same buffer, so its reference count is raised and each of the two
        // segments releases its own reference in close.
        if (s.binaryContent != null) s.binaryContent.AddRef();
        s.stringContent = stringContent;
        s.sequenceNo = sequenceNo;
        s.duration = duration;
        s.position = position;
        s.isRequested = isRequested;
        s.isDownloadFinished = isDownloadFinished;
        s.isPlaybackFinished = isPlaybackFinished;
        s.downloadRetries = downloadRetries;
        s.downloadedSize = downloadedSize;
        s.expired = expired;
        s.selectedAudioTrack = selectedAudioTrack;
        s.isPushed = isPushed;
        s.encryptionKeyUri = encryptionKeyUri;
        s.iframesOnly = iframesOnly;

        return s;
    }
}
