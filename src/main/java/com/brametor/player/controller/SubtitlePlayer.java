/*
 * Plays WebVTT subtitle segments on a background thread, turning each cue into timed show and hide
 * events and sending them to a listener at wall-clock times. run() polls segments from the shared
 * PlaybackQueue and hands ordinary ones to parseSubtitle(). parseSubtitle() converts cue times to
 * microseconds with parseTimestamp(), offsets them by a base timestamp obtained from the
 * TimestampSynchronizer, and files events into a map keyed by wall-clock milliseconds. run() then
 * sends the earliest due entry and writes position and playing sequence number back to the queue
 * under its lock. It clears all pending state on discontinuity segments or speeds other than 1.0,
 * and shifts pending events when a pause moves the synchronizer's start time.
 */
package com.brametor.player.controller;

import com.brametor.common.FileLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SubtitlePlayer extends Thread
{
    //парсинг
    private final String webVttMarker = "WEBVTT";
    /**
     * A line containing this arrow is a cue timing line: the text before it is the start time, and
     * the first whitespace-delimited token after it is the end time.
     */
    private final String timestampMarker = "-->";
    /**
     * Header line relating cue times to transport-stream ticks; its LOCAL and MPEGTS parts set
     * timestampBaseModifier.
     */
    private final String timestampMapAttribute = "X-TIMESTAMP-MAP=";
    private final String timestampMapParLocal = "LOCAL:";
    private final String timestampMapParMpegts = "MPEGTS:";

    //общее
    public volatile boolean running = true;
    public volatile boolean error = false;
    /**
     * Passed to the synchronizer with each base-timestamp request and printed in every log line.
     */
    private int instanceNo = 0;
    private PlaybackQueue playbackQueue = null;
    private PlayerController.OnSubtitleListener onSubtitleListener = null;
    /**
     * Supplies the stream base timestamp and the wall-clock start time that cue times are mapped
     * onto.
     */
    private TimestampSynchronizer timestampSynchronizer = null;

    //состояние
    private HlsSegment currentFile = null;
    /**
     * Wall-clock milliseconds at which stream time timestampBase plays. Long.MIN_VALUE means no
     * start time yet, which keeps run() from dispatching or reporting position.
     */
    private long startLocalTime = 0L;
    /**
     * Microsecond offset subtracted from every parsed cue time; it equals timestampBaseOriginal
     * plus timestampBaseModifier once the original is known.
     */
    private long timestampBase = 0L;
    /**
     * Value from the synchronizer; while it is Long.MIN_VALUE, the next timing line requests it.
     */
    private long timestampBaseOriginal = 0L;
    /**
     * LOCAL minus MPEGTS from the latest X-TIMESTAMP-MAP, in microseconds.
     */
    private long timestampBaseModifier = 0L;
    /**
     * Pending events keyed by wall-clock millisecond; the sorted map lets run() take the earliest
     * key. Start entries carry the Subtitle and end entries only its id. Cues that fall on the
     * same millisecond share one list.
     */
    private ConcurrentSkipListMap<Long, ArrayList<SubtitleEvent>> subtitleEvents = new ConcurrentSkipListMap<Long, ArrayList<SubtitleEvent>>();
    /**
     * Becomes true once any cue is queued; until then parseSubtitle() drops cues that have already
     * ended. Nothing in this class sets it back to false.
     */
    private boolean processingStarted = false;
    private PlaybackQueue.Type playbackType = PlaybackQueue.Type.Undetermined;
    /**
     * Last state copied from the queue. Because it starts as Playing, a queue that starts paused
     * registers as a change.
     */
    private PlaybackQueue.State playbackState = PlaybackQueue.State.Playing;
    /**
     * Subtitles play only at 1.0; any other copied value triggers a reset in run() and makes
     * parseSubtitle() discard segments.
     */
    private float playbackSpeed = 1.0f;
    private boolean isEos = false;
    /**
     * Microsecond position last written to the queue, used to limit reports to one per second of
     * movement.
     */
    private long lastReportedTimestamp = 0L;

    /**
     * Replaces the listener used for later callbacks; each callback site skips the call when the
     * listener is null.
     */
    public void setOnSubtitleListener(final PlayerController.OnSubtitleListener listener)
    {
        onSubtitleListener = listener;
    }
    /**
     * Only stores its collaborators and lowers the thread priority; no work happens until the
     * thread is started and run() executes.
     */
    public SubtitlePlayer(int instanceNo, final PlayerController.OnSubtitleListener onSubtitleListener, PlaybackQueue playbackQueue, TimestampSynchronizer timestampSynchronizer)
    {
        super();
        this.instanceNo = instanceNo;
        this.onSubtitleListener = onSubtitleListener;
        this.playbackQueue = playbackQueue;
        this.timestampSynchronizer = timestampSynchronizer;
        this.setPriority(MIN_PRIORITY);
    }

    @Override
    public void run()
    {
        // Resets all timing state so the first timing line parsed requests a fresh base timestamp,
        // and tells the listener to drop anything it shows.
        currentFile = null;
        startLocalTime = Long.MIN_VALUE;
        timestampBase = Long.MIN_VALUE;
        timestampBaseOriginal = Long.MIN_VALUE;
        timestampBaseModifier = 0L;

        if (onSubtitleListener != null)
            onSubtitleListener.onSubtitle(new SubtitleEvent(SubtitleEvent.Type.Cleanup));

        // Each pass copies speed and state from the queue, handles at most one queued segment,
        // sends at most one due event list, and sleeps briefly when nothing is due.
        while (running && !Thread.interrupted())
        {
            boolean playbackSpeedChanged = false;
            boolean sleep = false;
            long sleepTime = 10;
            synchronized (playbackQueue)
            {
                playbackType = playbackQueue.playbackType;
                // Only a change to a speed other than 1.0 requests a reset; a return to 1.0 just
                // records the value.
                if (playbackSpeed != playbackQueue.playbackSpeed)
                {
                    playbackSpeed = playbackQueue.playbackSpeed;
                    if (playbackSpeed != 1.0f)
                    {
                        playbackSpeedChanged = true;
                        FileLog.Logd("SubtitlePlayer", "Instance %d: discontinuity (non-realtime speed)", instanceNo);
                    }
                }
                if (playbackState != playbackQueue.playbackState)
                {
                    // Runs when leaving Paused. The synchronizer's start time has moved by the
                    // pause length, so every pending event must move by the same amount or it
                    // would fire early. Example: a start time 3000 ms later moves key 1,002,500 to
                    // 1,005,500 and adds 3,000,000 µs to the cue's stream timestamps.
                    if (playbackState == PlaybackQueue.State.Paused)
                    {
                        // после паузы сдвигаем все ожидающие события на новое время старта
                        long startLocalTime = timestampSynchronizer.getStartLocalTime();
                        if (this.startLocalTime != startLocalTime)
                        {
                            long timestampDiff = startLocalTime - this.startLocalTime;
                            // The old map is iterated while a fresh one is filled, because every
                            // key changes and entries cannot be re-keyed in place.
                            ConcurrentSkipListMap<Long, ArrayList<SubtitleEvent>> newEvents = subtitleEvents;
                            subtitleEvents = new ConcurrentSkipListMap<Long, ArrayList<SubtitleEvent>>();
                            for (Map.Entry<Long, ArrayList<SubtitleEvent>> event: newEvents.entrySet())
                            {
                                ArrayList<SubtitleEvent> events = event.getValue();
                                if (events != null)
                                {
                                    for (SubtitleEvent eventInner : events)
                                    {
                                        // End events carry only an id, so only start events have a
                                        // Subtitle to shift; their lists are still re-keyed below.
                                        if (eventInner.subtitle != null)
                                        {
                                            long startTimestamp = eventInner.subtitle.startTimestamp;
                                            startTimestamp += (timestampDiff * 1000);
                                            eventInner.subtitle.startTimestamp = startTimestamp;
                                            eventInner.subtitle.endTimestamp += (timestampDiff * 1000);
                                            eventInner.subtitle.startRenderTime += timestampDiff;
                                            eventInner.subtitle.endRenderTime += timestampDiff;
                                        }
                                    }
                                }
                                subtitleEvents.put(event.getKey() + timestampDiff, events);
                            }
                        }
                        this.startLocalTime = startLocalTime;
                    }
                    playbackState = playbackQueue.playbackState;
                }
            }
            if (playbackState == PlaybackQueue.State.Playing)
            {
                // At most one segment is taken per pass, so a backlog drains one segment per loop
                // iteration.
                if (!playbackQueue.queue.isEmpty())
                {
                    currentFile = playbackQueue.queue.poll();
                    FileLog.Logd("SubtitlePlayer", "Instance %d: Got playback item %s", instanceNo, currentFile.localFilePath);
                    switch (currentFile.segmentType)
                    {
                        // A discontinuity uses the same reset as a speed change below: events are
                        // cleared, and the next timing line requests a new base timestamp.
                        case Discontinuity:
                            FileLog.Logd("SubtitlePlayer", "Instance %d: discontinuity segment", instanceNo);
                            playbackSpeedChanged = true;
                            break;
                        // After EOS the position is pinned to the duration. isEos also stops position
                        // reporting, and stops event dispatch below once pending events are sent,
                        // until a reset clears it.
                        case Eos:
                            synchronized (playbackQueue)
                            {
                                playbackQueue.position = playbackQueue.duration;
                            }
                            isEos = true;
                            FileLog.Logd("SubtitlePlayer", "Instance %d: EOS", instanceNo);
                            break;
                        default:
                            parseSubtitle();
                            break;
                    }
                }

                // Restores the state run() starts with and clears isEos. Dispatch then waits until
                // parseSubtitle() obtains a new start time.
                if (playbackSpeedChanged)
                {
                    subtitleEvents.clear();
                    if (onSubtitleListener != null)
                        onSubtitleListener.onSubtitle(new SubtitleEvent(SubtitleEvent.Type.Cleanup));
                    currentFile = null;
                    startLocalTime = Long.MIN_VALUE;
                    timestampBase = Long.MIN_VALUE;
                    timestampBaseOriginal = Long.MIN_VALUE;
                    timestampBaseModifier = 0L;
                    isEos = false;
                }

                // Runs only after parsing has received a start time from the synchronizer, and
                // after EOS only while pending events remain.
                if (startLocalTime != Long.MIN_VALUE && (!isEos || !subtitleEvents.isEmpty()))
                {
                    // The synchronizer's start time is adopted here without shifting pending
                    // events, unlike the pause path; only later render times and the position
                    // computation use the new value.
                    long timestampPlaybackSynchronizerStartLocalTime = timestampSynchronizer.getStartLocalTime();
                    if (timestampPlaybackSynchronizerStartLocalTime != startLocalTime)
                    {
                        startLocalTime = timestampPlaybackSynchronizerStartLocalTime;
                        FileLog.Logd("SubtitlePlayer", "Instance %d: Playback start time resync", instanceNo);
                    }

                    long playbackTime = System.currentTimeMillis();
                    if (subtitleEvents.size() > 0)
                    {
                        long earliestTimestamp = subtitleEvents.firstKey();
                        // An entry is due once its wall-clock key has arrived. Only the first list
                        // is sent per pass, so several due lists go out in consecutive passes
                        // without sleeping.
                        if (earliestTimestamp <= playbackTime)
                        {
                            Map.Entry<Long, ArrayList<SubtitleEvent>> firstEvent = subtitleEvents.firstEntry();
                            // The last event in the list that has a Subtitle with a non-negative
                            // sequence number decides which segment the queue is told is playing.
                            // A list holding only end events leaves that number unchanged.
                            long lastSegmentSequenceNo = -1;
                            for (SubtitleEvent event : firstEvent.getValue())
                                if (event.subtitle != null && event.subtitle.segmentSequenceNo >= 0)
                                    lastSegmentSequenceNo = event.subtitle.segmentSequenceNo;
                            if (lastSegmentSequenceNo >= 0)
                                synchronized (playbackQueue)
                                {
                                    playbackQueue.lastPlayingSequenceNo = lastSegmentSequenceNo;
                                }
                            FileLog.Logd("SubtitlePlayer", "Instance %d: Sending subtitles (first %d) to UI thread, segment %d, timestamp %d, playback time %d", instanceNo, firstEvent.getValue().get(0).subtitleId, lastSegmentSequenceNo, firstEvent.getKey(), playbackTime);
                            if (onSubtitleListener != null)
                                onSubtitleListener.onSubtitles(firstEvent.getValue());
                            // Removed after the callback so later passes skip it. Lists are
                            // created only when an event is added to them, so get(0) in the log
                            // finds an element.
                            subtitleEvents.remove(firstEvent.getKey());
                        }
                        else
                        {
                            sleep = true;
                            // Sleeps until the next key, but at most 10 ms, so state changes and
                            // new segments are noticed quickly. Example: a key 4 ms away gives a 4
                            // ms sleep.
                            sleepTime = subtitleEvents.firstKey() - playbackTime;
                            if (sleepTime >= 10)
                                sleepTime = 10;
                        }
                    }
                    else
                    {
                        synchronized (playbackQueue)
                        {
                            // With no pending events, no segment counts as playing, and
                            // parseSubtitle() takes the sequence number of the next segment it
                            // receives.
                            playbackQueue.lastPlayingSequenceNo = -1;
                        }
                        sleep = true;
                    }
                    // Position in stream microseconds: the base plus elapsed wall milliseconds
                    // times 1000. Example: base 5,000,000 with 2,300 ms since startLocalTime gives
                    // 7,300,000.
                    long timestamp = timestampBase + (playbackTime - startLocalTime) * 1000;
                    // Before EOS, position is written only when it has moved by at least
                    // 1,000,000 µs (one second) since the last report.
                    if (!isEos && Math.abs(lastReportedTimestamp - timestamp) >= 1000000)
                    {
                        lastReportedTimestamp = timestamp;
                        synchronized (playbackQueue)
                        {
                            playbackQueue.position = timestamp;
                        }
                    }
                }
                else
                    sleep = true;
            }
            else
            {
                try
                {
                    // States other than Playing poll every 100 ms and skip the dispatch sleep
                    // below.
                    sleep(100);
                }
                catch (InterruptedException ignored)
                {
                }
                continue;
            }
            if (sleep)
            {
                // Keeps the wait between 1 and 10 ms; with no pending events, the default of 10 ms
                // applies.
                if (sleepTime <= 0)
                    sleepTime = 1;
                else if (sleepTime > 10)
                    sleepTime = 10;
                try
                {
                    sleep(sleepTime);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }
        // Once the loop ends, the listener is told to clear what it shows.
        if (onSubtitleListener != null)
            onSubtitleListener.onSubtitle(new SubtitleEvent(SubtitleEvent.Type.Cleanup));
        FileLog.Logd("SubtitlePlayer", "Instance %d: Player thread finished", instanceNo);
    }

    /**
     * Parses the whole current segment in one call, queuing a start and an end event for each cue
     * with text. The call can block while waiting for the synchronizer's base timestamp.
     */
    private void parseSubtitle()
    {
        // If no segment is marked as playing yet, this one becomes the playing segment, so the
        // queue has a sequence number before any event is sent.
        synchronized (playbackQueue)
        {
            if (playbackQueue.lastPlayingSequenceNo < 0)
                playbackQueue.lastPlayingSequenceNo = currentFile.sequenceNo;
        }
        // Segments that are null, no longer than the marker, not starting with it, or received at
        // a speed other than 1.0 are marked finished with nothing queued. Example: content of
        // exactly "WEBVTT" fails the length test.
        if (currentFile.stringContent == null || currentFile.stringContent.length() <= webVttMarker.length() ||
                !currentFile.stringContent.substring(0, webVttMarker.length()).equals(webVttMarker) || playbackSpeed != 1.0f)
        {
            currentFile.isPlaybackFinished = true;
            currentFile = null;
            return;
        }

        // Only the file's first timing line may set the segment position.
        boolean firstSubtitle = true;
        int start = 0;
        int subtitleCount = 0;
        Subtitle subtitle = null;
        // Set from the line-break counts at the bottom of the loop and cleared by each timing
        // line.
        boolean cueEnded = false;
        // Blank lines are skipped below and never reach this loop as lines, but they end the
        // cue's text. A cue is emitted at the next timing line or at the end of the content.
        while (start >= 0)
        {
            int end = start;
            // The line ends at the first \r or \n, or at the end of the content.
            for (; end < currentFile.stringContent.length(); end++)
            {
                char c = currentFile.stringContent.charAt(end);
                if (c == '\r' || c == '\n')
                    break;
            }
            String line = currentFile.stringContent.substring(start, end);
            int timestampMarkerIndex = line.indexOf(timestampMarker);
            if (timestampMarkerIndex >= 0)
            {
                // A new timing line closes the previous cue, which is queued only if it collected
                // text.
                if (subtitle != null && subtitle.content != null && subtitle.content.length() > 0)
                {
                    subtitleCount++;
                    processingStarted = true;
                    // Stream microseconds become wall-clock milliseconds as startLocalTime plus
                    // timestamp/1000. Example: startLocalTime 1,000,000 and a start of 2,500,000
                    // µs give key 1,002,500.
                    subtitle.startRenderTime = startLocalTime + subtitle.startTimestamp / 1000;
                    subtitle.endRenderTime = startLocalTime + subtitle.endTimestamp / 1000;
                    if (!subtitleEvents.containsKey(subtitle.startRenderTime))
                        subtitleEvents.put(subtitle.startRenderTime, new ArrayList<SubtitleEvent>());
                    // The start entry holds the Subtitle itself; the end entry holds only its id,
                    // which the listener uses to remove it.
                    subtitleEvents.get(subtitle.startRenderTime).add(new SubtitleEvent(subtitle));
                    if (!subtitleEvents.containsKey(subtitle.endRenderTime))
                        subtitleEvents.put(subtitle.endRenderTime, new ArrayList<SubtitleEvent>());
                    subtitleEvents.get(subtitle.endRenderTime).add(new SubtitleEvent(subtitle.id));
                    FileLog.Logd("SubtitlePlayer", "Instance %d: Parsed subtitle %d %d->%d: %s", instanceNo, subtitle.id, subtitle.startTimestamp, subtitle.endTimestamp, subtitle.content);
                }
                subtitle = new Subtitle();
                cueEnded = false;
                // parseTimestamp() returns microseconds and gives 0 for malformed text, so a bad
                // start time reads as stream time zero.
                subtitle.startTimestamp = parseTimestamp(line.substring(0, timestampMarkerIndex));
                subtitle.segmentSequenceNo = currentFile.sequenceNo;

                //Ждем, пока синхронизатор выдаст базовую метку времени потока
                while (running && !Thread.interrupted() && timestampBaseOriginal == Long.MIN_VALUE)
                {
                    // Each attempt stores the synchronizer's answer in timestampBaseOriginal. The
                    // loop repeats only while that field still equals Long.MIN_VALUE, and it also
                    // stops when the thread is told to stop.
                    if ((timestampBaseOriginal = timestampSynchronizer.getStartStreamTime(instanceNo, subtitle.startTimestamp)) < 0)
                    {
                        try
                        {
                            sleep(10);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                    }
                    else
                    {
                        // On success, the local start time and the adjusted base are taken
                        // together so that render times pair them consistently.
                        startLocalTime = timestampSynchronizer.getStartLocalTime();
                        timestampBase = timestampBaseOriginal + timestampBaseModifier;
                        FileLog.Logd("SubtitlePlayer", "Instance %d: Received base timestamp %d, modifier %d, adjusted timestamp %d", instanceNo, timestampBaseOriginal, timestampBaseModifier, timestampBase);
                        break;
                    }
                }
                // The segment position comes from the raw stream time of the first cue. It is set
                // only if the position is unset or later than that cue, and positionLocked is set
                // with it.
                if (firstSubtitle && (currentFile.position == Long.MIN_VALUE || currentFile.position > subtitle.startTimestamp))
                {
                    currentFile.positionLocked = true;
                    currentFile.position = subtitle.startTimestamp;
                }
                // Cue times become relative to the base; a start before the base is clamped to 0,
                // so that cue shows at startLocalTime.
                subtitle.startTimestamp -= timestampBase;
                if (subtitle.startTimestamp < 0 )
                    subtitle.startTimestamp = 0;

                int endTimestampStart;
                // Skips spaces and tabs after the three-character arrow; the end time then runs to
                // the next space or tab, so any cue settings after it are ignored.
                for (endTimestampStart = timestampMarkerIndex + 3; endTimestampStart < line.length(); endTimestampStart++)
                {
                    char c = line.charAt(endTimestampStart);
                    if (c != ' ' && c != '\t')
                        break;
                }
                int endTimestampEnd;
                for (endTimestampEnd = endTimestampStart; endTimestampEnd < line.length(); endTimestampEnd++)
                {
                    char c = line.charAt(endTimestampEnd);
                    if (c == ' ' || c == '\t')
                        break;
                }
                // The end time is not clamped, so a negative value stays and is handled just
                // below.
                subtitle.endTimestamp = parseTimestamp(line.substring(endTimestampStart, endTimestampEnd)) - timestampBase;
                // Until some cue has been queued, cues that have already ended are dropped.
                // Example: an end of 4,000,000 µs is 4000 ms, so the cue is skipped once 4010 ms
                // or more have passed since startLocalTime.
                if (!processingStarted)
                {
                    if (subtitle.endTimestamp < 0)
                        subtitle = null;
                    else if (subtitle.endTimestamp / 1000 + 10 <= System.currentTimeMillis() - startLocalTime)
                    {
                        FileLog.Logd("SubtitlePlayer", "Instance %d: Skipping subtitle %d -> %d (too behind)", instanceNo, subtitle.startTimestamp, subtitle.endTimestamp);
                        subtitle = null;
                    }
                }
                // Drops cues whose start is not before their end, including a start clamped to 0
                // when the end is at or below 0.
                if (subtitle != null && subtitle.startTimestamp >= subtitle.endTimestamp)
                {
                    FileLog.Logd("SubtitlePlayer", "Instance %d: Skipping subtitle %d -> %d (wrong period)", instanceNo, subtitle.startTimestamp, subtitle.endTimestamp);
                    subtitle = null;
                }
                firstSubtitle = false;
            }
            else if (subtitle != null && !cueEnded)
            {
                if (line.length() > 0)
                {
                    if (subtitle.content.length() > 0)
                    {
                        subtitleCount++;
                        processingStarted = true;
                        subtitle.startRenderTime = startLocalTime + subtitle.startTimestamp / 1000;
                        subtitle.endRenderTime = startLocalTime + subtitle.endTimestamp / 1000;
                        if (!subtitleEvents.containsKey(subtitle.startRenderTime))
                            subtitleEvents.put(subtitle.startRenderTime, new ArrayList<SubtitleEvent>());
                        subtitleEvents.get(subtitle.startRenderTime).add(new SubtitleEvent(subtitle));
                        if (!subtitleEvents.containsKey(subtitle.endRenderTime))
                            subtitleEvents.put(subtitle.endRenderTime, new ArrayList<SubtitleEvent>());
                        subtitleEvents.get(subtitle.endRenderTime).add(new SubtitleEvent(subtitle.id));
                        FileLog.Logd("SubtitlePlayer", "Instance %d: Parsed subtitle %d %d->%d: %s", instanceNo, subtitle.id, subtitle.startTimestamp, subtitle.endTimestamp, subtitle.content);
                        Subtitle subtitle2 = new Subtitle();
                        subtitle2.startTimestamp = subtitle.startTimestamp;
                        subtitle2.endTimestamp = subtitle.endTimestamp;
                        subtitle2.segmentSequenceNo = subtitle.segmentSequenceNo;
                        subtitle = subtitle2;
                    }
                    subtitle.content += line;
                }
            }
            else if (line.startsWith(timestampMapAttribute))
            {
                long local = 0L;
                long mpegts = 0L;
                // Parts are split on commas; LOCAL is a cue-style time and MPEGTS a tick count,
                // and both end up in microseconds.
                String[] timestampMapComponents = line.substring(timestampMapAttribute.length()).split(",");
                for (String par : timestampMapComponents)
                {
                    if (par.startsWith(timestampMapParLocal))
                        local = parseTimestamp(par.substring(timestampMapParLocal.length()));
                    else if (par.startsWith(timestampMapParMpegts))
                        mpegts = parseTimestamp(par.substring(timestampMapParMpegts.length())) / 90000;
                }
                // Example: LOCAL:00:00:00.000 with MPEGTS:900000 gives a modifier of -10,000,000
                // µs, moving the base 10 s earlier. A missing part counts as 0.
                long modifier = local - mpegts;
                if (modifier != timestampBaseModifier)
                {
                    timestampBaseModifier = modifier;
                    FileLog.Logd("SubtitlePlayer", "Instance %d: Received new timestamp map: TS %d -> local %d, timestamp modifier %d", instanceNo, mpegts, local, timestampBaseModifier);
                    // If the base is already known, it is recomputed at once for the cues that
                    // follow; otherwise the modifier is applied when the synchronizer answers.
                    if (timestampBaseOriginal != Long.MIN_VALUE)
                    {
                        timestampBase = timestampBaseOriginal + timestampBaseModifier;
                        FileLog.Logd("SubtitlePlayer", "Instance %d: Received base timestamp %d, modifier %d, adjusted timestamp %d", instanceNo, timestampBaseOriginal, timestampBaseModifier, timestampBase);
                    }
                }
            }

            start = end;
            // Counts the break characters between two lines. Example: "\r\n" is one of each and
            // keeps the cue open, while "\n\n" or "\r\n\r\n" ends its text.
            int newlineCount = 0;
            int returnCount = 0;
            if (start < currentFile.stringContent.length())
                for (; start < currentFile.stringContent.length(); start++)
                {
                    char c = currentFile.stringContent.charAt(start);
                    if (c != '\r' && c != '\n')
                        break;
                    if (c == '\n')
                        newlineCount++;
                    else
                        returnCount++;
                }
            if (newlineCount > 1 || returnCount > 1)
                cueEnded = true;
            // Reaching the end of the content stops the loop after this line.
            if (start >= currentFile.stringContent.length())
                start = -1;
        }
        // The last cue has no following timing line to close it, so it is queued here.
        if (subtitle != null && subtitle.content != null && subtitle.content.length() > 0)
        {
            subtitleCount++;
            processingStarted = true;
            subtitle.startRenderTime = startLocalTime + subtitle.startTimestamp / 1000;
            subtitle.endRenderTime = startLocalTime + subtitle.endTimestamp / 1000;
            if (!subtitleEvents.containsKey(subtitle.startRenderTime))
                subtitleEvents.put(subtitle.startRenderTime, new ArrayList<SubtitleEvent>());
            subtitleEvents.get(subtitle.startRenderTime).add(new SubtitleEvent(subtitle));
            if (!subtitleEvents.containsKey(subtitle.endRenderTime))
                subtitleEvents.put(subtitle.endRenderTime, new ArrayList<SubtitleEvent>());
            subtitleEvents.get(subtitle.endRenderTime).add(new SubtitleEvent(subtitle.id));
            FileLog.Logd("SubtitlePlayer", "Instance %d: Parsed subtitle %d %d->%d: %s", instanceNo, subtitle.id, subtitle.startTimestamp, subtitle.endTimestamp, subtitle.content);
        }
        FileLog.Logd("SubtitlePlayer", "Instance %d: File %s: created %d subtitles", instanceNo, currentFile.localFilePath, subtitleCount);
        // Marks the segment done; unlike the rejection path, this path leaves currentFile pointing
        // at the segment.
        currentFile.isPlaybackFinished = true;
    }

    // Возвращает время в микросекундах; форматы: "сс.ммм", "мм:сс.ммм", "чч:мм:сс.ммм"
    private long parseTimestamp(String s)
    {
        long timestamp = 0;
        try
        {
            // Without a colon, the whole string is seconds. Example: "2.5" gives 2,500,000 µs.
            int separator = s.indexOf(':');
            if (separator < 0)
            {
                timestamp = (long)(Double.parseDouble(s) * 1000000);
            }
            else
            {
                // With one colon, the first field is minutes; a second colon makes it hours.
                // Example: "01:02:03.500" gives 3,600,000,000 + 120,000,000 + 3,500,000 =
                // 3,723,500,000 µs.
                int hours = 0;
                int minutes = Integer.parseInt(s.substring(0, separator));
                separator++;
                int separator2 = s.indexOf(':', separator);
                if (separator2 >= 0)
                {
                    hours = minutes;
                    minutes = Integer.parseInt(s.substring(separator, separator2));
                    separator = separator2 + 1;
                }
                timestamp = (long)(Double.parseDouble(s.substring(separator)) * 1000000) + (hours * 3600000000L + minutes * 60000000L);
            }
        }
        catch (Exception ex)
        {
            // A parse failure yields 0 instead of an exception, and callers use that 0 as a real
            // time.
            return 0;
        }
        return timestamp;
    }
}
