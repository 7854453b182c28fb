/*
 * Feeds segments from a PlaybackQueue to the player one at a time, reading each segment's bytes
 * into PacketBuffers on a single background thread so the next segment loads while the current one
 * plays. The caller calls preprocess repeatedly with the last rendered timestamp, then front to
 * take a segment, buffers to get its data and pop to move on. When a NewTrack segment arrives, the
 * control segments before the next Normal one are held back. The Normal segment is then decoded
 * ahead of time with the TS parser to find the keyframe where the new track can take over. Two
 * buffer lists are swapped between the current and the next segment, and the file reader releases
 * whatever a list held before refilling it.
 */
package com.brametor.player.controller;

import com.brametor.common.ContentType_t;
import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;
import com.brametor.ts.ITsFormatParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HlsSegmentPreprocessor
{
    private int instanceNo = 0;
    private PlaybackQueue playbackQueue = null;
    /**
     * Segment last handed out by front; buffers reads it synchronously when no background read is
     * pending.
     */
    private HlsSegment currentFile = null;
    /**
     * Segment taken from the queue ahead of time; its pending read, if any, is nextFileReader.
     */
    private HlsSegment nextFile = null;
    private Future<ArrayList<PacketBuffer>> nextFileReader = null;
    /**
     * Upper bound in bytes for each PacketBuffer filled from a segment file; a file is split into
     * as many buffers of this size as its downloadedSize needs.
     */
    private static final int maxFileChunkSize = 50948;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * readBuffers holds the data last returned by buffers, and nextFileReadBuffers is the spare
     * list that the next reader refills. buffers swaps them, so a returned list stays intact until
     * it becomes the spare and a later read releases its contents.
     */
    private ArrayList<PacketBuffer> readBuffers = new ArrayList<PacketBuffer>();
    private ArrayList<PacketBuffer> nextFileReadBuffers = new ArrayList<PacketBuffer>();
    /**
     * Non-Normal segments held back after a NewTrack marker, served in order by front and pop
     * while isNewTrack is set.
     */
    private ArrayList<HlsSegment> cachedSegments = new ArrayList<>();
    /**
     * Set once a NewTrack segment is seen and cleared by pop once the Normal segment after it is
     * consumed; while it is set, every preprocess call takes the new-track path.
     */
    private boolean isNewTrack = false;
    private long lastRenderedTimestamp = Long.MIN_VALUE;
    private ITsFormatParser tsParser = null;
    /**
     * Stream used to pick the switch point: the first video stream, else the first audio stream;
     * -1 until the parser reports its program descriptor.
     */
    private int anchorStreamIndex = -1;
    /**
     * Dts of the last anchor sample before the switch keyframe, reported by breakTimestamp;
     * Long.MIN_VALUE until one is seen.
     */
    private long previousAnchorTimestamp = Long.MIN_VALUE;
    private long frameDuration = 0;
    /**
     * Decoded samples starting at the switch keyframe, exposed by newTrackMediaSamples; non-null
     * means the switch point has already been found.
     */
    private ArrayList<PacketBuffer> cachedMediaSamples = null;

    /**
     * Tells the caller whether to keep rendering, stop at breakTimestamp, or stop now.
     */
    public enum Result
    {
        Continue,
        BreakAtTimestamp,
        BreakImmediately,
    }

    public HlsSegmentPreprocessor(int instanceNo, PlaybackQueue playbackQueue)
    {
        this.instanceNo = instanceNo;
        this.playbackQueue = playbackQueue;
    }

    protected void finalize() throws Throwable
    {
        close();
    }

    public void close()
    {
        // shutdown refuses new submissions but lets a read that is already running finish on its
        // own thread.
        executor.shutdown();
        if (readBuffers != null)
        {
            for(int i = 0; i < readBuffers.size(); i++)
                readBuffers.get(i).Release();

            readBuffers.clear();
            readBuffers = null;
        }

        if (nextFileReadBuffers != null)
        {
            for(int i = 0; i < nextFileReadBuffers.size(); i++)
                nextFileReadBuffers.get(i).Release();

            nextFileReadBuffers.clear();
            nextFileReadBuffers = null;
        }

        if (cachedSegments != null)
        {
            for(int i = 0; i < cachedSegments.size(); i++)
                cachedSegments.get(i).close();

            cachedSegments.clear();
            cachedSegments = null;
        }

        if (cachedMediaSamples != null)
        {
            for (int i = 0; i < cachedMediaSamples.size(); i++)
                cachedMediaSamples.get(i).Release();

            cachedMediaSamples.clear();
            cachedMediaSamples = null;
        }

        if (tsParser != null)
        {
            tsParser.close();
            tsParser = null;
        }

        if (currentFile != null)
        {
            currentFile.close();
            currentFile = null;
        }

        if (nextFile != null)
        {
            nextFile.close();
            nextFile = null;
        }
    }

    /**
     * Drops the look-ahead segment and its pending read without closing the segment or waiting for
     * the read to end.
     */
    public void clear()
    {
        nextFile = null;
        nextFileReader = null;
    }

    /**
     * Advances the look-ahead work by one step and reports whether the caller should break. The
     * only blocking call here is nextFileReader.get, and it runs only after isDone reports the
     * read finished.
     */
    public Result preprocess(long lastRenderedTimestamp_) throws Exception
    {
        Result result = Result.Continue;

        lastRenderedTimestamp = lastRenderedTimestamp_;

        // A new look-ahead segment is taken only when none is pending.
        if (nextFile == null && !playbackQueue.queue.isEmpty())
        {
            nextFile = playbackQueue.queue.poll();
            // isNewTrack stays set across calls, so a segment polled while a track change is still
            // unresolved also goes down this path.
            if (isNewTrack || nextFile.segmentType == HlsSegment.Type.NewTrack)
            {
                // Restart parsing media samples from the new track
                isNewTrack = true;

                // If something has been rendered already, cache the non-normal segments up to the next normal one.
                // Otherwise break immediately.
                if (lastRenderedTimestamp != Long.MIN_VALUE)
                {
                    // The first pass sees the NewTrack segment itself, which is not Normal, so it
                    // is cached; later passes poll the queue. If the queue empties before a Normal
                    // segment turns up, nextFile ends null and the next call resumes with the
                    // following queue entry.
                    do
                    {
                        if (nextFile == null)
                            nextFile = playbackQueue.queue.poll();

                        if (nextFile.segmentType == HlsSegment.Type.Normal)
                        {
                            // Stale data in the spare list is dropped so that preprocessNewTrack
                            // only sees what is read from this Normal segment.
                            for(int i = 0; i < nextFileReadBuffers.size(); i++)
                                nextFileReadBuffers.get(i).Release();

                            nextFileReadBuffers.clear();
                            break;
                        }
                        else
                        {
                            cachedSegments.add(nextFile);
                            nextFile = null;
                        }
                    }
                    while(!playbackQueue.queue.isEmpty());
                }
                else
                {
                    // Nothing has been rendered, so there is no timestamp to wait for; the
                    // NewTrack segment stays as nextFile.
                    result = Result.BreakImmediately;
                }
            }
            FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Got next playback item %s", instanceNo, (nextFile != null) ? nextFile.localFilePath : null);
        }

        if (nextFile != null)
        {
            // Segments without a local path get no reader. Once preprocessNewTrack has read a
            // segment, it nulls that segment's path so the segment is not read a second time.
            if (nextFileReader == null && nextFile.localFilePath != null)
            {
                nextFileReader = executor.submit(new SegmentFileReader(nextFile, nextFileReadBuffers));
                FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Created next file reader thread %s", instanceNo, nextFile.localFilePath);
            }

            if (isNewTrack)
                result = preprocessNewTrack();
            else if (nextFileReader != null && nextFileReader.isDone())
            {
                ArrayList<PacketBuffer> nextFileBuffers = nextFileReader.get();
                // The reader empties its list on an IOException, so an empty list counts as a
                // failed read; the segment is closed and the next call polls another one. Any
                // other exception inside the reader comes out of get and propagates out of
                // preprocess.
                if (nextFileBuffers == null || nextFileBuffers.size() == 0)
                {
                    FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: File %s read failed, trying next one...", instanceNo, nextFile.localFilePath);
                    // Try another one
                    nextFile.close();
                    nextFile = null;
                    nextFileReader = null;
                }
            }
        }

        return result;
    }

    /**
     * Returns the segment to play next, or null when every source is empty. During a track change
     * it is the first held-back segment, which stays cached until pop removes it. Otherwise it is
     * the look-ahead segment or, failing that, the queue head, and either of those has already
     * left the queue.
     */
    public HlsSegment front()
    {
        currentFile = null;
        if (isNewTrack && cachedSegments.size() > 0)
        {
            currentFile = cachedSegments.get(0);
            FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Got playback item (cached) type %s, path %s", instanceNo, currentFile.segmentType.toString(), currentFile.localFilePath);
        }
        else
        {
            if (nextFile != null)
            {
                currentFile = nextFile;
                nextFile = null;
                FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Got playback item (already open) type %s, path %s", instanceNo, currentFile.segmentType.toString(), currentFile.localFilePath);
            }
            else if (!playbackQueue.queue.isEmpty())
            {
                currentFile = playbackQueue.queue.poll();
                FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Got playback item type %s, path %s", instanceNo, currentFile.segmentType.toString(), currentFile.localFilePath);
            }
        }

        return currentFile;
    }

    /**
     * Returns the data for the segment last returned by front, or null when none could be read. It
     * waits on a pending look-ahead read; with none pending, it reads currentFile on the executor
     * and waits for that. Either way the result becomes readBuffers and the old list becomes the
     * spare.
     */
    public ArrayList<PacketBuffer> buffers()
    {
        boolean swapBuffers = false;

        if (nextFileReader != null)
        {
            try
            {
                nextFileReadBuffers = nextFileReader.get();
                if (nextFileReadBuffers != null && nextFileReadBuffers.size() > 0)
                    swapBuffers = true;
            }
            catch (Exception e)
            {
                FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Failed to get next file reader buffer #1: %s", instanceNo, e.toString());
            }

            nextFileReader = null;
        }

        // In new-track mode, nextFileReadBuffers already holds what is left of the Normal
        // segment's data after preprocessNewTrack, so it is handed over even when no read was
        // pending.
        if (isNewTrack)
            swapBuffers = true;

        if (swapBuffers)
        {
            ArrayList<PacketBuffer> tmp = readBuffers;
            readBuffers = nextFileReadBuffers;
            nextFileReadBuffers = tmp;
        }
        else
        {
            Future<ArrayList<PacketBuffer>> readFuture = executor.submit(new SegmentFileReader(currentFile, nextFileReadBuffers));
            try
            {
                nextFileReadBuffers = readFuture.get();
                if (nextFileReadBuffers != null && nextFileReadBuffers.size() > 0)
                {
                    swapBuffers = true;
                    ArrayList<PacketBuffer> tmp = readBuffers;
                    readBuffers = nextFileReadBuffers;
                    nextFileReadBuffers = tmp;
                }
            }
            catch (Exception e)
            {
                FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Failed to get next file reader buffer #2: %s", instanceNo, e.toString());
            }
        }

        return (swapBuffers) ? readBuffers : null;
    }

    /**
     * Meaningful once preprocess returned BreakAtTimestamp. It is the anchor Dts just before the
     * switch keyframe, or that keyframe's Dts minus frameDuration when the keyframe was the first
     * anchor sample seen.
     */
    public long breakTimestamp()
    {
        return previousAnchorTimestamp;
    }

    /**
     * Parser state built by preprocessNewTrack for the Normal segment after a NewTrack marker;
     * null outside a track change.
     */
    public ITsFormatParser newTrackParser()
    {
        return tsParser;
    }

    /**
     * Samples starting at the switch keyframe, or null until one is found or after pop ends the
     * track change.
     */
    public ArrayList<PacketBuffer> newTrackMediaSamples()
    {
        return cachedMediaSamples;
    }

    /**
     * During a track change with segments still held back, this removes only the first one. Once
     * none remain, the next call ends the track change. It forgets the parser, the samples and the
     * anchor state without closing or releasing them.
     */
    public void pop()
    {
        if (isNewTrack && cachedSegments.size() > 0)
        {
            cachedSegments.remove(0);
        }
        else
        {
            nextFile = null;
            nextFileReader = null;
            currentFile = null;
            // tsParser, cachedMediaSamples, etc. belong to the most recent (nextFile) target segment, not cached one(s)
            isNewTrack = false;
            tsParser = null;
            anchorStreamIndex = -1;
            previousAnchorTimestamp = Long.MIN_VALUE;
            frameDuration = 0;
            cachedMediaSamples = null;
        }
    }

    /**
     * Does one step of finding the switch point in the Normal segment after a NewTrack marker. It
     * waits for that segment's read, then decodes one chunk per call until an anchor keyframe at
     * or after lastRenderedTimestamp turns up.
     */
    private Result preprocessNewTrack() throws Exception
    {
        // The switch point is already found, so the caller keeps being told to break.
        if (cachedMediaSamples != null)
            return Result.BreakAtTimestamp;

        Result result = Result.Continue;

        if (nextFileReader != null)
        {
            // Returns Continue while the read is still running, so preprocess never blocks here.
            if (!nextFileReader.isDone())
                return result;

            try { nextFileReadBuffers = nextFileReader.get(); }
            catch (Exception e) { FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Failed to get next file reader buffer #3: %s", instanceNo, e.toString()); }

            nextFileReader = null;
            // Keep nextFile, but clear its path so that it is not read again
            nextFile.localFilePath = null;
        }

        // Nothing was read, so the segment is dropped and the next preprocess call takes the next
        // queue entry, still in new-track mode.
        if (nextFileReadBuffers == null || nextFileReadBuffers.size() == 0)
        {
            // Prepare for the next piece in the queue
            nextFile.close();
            nextFile = null;
            nextFileReader = null;
            return result;
        }

        if (tsParser == null)
        {
            tsParser = ITsFormatParser.createParser();
            tsParser.SetLoosePesAssembling(true);
        }

        PacketBuffer packetBuffer = nextFileReadBuffers.get(0);
        // At most 18800 bytes are decoded per call, taken from the first buffer starting at its
        // Position. A buffer with nothing left is released and removed, and this call returns so
        // the next call moves on to the following buffer.
        int size = Math.min(18800, packetBuffer.ActualSize() - packetBuffer.Position());
        if (size == 0)
        {
            packetBuffer.Release();
            nextFileReadBuffers.remove(0);
            return result;
        }

        ArrayList<PacketBuffer> mediaSamples = null;

        try
        {
            mediaSamples = tsParser.decode(packetBuffer, packetBuffer.Position(), size);
            if (tsParser.IsProgramDescriptorReady())
            {
                // The anchor is chosen once per track change, from stream descriptor 0.
                if (anchorStreamIndex < 0)
                {
                    ArrayList<MediaType> streamDescriptor = tsParser.GetStreamDescriptor(0);

                    int videoStreamIndex = -1, audioStreamIndex = -1;
                    for(int i = 0; i < streamDescriptor.size(); i++)
                    {
                        MediaType mediaType = streamDescriptor.get(i);
                        if (mediaType.ContentType == ContentType_t.ContentTypeVideo)
                        {
                            if (videoStreamIndex < 0)
                                videoStreamIndex = i;
                        }
                        else if (mediaType.ContentType == ContentType_t.ContentTypeAudio)
                        {
                            if (audioStreamIndex < 0)
                                audioStreamIndex = i;
                        }
                    }

                    anchorStreamIndex = (videoStreamIndex >= 0) ? videoStreamIndex : audioStreamIndex;
                    frameDuration = streamDescriptor.get(anchorStreamIndex).FrameDuration;
                    FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Chosen anchor stream %d, frame duration %d", instanceNo, anchorStreamIndex, frameDuration);
                }

                // Samples are consumed from the front. Each non-anchor sample, and each anchor
                // sample before the switch point, is released, and anchor samples update
                // previousAnchorTimestamp. Example: with lastRenderedTimestamp 1000 and anchor
                // keyframes at Dts 960 then 1000, 960 fails Dts >= 1000, so
                // previousAnchorTimestamp becomes 960. 1000 qualifies, the samples from it on are
                // cached, and the break timestamp is 960. Had 1000 been the first anchor sample,
                // with frameDuration 40, the break timestamp would be 1000 - 40 = 960.
                while(mediaSamples.size() > 0)
                {
                    PacketBuffer b = mediaSamples.get(0);
                    if (b.StreamIndex == anchorStreamIndex)
                    {
                        // Break immediately if we have not rendered anything yet. Otherwise check the timestamp.
                        if (b.Dts >= lastRenderedTimestamp && b.KeyFrame)
                        {
                            // The list from this sample on is kept whole; the finally block skips
                            // releasing it because result is BreakAtTimestamp.
                            cachedMediaSamples = mediaSamples;
                            result = Result.BreakAtTimestamp;
                            if (previousAnchorTimestamp == Long.MIN_VALUE)
                                previousAnchorTimestamp = b.Dts - frameDuration;

                            FileLog.Logd("HlsSegmentPreprocessor", "Instance %d: Found restart timestamp %d, break timestamp %d", instanceNo, b.Dts, previousAnchorTimestamp);
                            break;
                        }
                        else
                            previousAnchorTimestamp = b.Dts;
                    }
                    b.Release();
                    mediaSamples.remove(0);
                }
            }
        }
        catch (Exception e)
        {
            // Decoded samples are released below
        }
        finally
        {
            // Releases whatever remains when no switch point was found, including after an
            // exception from decode.
            if (mediaSamples != null && result != Result.BreakAtTimestamp)
                for(int j = 0; j < mediaSamples.size(); j++)
                    mediaSamples.get(j).Release();
        }

        return result;
    }

    private class SegmentFileReader implements Callable<ArrayList<PacketBuffer>>
    {
        private HlsSegment segment;
        private ArrayList<PacketBuffer> readBuffer;

        public SegmentFileReader(HlsSegment segment_, ArrayList<PacketBuffer> readBuffer_)
        {
            segment = segment_;
            readBuffer = readBuffer_;
        }

        /**
         * Refills the given list with the segment's bytes and returns that same list, or a new one
         * if null was passed. Buffers already in the list are released first, which is how the
         * spare list is recycled. A segment with in-memory binaryContent moves that buffer into
         * the list and nulls the field, so a later close of the segment does not release it.
         */
        public ArrayList<PacketBuffer> call() throws Exception
        {
            if (readBuffer == null)
                readBuffer = new ArrayList<>();

            for(int i = 0; i < readBuffer.size(); i++)
                readBuffer.get(i).Release();

            readBuffer.clear();

            FileInputStream segmentStream = null;

            try
            {
                if (segment.binaryContent == null)
                {
                    segmentStream = new FileInputStream(segment.localFilePath);
                    // Reads downloadedSize bytes from the file into buffers of up to
                    // maxFileChunkSize bytes. Example: a downloadedSize of 120000 gives buffers of
                    // 50948, 50948 and 18104 bytes. A short read keeps filling the same buffer
                    // from readOffset, and a new buffer is locked only once the current one is
                    // full.
                    int readLength = Math.min(segment.downloadedSize, maxFileChunkSize);
                    PacketBuffer tempBuffer = GlobalContext.allocator.LockBuffer();
                    tempBuffer.ActualSize(readLength);
                    readBuffer.add(tempBuffer);

                    int actualReadLength, readOffset = 0, totalReadLength = 0;
                    while ((actualReadLength = segmentStream.read(tempBuffer.Buffer().array(), readOffset, readLength - readOffset)) != -1)
                    {
                        totalReadLength += actualReadLength;
                        readOffset += actualReadLength;
                        if (readOffset != readLength)
                            continue;

                        readLength = Math.min(segment.downloadedSize - totalReadLength, maxFileChunkSize);
                        // With downloadedSize 0, the first read asks for 0 bytes and gets 0, and
                        // this break leaves a single empty buffer, which preprocessNewTrack drops
                        // because its size is 0.
                        if (readLength <= 0)
                            break;

                        tempBuffer = GlobalContext.allocator.LockBuffer();
                        tempBuffer.ActualSize(readLength);
                        readBuffer.add(tempBuffer);
                        readOffset = 0;
                    }
                }
                else
                {
                    readBuffer.add(segment.binaryContent);
                    segment.binaryContent = null;
                }
            }
            catch (IOException e)
            {
                // On failure the list is emptied, and callers treat an empty list as a failed
                // read.
                FileLog.Logd("HlsSegmentPreprocessor", "File open/read exception (in callable) " + e.toString());
                for(int i = 0; i < readBuffer.size(); i++)
                    readBuffer.get(i).Release();

                readBuffer.clear();
            }
            finally
            {
                if (segmentStream != null)
                {
                    try { segmentStream.close(); }
                    catch (Exception e) { ; }
                }
            }

            return readBuffer;
        }
    }
}
