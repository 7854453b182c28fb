package com.brametor.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Format of one elementary stream. Times such as FrameDuration are in InternalTimescale units
 * (100 ns); Timescale is the unit of the stream's own timestamps.
 */
public class MediaType
{
    public static final Rational InternalTimescale = new Rational(1, 10000000);

    public ContentType_t ContentType = ContentType_t.ContentTypeUnknown;
    public Codec_t CodecId = Codec_t.AV_CODEC_ID_NONE;
    public Rational Timescale = InternalTimescale.clone();
    public boolean Compressed;
    public boolean FixedSizeSamples;

    public int Width;
    public int Height;
    public Rational Framerate = new Rational();
    public Rational PixelAspectRatio = new Rational(1, 1);
    public long FrameDuration;

    public int Bitrate;

    public int SampleRate;
    public int Channels;
    public long ChannelLayout;
    public int ExpectedFrameSize;

    public byte[] CodecPrivateData;
    /**
     * Keys used: "Language" and "StreamName".
     */
    public Map<String, String> Metadata = new HashMap<String, String>();

    private long profileLevel;
    private int reorderingQueueDepth;

    public long GetProfileLevel()
    {
        return profileLevel;
    }

    public void SetProfileLevel(long profileLevel)
    {
        this.profileLevel = profileLevel;
    }

    public int GetReorderingQueueDepth()
    {
        return reorderingQueueDepth;
    }

    public void SetReorderingQueueDepth(int reorderingQueueDepth)
    {
        this.reorderingQueueDepth = reorderingQueueDepth;
    }

    /**
     * Deep copy: the rationals, the private data and the metadata map are copied too.
     */
    @Override
    public MediaType clone()
    {
        MediaType m = new MediaType();
        m.ContentType = ContentType;
        m.CodecId = CodecId;
        m.Timescale = Timescale.clone();
        m.Compressed = Compressed;
        m.FixedSizeSamples = FixedSizeSamples;
        m.Width = Width;
        m.Height = Height;
        m.Framerate = Framerate.clone();
        m.PixelAspectRatio = PixelAspectRatio.clone();
        m.FrameDuration = FrameDuration;
        m.Bitrate = Bitrate;
        m.SampleRate = SampleRate;
        m.Channels = Channels;
        m.ChannelLayout = ChannelLayout;
        m.ExpectedFrameSize = ExpectedFrameSize;
        m.CodecPrivateData = (CodecPrivateData != null) ? CodecPrivateData.clone() : null;
        m.Metadata = new HashMap<String, String>(Metadata);
        m.profileLevel = profileLevel;
        m.reorderingQueueDepth = reorderingQueueDepth;
        return m;
    }

    /**
     * Compares what the bitstream carries: codec, content type, picture size, frame rate, aspect
     * ratio, profile, reordering depth and the audio format. Bitrate, private data and metadata
     * are not compared, so a repeated header of the same format is not taken for a change.
     */
    public boolean equals(MediaType m)
    {
        return m != null
                && ContentType == m.ContentType
                && CodecId == m.CodecId
                && Width == m.Width
                && Height == m.Height
                && Framerate.equals(m.Framerate)
                && PixelAspectRatio.equals(m.PixelAspectRatio)
                && profileLevel == m.profileLevel
                && reorderingQueueDepth == m.reorderingQueueDepth
                && SampleRate == m.SampleRate
                && Channels == m.Channels
                && ChannelLayout == m.ChannelLayout;
    }
}
