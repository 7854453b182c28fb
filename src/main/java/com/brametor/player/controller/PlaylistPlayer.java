/*
 * Runs a loop on its own thread. Each pass reads the queue's type, state, speed and any seek
 * request under the queue's lock. It then does one of three things: splices in a track the
 * preprocessor has prepared, parses a chunk of the current segment, or takes the next queue item.
 * Parsed samples wait in samples until feedDecoders hands them to the two Decoder objects as the
 * shared TimestampSynchronizer clock makes them due, and render then releases decoded output on
 * time. The queue is shared with other threads and is written here only inside synchronized
 * blocks.
 */
package com.brametor.player.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;

import com.brametor.common.Codec_t;
import com.brametor.common.ContentType_t;
import com.brametor.common.FileLog;
import com.brametor.common.H264ConfigurationParser;
import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;
import com.brametor.ts.ITsFormatParser;
import com.brametor.ts.TsGlobal;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Background thread that plays one playback queue: segments come through the preprocessor, the TS
 * parser turns them into samples and MediaCodec decodes them, video onto the surface of the
 * SurfaceView and audio into an AudioTrack. Sample timestamps are in MediaType.InternalTimescale
 * units (100 ns); queue positions, decoder timestamps and the synchronizer's stream times are in
 * microseconds, and local times in milliseconds.
 */
public class PlaylistPlayer extends Thread
{
    /**
     * Samples are handed to a decoder at most this many milliseconds before they are due.
     */
    private static final long decoderLeadTime = 200;
    /**
     * Bytes of a segment parsed per call, 100 TS packets.
     */
    private static final int parseChunkSize = 18800;

    /**
     * running is cleared from outside to stop the loop at its next check; error marks a loop that
     * ended on an exception, and parsed is set once streams have been chosen.
     */
    public volatile boolean running = true;
    public volatile boolean error = false;
    public volatile boolean parsed = false;

    /**
     * Instance 0 is the only one that moves the synchronizer's shared clock on a resync.
     */
    private int instanceNo = 0;
    private SurfaceView surfaceView = null;
    private boolean videoOutput = false;
    private PlaybackQueue playbackQueue = null;
    private TimestampSynchronizer timestampSynchronizer = null;
    private HlsSegmentPreprocessor preprocessor = null;
    private ITsFormatParser tsParser = null;

    /**
     * A streamIndex of -1 marks a decoder with no stream; haveVideo and haveAudio test it.
     */
    private Decoder videoDecoder = new Decoder(true);
    private Decoder audioDecoder = new Decoder(false);
    private boolean streamsSelected = false;
    private int selectedAudioTrack = -1;
    private String videoTrackName = null;
    private String audioTrackName = null;

    /**
     * Copies of the queue's settings, refreshed at the top of each pass so the rest of the loop
     * reads them without the lock.
     */
    private PlaybackQueue.Type playbackType = PlaybackQueue.Type.Undetermined;
    private PlaybackQueue.State playbackState = PlaybackQueue.State.Playing;
    private float playbackSpeed = 1.0f;

    /**
     * Buffers of the segment being parsed and the index of the next one; null when no segment is
     * in progress.
     */
    private ArrayList<PacketBuffer> segmentBuffers = null;
    private int segmentBufferIndex = 0;
    private HlsSegment currentSegment = null;
    private HlsSegment playingSegment = null;
    /**
     * The sequence number whose start timestamp segmentStartTimestamp holds; -1 makes the next
     * segment take a fresh start.
     */
    private long mappedSequenceNo = -1;
    private long segmentStartTimestamp = Long.MIN_VALUE;
    /**
     * A NewPosition offset waiting for the next segment start, where addSamples turns it into
     * skipUntilTimestamp.
     */
    private long newPositionOffset = Long.MIN_VALUE;
    private long skipUntilTimestamp = Long.MIN_VALUE;
    /**
     * Parsed samples of the selected streams, oldest first; each holds a PacketBuffer that must be
     * released when it is dropped.
     */
    private ArrayList<Sample> samples = new ArrayList<Sample>();

    /**
     * The stream time in microseconds that the synchronizer matched to its start local time;
     * MIN_VALUE until it is registered.
     */
    private long startStreamTime = Long.MIN_VALUE;
    private boolean resyncNeeded = false;
    /**
     * Dts of the last positioned sample fed, in 100 ns units; MIN_VALUE means nothing has been fed
     * since the start or the last seek.
     */
    private long lastRenderedTimestamp = Long.MIN_VALUE;
    /**
     * Trick-play anchor: the local time in ms and the stream time in µs of the key frame that
     * later key frames are spaced from.
     */
    private long trickLocalTime = Long.MIN_VALUE;
    private long trickStreamTime = Long.MIN_VALUE;

    /**
     * Plays video, with any audio carried in the same stream.
     */
    public PlaylistPlayer(int instanceNo, Activity activity, SurfaceView surfaceView, Rect surfaceRect, PlaybackQueue playbackQueue, TimestampSynchronizer timestampSynchronizer)
    {
        // Builds through the audio constructor, then turns on video; without videoOutput,
        // selectStreams never picks a video stream.
        this(instanceNo, playbackQueue, timestampSynchronizer);
        this.surfaceView = surfaceView;
        this.videoOutput = true;
    }

    /**
     * Plays the audio of a separate audio rendition.
     */
    public PlaylistPlayer(int instanceNo, PlaybackQueue playbackQueue, TimestampSynchronizer timestampSynchronizer)
    {
        super();
        this.instanceNo = instanceNo;
        this.playbackQueue = playbackQueue;
        this.timestampSynchronizer = timestampSynchronizer;
        // Each player has its own preprocessor over the shared queue.
        this.preprocessor = new HlsSegmentPreprocessor(instanceNo, playbackQueue);
    }

    public int getInstanceNo()
    {
        return instanceNo;
    }

    public boolean haveVideo()
    {
        return videoDecoder.streamIndex >= 0;
    }

    public boolean haveAudio()
    {
        return audioDecoder.streamIndex >= 0;
    }

    public String getVideoTrackName()
    {
        return videoTrackName;
    }

    public String getAudioTrackName()
    {
        return audioTrackName;
    }

    /**
     * Call after the thread has ended.
     */
    public void close()
    {
        // Releases the held PacketBuffers, both decoders, the parser and the preprocessor, all of
        // which the loop uses while it runs.
        releaseSamples();
        videoDecoder.release();
        audioDecoder.release();
        if (tsParser != null)
        {
            tsParser.close();
            tsParser = null;
        }
        preprocessor.close();
    }

    @Override
    public void run()
    {
        FileLog.Logd("PlaylistPlayer", "Instance %d: Player thread started", instanceNo);
        tsParser = ITsFormatParser.createParser();
        // Loose PES assembling is set on every parser made here, and again on NewTrack and
        // NewFormat.
        tsParser.SetLoosePesAssembling(true);
        try
        {
            while (running && !Thread.interrupted())
            {
                boolean seek = false;
                PlaybackQueue.State state;
                float speed;
                // The settings are read together under the lock, and a seek request is consumed
                // here, so each request causes one flush.
                synchronized (playbackQueue)
                {
                    playbackType = playbackQueue.playbackType;
                    state = playbackQueue.playbackState;
                    speed = playbackQueue.playbackSpeed;
                    if (playbackQueue.newPlayerPosition != Long.MIN_VALUE)
                    {
                        playbackQueue.newPlayerPosition = Long.MIN_VALUE;
                        seek = true;
                    }
                }

                // A seek drops everything taken from the queue so far; the markers that follow it
                // are consumed below.
                if (seek)
                {
                    FileLog.Logd("PlaylistPlayer", "Instance %d: seek, dropping buffered samples", instanceNo);
                    preprocessor.clear();
                    releaseSamples();
                    segmentBuffers = null;
                    tsParser.flush();
                    videoDecoder.flush();
                    audioDecoder.flush();
                    // resetTimeline sets resyncNeeded, so the first sample fed after the seek
                    // moves the shared clock.
                    resetTimeline();
                    // With nothing rendered, takeNextItem applies a NewTrack marker at once and a
                    // break is spliced without waiting.
                    lastRenderedTimestamp = Long.MIN_VALUE;
                }

                if (state != playbackState)
                {
                    playbackState = state;
                    // Only audio is paused explicitly; video simply stops being fed while the loop
                    // sleeps.
                    audioDecoder.setPlaying(playbackState == PlaybackQueue.State.Playing);
                }
                if (playbackState == PlaybackQueue.State.Paused)
                {
                    // While paused, nothing is parsed, fed or rendered, and the state is polled
                    // every 100 ms.
                    sleep(100);
                    continue;
                }

                if (speed != playbackSpeed)
                {
                    FileLog.Logd("PlaylistPlayer", "Instance %d: playback speed %f", instanceNo, speed);
                    playbackSpeed = speed;
                    // Makes trick play take a fresh anchor from the next key frame.
                    trickStreamTime = Long.MIN_VALUE;
                }

                HlsSegmentPreprocessor.Result result = HlsSegmentPreprocessor.Result.Continue;
                try
                {
                    // A failure is logged and the pass goes on as if the result were Continue.
                    result = preprocessor.preprocess(lastRenderedTimestamp);
                }
                catch (Exception e)
                {
                    FileLog.Logd("PlaylistPlayer", "Instance %d: preprocessing failed: %s", instanceNo, e.toString());
                }

                // Example: with a break at 9,000,000 and lastRenderedTimestamp at 8,500,000 while
                // old samples remain, the old track keeps playing; once it reaches 9,000,000 or
                // runs dry, the new track is spliced in.
                boolean oldTrackDone = samples.isEmpty() && !haveSegmentData();
                if (result == HlsSegmentPreprocessor.Result.BreakAtTimestamp
                        && (oldTrackDone || lastRenderedTimestamp == Long.MIN_VALUE || lastRenderedTimestamp >= preprocessor.breakTimestamp()))
                {
                    spliceNewTrack();
                }
                else if (samples.isEmpty())
                {
                    // Parsing, or taking a new item, waits until every pending sample has gone to
                    // a decoder.
                    if (haveSegmentData())
                        parseSegmentData();
                    // While the preprocessor scans a new track's segment, that segment is left to it
                    // until it finds where to switch.
                    else if (preprocessor.newTrackParser() == null)
                        takeNextItem();
                }

                // Feeding and rendering run on every pass, whichever branch ran above; the thread
                // sleeps 5 ms only when none of the three made progress.
                long now = System.currentTimeMillis();
                boolean busy = feedDecoders(now);
                busy |= videoDecoder.render(now);
                busy |= audioDecoder.render(now);
                if (!busy)
                    sleep(5);
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (Exception e)
        {
            FileLog.Logd("PlaylistPlayer", "Instance %d: playback error: %s", instanceNo, e.toString());
            // Any other exception ends the thread with error set; decoders and buffers remain
            // until close.
            error = true;
        }
        FileLog.Logd("PlaylistPlayer", "Instance %d: Player thread finished", instanceNo);
    }

    private boolean haveSegmentData()
    {
        return segmentBuffers != null && segmentBufferIndex < segmentBuffers.size();
    }

    /**
     * Takes one item from the queue: a segment's data, or a marker that is applied at once.
     */
    private void takeNextItem()
    {
        // front only peeks; the item is popped at the end, after its effect is applied, and an
        // early return leaves it for a later pass.
        HlsSegment segment = preprocessor.front();
        // After something was rendered, a new track's markers wait in the preprocessor until the
        // switch point is found.
        if (segment == null || (segment.segmentType == HlsSegment.Type.NewTrack && lastRenderedTimestamp != Long.MIN_VALUE))
            return;
        switch (segment.segmentType)
        {
            case Normal:
                beginSegment(segment);
                segmentBuffers = preprocessor.buffers();
                segmentBufferIndex = 0;
                // With null buffers, haveSegmentData is false, so the next pass moves on to the
                // following item.
                if (segmentBuffers == null)
                    segment.isPlaybackFinished = true;
                // With nothing rendered yet, a new track starts with its first segment.
                if (lastRenderedTimestamp == Long.MIN_VALUE)
                    synchronized (playbackQueue)
                    {
                        playbackQueue.trackChangeInProgress = false;
                    }
                break;
            case NewAudioTrack:
                // Re-runs stream selection when streams are already chosen; otherwise only the
                // choice is recorded.
                selectAudioTrack(segment.selectedAudioTrack);
                break;
            case NewTrack:
            case NewFormat:
                FileLog.Logd("PlaylistPlayer", "Instance %d: %s, new parser", instanceNo, segment.segmentType.toString());
                // A fresh parser means streams are chosen again once its program descriptor is
                // ready.
                tsParser.close();
                tsParser = ITsFormatParser.createParser();
                tsParser.SetLoosePesAssembling(true);
                streamsSelected = false;
                resetTimeline();
                if (segment.segmentType == HlsSegment.Type.NewTrack)
                    synchronized (playbackQueue)
                    {
                        playbackQueue.trackChangeInProgress = false;
                    }
                break;
            case Discontinuity:
                FileLog.Logd("PlaylistPlayer", "Instance %d: discontinuity", instanceNo);
                // The parser and the chosen streams stay; only timing resets, so the next sample
                // resyncs the clock.
                tsParser.discontinuity();
                resetTimeline();
                break;
            case Bos:
            case Eos:
                FileLog.Logd("PlaylistPlayer", "Instance %d: %s", instanceNo, segment.segmentType.toString());
                // Bos and Eos finish the segment being played and move the queue position to the
                // matching end.
                if (playingSegment != null)
                    playingSegment.isPlaybackFinished = true;
                synchronized (playbackQueue)
                {
                    switch (playbackType)
                    {
                        case LivePause:
                            if (segment.segmentType == HlsSegment.Type.Bos)
                                playbackQueue.position = playbackQueue.end + playbackQueue.duration;
                            break;
                        case File:
                        case Vod:
                            // For File and Vod, Bos gives 0 and Eos gives the duration.
                            playbackQueue.position = (segment.segmentType == HlsSegment.Type.Bos) ? 0 : playbackQueue.duration;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case NewPosition:
                // addSamples applies the offset at the next segment start.
                newPositionOffset = segment.position;
                break;
        }
        preprocessor.pop();
    }

    /**
     * Continues with the parser and samples the preprocessor prepared for the new track. The
     * markers in front of the new track's segment have done their work there and are dropped.
     */
    private void spliceNewTrack()
    {
        FileLog.Logd("PlaylistPlayer", "Instance %d: switching to the new track at %d", instanceNo, preprocessor.breakTimestamp());
        ITsFormatParser newParser = preprocessor.newTrackParser();
        ArrayList<PacketBuffer> newSamples = preprocessor.newTrackMediaSamples();
        HlsSegment segment = preprocessor.front();
        // The loop needs a Normal item behind the markers; a null front would throw here.
        while (segment.segmentType != HlsSegment.Type.Normal)
        {
            if (segment.segmentType == HlsSegment.Type.NewAudioTrack)
                selectAudioTrack(segment.selectedAudioTrack);
            preprocessor.pop();
            segment = preprocessor.front();
        }
        // All remaining old-track samples are released at the splice.
        releaseSamples();
        tsParser.close();
        tsParser = newParser;
        streamsSelected = false;
        // Streams come from the new parser before its samples are added, so addSamples knows which
        // stream indexes to keep.
        selectStreams();
        // A pending offset from the old track is dropped, and -1 makes the new segment take a
        // fresh start timestamp.
        newPositionOffset = Long.MIN_VALUE;
        mappedSequenceNo = -1;
        beginSegment(segment);
        segmentBuffers = preprocessor.buffers();
        segmentBufferIndex = 0;
        // The new track's samples that the preprocessor already parsed go in before the rest of
        // its segment is parsed.
        addSamples(newSamples);
        preprocessor.pop();
        synchronized (playbackQueue)
        {
            playbackQueue.trackChangeInProgress = false;
        }
    }

    /**
     * Parts of one segment share its sequence number and keep the timestamp it started at.
     */
    private void beginSegment(HlsSegment segment)
    {
        // Example: two parts with sequence 42 keep the start set by the first; sequence 43 clears
        // it, so its first anchor sample sets a new start.
        if (segment.sequenceNo != mappedSequenceNo)
        {
            mappedSequenceNo = segment.sequenceNo;
            segmentStartTimestamp = Long.MIN_VALUE;
        }
        currentSegment = segment;
    }

    private void parseSegmentData()
    {
        PacketBuffer buffer = segmentBuffers.get(segmentBufferIndex);
        // Each call parses at most 18,800 bytes from the buffer's current position; an exhausted
        // buffer moves on to the next one.
        int size = Math.min(parseChunkSize, buffer.ActualSize() - buffer.Position());
        if (size <= 0)
        {
            segmentBufferIndex++;
            return;
        }
        ArrayList<PacketBuffer> media;
        try
        {
            media = tsParser.decode(buffer, buffer.Position(), size);
        }
        catch (Exception e)
        {
            FileLog.Logd("PlaylistPlayer", "Instance %d: parsing %s failed: %s", instanceNo, currentSegment.localFilePath, e.toString());
            // A parse error abandons the rest of this segment, and a later pass takes the next
            // queue item.
            segmentBuffers = null;
            return;
        }
        // Streams are picked once, as soon as the program descriptor is parsed; samples matching
        // neither decoder's stream are dropped in addSamples.
        if (!streamsSelected && tsParser.IsProgramDescriptorReady())
            selectStreams();
        addSamples(media);
    }

    /**
     * Picks the first H.264 stream (video players only) and the chosen AAC stream of program 0 and
     * sets up their decoders.
     */
    private void selectStreams()
    {
        ArrayList<MediaType> descriptor = tsParser.GetStreamDescriptor(0);
        int videoStream = -1;
        int audioStream = -1;
        int audioCount = 0;
        for (int i = 0; i < descriptor.size(); i++)
        {
            MediaType mediaType = descriptor.get(i);
            if (mediaType.ContentType == ContentType_t.ContentTypeVideo && mediaType.CodecId == Codec_t.AV_CODEC_ID_H264)
            {
                // Only the first H.264 stream is used, and only when this player outputs video.
                if (videoOutput && videoStream < 0)
                    videoStream = i;
            }
            else if (mediaType.ContentType == ContentType_t.ContentTypeAudio
                    && (mediaType.CodecId == Codec_t.AV_CODEC_ID_AAC || mediaType.CodecId == Codec_t.AV_CODEC_ID_AAC_LATM))
            {
                // Example: with AAC streams at indexes 2, 3 and 5 and selectedAudioTrack 1, index
                // 2 is taken first and replaced by 3 once audioCount reaches 1. With -1 index 2
                // stays, and with -2 none is taken.
                if (selectedAudioTrack != -2 && (audioStream < 0 || audioCount == selectedAudioTrack))
                    audioStream = i;
                audioCount++;
            }
        }
        streamsSelected = true;

        // A decoder left without a stream is released, which sets its streamIndex back to -1 so
        // haveVideo or haveAudio reports false.
        if (videoStream >= 0)
        {
            MediaType mediaType = descriptor.get(videoStream);
            videoTrackName = trackName(mediaType, "Video") + " (" + mediaType.Width + "x" + mediaType.Height + ")";
            videoDecoder.setup(videoStream, mediaType);
        }
        else
            videoDecoder.release();
        if (audioStream >= 0)
        {
            MediaType mediaType = descriptor.get(audioStream);
            String language = mediaType.Metadata.get("Language");
            audioTrackName = trackName(mediaType, "Audio") + ((language != null && !language.isEmpty()) ? " (" + language + ")" : "");
            audioDecoder.setup(audioStream, mediaType);
        }
        else
            audioDecoder.release();
        FileLog.Logd("PlaylistPlayer", "Instance %d: video stream %d, audio stream %d", instanceNo, videoStream, audioStream);
        // Tells other threads that the stream choice is known.
        parsed = true;
    }

    private String trackName(MediaType mediaType, String defaultName)
    {
        String name = mediaType.Metadata.get("StreamName");
        return (name != null && !name.isEmpty()) ? name : defaultName;
    }

    /**
     * -2 drops the audio; 0 and up picks that audio stream of the program, and -1 the first.
     */
    private void selectAudioTrack(int track)
    {
        FileLog.Logd("PlaylistPlayer", "Instance %d: audio track %d", instanceNo, track);
        selectedAudioTrack = track;
        if (streamsSelected)
            selectStreams();
    }

    /**
     * Keeps the samples of the selected streams. The first sample of the anchor stream (video if
     * any, else audio) in a segment fixes the segment's start: a live segment gets its position
     * from it, and a pending NewPosition offset counts from it.
     */
    private void addSamples(ArrayList<PacketBuffer> media)
    {
        // Video anchors when present; only anchor-stream samples get a position, and the others
        // keep MIN_VALUE and never move the queue position.
        int anchorStream = (videoDecoder.streamIndex >= 0) ? videoDecoder.streamIndex : audioDecoder.streamIndex;
        for (PacketBuffer buffer : media)
        {
            if (buffer.StreamIndex != videoDecoder.streamIndex && buffer.StreamIndex != audioDecoder.streamIndex)
            {
                buffer.Release();
                continue;
            }
            // Dts is in 100 ns units, and dividing by 10 gives microseconds. Example: a Dts of
            // 900,000,000 gives 90,000,000 µs, which is 90 s.
            long timestamp = buffer.Dts / 10;
            long position = Long.MIN_VALUE;
            if (buffer.StreamIndex == anchorStream)
            {
                if (segmentStartTimestamp == Long.MIN_VALUE)
                {
                    segmentStartTimestamp = timestamp;
                    if (newPositionOffset != Long.MIN_VALUE)
                    {
                        // Example: a start of 90,000,000 µs with an offset of 5,000,000 drops
                        // samples before 95,000,000.
                        skipUntilTimestamp = timestamp + newPositionOffset;
                        newPositionOffset = Long.MIN_VALUE;
                    }
                    // A live segment's position is fixed once, from its first anchor timestamp;
                    // positionLocked stops later parts from moving it.
                    if ((playbackType == PlaybackQueue.Type.Live || playbackType == PlaybackQueue.Type.LivePause) && !currentSegment.positionLocked)
                    {
                        currentSegment.position = timestamp;
                        currentSegment.positionLocked = true;
                    }
                }
                // Example: for Vod or File, a segment position of 60,000,000 and a sample
                // 2,000,000 µs after the segment start give 62,000,000; live positions are the raw
                // timestamp.
                if (playbackType == PlaybackQueue.Type.Vod || playbackType == PlaybackQueue.Type.File)
                    position = currentSegment.position + timestamp - segmentStartTimestamp;
                else
                    position = timestamp;
            }
            // The skip applies to both selected streams, not only the anchor; MIN_VALUE drops
            // nothing.
            if (timestamp < skipUntilTimestamp)
            {
                buffer.Release();
                continue;
            }
            samples.add(new Sample(buffer, currentSegment, position));
        }
    }

    /**
     * Hands due samples to their decoders in order per stream. Nothing is fed before every player
     * of the synchronizer has reported its first timestamp.
     */
    private boolean feedDecoders(long now)
    {
        boolean fed = false;
        boolean videoBlocked = false;
        boolean audioBlocked = false;
        Iterator<Sample> it = samples.iterator();
        while (it.hasNext())
        {
            Sample sample = it.next();
            PacketBuffer buffer = sample.buffer;
            // A sample whose stream is no longer selected falls to the audio branch and is dropped
            // by the check below.
            Decoder decoder = (buffer.StreamIndex == videoDecoder.streamIndex) ? videoDecoder : audioDecoder;
            boolean trickPlay = playbackSpeed != 1.0f;
            // In trick play, audio and non-key video frames are dropped, leaving only key frames.
            if (buffer.StreamIndex != decoder.streamIndex || (trickPlay && (decoder == audioDecoder || !buffer.KeyFrame)))
            {
                it.remove();
                buffer.Release();
                continue;
            }
            // A blocked stream's later samples are skipped for this pass, keeping order within
            // each stream while the other stream can still proceed.
            if ((decoder == videoDecoder) ? videoBlocked : audioBlocked)
                continue;
            // Until the synchronizer knows the shared start, feeding stops for this pass.
            if (!synchronize(buffer.Pts / 10))
                return fed;
            if (resyncNeeded)
            {
                resyncNeeded = false;
                // The first player of the synchronizer moves the shared clock so this sample is
                // due now; the others follow it.
                if (instanceNo == 0)
                    timestampSynchronizer.resyncLocalTime(now - dueTime(buffer.Pts / 10));
            }
            // Normal play feeds by DTS up to 200 ms early. Example: a sample due at 10,300 ms
            // waits while now is 10,050, and is fed at 10,100.
            if (trickPlay)
            {
                // The anchor is reset when there is none, or when the next key frame would be more
                // than 2 s early or late, as after a jump.
                if (trickStreamTime == Long.MIN_VALUE || Math.abs(trickDueTime(buffer.Pts / 10) - now) > 2000)
                {
                    trickStreamTime = buffer.Pts / 10;
                    trickLocalTime = now;
                }
                // In trick play only video remains, so only video blocks.
                if (trickDueTime(buffer.Pts / 10) > now)
                {
                    videoBlocked = true;
                    continue;
                }
            }
            else if (dueTime(buffer.Dts / 10) > now + decoderLeadTime)
            {
                if (decoder == videoDecoder)
                    videoBlocked = true;
                else
                    audioBlocked = true;
                continue;
            }
            // A format change carried by the sample reconfigures the decoder before the sample is
            // queued.
            if (buffer.NewMediaType != null)
                decoder.setup(decoder.streamIndex, buffer.NewMediaType);
            // A full decoder blocks its stream, and the sample stays in the list for the next
            // pass.
            if (!decoder.queue(buffer))
            {
                if (decoder == videoDecoder)
                    videoBlocked = true;
                else
                    audioBlocked = true;
                continue;
            }
            it.remove();
            fed = true;
            // Only anchor samples carry a position, so only they update the queue position and
            // lastRenderedTimestamp, which keeps the raw Dts units.
            if (sample.position != Long.MIN_VALUE)
            {
                lastRenderedTimestamp = buffer.Dts;
                synchronized (playbackQueue)
                {
                    playbackQueue.position = sample.position;
                    playbackQueue.lastPlayingSequenceNo = sample.segment.sequenceNo;
                }
            }
            // When feeding reaches a new segment, the previous one is marked finished.
            if (sample.segment != playingSegment)
            {
                if (playingSegment != null)
                    playingSegment.isPlaybackFinished = true;
                playingSegment = sample.segment;
            }
            buffer.Release();
        }
        return fed;
    }

    /**
     * Registers the first timestamp with the synchronizer, again after it was reset. False until
     * the shared start is known.
     */
    private boolean synchronize(long timestamp)
    {
        // A MIN_VALUE start local time means the synchronizer was reset, so this player registers
        // a timestamp again.
        if (startStreamTime == Long.MIN_VALUE || timestampSynchronizer.getStartLocalTime() == Long.MIN_VALUE)
        {
            startStreamTime = timestampSynchronizer.getStartStreamTime(instanceNo, timestamp);
            if (startStreamTime == Long.MIN_VALUE)
                return false;
            FileLog.Logd("PlaylistPlayer", "Instance %d: start stream time %d", instanceNo, startStreamTime);
        }
        return true;
    }

    private long dueTime(long timestamp)
    {
        // Example: with a start local time of 1,000,000 ms and a start stream time of 90,000,000
        // µs, timestamp 92,000,000 is due at 1,002,000 ms.
        return timestampSynchronizer.getStartLocalTime() + (timestamp - startStreamTime) / 1000;
    }

    /**
     * In trick play, key frames follow each other at the playback speed, whatever the direction.
     */
    private long trickDueTime(long timestamp)
    {
        // Example: at speed 4 or -4, a key frame 8,000,000 µs from the anchor is due 2,000 ms
        // after the anchor's local time.
        return trickLocalTime + (long)(Math.abs(timestamp - trickStreamTime) / Math.abs(playbackSpeed)) / 1000;
    }

    /**
     * After a jump in the stream the segment start is taken again and the clock is moved to the
     * next sample.
     */
    private void resetTimeline()
    {
        mappedSequenceNo = -1;
        segmentStartTimestamp = Long.MIN_VALUE;
        skipUntilTimestamp = Long.MIN_VALUE;
        trickStreamTime = Long.MIN_VALUE;
        // feedDecoders performs the resync on the next sample it feeds.
        resyncNeeded = true;
    }

    private void releaseSamples()
    {
        for (Sample sample : samples)
            sample.buffer.Release();
        samples.clear();
    }

    private static class Sample
    {
        /**
         * position is MIN_VALUE for samples outside the anchor stream.
         */
        PacketBuffer buffer;
        HlsSegment segment;
        long position;

        Sample(PacketBuffer buffer, HlsSegment segment, long position)
        {
            this.buffer = buffer;
            this.segment = segment;
            this.position = position;
        }
    }

    /**
     * One MediaCodec decoder and, for audio, its AudioTrack. Decoded output is released when due.
     */
    private class Decoder
    {
        private final boolean video;
        int streamIndex = -1;
        private MediaType mediaType = null;
        private MediaCodec codec = null;
        private Surface surface = null;
        private AudioTrack audioTrack = null;
        private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * Index of a dequeued output buffer that is held until it is due; -1 when none is held.
         */
        private int outputIndex = -1;
        private boolean waitKeyFrame = true;

        Decoder(boolean video)
        {
            this.video = video;
        }

        /**
         * The decoder is made again only when the format differs from the current one.
         */
        void setup(int streamIndex, MediaType newMediaType)
        {
            // streamIndex is updated even when the codec is kept, and set again after release
            // clears it.
            this.streamIndex = streamIndex;
            if (codec != null && mediaType.equals(newMediaType))
                return;
            release();
            this.streamIndex = streamIndex;
            mediaType = newMediaType.clone();
            try
            {
                MediaFormat format;
                if (video)
                {
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mediaType.Width, mediaType.Height);
                    // The SPS and PPS from the codec private data become csd-0 and csd-1, each
                    // prefixed with a start code by annexB.
                    ArrayList<byte[]> spsPps = H264ConfigurationParser.FindSpsPpsInInitString(mediaType.CodecPrivateData);
                    if (spsPps.get(0) != null)
                        format.setByteBuffer("csd-0", annexB(spsPps.get(0)));
                    if (spsPps.get(1) != null)
                        format.setByteBuffer("csd-1", annexB(spsPps.get(1)));
                    surface = (surfaceView != null) ? surfaceView.getHolder().getSurface() : null;
                    // An invalid surface is dropped, so frames are decoded but not shown.
                    if (surface != null && !surface.isValid())
                        surface = null;
                }
                else
                {
                    format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mediaType.SampleRate, mediaType.Channels);
                    if (mediaType.CodecPrivateData != null)
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(mediaType.CodecPrivateData));
                    surface = null;
                    // The AudioTrack starts from the stream's rate and channel count; render
                    // rebuilds it if the decoder reports a different output.
                    createAudioTrack(mediaType.SampleRate, mediaType.Channels);
                }
                // The largest input size is set to the parser's media buffer size.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, TsGlobal.OneMediaBufferSize);
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, surface, null, 0);
                codec.start();
            }
            catch (java.io.IOException e)
            {
                // A failure to create the codec becomes a RuntimeException, which ends the run
                // loop with error set.
                throw new RuntimeException(e);
            }
            waitKeyFrame = true;
            outputIndex = -1;
            FileLog.Logd("PlaylistPlayer", "Instance %d: %s decoder set up for stream %d", instanceNo, video ? "video" : "audio", streamIndex);
        }

        private ByteBuffer annexB(byte[] nal)
        {
            // Prefixes the 4-byte start code 00 00 00 01, since putInt(1) writes big-endian; flip
            // then makes the buffer readable from 0.
            ByteBuffer buffer = ByteBuffer.allocate(nal.length + 4).putInt(1).put(nal);
            ((Buffer) buffer).flip();
            return buffer;
        }

        private void createAudioTrack(int sampleRate, int channels)
        {
            if (audioTrack != null)
                audioTrack.release();
            // 1 channel maps to mono and 6 to 5.1; any other count is played as stereo.
            int channelMask = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO
                    : (channels == 6) ? AudioFormat.CHANNEL_OUT_5POINT1 : AudioFormat.CHANNEL_OUT_STEREO;
            // The buffer is twice the platform minimum.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT) * 2;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            // A new track plays at once only while the player state is Playing.
            if (playbackState == PlaybackQueue.State.Playing)
                audioTrack.play();
        }

        void setPlaying(boolean playing)
        {
            if (audioTrack != null)
            {
                if (playing)
                    audioTrack.play();
                else
                    audioTrack.pause();
            }
        }

        /**
         * False when no input buffer is free. After a set-up or flush, video waits for a key
         * frame.
         */
        boolean queue(PacketBuffer buffer)
        {
            // Without a codec, the sample counts as taken and is discarded.
            if (codec == null)
                return true;
            // Non-key frames before the first key frame are discarded but reported as taken, so
            // they leave the list.
            if (video && waitKeyFrame && !buffer.KeyFrame)
                return true;
            // A zero timeout never waits; when no input buffer is free, false leaves the sample
            // queued.
            int index = codec.dequeueInputBuffer(0);
            if (index < 0)
                return false;
            ByteBuffer input = codec.getInputBuffer(index);
            ((Buffer) input).clear();
            // duplicate gives an independent position, so copying the bytes leaves the
            // PacketBuffer's own position unchanged.
            ByteBuffer data = buffer.Buffer().duplicate();
            int size = data.remaining();
            input.put(data);
            // The timestamp goes in as microseconds, the unit that dueTime reads back from
            // presentationTimeUs.
            codec.queueInputBuffer(index, 0, size, buffer.Pts / 10, buffer.KeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            waitKeyFrame = false;
            return true;
        }

        /**
         * Releases the decoded frame, or writes the decoded audio, once it is due; in trick play at
         * once.
         */
        boolean render(long now)
        {
            if (codec == null)
                return false;
            // A dequeued buffer stays in outputIndex across passes until it is due.
            if (outputIndex < 0)
            {
                int index = codec.dequeueOutputBuffer(info, 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    MediaFormat format = codec.getOutputFormat();
                    // Audio output whose rate or channel count differs from the AudioTrack's
                    // rebuilds the track.
                    if (!video && format.containsKey(MediaFormat.KEY_SAMPLE_RATE) && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                            && (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != audioTrack.getSampleRate()
                            || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != audioTrack.getChannelCount()))
                        createAudioTrack(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    return true;
                }
                if (index < 0)
                    return false;
                outputIndex = index;
            }
            // In trick play, output is released as soon as it is decoded.
            if (playbackSpeed == 1.0f && dueTime(info.presentationTimeUs) > now)
                return false;
            // A frame is rendered only when there is a surface; otherwise it is released unshown.
            if (video)
                codec.releaseOutputBuffer(outputIndex, surface != null);
            else
            {
                ByteBuffer output = codec.getOutputBuffer(outputIndex);
                ((Buffer) output).position(info.offset);
                ((Buffer) output).limit(info.offset + info.size);
                // The blocking write can hold the player thread until the AudioTrack has room.
                audioTrack.write(output, info.size, AudioTrack.WRITE_BLOCKING);
                codec.releaseOutputBuffer(outputIndex, false);
            }
            outputIndex = -1;
            return true;
        }

        void flush()
        {
            if (codec != null)
            {
                // A flush returns every buffer, so a held output index no longer applies and video
                // must wait for a key frame again.
                codec.flush();
                outputIndex = -1;
                waitKeyFrame = true;
            }
            if (audioTrack != null)
            {
                // Pausing, flushing and playing again drops the audio already queued in the track.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.play();
            }
        }

        void release()
        {
            if (codec != null)
            {
                codec.stop();
                codec.release();
                codec = null;
            }
            if (audioTrack != null)
            {
                audioTrack.release();
                audioTrack = null;
            }
            mediaType = null;
            // A streamIndex of -1 is what haveVideo, haveAudio and the stream checks treat as no
            // stream.
            streamIndex = -1;
            outputIndex = -1;
        }
    }
}
