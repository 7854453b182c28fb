/*
 * Runs as a low-priority background thread that follows one HLS playlist and feeds a shared
 * PlaybackQueue. The playlist comes over HTTP, or from a local file when the URI starts with '/'.
 * Each pass of run() re-reads the index as needed and lets parseIndexFile turn it into numbered
 * HlsSegment entries, or into variant streams and renditions for a master playlist. It then
 * downloads segments with downloadSegmentFile, fetching keys with downloadEncryptionKey and
 * decrypting AES-CBC data where the playlist asks for it. It pushes segments and control markers
 * (NewTrack, NewFormat, Discontinuity, NewPosition, Bos, Eos) into the queue. Speed, seek
 * position, pause state and PVR download state are exchanged through fields of the PlaybackQueue,
 * always read and written under a lock on that object. Callers construct it, may set a listener
 * and an I-frame stream, start the thread, and stop it by clearing running; close() then deletes
 * temporary files and releases the pooled buffers.
 */
package com.brametor.player.controller;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StatFs;

import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.common.PacketBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents HLS client. Performs streaming from HTTP 1.1 server
 */
public class HlsClient extends Thread
{
  /**
   * Upper bound in bytes for one in-memory part when segments are delivered as BinaryData. It is
   * 348 × 752, a whole multiple of both the 188-byte packet stepped by the Aes128Ctv loops and the
   * 16-byte AES block, so every full part holds whole packets and whole cipher blocks.
   */
  private static final int maxBinaryPacketSize = 261696;
  /**
   * Upper bound in bytes for one read-and-decrypt chunk when segments are written to files. It is
   * 1394 × 752, a multiple of both 188 and 16, so a full chunk can be passed to Cipher.update
   * without splitting an AES block or a 188-byte packet.
   */
  private static final int maxFilePacketSize = 1048288;
  /**
   * Encryption scheme applied to every keyed segment; it is one client-wide value, not stored per
   * key. The parser here only assigns Aes128 and Aes128Ctv, and both map to AES/CBC/NoPadding with
   * padding or clear bytes handled by hand.
   */
  public enum EncryptionMethod
  {
    None, Aes128, SampleAes, Aes128Ctv
  }
  /**
   * Selects how downloadSegmentFile delivers a segment. BinaryFile writes it to a local file,
   * BinaryData hands it to the queue as in-memory parts, and StringData decodes the whole body as
   * UTF-8 text. BinaryData switches itself to BinaryFile once the first segment has been measured.
   */
  public enum ContentType
  {
    BinaryFile, BinaryData, StringData
  }

  /**
   * Holds the AES key for one key URI. In encryptionKeys a null value means the key still has to
   * be fetched, or was discarded after a failed decryption, so the run loop tries to download it
   * again.
   */
  private class DecryptionContext
  {
    SecretKey secretKey = null;
  }

  // Fields
  private static final int SEGMENT_EXPIRATION_TIMEOUT_MS = 10000;
  /**
   * Number of segments kept ahead of the playing one at normal speed. It is also the factor that
   * scales the look-ahead and look-behind windows during trick play.
   */
  private static final int BUFFERING_QUEUE_SIZE = 3;
  /**
   * Size of the sliding window of per-segment download speeds. avgDownloadSpeed is only published
   * once this many samples exist.
   */
  private static final int downloadSpeedDetectionSegmentCount = 10;
  /**
   * Set to false by another thread to stop the loop in run(); the download loops also check it
   * between reads so a long transfer ends promptly.
   */
  public volatile boolean running = true;
  public volatile boolean error = false;
  public volatile boolean parsed = false;
  public volatile boolean isMasterIndex = false; // when downloading master playlist, all other fields are not filled in
  /**
   * Filled only from a master playlist: renditions are grouped by their GROUP-ID value, and
   * variantStreams keep playlist order, each stream's index being its position in the list.
   */
  public HashMap<String, ArrayList<HlsRendition>> renditions = null;
  public ArrayList<HlsVariantStream> variantStreams = null;

  /**
   * Identifies this client among the clients sharing one PlaybackQueue. Only instance 0 switches
   * between full and I-frame streams and downloads during trick play; the others pause VOD
   * downloading while the speed is not 1.
   */
  private int instanceNo = 0;
  private String uri;
  private String fileNamePrefix;
  private long currentBandwidth = 0;         // Bandwidth of currently used playlist
  private String originalHost = null;        // if redirect is used (for load balancing purposes), original host should be used to detect servers availability
  private long fullBandwidth = 0;            // Bandwidth of the main program
  private String iframeUri = null;           // I-frame only playlist available to user for fast rewind
  private long iframeBandwidth = 0;          // Average bandwidth of I-frame only stream
  public String currentUri;                  // keep in mind in case if download host redirects us to another one
  private PlaybackQueue playbackQueue = null;
  private PlayerController.OnStreamEventsListener onStreamEventsListener = null;
  /**
   * Known segments keyed by media sequence number. The map is sorted, so firstEntry is the oldest
   * and lastEntry the newest segment, and the expiry and cleanup code removes from the head.
   */
  private ConcurrentSkipListMap<Long, HlsSegment> segments = new ConcurrentSkipListMap<Long, HlsSegment>();
  private ConcurrentSkipListMap<Long, HlsSegment> position2Segment = new ConcurrentSkipListMap<Long, HlsSegment>(); // Map of VOD segment start positions to segments
  /**
   * Wall-clock time in milliseconds of the next index request. run() resets it to the current time
   * before a live download, and parseIndexFile advances it afterwards.
   */
  private long nextIndexRequestTime = 0;
  private long expectedSegmentDuration = 0;  // microseconds, maximal
  private int indexFileSegmentCount = 3;
  /**
   * Counts failed index parses in a row; the tenth makes parseIndexFile throw, and only a
   * successful media playlist parse resets it.
   */
  private int consecutiveIndexProcessingErrors = 0;
  /**
   * Becomes true once the NewTrack, NewFormat and Discontinuity header has been queued, so the
   * header is emitted only before the first media item.
   */
  private boolean playbackStarted = false;
  private PacketBuffer segmentReceiveBuffer = null;
  private PacketBuffer segmentDecryptBuffer = null;
  private ContentType contentType = ContentType.BinaryFile;
  private HashMap<String, DecryptionContext> encryptionKeys = new HashMap<String, DecryptionContext>();
  private String activeEncryptionKeyUri = null;
  private EncryptionMethod encryptionMethod = EncryptionMethod.None;
  private String userAgent = null;
  private PlaybackQueue.Type playbackType = PlaybackQueue.Type.Undetermined;
  private PlaybackQueue.State playbackState = PlaybackQueue.State.Playing;
  private float playbackSpeed = 1;
  private DownloadState downloadState = DownloadState.None;  // based on playbackQueue's download state
  private String cacheFolder = null;
  private long duration = 0;
  /**
   * Sequence number of the next VOD segment to handle. It is compared with segments.size() and
   * passed to segments.get, so VOD keys are treated as running from 0 upwards; it may step past
   * either end, which produces Bos or Eos.
   */
  private long processingSequenceNo = 0;
  private long lastExpiredSegmentsChecked = 0;
  private long downloadPosition = 0;         // current read position in stream's timeslots
  /**
   * Becomes true once a live segment has a real position; until then new live segments are left
   * without one and the run loop anchors the timeline on the first segment that has a position.
   */
  private boolean segmentPositionInitialized = false;
  /**
   * Exponential moving average of segment sizes with weight avgSegmentSizeAlpha, starting at 1
   * MiB. A first segment of 2,000,000 bytes gives 0.1 × 2,000,000 + 0.9 × 1,048,576 ≈ 1,143,718
   * bytes.
   */
  private double avgSegmentSizeAccumulator = 1024 * 1024;
  private double avgSegmentSizeAlpha = 0.1;
  /**
   * Signed step between VOD segments that are actually downloaded: 1 for normal play, larger for
   * fast trick play, negative for reverse. Segments in between are marked as skipped.
   */
  private int sequenceNoIncrement = 1;
  private int consecutiveDownloadErrors = 0;
  /**
   * Per-segment download speeds in bits per second, oldest first, capped at
   * downloadSpeedDetectionSegmentCount entries.
   */
  public ArrayList<Long> downloadSpeeds = new ArrayList<Long>(downloadSpeedDetectionSegmentCount);
  /**
   * Average of downloadSpeeds, published for other threads; it stays -1 until the speed window is
   * full.
   */
  public volatile long avgDownloadSpeed = -1;

  // Constructors
  public HlsClient(int _instanceNo, String _initialUri, String _originalUri, long fullStreamBandwidth, PlaybackQueue _playbackQueue, String _fileNamePrefix, ContentType _contentType)
  {
    instanceNo = _instanceNo;
    uri = _initialUri;
    currentUri = _initialUri;
    fullBandwidth = fullStreamBandwidth;
    currentBandwidth = fullBandwidth;
    playbackQueue = _playbackQueue;
    fileNamePrefix = _fileNamePrefix;
    contentType = _contentType;
    // The receive buffer is borrowed from the shared media pool and its actual size set to full
    // capacity so its backing array can be filled directly. If the pool returns null here, the
    // download methods try again before each use.
    segmentReceiveBuffer = GlobalContext.mediaAllocator.LockBuffer();
    if (segmentReceiveBuffer != null)
      segmentReceiveBuffer.ActualSize(segmentReceiveBuffer.Size());
    cacheFolder = GlobalContext.context.getCacheDir().toString();
    // When the given URI is on a different host than the original one, the original host is kept
    // so run() can fall back to it after repeated connection errors; a malformed URL simply
    // disables that fallback.
    try
    {
      URL uri = new URL(_initialUri);
      URL origUri = new URL(_originalUri);
      if (!uri.getHost().equals(origUri.getHost()))
      {
        originalHost = origUri.getHost();
        FileLog.Logd("HlsClient", "Instance %d: using original host %s", instanceNo, originalHost);
      }
    }
    catch (Exception ex)
    {
      originalHost = null;
    }
    try
    {
      PackageInfo pInfo = GlobalContext.context.getPackageManager().getPackageInfo(GlobalContext.context.getPackageName(), 0);
      // The User-Agent is the application name, or a fixed default when it is empty, plus the
      // package's version name and code; any failure while reading package info leaves only the
      // default text.
      userAgent = (GlobalContext.applicationName == null || GlobalContext.applicationName.length() == 0) ? "BrameTor Android Client" : GlobalContext.applicationName;
      userAgent += " v" + pInfo.versionName + " (" + pInfo.versionCode + ")";
    }
    catch (Exception ex)
    {
      userAgent = "BrameTor Android Client";
    }
    // Copies the PVR download state and unlocks the queue under the queue's lock, because the
    // player thread reads and writes these fields too.
    synchronized (playbackQueue)
    {
      downloadState = playbackQueue.downloadState;
      playbackQueue.queueLocked = false;
    }
    // Minimum priority keeps the downloader from competing with decoding and rendering threads.
    setPriority(Thread.MIN_PRIORITY);
    FileLog.Logd("HlsClient", "Instance %d: Created HLS client for %s", instanceNo, _initialUri);
  }

  // Methods
  @Override
  protected void finalize() throws Throwable
  {
    // close() is also called at the end of run(); it nulls the buffers after releasing them, so a
    // second call from finalization does not release them twice.
    close();
  }

  /**
   * Clears the playback queue and deletes the local index and segment files, then returns the
   * pooled buffers. VOD files are kept once a PVR download has finished, local File playlists are
   * never deleted, and every other type is removed. A client that only parsed a master playlist
   * has no queue content or files of its own, so it only releases the buffers.
   */
  public void close()
  {
    if (!isMasterIndex)
    {
      playbackQueue.clearQueue();
      boolean delete = false;
      switch (playbackType)
      {
      case Vod:
        synchronized (playbackQueue)
        {
          // Reads the download state under the queue lock, since the player side may change it
          // concurrently.
          delete = playbackQueue.downloadState != DownloadState.Finished;
        }
        break;
      case File:
        delete = false;
        break;
      default:
        delete = true;
        break;
      }
      // Deletion errors are swallowed file by file, so one undeletable segment does not stop the
      // rest from being removed.
      if (delete)
      {
        // index file
        try
        {
          if (playbackQueue.downloadFolder != null)
          {
            File file = new File(playbackQueue.downloadFolder + "/" + "index.m3u8");
            if (file.exists())
            {
              file.delete();
              FileLog.Logd("HlsClient", "Instance %d: Deleted index file %s on close", instanceNo, file.getAbsolutePath());
            }
          }
        }
        catch (Exception ex)
        { }
        // media segment files
        for (Entry<Long, HlsSegment> entry : segments.entrySet())
        {
          HlsSegment segment = entry.getValue();
          try
          {
            File file = new File(segment.localFilePath);
            if (file.exists())
            {
              file.delete();
              FileLog.Logd("HlsClient", "Instance %d: Deleted segment file %s on close", instanceNo, segment.localFilePath);
            }
          }
          catch (Exception ex)
          { }
        }
      }
    }
    // Returns the receive buffer to its pool; setting the field to null marks it as released for
    // later calls.
    if (segmentReceiveBuffer != null)
    {
      segmentReceiveBuffer.Release();
      segmentReceiveBuffer = null;
    }
    if (segmentDecryptBuffer != null)
    {
      segmentDecryptBuffer.Release();
      segmentDecryptBuffer = null;
    }
  }

  /**
   * Returns -1 until ten segment speeds have been measured, then the average in bits per second.
   */
  public long getDownloadSpeed()
  {
    return avgDownloadSpeed;
  }
  
  public void setOnStreamEventsListener(PlayerController.OnStreamEventsListener listener)
  {
    onStreamEventsListener = listener;
  }
  
  /**
   * A non-null I-frame URI makes downloadSegmentFile resolve every segment path against the
   * currently selected playlist, and allows instance 0 to switch streams when the speed changes.
   */
  public void setIframeStream(String uri, long bandwidth)
  {
    iframeUri = uri;
    iframeBandwidth = bandwidth;
  }

  /**
   * Main download loop: it handles host failover, refreshes the index, then branches on the
   * playback type. File and Vod use a sequence-driven window with seek and trick play, Live
   * watches for pause, and LivePause handles reverse play and seeking within recorded segments.
   * For live playlists it then downloads one missing segment per pass. The loop sleeps at most 100
   * ms and ends when running is cleared, the thread is interrupted, or a master playlist has been
   * parsed.
   */
  @Override
  public void run()
  {
    FileLog.Logd("HlsClient", "Instance %d: Downloader %s thread started", instanceNo, uri);
    // Thread.interrupted() clears the interrupt flag when it returns true, so an interrupt ends
    // this loop only if it is seen here or in the download loops.
    while (running && !Thread.interrupted())
    {
      // Cleared when a live download was attempted in this pass, so the next pass starts
      // immediately instead of sleeping.
      boolean sleep = true;
      long currentTime = System.currentTimeMillis();
      // Three connection failures in a row, for index, key or segment requests, count as the
      // current host being down. The fallback is only possible when the constructor recorded a
      // different original host.
      if (consecutiveDownloadErrors >= 3 && originalHost != null)
      {
        // track host is down, use redirector to find new active host
        FileLog.Logd("HlsClient", "Instance %d: current streamer is down, using redirector to find new online streamer", instanceNo);
        consecutiveDownloadErrors = 0;
        try
        {
          URL url = new URL(uri);
          String oldUri = uri;
          uri = uri.replace(url.getHost(), originalHost);
          FileLog.Logd("HlsClient", "Instance %d: change URI from %s to %s", instanceNo, oldUri, uri);
        }
        catch (Exception ex)
        { }
        // The I-frame URI and active key belonged to the old host and are dropped; the next index
        // parse registers the key again.
        currentUri = uri;
        activeEncryptionKeyUri = null;
        iframeUri = null;
        // A Discontinuity tells the player the stream restarts. All known segments and their files
        // are then dropped, because the next index from the new host repopulates the map.
        playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
        while (segments.size() > 0)
        {
          Entry<Long, HlsSegment> entry = segments.firstEntry();
          try
          {
            new File(entry.getValue().localFilePath).delete();
          }
          catch (Exception ex)
          { }
          segments.remove(entry.getKey());
        }
      }
      // download current playlist (index file)
      if (currentTime >= nextIndexRequestTime)
      {
        // A VOD or local playlist is complete after its first parse, so the index is only
        // re-requested while paused, with the result discarded, and the next check is one target
        // duration later (microseconds / 1000 gives milliseconds). Undetermined also takes the
        // else branch, so the very first index of every playlist, VOD included, is parsed there.
        if (playbackType == PlaybackQueue.Type.Vod || playbackType == PlaybackQueue.Type.File)
        {
          if (playbackState == PlaybackQueue.State.Paused)
            downloadIndexFile(); // periodic index file download while paused
          nextIndexRequestTime = currentTime + (expectedSegmentDuration / 1000);
        }
        else
        {
          // The next request time is anchored at the start of this pass; parseIndexFile then adds
          // the refresh interval, or sets now + 1000 ms after a parse error.
          nextIndexRequestTime = currentTime;
          String indexContents = downloadIndexFile();
          // An empty string means the download failed, returned a non-200 status, or was aborted,
          // so the parse is skipped and retried on the next pass.
          if (!indexContents.isEmpty())
          {
            try
            {
              parseIndexFile(indexContents);
              if (parsed)
              {
                // Leaving the loop goes straight to close(), which for a master playlist only
                // releases buffers; the caller then reads variantStreams and renditions.
                if (isMasterIndex)
                {
                  // master playlist has been parsed, terminate downloader
                  break;
                }
              }
            }
            catch (Exception ex)
            {
              // Parse exceptions, such as an unsupported playlist type, an unsupported key method
              // or ten errors in a row, are only logged and the loop keeps running.
              FileLog.Logd("HlsClient", "Instance %d: Index file parsing exception: %s", instanceNo, ex.toString());
            }
          }
        }
      }
      // download all keys advised in segments
      for (Entry<String, DecryptionContext> entry : encryptionKeys.entrySet())
        if (entry.getValue() == null)
          entry.setValue(downloadEncryptionKey(entry.getKey()));
      // Undetermined, Live and LivePause all count as live here, so the live download section
      // below also runs before the first successful parse.
      boolean livePlaylist = playbackType != PlaybackQueue.Type.File && playbackType != PlaybackQueue.Type.Vod;
      switch (playbackType)
      {
      case File:
      case Vod:
        {
          // determine last playing sequence number: head of the queue or last played segment
          long lastPlayingSequenceNo = -1;
          // The queue head may be a control marker rather than a media segment. If the queue
          // empties between the size check and peek, the resulting exception leaves -1, which
          // disables the window check below.
          try
          {
            if (playbackQueue.queue.size() > 0)
              lastPlayingSequenceNo = playbackQueue.queue.peek().sequenceNo;
            else
            {
              synchronized (playbackQueue)
              {
                lastPlayingSequenceNo = playbackQueue.lastPlayingSequenceNo;
              }
            }
          }
          catch (Exception ex)
          {
          }
          boolean playbackSpeedChanged = false;
          boolean playbackDirectionChanged = false;
          long newPosition = Long.MIN_VALUE;
          long streamPosition = 0;
          // Takes one consistent snapshot of the player's speed, seek request, position, state and
          // download state, and publishes this client's download position, all under the queue
          // lock.
          synchronized (playbackQueue)
          {
            if (playbackSpeed != playbackQueue.playbackSpeed)
            {
              playbackDirectionChanged = Math.signum(playbackSpeed) != Math.signum(playbackQueue.playbackSpeed);
              playbackSpeed = playbackQueue.playbackSpeed;
              playbackSpeedChanged = true;
            }
            if (playbackQueue.newPosition != Long.MIN_VALUE)
            {
              // A pending seek unlocks the queue so the segments for the new position can be
              // pushed, and the request is consumed by resetting it to Long.MIN_VALUE.
              playbackQueue.queueLocked = false;
              newPosition = playbackQueue.newPosition;
              playbackQueue.newPosition = Long.MIN_VALUE;
            }
            streamPosition = playbackQueue.position;
            playbackState = playbackQueue.playbackState;
            downloadState = playbackQueue.downloadState;
            playbackQueue.downloadPosition = downloadPosition;
          }
          // Only instance 0 adapts the stream to a speed change; other instances keep their stream
          // and increment.
          if (playbackSpeedChanged && instanceNo == 0)
          {
            // switch between full and I-frame stream depending on playback speed
            if (iframeUri != null && !(playbackSpeed < 0) && !(playbackSpeed > 1))
            {
              // switch to full stream
              currentUri = uri;
              // Speeds from 0 to 1 use the full stream. Finished I-frame segments are deleted and
              // reset below so they are downloaded again from the full-quality playlist.
              currentBandwidth = fullBandwidth;
              // delete I-frames segments
              for (Entry<Long, HlsSegment> entry : segments.entrySet())
              {
                HlsSegment segment = entry.getValue();
                if (segment.isDownloadFinished && segment.iframesOnly)
                {
                  try
                  {
                    File file = new File(segment.localFilePath);
                    if (file.exists())
                    {
                      file.delete();
                      FileLog.Logd("HlsClient", "Instance %d: Deleted I-frames only segment %s from disk", instanceNo, segment.localFilePath);
                    }
                  }
                  catch (Exception ex)
                  { }
                  // Resetting every progress field makes the segment look never downloaded, so the
                  // VOD window logic fetches it again.
                  segment.isDownloadFinished = false;
                  segment.isPushed = false;
                  segment.isPlaybackFinished = false;
                  segment.downloadRetries = 0;
                  segment.downloadedSize = 0;
                  segment.expired = 0;
                  segment.iframesOnly = false;
                }
              }
              FileLog.Logd("HlsClient", "Instance %d: Switching back to full stream %s", instanceNo, currentUri);
            }
            else if (iframeUri != null)
            {
              // switch to I-frames stream
              currentUri = iframeUri;
              // Speeds above 1 or below 0 use the I-frame playlist with its own bandwidth, which
              // feeds the increment formula below.
              currentBandwidth = iframeBandwidth;
              sequenceNoIncrement = 1;
              FileLog.Logd("HlsClient", "Instance %d: Switching to I-frame stream %s", instanceNo, currentUri);
            }
            // The step is ceil(|currentBandwidth × speed| / fullBandwidth) with the sign of the
            // speed. Full stream at 5,000,000 b/s and speed 4 gives 20,000,000 / 5,000,000 = 4, so
            // three of every four segments are skipped. An I-frame stream of 500,000 b/s at speed
            // 8 gives ceil(0.8) = 1, so every I-frame segment is fetched. Speed -2 on the full
            // stream gives -2.
            if (fullBandwidth > 0)
              sequenceNoIncrement = (int)((Math.abs((long)(currentBandwidth * playbackSpeed)) + fullBandwidth - 1) / fullBandwidth) * (int)Math.signum(playbackSpeed);
            else
              sequenceNoIncrement = (int)Math.signum(playbackSpeed);
            FileLog.Logd("HlsClient", "Instance %d: sequence no increment %d", instanceNo, sequenceNoIncrement);
            // After a direction change once playback has begun, processing restarts from the last
            // played segment and the queue is flushed, because segments queued for the old
            // direction would play in the wrong order.
            if (playbackStarted && playbackDirectionChanged)
            {
              synchronized (playbackQueue)
              {
                if (playbackQueue.lastPlayingSequenceNo >= 0)
                  processingSequenceNo = playbackQueue.lastPlayingSequenceNo;
              }
              playbackQueue.clearQueue();
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
            }
            // make all segment downloadable
            for (Entry<Long, HlsSegment> entry : segments.entrySet())
            {
              HlsSegment segment = entry.getValue();
              segment.isPlaybackFinished = false;
              // Segments that were skipped (finished with zero bytes) under the previous speed
              // become downloadable again, since the new step may land on them.
              if (segment.isDownloadFinished && segment.downloadedSize == 0)
              {
                segment.isDownloadFinished = false;
                segment.isPushed = false;
                segment.downloadRetries = 0;
                segment.downloadedSize = 0;
                segment.expired = 0;
                segment.iframesOnly = false;
              }
            }
          }
          // number of segments to process before and after the last playing one
          int processingSegmentsBefore = 0;
          // Default window at normal speed: up to three segments after the playing one and none
          // before it.
          int processingSegmentsAfter = 3;
          boolean isAnyDownloadInThisIteration = false;
          if (playbackQueue.playbackSpeed != 1)
          {
            // Fast forward widens the look-ahead to ceil(speed × 3), for example 6 at speed 2.
            // Reverse widens the look-behind to ceil(|speed| × 3), for example 5 at speed -1.5,
            // with 3 ahead. Speeds between 0 and 1 keep the default window.
            if (playbackQueue.playbackSpeed > 1)
            {
              // fast forward: need to put more future segments
              processingSegmentsAfter = (int)Math.ceil(playbackQueue.playbackSpeed * BUFFERING_QUEUE_SIZE);
              processingSegmentsBefore = 0;
            }
            else if (playbackQueue.playbackSpeed < 0)
            {
              // backward: need to put more past segments
              processingSegmentsBefore = (int)Math.ceil(Math.abs(playbackQueue.playbackSpeed) * BUFFERING_QUEUE_SIZE);
              processingSegmentsAfter = BUFFERING_QUEUE_SIZE;
            }
            // While the speed is not 1, only instance 0 downloads VOD segments; other instances
            // stay idle until normal speed resumes.
            isAnyDownloadInThisIteration = (instanceNo == 0);
          }
          else
          {
            processingSegmentsAfter = BUFFERING_QUEUE_SIZE;
            processingSegmentsBefore = 0;
            isAnyDownloadInThisIteration = true;
          }
          if (newPosition != Long.MIN_VALUE)
          {
            // seek to new position
            Entry<Long, HlsSegment> entry = position2Segment.floorEntry(newPosition);
            // floorEntry finds the segment starting at or before the target. With segments
            // starting at 0, 6,000,000 and 12,000,000 µs, a seek to 7,500,000 selects the second
            // segment and queues a NewPosition marker with an offset of 1,500,000 µs. A target
            // exactly on a segment start needs no marker.
            if (newPosition < duration && entry != null)
            {
              if (entry.getKey() != newPosition)
              {
                HlsSegment seekSegment = new HlsSegment(HlsSegment.Type.NewPosition);
                seekSegment.position = newPosition - entry.getKey();
                playbackQueue.queue.add(seekSegment);
              }
              // Processing jumps to the segment of the new position; the next pass downloads and
              // pushes it.
              processingSequenceNo = entry.getValue().sequenceNo;
              FileLog.Logd("HlsClient", "Instance %d: Seeking to %d, segment %d, intra segment offset %d", instanceNo, newPosition, processingSequenceNo, newPosition - entry.getKey());
              // -1 disables the window check below so the sought segment is processed even far
              // from the last played one.
              lastPlayingSequenceNo = -1; // seek disregard processingSegmentsBefore and processingSegmentsAfter
            }
            else
            {
              // A target at or past the stream duration, or before the first segment, ends
              // playback with Eos instead of seeking.
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Eos));
              FileLog.Logd("HlsClient", "Instance %d: Seeking to %d, EOS", instanceNo, newPosition);
            }
          }
          boolean segmentDownloadAttempted = false;
          // Processes the current segment only when its number is valid and within [lastPlaying -
          // before, lastPlaying + after]. With last played 10, before 0 and after 3, numbers 10 to
          // 13 qualify, which keeps the downloader from running far ahead of playback.
          if (isAnyDownloadInThisIteration && processingSequenceNo >= 0 && processingSequenceNo < segments.size()
              &&
                (
                  lastPlayingSequenceNo < 0 ||
                    !(processingSequenceNo < lastPlayingSequenceNo - processingSegmentsBefore || 
                      processingSequenceNo > processingSegmentsAfter + lastPlayingSequenceNo)
                ))
          {
            HlsSegment segment = segments.get(processingSequenceNo);
            boolean success = true;
            if (!segment.isDownloadFinished)
            {
              segmentDownloadAttempted = true;
              // A failed download leaves processingSequenceNo unchanged, so the same segment is
              // tried again on the next pass.
              success = downloadSegmentFile(segment);
              if (!success)
              {
                ++segment.downloadRetries;
                // Two failures mark the segment as finished with zero bytes and move one step in
                // the play direction. A 404 sets retries to 3 inside downloadSegmentFile, so it
                // skips on the first failure.
                if (segment.downloadRetries >= 2)
                {
                  // too many download fails, skipping segment
                  FileLog.Logd("HlsClient", "Instance %d: Too many download fails, skip segment %d", instanceNo, segment.sequenceNo);
                  segment.isDownloadFinished = true;
                  segment.downloadedSize = 0;
                  segment.isPushed = true;
                  processingSequenceNo += sequenceNoIncrement / Math.abs(sequenceNoIncrement);
                }
              }
            }
            if (success)
            {
              // The first successful segment is preceded by NewTrack, NewFormat and Discontinuity
              // markers. trackChangeInProgress is set under the lock so the player side can see a
              // track change is starting.
              if (!playbackStarted)
              {
                playbackStarted = true;
                synchronized (playbackQueue)
                {
                  playbackQueue.trackChangeInProgress = true;
                }
                playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.NewTrack));
                HlsSegment format = new HlsSegment(HlsSegment.Type.NewFormat);
                playbackQueue.queue.add(format);
                playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
              }
              // Zero-byte segments are skipped ones and are never queued; a locked queue drops the
              // push, but the segment is still marked as pushed.
              if (segment.downloadedSize > 0)
              {
                // push downloaded segment to the queue
                synchronized (playbackQueue)
                {
                  if (!playbackQueue.queueLocked)
                    playbackQueue.queue.add(segment);
                }
                segment.isPushed = true;
                segment.isPlaybackFinished = false;
                segment.expired = 0;
                FileLog.Logd("HlsClient", "Instance %d: Added playback item %s", instanceNo, segment.localFilePath);
              }
              // skip segments in between when fast forwarding or rewinding
              int sequenceNoIncrementAbs = Math.abs(sequenceNoIncrement);
              // The unit step is ±1. The loop runs |increment| - 1 times and marks each
              // passed-over segment as skipped. From 10 with increment 3 it marks 11 and 12, and
              // the line after the loop moves on to 13; with -3 it marks 9 and 8, then moves to 7.
              int increment = sequenceNoIncrement / sequenceNoIncrementAbs;
              for (int i = 0; i != sequenceNoIncrement - increment; i += increment)
              {
                processingSequenceNo += increment;
                if (processingSequenceNo >= 0 && processingSequenceNo < segments.size())
                {
                  HlsSegment dummy = segments.get(processingSequenceNo);
                  dummy.isDownloadFinished = true;
                  dummy.downloadedSize = 0;
                  dummy.isPushed = true;
                  FileLog.Logd("HlsClient", "Instance %d: Segment %d skipped from downloading", instanceNo, dummy.sequenceNo);
                }
                else
                  break;
              }
              // The final unit step only happens while still in range, so processingSequenceNo
              // goes at most one past either end.
              if (processingSequenceNo >= 0 && processingSequenceNo < segments.size())
                processingSequenceNo += increment;
            }
            // Stepping before the first segment queues Bos and past the last queues Eos; the outer
            // condition then fails until a seek or direction change brings the number back into
            // range.
            if (processingSequenceNo < 0)
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Bos));
            else if (processingSequenceNo >= segments.size())
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Eos));
          }
          // PVR downloading only uses passes in which no playback download was attempted, so
          // playback always has priority.
          if (!segmentDownloadAttempted)
          {
            if (downloadState == DownloadState.Downloading)
            {
              // PVR download: find the first segment not yet downloaded
              boolean done = true;
              // Finds the first segment not yet downloaded. The loop breaks after it whether or
              // not it was inside the allowed range, so segments are recorded strictly in order
              // and a segment too far ahead waits for a later pass.
              for (Entry<Long, HlsSegment> entry : segments.entrySet())
              {
                if (entry.getValue().isDownloadFinished)
                  continue;
                done = false;
                downloadPosition = entry.getValue().position;
                // The allowed limit is one target duration beyond the time returned for this
                // instance, which keeps this instance's recording from running ahead of the
                // others.
                long endTime = playbackQueue.timestampSynchronizer.getDownloadStreamTime(instanceNo, downloadPosition) + expectedSegmentDuration; // not more than one segment beyond current write position
                if (entry.getValue().position < endTime)
                {
                  if (!downloadSegmentFile(entry.getValue()))
                  {
                    ++entry.getValue().downloadRetries;
                    // As with playback downloads, two failures mark the segment as finished with
                    // zero bytes so the recording can continue past it.
                    if (entry.getValue().downloadRetries >= 2)
                    {
                      FileLog.Logd("HlsClient", "Instance %d: Too many download fails, skip segment %d, PVR download failed", instanceNo, entry.getValue().sequenceNo);
                      entry.getValue().isDownloadFinished = true;
                      entry.getValue().downloadedSize = 0;
                      entry.getValue().isPushed = true;
                    }
                  }
                }
                break;
              }
              // No unfinished segment is left, so the recording is complete. The position is moved
              // to the full duration and the Finished state is published; close() then keeps the
              // files.
              if (done)
              {
                FileLog.Logd("HlsClient", "Instance %d: PVR download finished", instanceNo);
                downloadPosition = duration;
                downloadState = DownloadState.Finished;
                synchronized (playbackQueue)
                {
                  playbackQueue.downloadState = DownloadState.Finished;
                }
                // update timestamp synchronizer with finish position
                if (playbackQueue.timestampSynchronizer != null)
                  playbackQueue.timestampSynchronizer.getDownloadStreamTime(instanceNo, Long.MAX_VALUE);
              }
            }
          }
          // True for every state other than None and Error, so segment expiry is suspended while a
          // PVR download is in progress or finished.
          boolean isDownloading = downloadState == DownloadState.Downloading || !(downloadState == DownloadState.None || downloadState == DownloadState.Error);
          // check which segments are expired and remove them
          if (playbackType != PlaybackQueue.Type.File && !isDownloading && playbackState == PlaybackQueue.State.Playing && currentTime - lastExpiredSegmentsChecked >= expectedSegmentDuration / 1000)
          {
            // Runs at most once per target duration while playing. It never runs for local files,
            // whose segments are the source files themselves.
            for (Entry<Long, HlsSegment> entry : segments.entrySet())
            {
              // Segments within twice the playback window are kept and their expiry cleared. With
              // last played 10, before 0 and after 3, numbers 10 to 16 are kept and earlier ones
              // may expire.
              if (entry.getKey() >= lastPlayingSequenceNo - processingSegmentsBefore * 2 &&
                  entry.getKey() <= processingSegmentsAfter * 2 + lastPlayingSequenceNo)
              {
                entry.getValue().expired = 0;
                continue;
              }
              if (!entry.getValue().isDownloadFinished)
                continue;
              // The first pass outside the window only stamps the time. The file is deleted once
              // it has been played, or 10 seconds after the stamp if it has not.
              if (entry.getValue().expired == 0)
                entry.getValue().expired = currentTime;
              if (entry.getValue().expired > 0)
              {
                if (entry.getValue().isPlaybackFinished || currentTime - entry.getValue().expired >= SEGMENT_EXPIRATION_TIMEOUT_MS)
                {
                  try
                  {
                    File file = new File(entry.getValue().localFilePath);
                    if (file.exists())
                    {
                      file.delete();
                      FileLog.Logd("HlsClient", "Instance %d: Deleted expired segment %s from disk (played %d)", instanceNo, entry.getValue().localFilePath, entry.getValue().isPlaybackFinished ? 1 : 0);
                    }
                  }
                  catch (Exception ex)
                  { }
                  // The segment stays in the map but is reset to not downloaded, so it can be
                  // fetched again if playback returns to it.
                  entry.getValue().isDownloadFinished = false;
                  entry.getValue().isPushed = false;
                  entry.getValue().isPlaybackFinished = false;
                  entry.getValue().downloadRetries = 0;
                  entry.getValue().downloadedSize = 0;
                  entry.getValue().expired = 0;
                  entry.getValue().iframesOnly = false;
                }
              }
            }
            lastExpiredSegmentsChecked = currentTime;
          }
        }
        break;
      case Live:
        // A pause in live mode turns into LivePause for both this client and the queue. New
        // segments then go to the PVR folder, so the paused part of the stream stays available.
        synchronized (playbackQueue)
        {
          playbackState = playbackQueue.playbackState;
          if (playbackState == PlaybackQueue.State.Paused)
          {
            playbackQueue.playbackType = PlaybackQueue.Type.LivePause;
            playbackType = PlaybackQueue.Type.LivePause;
            cacheFolder = playbackQueue.pvrFolder;
          }
        }
        if (playbackType == PlaybackQueue.Type.LivePause)
        {
          FileLog.Logd("HlsClient", "Instance %d: Switching to live pause", instanceNo);
          // remove all old segments that were not played long time ago
          while (segments.size() > 0)
          {
            // Only the oldest, already downloaded segments that were played, or were stamped
            // expired more than 10 seconds ago, are removed. The scan stops at the first segment
            // that does not qualify, so the kept recording stays contiguous.
            Entry<Long, HlsSegment> entry = segments.firstEntry();
            if (entry.getValue().isDownloadFinished && entry.getValue().expired > 0 && 
                (entry.getValue().isPlaybackFinished || currentTime - entry.getValue().expired > SEGMENT_EXPIRATION_TIMEOUT_MS))
            {
              FileLog.Logd("HlsClient", "Instance %d: Removed expired segment %d (played %d) from segments (live pause), path %s", instanceNo, entry.getKey(), entry.getValue().isPlaybackFinished ? 1 : 0, entry.getValue().localFilePath);
              try
              {
                new File(entry.getValue().localFilePath).delete();
              }
              catch (Exception ex)
              { }
              segments.remove(entry.getKey());
            }
            else
              break;
          }
        }
        break;
      case LivePause:
        {
          // LivePause reads the same player fields as VOD plus the stream end, and leaves this
          // mode when the queue's type is changed back by the player side.
          long streamPosition = 0;
          long streamEndPosition = 0;
          boolean playbackSpeedChanged = false;
          boolean playbackDirectionChanged = false;
          long newPosition = Long.MIN_VALUE;
          synchronized (playbackQueue)
          {
            streamPosition = playbackQueue.position;
            streamEndPosition = playbackQueue.end;
            playbackState = playbackQueue.playbackState;
            if (playbackSpeed != playbackQueue.playbackSpeed)
            {
              playbackDirectionChanged = Math.signum(playbackSpeed) != Math.signum(playbackQueue.playbackSpeed);
              playbackSpeed = playbackQueue.playbackSpeed;
              playbackSpeedChanged = true;
            }
            if (playbackQueue.newPosition != Long.MIN_VALUE)
            {
              playbackQueue.queueLocked = false;
              newPosition = playbackQueue.newPosition;
              playbackQueue.newPosition = Long.MIN_VALUE;
            }
            if (playbackQueue.playbackType != playbackType)
            {
              FileLog.Logd("HlsClient", "Instance %d: Switching to live", instanceNo);
              playbackType = playbackQueue.playbackType;
              // Back in live mode, new segment files go to the cache folder again.
              cacheFolder = GlobalContext.context.getCacheDir().toString();
            }
          }
          // On switching to reverse play, instance 0 replaces the queue with a Discontinuity, the
          // recorded segments from the last played one back to the oldest, then Bos. With last
          // played 25 and oldest 20 it queues 25, 24, …, 20; gaps in the numbering are skipped.
          // Without a known last played number it starts from 0.
          if (playbackSpeedChanged && instanceNo == 0 && playbackDirectionChanged && playbackSpeed < 0)
          {
            synchronized (playbackQueue)
            {
              if (!playbackQueue.queueLocked)
              {
                playbackQueue.clearQueue();
                playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
                long lastPlayingSequenceNo = 0;
                if (playbackQueue.lastPlayingSequenceNo >= 0)
                  lastPlayingSequenceNo = playbackQueue.lastPlayingSequenceNo;
                // firstKey is read on every pass, so segments trimmed concurrently by the parser
                // end the walk early.
                while (lastPlayingSequenceNo >= segments.firstKey())
                {
                  HlsSegment segment = segments.get(lastPlayingSequenceNo);
                  if (segment != null)
                  {
                    playbackQueue.queue.add(segment);
                    segment.isPushed = true;
                    segment.isPlaybackFinished = false;
                  }
                  lastPlayingSequenceNo--;
                }
                playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Bos));
              }
            }
          }
          // A LivePause seek position is a negative offset from the live end. The walk goes from
          // newest to oldest, subtracting durations until the running start time is at or before
          // the target. With 6,000,000 µs segments and a target of -10,000,000, it stops after two
          // segments at -12,000,000. It queues a NewPosition offset of 2,000,000 followed by both
          // segments, oldest first.
          if (newPosition != Long.MIN_VALUE)
          {
            ArrayList<HlsSegment> reinitSegment = new ArrayList<HlsSegment>();
            // rewind to new position
            Entry<Long, HlsSegment> startPosition = null;
            long startTime = 0;
            for (Entry<Long, HlsSegment> entry : segments.descendingMap().entrySet())
            {
              // Every segment visited is marked pushed and not yet played, since it is queued
              // again below.
              entry.getValue().isPushed = true;
              entry.getValue().isPlaybackFinished = false;
              reinitSegment.add(0, entry.getValue());
              startTime -= entry.getValue().duration;
              startPosition = entry;
              if (startTime <= newPosition)
                break;
            }
            // Falls back to the oldest entry when the walk did not visit any segment.
            if (startPosition == null)
              startPosition = segments.firstEntry();
            // A target that falls exactly on a segment start needs no intra-segment offset marker.
            if (startTime != newPosition)
            {
              HlsSegment seekSegment = new HlsSegment(HlsSegment.Type.NewPosition);
              seekSegment.position = newPosition - startTime;
              playbackQueue.queue.add(seekSegment);
            }
            if (reinitSegment.size() > 0)
              playbackQueue.queue.addAll(reinitSegment);
            FileLog.Logd("HlsClient", "Instance %d: Seeking to %d, segment %d, intra segment offset %d", instanceNo, newPosition, startPosition.getKey(), newPosition - startTime);
          }
        }
        break;
      default:
        break;
      }
      if (livePlaylist)
      {
        // assign positions to live segments without one and update queue end and duration
        if (segments.size() > 0 && segments.lastEntry().getValue().position == Long.MIN_VALUE)
        {
          // Runs only when the newest live segment still has no position. The first positioned
          // segment anchors the timeline, and every later segment that is not positionLocked gets
          // the previous position plus previous duration.
          long endPosition = 0;
          long startPosition = Long.MIN_VALUE;
          HlsSegment previousSegment = null;
          for (Entry<Long, HlsSegment> entry : segments.entrySet())
          {
            HlsSegment segment = entry.getValue();
            if (!segmentPositionInitialized)
            {
              if (segment.position != Long.MIN_VALUE)
              {
                startPosition = entry.getValue().position;
                segmentPositionInitialized = true;
              }
            }
            else
            {
              if (startPosition == Long.MIN_VALUE && segment.position != Long.MIN_VALUE)
                startPosition = segment.position;
              // A set position is overwritten only when it differs by 100,000 µs or more from the
              // previous end. With a previous segment at 12,000,000 lasting 6,000,000, a value of
              // 18,050,000 is kept and 18,200,000 is replaced by 18,000,000.
              if (!segment.positionLocked && previousSegment != null && previousSegment.position != Long.MIN_VALUE)
              {
                boolean positionNotSet = segment.position == Long.MIN_VALUE;
                if (positionNotSet || Math.abs(segment.position - previousSegment.position - previousSegment.duration) >= 100000) // scaled time adjust
                {
                  segment.position = previousSegment.position + previousSegment.duration;
                  FileLog.Logd("HlsClient", "Instance %d: Segment %d position set to %d (main loop) reason: %s", instanceNo, segment.sequenceNo, segment.position, positionNotSet ? "not set" : "adjust");
                }
              }
            }
            if (segment.position != Long.MIN_VALUE)
              endPosition = segment.position + segment.duration;
            previousSegment = segment;
          }
          // The live duration is stored as start minus end, a negative span that matches the
          // negative seek offsets used in LivePause. Start 6,000,000 and end 24,000,000 give
          // -18,000,000; a start of 0 or less skips the update.
          if (startPosition > 0 && endPosition > 0)
          {
            synchronized (playbackQueue)
            {
              playbackQueue.duration = startPosition - endPosition;
              playbackQueue.end = endPosition;
              if (instanceNo == 0)
                FileLog.Logd("HlsClient", "Instance %d: Queue end %d, duration %d", instanceNo, endPosition, duration);
            }
          }
        }
        // download the first segment not yet downloaded and push it into the playback queue
        int downloadedSegmentCount = 0;
        // Scans in sequence order and downloads only the first missing segment, at most one per
        // pass. It counts finished segments so the end of the scan can tell whether everything
        // known has been fetched.
        boolean cachedSegmentDownloadFinished = false;
        for (Entry<Long, HlsSegment> entry : segments.entrySet())
        {
          HlsSegment segment = entry.getValue();
          if (segment.isDownloadFinished)
          {
            ++downloadedSegmentCount;
            cachedSegmentDownloadFinished = true;
            continue;
          }
          // After any download attempt the loop breaks and sleep is cleared, so the next missing
          // segment is tried on the very next pass.
          boolean success = downloadSegmentFile(segment);
          if (success)
          {
            ++downloadedSegmentCount;
            // Before playback starts, a downloaded segment is only noted; the early-start block
            // below queues the first one together with the track header.
            if (playbackStarted)
            {
              // Live segments are pushed only while playing forward; in reverse the LivePause
              // branch queues segments itself.
              if (playbackSpeed > 0)
              {
                if (!segment.isPushed)
                {
                  // push downloaded segment to the queue
                  synchronized (playbackQueue)
                  {
                    if (!playbackQueue.queueLocked)
                      playbackQueue.queue.add(segment);
                  }
                  segment.isPushed = true;
                  FileLog.Logd("HlsClient", "Instance %d: Added playback item %s", instanceNo, segment.localFilePath);
                }
              }
            }
            else
              cachedSegmentDownloadFinished = true;
          }
          else
          {
            ++segment.downloadRetries;
            // Two failed attempts, or a single 404, mark the segment as finished with zero bytes
            // so live download moves past it.
            if (segment.downloadRetries >= 2)
            {
              // too many download fails, skipping segment
              FileLog.Logd("HlsClient", "Instance %d: Too many download fails, skip segment %d", instanceNo, entry.getKey());
              segment.isDownloadFinished = true;
              segment.downloadedSize = 0;
              segment.isPushed = true;
            }
          }
          sleep = false;
          break;
        }
        // insert first cached segment to active queue for early start
        currentTime = System.currentTimeMillis();
        // Early start queues the header and a finished, unexpired, unpushed segment. The scan
        // stops at the first segment not yet downloaded, so only the unbroken run of downloaded
        // segments at the head is considered.
        if (!playbackStarted && cachedSegmentDownloadFinished)
        {
          for (Entry<Long, HlsSegment> entry : segments.entrySet())
          {
            if (!entry.getValue().isDownloadFinished)
              break;
            if (entry.getValue().expired == 0 && !entry.getValue().isPushed)
            {
              playbackStarted = true;
              synchronized (playbackQueue)
              {
                playbackQueue.trackChangeInProgress = true;
              }
              // The queue is flushed before the header so nothing queued earlier plays ahead of
              // the new track.
              playbackQueue.clearQueue();
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.NewTrack));
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.NewFormat));
              playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
              synchronized (playbackQueue)
              {
                if (!playbackQueue.queueLocked)
                  playbackQueue.queue.add(entry.getValue());
              }
              entry.getValue().isPushed = true;
              FileLog.Logd("HlsClient", "Instance %d: Added first playback item %s", instanceNo, entry.getValue().localFilePath);
            }
          }
        }
        // Publishes once that every known segment is downloaded; parseIndexFile clears the flag
        // when a new segment is added.
        if (downloadedSegmentCount == segments.size())
        {
          synchronized (playbackQueue)
          {
            if (!playbackQueue.downloadingQueueEmpty)
            {
              playbackQueue.downloadingQueueEmpty = true;
              FileLog.Logd("HlsClient", "Instance %d: Downloader %s: download queue is empty", instanceNo, uri);
            }
          }
        }
      }
      // sleep before processing again
      if (sleep)
      {
        // Sleeps until the next index request, but at most 100 ms, so changes in speed, seek and
        // pause requests are picked up quickly; 450 ms to go gives a 100 ms sleep.
        long msToSleep = nextIndexRequestTime - currentTime;
        if (msToSleep > 0)
        {
          if (msToSleep > 100)
            msToSleep = 100;
          try
          {
            sleep(msToSleep);
          }
          catch (InterruptedException ex)
          { }
        }
      }
    }
    // Cleanup runs on this thread when the loop ends, whether by stop request, interrupt or master
    // playlist.
    close();
    FileLog.Logd("HlsClient", "Instance %d: Downloader %s thread finished", instanceNo, uri);
  }

  /**
   * Returns the whole index as a string, or "" on any failure, non-200 status or stop request. It
   * reads from HTTP, or from a local file when the URI starts with '/'. Redirects update uri or
   * iframeUri, and the connection error counter drives host failover in run().
   */
  private String downloadIndexFile()
  {
    String result = "";
    // The receive buffer is reused for index bodies; if the pool had no buffer earlier, another
    // one is requested here.
    if (segmentReceiveBuffer == null)
    {
      segmentReceiveBuffer = GlobalContext.mediaAllocator.LockBuffer();
      if (segmentReceiveBuffer != null)
        segmentReceiveBuffer.ActualSize(segmentReceiveBuffer.Size());
    }
    if (currentUri.charAt(0) != '/')
    {
      HttpURLConnection urlConnection = null;
      InputStream in = null;
      try
      {
        URL url = new URL(currentUri);
        urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(10000);
        urlConnection.connect();
        in = urlConnection.getInputStream();
        // HttpURLConnection's getInputStream throws for error statuses of 400 and above, so those
        // responses are counted as connection errors by the catch below. Reaching this point
        // resets the counter.
        int response = urlConnection.getResponseCode();
        consecutiveDownloadErrors = 0;
        if (response != 200)
          return result;
        // A non-empty command header from the server is queued for the application to handle.
        String headerField = urlConnection.getHeaderField("X-BrameTor-Command");
        if (headerField != null && headerField.length() > 0)
          GlobalContext.serverCommands.add(headerField);
        int size = urlConnection.getContentLength();
        // check redirection
        String receivedUri = urlConnection.getURL().toString();
        // After redirects the connection reports the final URL. Later requests go straight there,
        // stored as the main or the I-frame URI depending on which one was being fetched.
        if (!receivedUri.equals(currentUri))
        {
          FileLog.Logd("HlsClient", "Instance %d: Download redirected from %s to %s", instanceNo, currentUri, receivedUri);
          if (currentUri.equals(uri))
            uri = receivedUri;
          else
            iframeUri = receivedUri;
          currentUri = receivedUri;
        }
        // read the whole playlist into the receive buffer
        int capacity = segmentReceiveBuffer.Buffer().array().length;
        // A body longer than the receive buffer is rejected; an unknown length (-1) reads until
        // end of stream or until the buffer is full.
        if (size > capacity)
          throw new IOException("Index file size " + size + " exceeds buffer size " + capacity);
        int limit = size >= 0 ? size : capacity;
        int downloadedSize = 0;
        while (downloadedSize < limit && running && !Thread.interrupted())
        {
          int read = in.read(segmentReceiveBuffer.Buffer().array(), downloadedSize, limit - downloadedSize);
          if (read == -1)
            break;
          downloadedSize += read;
        }
        // A stop request during the read returns "" so a partial playlist is never parsed.
        if (!running || Thread.interrupted())
          return result;
        // Only the bytes actually read are decoded, so a body shorter than its declared length
        // still yields the text received.
        result = new String(segmentReceiveBuffer.Buffer().array(), 0, downloadedSize, "UTF-8");
      }
      catch (Exception ex)
      {
        ++consecutiveDownloadErrors;
        FileLog.Logd("HlsClient", "Instance %d: downloadIndexFile Exception: %s, consecutive errors %d", instanceNo, ex.toString(), consecutiveDownloadErrors);
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ex)
          { }
        }
        if (urlConnection != null)
          urlConnection.disconnect();
      }
    }
    else
    {
      // local file
      File file = new File(currentUri);
      // Local playlists are read line by line and rejoined with '\n', which turns CRLF line ends
      // into LF.
      BufferedReader br;
      StringBuilder text = new StringBuilder();
      try
      {
        br = new BufferedReader(new FileReader(file));
        String line;
        while ((line = br.readLine()) != null)
        {
          text.append(line);
          text.append('\n');
        }
        br.close();
        result = text.toString();
      }
      catch (Exception ex)
      {
        FileLog.Logd("HlsClient", "Instance %d: Read index file exception: %s", instanceNo, ex.toString());
      }
    }
    return result;
  }

  /**
   * Downloads one segment and returns true when it is complete. Depending on contentType it writes
   * a file, queues in-memory parts, or stores text, decrypting with the segment's key where one is
   * set. A successful transfer updates the size average and speed statistics; a failure
   * invalidates the segment's key and counts a connection error. For local File playlists it only
   * records the existing file's size.
   */
  private boolean downloadSegmentFile(HlsSegment segment)
  {
    boolean result = false;
    if (segmentReceiveBuffer == null)
    {
      segmentReceiveBuffer = GlobalContext.mediaAllocator.LockBuffer();
      if (segmentReceiveBuffer != null)
        segmentReceiveBuffer.ActualSize(segmentReceiveBuffer.Size());
    }
    if (playbackType != PlaybackQueue.Type.File)
    {
      HttpURLConnection urlConnection = null;
      InputStream in = null;
      OutputStream out = null;
      long startTime = System.currentTimeMillis();
      try
      {
        // With an I-frame playlist present, every segment is fetched relative to the currently
        // selected playlist using only its last path component, so the same file name comes from
        // the full or the I-frame stream as selected. iframesOnly records which one was used.
        if (iframeUri != null)
        {
          // resolve segment uri relative to current uri (full or I-frames only)
          String path = segment.path;
          int start = path.lastIndexOf('/');
          if (start >= 0)
            path = path.substring(start + 1);
          segment.uri = com.brametor.common.Uri.resolve(currentUri, path);
          segment.iframesOnly = currentUri.equals(iframeUri);
          FileLog.Logd("HlsClient", "Instance %d: Resolved segment path %s -> %s", instanceNo, segment.path, segment.uri);
        }
        URL url = new URL(segment.uri);
        urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(10000);
        urlConnection.connect();
        in = urlConnection.getInputStream();
        int response = urlConnection.getResponseCode();
        consecutiveDownloadErrors = 0;
        // Only a 200 response is processed; other statuses that reach here go to the failure
        // branch below.
        if (response == 200)
        {
          String headerField = urlConnection.getHeaderField("X-BrameTor-Command");
          if (headerField != null && headerField.length() > 0)
            GlobalContext.serverCommands.add(headerField);
          int size = urlConnection.getContentLength();
          // During a PVR download the free space in the download folder must exceed three times
          // the segment length, or the download switches to Error. With an unknown length (-1) the
          // limit is negative, so the check never fires.
          if (downloadState == DownloadState.Downloading && playbackQueue.downloadFolder != null)
          {
            // check free space in download location
            StatFs stat = new StatFs(playbackQueue.downloadFolder);
            long availableBytes;
            // Block counts and sizes have long getters only from API 18; older releases multiply
            // the int values as longs.
            if (Build.VERSION.SDK_INT < 18)
              availableBytes = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
            else
              availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            // require segment size * 3 free space for download operation
            if (availableBytes <= size * 3)
            {
              FileLog.Logd("HlsClient", "Instance %d: PVR download failed: not enough disk space %d", instanceNo, availableBytes);
              downloadState = DownloadState.Error;
              synchronized (playbackQueue)
              {
                playbackQueue.downloadState = DownloadState.Error;
              }
            }
          }
          // Once the PVR download has failed, segments go to the cache folder under the instance's
          // prefix instead of the download folder; the prefix is added only once.
          if (downloadState == DownloadState.Error)
          {
            if (!segment.localFileName.startsWith(fileNamePrefix))
              segment.localFileName = fileNamePrefix + segment.localFileName;
            segment.localFilePath = GlobalContext.context.getCacheDir() + "/" + segment.localFileName;
          }
          // The size is restarted at zero because it accumulates downloaded bytes while the chunks
          // are read.
          segment.downloadedSize = 0;
          switch (contentType)
          {
          case BinaryFile:
            {
              // write the segment to the local file, decrypting it chunk by chunk if needed
              out = new FileOutputStream(segment.localFilePath);
              Cipher cipher = null;
              // For keyed segments the cipher is AES-CBC without padding. The IV is eight zero
              // bytes followed by the segment's sequence number, written by EndianBinaryWriter. An
              // IV attribute on #EXT-X-KEY is only logged by the parser, so the sequence number is
              // the only IV source.
              if (segment.encryptionKeyUri != null)
              {
                // The separate decrypt buffer is borrowed once and kept for later segments until
                // close().
                if (segmentDecryptBuffer == null)
                {
                  segmentDecryptBuffer = GlobalContext.mediaAllocator.LockBuffer();
                  segmentDecryptBuffer.ActualSize(segmentDecryptBuffer.Size());
                }
                DecryptionContext decryptionContext = encryptionKeys.get(segment.encryptionKeyUri);
                switch (encryptionMethod)
                {
                case Aes128:
                  cipher = Cipher.getInstance("AES/CBC/NoPadding");
                  break;
                case Aes128Ctv:
                  cipher = Cipher.getInstance("AES/CBC/NoPadding");
                  break;
                }
                // The IV buffer comes from the small pool and is released in finally even when
                // cipher setup throws.
                PacketBuffer ivRaw = GlobalContext.smallAllocator.LockBuffer();
                try
                {
                  ivRaw.ActualSize(16);
                  EndianBinaryWriter w = new EndianBinaryWriter(ivRaw);
                  w.Write((long)0);
                  w.Write((long)(segment.sequenceNo));
                  cipher.init(Cipher.DECRYPT_MODE, decryptionContext.secretKey, new IvParameterSpec(ivRaw.Buffer().array(), 0, 16));
                }
                finally
                {
                  ivRaw.Release();
                }
              }
              boolean firstSegment = true;
              int readStart = 0;
              int decodedSize = 0;
              // Without a content length (chunked transfer) the size is -1 until the end of the
              // stream, which makes the bytes read by then the last chunk.
              int readSize = size < 0 ? maxFilePacketSize : Math.min(size, maxFilePacketSize);
              // Reads until a whole chunk fills the buffer, then processes it. For a
              // 2,500,000-byte segment the chunks are 1,048,288, 1,048,288 and 403,424 bytes, and
              // the last is recognised because the remaining size then computes to 0.
              while (running && !Thread.interrupted())
              {
                int read = in.read(segmentReceiveBuffer.Buffer().array(), readStart, readSize - readStart);
                // On end of stream with an unknown length, the bytes still in the buffer become
                // the final chunk: size is set to everything received so the next-size computation
                // yields 0.
                if (read == -1)
                {
                  // finished
                  if (size >= 0 || readStart == 0)
                    break;
                  size = segment.downloadedSize + readStart;
                  readSize = readStart;
                  read = 0;
                }
                readStart += read;
                if (readStart != readSize)
                  continue;
                // downloadedSize counts raw bytes here; after the loop it is replaced by the
                // decoded size.
                segment.downloadedSize += readSize;
                int nextReadSize = size < 0 ? maxFilePacketSize : Math.min(size - segment.downloadedSize, maxFilePacketSize);
                if (cipher != null)
                {
                  // Position and ActualSize frame exactly the current chunk for the
                  // ByteBuffer-based cipher calls.
                  segmentDecryptBuffer.Position(0);
                  segmentReceiveBuffer.Position(0);
                  segmentReceiveBuffer.ActualSize(readSize);
                  int decryptedSize = 0;
                  switch (encryptionMethod)
                  {
                  case Aes128:
                    // The final chunk uses doFinal; the last plaintext byte holds the padding
                    // length, which is subtracted. A final chunk of 403,424 bytes ending in the
                    // value 4 leaves 403,420.
                    if (nextReadSize == 0)
                    {
                      // last block of aes128 encrypted stream: strip the padding
                      decryptedSize = cipher.doFinal(segmentReceiveBuffer.Buffer(), segmentDecryptBuffer.Buffer());
                      decryptedSize -= segmentDecryptBuffer.Buffer().get(decryptedSize - 1);
                    }
                    else
                      decryptedSize = cipher.update(segmentReceiveBuffer.Buffer(), segmentDecryptBuffer.Buffer());
                    break;
                  case Aes128Ctv:
                    {
                      // the first 32 bytes of each 188 byte packet are encrypted, the rest is copied as is
                      int offset = 0;
                      // Each 188-byte packet has its first 32 bytes decrypted and its remaining
                      // 156 bytes copied unchanged. With 376 bytes, packets start at 0 and 188:
                      // bytes 0–31 and 188–219 are decrypted, bytes 32–187 and 220–375 are copied.
                      // The same cipher object chains CBC across packets, and the output size
                      // equals the input size.
                      while (offset + 32 < readSize)
                      {
                        int clearStart = offset + 32;
                        segmentReceiveBuffer.ActualSize(clearStart);
                        segmentReceiveBuffer.Position(offset);
                        offset += 188;
                        // doFinal is used only for the last packet of the last chunk; every other
                        // packet goes through update.
                        if (offset >= readSize && nextReadSize == 0)
                          cipher.doFinal(segmentReceiveBuffer.Buffer(), segmentDecryptBuffer.Buffer());
                        else
                          cipher.update(segmentReceiveBuffer.Buffer(), segmentDecryptBuffer.Buffer());
                        segmentDecryptBuffer.Position(clearStart);
                        segmentDecryptBuffer.Insert(segmentReceiveBuffer.Buffer(), clearStart, 156);
                      }
                      decryptedSize = readSize;
                    }
                    break;
                  }
                  // A correct key makes the first decrypted byte of the segment the MPEG-TS sync
                  // byte. Otherwise the key is cleared for download again and the segment fails,
                  // so playback never gets garbage.
                  if (firstSegment &&
                      segmentDecryptBuffer.Buffer().get(0) != 0x47 /* every mpeg-ts stream starts with tag 0x47 */)
                  {
                    encryptionKeys.put(segment.encryptionKeyUri, null);
                    throw new Exception("Wrong decryption key");
                  }
                  out.write(segmentDecryptBuffer.Buffer().array(), 0, decryptedSize);
                  decodedSize += decryptedSize;
                }
                else
                {
                  out.write(segmentReceiveBuffer.Buffer().array(), 0, readSize);
                  decodedSize += readSize;
                }
                // A next size of 0 means the whole segment has been written.
                if (nextReadSize == 0)
                  break;
                readSize = nextReadSize;
                firstSegment = false;
                readStart = 0;
              }
              // The reported size is the number of bytes written to the file after padding
              // removal.
              segment.downloadedSize = decodedSize;
              // A stop request leaves the segment unfinished and the method returns false.
              if (!running || Thread.interrupted())
                break;
              try
              {
                out.flush();
                out.close();
              }
              catch (IOException ex2)
              { }
              File downloadedFile = new File(segment.localFilePath);
              // The segment only counts as finished when the file on disk holds exactly the bytes
              // written.
              if (downloadedFile.exists() && downloadedFile.length() == decodedSize)
              {
                segment.isDownloadFinished = true;
                FileLog.Logd("HlsClient", "Instance %d: Segment %d, file %s, size %d (of %d), decoded %d has been downloaded", instanceNo, segment.sequenceNo, segment.path, segment.downloadedSize, size, decodedSize);
                result = true;
              }
              else
              {
                FileLog.Logd("HlsClient", "Instance %d: Segment %d, file download failed: exists %d, size %d (http size %d), decoded %d", instanceNo, segment.sequenceNo, downloadedFile.exists() ? 1 : 0, downloadedFile.length(), size, decodedSize);
                return false;
              }
            }
            break;
          case BinaryData:
            {
              // deliver the segment to the playback queue in memory parts
              // Without a content length (chunked transfer) the size is -1 until the end of the
              // stream, which makes the bytes read by then the last part.
              int readSize = size < 0 ? maxBinaryPacketSize : Math.min(size, maxBinaryPacketSize);
              // Parts that fit the general pool use it; larger ones come from the media pool.
              if (readSize <= GlobalContext.allocator.BufferSize())
                segment.binaryContent = GlobalContext.allocator.LockBuffer();
              else
                segment.binaryContent = GlobalContext.mediaAllocator.LockBuffer();
              segment.binaryContent.ActualSize(readSize);
              String localFilePath = segment.localFilePath;
              long localDuration = segment.duration;
              // The segment is split into ceil(size / readSize) parts, each carrying duration /
              // partCount. 600 000 bytes in 261 696-byte parts make 3 parts, so a 6 s segment
              // gives 2 s per part; the original values are restored afterwards. Without a length,
              // the count is unknown and each part keeps the whole duration.
              int partCount = size < 0 ? 1 : (size + readSize - 1) / readSize;
              // The per-part duration lets the player time each part; the original duration and
              // path are restored after the loop.
              segment.duration /= partCount;
              Cipher cipher = null;
              // Cipher setup matches the file case: AES-CBC without padding and an IV built from
              // the sequence number.
              if (segment.encryptionKeyUri != null)
              {
                DecryptionContext decryptionContext = encryptionKeys.get(segment.encryptionKeyUri);
                switch (encryptionMethod)
                {
                case Aes128:
                  cipher = Cipher.getInstance("AES/CBC/NoPadding");
                  break;
                case Aes128Ctv:
                  cipher = Cipher.getInstance("AES/CBC/NoPadding");
                  break;
                }
                PacketBuffer ivRaw = GlobalContext.smallAllocator.LockBuffer();
                try
                {
                  ivRaw.ActualSize(16);
                  EndianBinaryWriter w = new EndianBinaryWriter(ivRaw);
                  w.Write((long)0);
                  w.Write((long)(segment.sequenceNo));
                  cipher.init(Cipher.DECRYPT_MODE, decryptionContext.secretKey, new IvParameterSpec(ivRaw.Buffer().array(), 0, 16));
                }
                finally
                {
                  ivRaw.Release();
                }
              }
              // partNo numbers the queued parts; downloadedSize is the fill level of the current
              // part and downloadedSizeTotal the bytes received for the whole segment.
              int partNo = 0;
              int downloadedSize = 0;
              int downloadedSizeTotal = 0;
              boolean firstPart = true;
              while (running && !Thread.interrupted())
              {
                int read = in.read(segment.binaryContent.Buffer().array(), downloadedSize, readSize - downloadedSize);
                if (read == -1)
                {
                  // finished
                  if (size >= 0 || downloadedSize == 0)
                    break;
                  // As in the file case, an unknown length ends with the partial buffer as the
                  // last part, its size and length set to what was received.
                  size = downloadedSizeTotal;
                  readSize = downloadedSize;
                  segment.binaryContent.ActualSize(readSize);
                  read = 0;
                }
                downloadedSize += read;
                downloadedSizeTotal += read;
                if (downloadedSize != readSize)
                  continue;
                // A result of 0 marks the current part as the last; for 600,000 bytes the parts
                // are 261,696, 261,696 and 76,608 bytes.
                int nextReadSize = size < 0 ? maxBinaryPacketSize : Math.min(size - downloadedSizeTotal, maxBinaryPacketSize);
                int decryptedSize = readSize;
                // Decryption writes into a new pooled buffer that replaces the part's content
                // buffer, so the queued part carries plaintext.
                if (cipher != null)
                {
                  PacketBuffer decryptBuffer = null;
                  if (readSize <= GlobalContext.allocator.BufferSize())
                    decryptBuffer = GlobalContext.allocator.LockBuffer();
                  else
                    decryptBuffer = GlobalContext.mediaAllocator.LockBuffer();
                  decryptBuffer.ActualSize(decryptBuffer.Size());
                  switch (encryptionMethod)
                  {
                  case Aes128:
                    // As in the file case, the final part uses doFinal and drops the padding
                    // length given by its last byte.
                    if (nextReadSize == 0)
                    {
                      // last block of aes128 encrypted stream: strip the padding
                      decryptedSize = cipher.doFinal(segment.binaryContent.Buffer(), decryptBuffer.Buffer());
                      decryptedSize -= decryptBuffer.Buffer().get(decryptedSize - 1);
                    }
                    else
                      decryptedSize = cipher.update(segment.binaryContent.Buffer(), decryptBuffer.Buffer());
                    break;
                  case Aes128Ctv:
                    {
                      // the first 176 bytes of each 188 byte packet are encrypted, the rest is copied as is
                      int offset = 0;
                      // Here each 188-byte packet has its first 176 bytes decrypted and its last
                      // 12 copied unchanged, and decryptedSize stays equal to the part size. With
                      // 376 bytes, bytes 0–175 and 188–363 are decrypted, 176–187 and 364–375
                      // copied.
                      while (offset + 176 < readSize)
                      {
                        int clearStart = offset + 176;
                        segment.binaryContent.ActualSize(clearStart);
                        segment.binaryContent.Position(offset);
                        offset += 188;
                        if (offset >= readSize && nextReadSize == 0)
                          cipher.doFinal(segment.binaryContent.Buffer(), decryptBuffer.Buffer());
                        else
                          cipher.update(segment.binaryContent.Buffer(), decryptBuffer.Buffer());
                        decryptBuffer.Position(clearStart);
                        decryptBuffer.Insert(segment.binaryContent.Buffer(), clearStart, 12);
                      }
                    }
                    break;
                  // For any other method with a key set, the part is reported as having no
                  // decrypted bytes.
                  default:
                    decryptedSize = 0;
                    break;
                  }
                  // The sync-byte check runs only on the first part; a wrong key releases the new
                  // buffer, clears the key for download again and aborts the segment.
                  if (firstPart &&
                      decryptBuffer.Buffer().get(0) != 0x47 /* every mpeg-ts stream starts with tag 0x47 */)
                  {
                    decryptBuffer.Release();
                    encryptionKeys.put(segment.encryptionKeyUri, null);
                    throw new Exception("Wrong decryption key");
                  }
                  segment.binaryContent.Release();
                  segment.binaryContent = decryptBuffer;
                  segment.downloadedSize = decryptedSize;
                  decryptBuffer.ActualSize(decryptedSize);
                  decryptBuffer.Position(0);
                }
                // The first part of the first segment also emits the track header, after clearing
                // the queue.
                if (!playbackStarted)
                {
                  playbackStarted = true;
                  synchronized (playbackQueue)
                  {
                    playbackQueue.trackChangeInProgress = true;
                  }
                  playbackQueue.clearQueue();
                  playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.NewTrack));
                  HlsSegment format = new HlsSegment(HlsSegment.Type.NewFormat);
                  playbackQueue.queue.add(format);
                  playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
                }
                segment.downloadedSize = decryptedSize;
                // Each part is queued as a copy named after the local file name plus "#" and the
                // part number, for example "seg_42.ts#0", "seg_42.ts#1", so parts of one segment
                // stay distinguishable.
                segment.localFilePath = segment.localFileName + "#" + partNo;
                partNo++;
                synchronized (playbackQueue)
                {
                  if (!playbackQueue.queueLocked)
                    playbackQueue.queue.add(segment.clone());
                }
                FileLog.Logd("HlsClient", "Instance %d: Added playback item %s (%d of %d)", instanceNo, segment.localFilePath, downloadedSize, size);
                // After queuing, the segment drops its own reference to the part buffer; the next
                // part gets a fresh buffer below.
                segment.binaryContent.Release();
                segment.binaryContent = null;
                // A next size of zero or less ends the segment after its last part.
                if (nextReadSize <= 0)
                  break;
                firstPart = false;
                downloadedSize = 0;
                readSize = nextReadSize;
                if (readSize > GlobalContext.allocator.BufferSize())
                  segment.binaryContent = GlobalContext.mediaAllocator.LockBuffer();
                else
                  segment.binaryContent = GlobalContext.allocator.LockBuffer();
                segment.binaryContent.ActualSize(readSize);
              }
              // The segment gets back its original path and duration. It is marked finished,
              // pushed and already played, because its parts are already in the queue and the
              // segment itself must not be queued again.
              segment.localFilePath = localFilePath;
              segment.duration = localDuration;
              segment.downloadedSize = downloadedSizeTotal;
              segment.isDownloadFinished = true;
              segment.isPushed = true;
              segment.isPlaybackFinished = true;
              FileLog.Logd("HlsClient", "Instance %d: Segment %d, file %s, size %d (of %d) has been downloaded", instanceNo, segment.sequenceNo, segment.path, segment.downloadedSize, size);
              result = true;
            }
            break;
          // Text segments are read whole into the receive buffer and must fit into it; an unknown
          // length reads until end of stream or until the buffer is full.
          case StringData:
            {
              segment.localFilePath = segment.localFileName;
              int capacity = segmentReceiveBuffer.Buffer().array().length;
              if (size > capacity)
                throw new IOException("Segment size " + size + " exceeds buffer size " + capacity);
              int limit = size >= 0 ? size : capacity;
              while (segment.downloadedSize < limit && running && !Thread.interrupted())
              {
                int read = in.read(segmentReceiveBuffer.Buffer().array(), segment.downloadedSize, limit - segment.downloadedSize);
                if (read == -1)
                  break;
                segment.downloadedSize += read;
              }
            }
            // The text is stored only when the read was not stopped, but the segment is marked
            // finished either way.
            if (running && !Thread.interrupted())
              segment.stringContent = new String(segmentReceiveBuffer.Buffer().array(), 0, segment.downloadedSize, "UTF-8");
            segment.isDownloadFinished = true;
            result = true;
            FileLog.Logd("HlsClient", "Instance %d: Segment %d, file %s, size %d (of %d) has been downloaded", instanceNo, segment.sequenceNo, segment.path, segment.downloadedSize, size);
            break;
          }
          // Statistics only count segments that produced data, so skipped and empty segments do
          // not drag the averages down.
          if (segment.downloadedSize > 0)
          {
            // The moving average uses the declared HTTP length and is published for the player
            // under the queue lock.
            avgSegmentSizeAccumulator = avgSegmentSizeAlpha * size + (1 - avgSegmentSizeAlpha) * avgSegmentSizeAccumulator;
            synchronized (playbackQueue)
            {
              playbackQueue.avgSegmentSize = (long)avgSegmentSizeAccumulator;
            }
            long downloadDurationInMs = System.currentTimeMillis() - startTime;
            if (downloadDurationInMs == 0)
              downloadDurationInMs = 1;
            // Bytes × 8000 / milliseconds gives bits per second: 1,500,000 bytes in 2,000 ms is
            // 6,000,000 b/s. A zero elapsed time counts as 1 ms. For BinaryData the size is zeroed
            // just after this, so the speed must be computed first.
            long speed = segment.downloadedSize * 8000L / downloadDurationInMs; // b/s
            // speed statistics
            if (contentType == ContentType.BinaryData)
              segment.downloadedSize = 0;
            // Keeps only the last ten speeds, dropping the oldest.
            if (downloadSpeeds.size() == downloadSpeedDetectionSegmentCount)
              downloadSpeeds.remove(0);
            downloadSpeeds.add(speed);
            PlayerStatistics stats = new PlayerStatistics();
            // Min, max and sum over the window; a negative min or max is treated as not yet set.
            for (Long ds : downloadSpeeds)
            {
              long bitrate = ds.longValue();
              stats.averageDownloadSpeed += bitrate;
              if (stats.maxDownloadSpeed < 0 || bitrate > stats.maxDownloadSpeed)
                stats.maxDownloadSpeed = bitrate;
              if (stats.minDownloadSpeed < 0 || bitrate < stats.minDownloadSpeed)
                stats.minDownloadSpeed = bitrate;
            }
            stats.averageDownloadSpeed = stats.averageDownloadSpeed / downloadSpeeds.size();
            if (stats.maxDownloadSpeed < 0) stats.maxDownloadSpeed = 0;
            if (stats.minDownloadSpeed < 0) stats.minDownloadSpeed = 0;
            // BinaryData is used only until the first segment has produced a measured speed; later
            // segments are written to files.
            if (downloadSpeeds.size() >= 1 && contentType == ContentType.BinaryData)
            {
              FileLog.Logd("HlsClient", "Instance %d: Segment %d, file %s switching to BinaryFile", instanceNo, segment.sequenceNo, segment.path);
              contentType = ContentType.BinaryFile;
            }
            // The shared average is published only once the window is full; the listener still
            // gets the statistics after every segment.
            if (downloadSpeeds.size() >= downloadSpeedDetectionSegmentCount)
            {
              avgDownloadSpeed = stats.averageDownloadSpeed;
              FileLog.Logd("HlsClient", "Instance %d: Segment %d, file %s download speed %d, avg %d, min %d, max %d", instanceNo, segment.sequenceNo, segment.path, speed, stats.averageDownloadSpeed, stats.minDownloadSpeed, stats.maxDownloadSpeed);
            }
            if (onStreamEventsListener != null)
              onStreamEventsListener.onPlayerStat(stats);
          }
        }
        else
        {
          FileLog.Logd("HlsClient", "Instance %d: File %s download failed: %d %s", instanceNo, segment.uri, urlConnection.getResponseCode(), urlConnection.getResponseMessage());
          // A 404 sets retries to 3 so callers, which add one and compare with 2, skip the segment
          // right away instead of retrying a file the server no longer has.
          if (urlConnection.getResponseCode() == 404)
            segment.downloadRetries = 3;
          result = false;
        }
      }
      catch (Exception ex)
      {
        FileLog.Logd("HlsClient", "Instance %d: downloadSegmentFile exception: %s", instanceNo, ex.toString());
        ex.printStackTrace();
        // Any failure clears the segment's key so it is downloaded again, because a wrong key also
        // surfaces as an exception here.
        if (segment.encryptionKeyUri != null)
          encryptionKeys.put(segment.encryptionKeyUri, null);
        // The error counts toward the three consecutive failures that trigger host failover in
        // run().
        ++consecutiveDownloadErrors;
        if (segment.binaryContent != null)
        {
          segment.binaryContent.Release();
          segment.binaryContent = null;
        }
        result = false;
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ex)
          { }
        }
        if (out != null)
        {
          try
          {
            out.close();
          }
          catch (IOException ex)
          { }
        }
        if (urlConnection != null)
          urlConnection.disconnect();
      }
    }
    else
    {
      // local file 
      contentType = ContentType.BinaryFile;
      // Local File playlists are read in place: the segment counts as downloaded with the file's
      // current length, and content is always delivered as files.
      File file = new File(segment.uri);
      try
      {
        segment.downloadedSize = (int)file.length();
        segment.isDownloadFinished = true;
        result = true;
      }
      catch (Exception ex)
      {
        FileLog.Logd("HlsClient", "Instance %d: Open segment file %s exception: %s", instanceNo, segment.uri, ex.toString());
        result = false;
      }
    }
    return result;
  }

  /**
   * Fetches one AES key by URI and returns a context holding it, or null on any failure. The run
   * loop fetches every key whose entry in encryptionKeys is null, so a failed key is requested
   * again on the next pass. Local File playlists read the key file from disk instead.
   */
  private DecryptionContext downloadEncryptionKey(String uri)
  {
    HttpURLConnection urlConnection = null;
    InputStream in = null;
    DecryptionContext result = null;
    PacketBuffer keyRaw = null;
    if (playbackType != PlaybackQueue.Type.File)
    {
      long startTime = System.currentTimeMillis();
      try
      {
        URL url = new URL(uri);
        urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(10000);
        urlConnection.connect();
        in = urlConnection.getInputStream();
        int response = urlConnection.getResponseCode();
        consecutiveDownloadErrors = 0;
        // A non-200 response only logs, leaving the result null so the key is retried on the next
        // pass.
        if (response != 200)
        {
          FileLog.Logd("HlsClient", "Instance %d: Key download failed: %d %s", instanceNo, urlConnection.getResponseCode(), urlConnection.getResponseMessage());
        }
        else
        {
          String headerField = urlConnection.getHeaderField("X-BrameTor-Command");
          if (headerField != null && headerField.length() > 0)
            GlobalContext.serverCommands.add(headerField);
          keyRaw = GlobalContext.smallAllocator.LockBuffer();
          int size = urlConnection.getContentLength();
          // The declared length must be known and fit the small buffer; chunked responses without
          // a length are rejected.
          if (size <= 0 || size > keyRaw.Buffer().array().length)
            FileLog.Logd("HlsClient", "Instance %d: Key download failed: invalid key size %d", instanceNo, size);
          else
          {
            // The key must arrive in a single read call; a shorter read fails and the key is
            // requested again later.
            int read = in.read(keyRaw.Buffer().array(), 0, size);
            if (read == size)
            {
              result = new DecryptionContext();
              // SecretKeySpec takes exactly the received bytes, so a 16-byte key gives AES-128.
              result.secretKey = new SecretKeySpec(keyRaw.Buffer().array(), 0, size, "AES");
              FileLog.Logd("HlsClient", "Instance %d: Key %s, size %d has been downloaded", instanceNo, uri, size);
            }
            else
              FileLog.Logd("HlsClient", "Instance %d: Key download failed: received %d bytes of %d", instanceNo, read, size);
          }
        }
      }
      catch (Exception ex)
      {
        FileLog.Logd("HlsClient", "Instance %d: downloadEncryptionKey exception: %s", instanceNo, ex.toString());
        ++consecutiveDownloadErrors;
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ex)
          { }
        }
        if (urlConnection != null)
          urlConnection.disconnect();
      }
    }
    else
    {
      // local file
      try
      {
        File file = new File(uri);
        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file));
        keyRaw = GlobalContext.smallAllocator.LockBuffer();
        int size = (int)file.length();
        // The local key file is read with a single read call and its length taken from the file
        // size.
        inStream.read(keyRaw.Buffer().array(), 0, size);
        inStream.close();
        result = new DecryptionContext();
        result.secretKey = new SecretKeySpec(keyRaw.Buffer().array(), 0, size, "AES");
        FileLog.Logd("HlsClient", "Instance %d: Key %s, size %d has been read", instanceNo, uri, size);
      }
      catch (Exception ex)
      {
        FileLog.Logd("HlsClient", "Instance %d: Read key file %s exception: %s", instanceNo, uri, ex.toString());
      }
    }
    // The pooled key buffer is returned in both the network and the local path.
    if (keyRaw != null)
      keyRaw.Release();
    return result;
  }

  /**
   * Parses a playlist line by line in one pass and validates the header at the first #EXTINF or
   * master tag. It adds new segments, or updates existing ones, keyed by sequence number, and
   * computes durations, positions and the refresh interval. For master playlists it collects
   * variant streams, I-frame streams and renditions. It sets isMasterIndex or parsed on success,
   * and during a PVR download writes a rewritten index file. Errors schedule a retry in one
   * second, and the tenth error in a row throws.
   */
  private void parseIndexFile(String contents) throws Exception
  {
    // The lowest and highest known sequence numbers before this parse; a new media sequence below
    // the lowest one is treated as a stream restart.
    long firstSequenceNo = 0;
    long lastSequenceNo = 0;
    if (segments.size() > 0)
    {
      firstSequenceNo = segments.firstKey();
      lastSequenceNo = segments.lastKey();
    }
    boolean wasError = false;
    boolean masterIndex = false;
    // Header checks run once, at the first #EXTINF, #EXT-X-MEDIA, #EXT-X-STREAM-INF or
    // #EXT-X-I-FRAME-STREAM-INF line.
    boolean headerExpected = true;
    String line;
    int current = 0, next = 0;
    // Rebuilt playlist for PVR downloads. Lines are kept only while downloading, with segment URIs
    // replaced by local file paths; lines set to null are dropped.
    StringBuilder pvrContents = new StringBuilder();
    // Starts at -1 and is set by #EXT-X-MEDIA-SEQUENCE; it then grows by one for each segment URI
    // line.
    long sequenceNo = -1;
    long maxSequenceNo = -1;
    int version = -1;
    int segmentsTotalInFile = 0;
    // Duration of the most recent #EXTINF in microseconds; it is applied to the URI line that
    // follows.
    long segmentDuration = 0;
    // True between a #EXTINF or #EXT-X-STREAM-INF and the URI line it needs; a URI without it, or
    // a playlist ending with it still set, is an error.
    boolean segmentHeaderConsumed = false;
    long duration = 0;
    long maxSegmentDuration = 0;
    // Refresh interval in microseconds: half the target duration, lowered by any shorter #EXTINF.
    // Without a target duration it stays 0 and the refresh falls back to 1000 ms.
    long playlistGranularity = 0;
    boolean extM3uFound = false;
    boolean endListFound = false;

    // current is the start of the line, and next becomes the index of the line's CR or LF, or -1
    // when the line runs to the end of the text.
    while (current >= 0)
    {
      next = current;
      // read line	
      while (next < contents.length() && contents.charAt(next) != '\n' && contents.charAt(next) != '\r')
        next++;
      if (next >= contents.length())
        next = -1;
      line = contents.substring(current, next >= 0 ? next : contents.length());
      if (line.length() > 0)
      {
        // A line without '#' is a URI. It belongs to the last variant stream in a master playlist,
        // and otherwise to the segment with the current sequence number.
        if (line.charAt(0) != '#')
        {
          if (!segmentHeaderConsumed)
          {
            FileLog.Logd("HlsClient", "Instance %d: Found file name line without previous #EXTINF, re-requesting index file...", instanceNo);
            wasError = true;
            break;
          }
          if (masterIndex)
          {
            HlsVariantStream stream = variantStreams.get(variantStreams.size() - 1);
            stream.uri = com.brametor.common.Uri.resolve(currentUri, line);
            line = null;
            FileLog.Logd("HlsClient", "Instance %d: Master index: variant stream uri %s", instanceNo, stream.uri);
          }
          else
          {
            // Segments already known from an earlier fetch of a live playlist keep their state;
            // only new sequence numbers create entries.
            HlsSegment segment = segments.get(sequenceNo);
            if (segment == null)
            {
              segment = new HlsSegment();
              segment.path = line;
              segment.uri = com.brametor.common.Uri.resolve(currentUri, line);
              segment.sequenceNo = sequenceNo;
              segment.duration = segmentDuration;
              segment.encryptionKeyUri = activeEncryptionKeyUri;
              if (playbackType != PlaybackQueue.Type.File)
              {
                // local file name is the last path component of the segment uri without query
                String fileName = new URL(segment.uri).getFile();
                int slash = fileName.lastIndexOf('/');
                if (slash >= 0)
                  fileName = fileName.substring(slash + 1);
                int query = fileName.indexOf('?');
                if (query >= 0)
                  fileName = fileName.substring(0, query);
                // PVR segments are stored under their plain name in the download folder, so the
                // rewritten index can refer to them. Other segments get the instance prefix in the
                // cache folder, which keeps instances sharing a folder apart.
                if (downloadState == DownloadState.Downloading)
                {
                  segment.localFileName = fileName;
                  segment.localFilePath = playbackQueue.downloadFolder + "/" + segment.localFileName;
                }
                else
                {
                  segment.localFileName = fileNamePrefix + fileName;
                  segment.localFilePath = cacheFolder + "/" + segment.localFileName;
                }
              }
              else
              {
                // Local File segments are used in place: the local path is the URI itself.
                int slash = segment.uri.lastIndexOf('/');
                if (slash >= 0)
                  segment.localFileName = segment.uri.substring(slash + 1);
                else
                  segment.localFileName = segment.uri;
                segment.localFilePath = segment.uri;
              }
              // Compute segment start position in playback time units
              if (playbackType == PlaybackQueue.Type.File || playbackType == PlaybackQueue.Type.Vod)
              {
                // VOD playlist: literal in-file timings
                segment.position = duration - segmentDuration;
                // VOD positions are playlist time: the running total already includes this
                // segment, so subtracting its duration gives its start. Durations of 6, 6 and 4 s
                // give starts of 0, 6,000,000 and 12,000,000 µs, and the start map then serves
                // seeks.
                position2Segment.put(segment.position, segment);
                segmentPositionInitialized = true;
              }
              else
              {
                // Live playlist: actual timings per playback time units
                long playbackTime = 0;
                // A new live segment starts where the newest known one ends. Until the timeline
                // has been anchored it is left without a position, and the run loop fills it in.
                if (segments.size() > 0 && segmentPositionInitialized)
                {
                  HlsSegment lastSegment = segments.lastEntry().getValue();
                  if (lastSegment != null && lastSegment.position != Long.MIN_VALUE)
                  {
                    segment.position = lastSegment.position + lastSegment.duration;
                    playbackTime = segment.position + segment.duration;
                    FileLog.Logd("HlsClient", "Instance %d: Segment %d position set to %d (index parser)", instanceNo, segment.sequenceNo, segment.position);
                  }
                  long startTime = 0;
                  HlsSegment firstSegment = segments.firstEntry().getValue();
                  if (firstSegment != null && firstSegment.position != Long.MIN_VALUE)
                    startTime = playbackTime - firstSegment.position;
                  // The queue gets the window length as a negative duration and the end of the new
                  // segment as its end. A first segment at 100,000,000 and a new one at
                  // 130,000,000 lasting 6,000,000 give end 136,000,000 and duration -36,000,000.
                  if (startTime > 0 && playbackTime > 0)
                  {
                    synchronized (playbackQueue)
                    {
                      playbackQueue.duration = -startTime;
                      playbackQueue.end = playbackTime;
                      FileLog.Logd("HlsClient", "Instance %d: Queue end %d, duration %d", instanceNo, playbackTime, startTime);
                    }
                  }
                }
              }
              segments.put(sequenceNo, segment);
              if (playbackType == PlaybackQueue.Type.Live || playbackType == PlaybackQueue.Type.LivePause)
                FileLog.Logd("HlsClient", "Instance %d: Added new segment no %d, %s -> %s, duration %d", instanceNo, sequenceNo, line, segment.uri, segmentDuration);
              // a segment was added: the download queue is not empty anymore
              synchronized (playbackQueue)
              {
                // A new segment means there is something to download again; the run loop sets the
                // flag back once every segment is finished.
                if (playbackQueue.downloadingQueueEmpty)
                {
                  playbackQueue.downloadingQueueEmpty = false;
                  FileLog.Logd("HlsClient", "Instance %d: Downloader %s: download queue is not empty", instanceNo, currentUri);
                }
              }
            }
            else
            {
              // A known sequence number whose file name or duration changed takes the new values;
              // its download state is kept.
              if (!segment.path.equals(line))
              {
                FileLog.Logd("HlsClient", "Instance %d: Existing segment %d file name %s doesn't match received file name %s", instanceNo, sequenceNo, segment.path, line);
                segment.path = line;
              }
              if (segment.duration != segmentDuration)
              {
                FileLog.Logd("HlsClient", "Instance %d: Existing segment %d duration %d doesn't match received duration %d", instanceNo, sequenceNo, segment.duration, segmentDuration);
                segment.duration = segmentDuration;
              }
            }
            // In the PVR copy the segment URI is replaced by its local file path.
            if (downloadState != DownloadState.Downloading)
              line = null;
            else
              line = segment.localFilePath;
            sequenceNo++;
          }
          segmentHeaderConsumed = false;
        }
        else // line.charAt(0) == '#'
        {
          // comment line or tag
          if (line.length() > 4 && line.substring(0, 4).equals("#EXT"))
          {
            // The first #EXTINF requires #EXTM3U, a version of at most 3 and a media sequence
            // number, so playlists without #EXT-X-MEDIA-SEQUENCE are rejected.
            if (line.length() > 8 && line.substring(0, 8).equals("#EXTINF:"))
            {
              // segment EXTINF
              if (headerExpected)
              {
                if (!extM3uFound)
                {
                  FileLog.Logd("HlsClient", "Instance %d: Corrupted index file, #EXTM3U not found", instanceNo);
                  wasError = true;
                  break;
                }
                if (version > 3)
                {
                  FileLog.Logd("HlsClient", "Instance %d: Unsupported version %d", instanceNo, version);
                  wasError = true;
                  break;
                }
                if (sequenceNo < 0)
                {
                  FileLog.Logd("HlsClient", "Instance %d: Corrupted index file, sequence no not found", instanceNo);
                  wasError = true;
                  break;
                }
                headerExpected = false;
              }
              if (segmentHeaderConsumed)
              {
                FileLog.Logd("HlsClient", "Instance %d: Corrupted index file, two #EXTINF in a row", instanceNo);
                wasError = true;
                break;
              }
              segmentsTotalInFile++;
              int start = 8;
              int comma = line.indexOf(',', start);
              // The duration is the text between the colon and the first comma. An #EXTINF without
              // a comma makes indexOf return -1 and substring throw, which ends the parse with an
              // exception.
              String stringDuration = line.substring(start, comma);
              // Seconds become microseconds: "6.006" gives 6,006,000. An empty duration keeps the
              // previous segment's value.
              if (stringDuration.length() > 0)
                segmentDuration = (long)(1000000 * Double.parseDouble(stringDuration));
              // A zero duration is treated as a broken playlist, and the whole index is requested
              // again.
              if (segmentDuration == 0)
              {
                FileLog.Logd("HlsClient", "Instance %d: Segment duration is 0, re-requesting index file...", instanceNo);
                wasError = true;
                segmentHeaderConsumed = true;
                break;
              }
              duration += segmentDuration;
              // Half of each segment's duration may lower the refresh interval. With a target
              // duration of 6 s (3,000,000 µs granularity), a 4 s segment lowers it to 2,000,000,
              // so the index is requested again after 2000 ms.
              long localGranularity = segmentDuration / 2;
              if (localGranularity < playlistGranularity)
                playlistGranularity = localGranularity;
              // The target duration is raised if a segment is longer, and becomes the expected
              // duration used for refresh and expiry timing.
              if (segmentDuration > maxSegmentDuration)
                maxSegmentDuration = segmentDuration;
              segmentHeaderConsumed = true;
              if (downloadState != DownloadState.Downloading)
                line = null;
            }
            else if (line.equals("#EXTM3U"))
            {
              extM3uFound = true;
              if (downloadState != DownloadState.Downloading)
                line = null;
            }
            else if (line.length() > 15 && line.substring(0, 15).equals("#EXT-X-VERSION:"))
            {
              version = Integer.parseInt(line.substring(15));
              if (downloadState != DownloadState.Downloading)
                line = null;
            }
            else if (line.length() > 21 && line.substring(0, 21).equals("#EXT-X-PLAYLIST-TYPE:"))
            {
              String type = line.substring(21);
              // Only VOD playlists may declare a type; any other value, such as EVENT, throws and
              // the run loop logs it.
              if (!type.equals("VOD"))
              {
                FileLog.Logd("HlsClient", "Instance %d: Playlist type %s not supported", instanceNo, type);
                throw new Exception("Unsupported playlist type");
              }
              // The type is chosen by the URI: a leading '/' means a local File playlist, anything
              // else a downloadable VOD.
              if (currentUri.startsWith("/"))
                playbackType = PlaybackQueue.Type.File;
              else
                playbackType = PlaybackQueue.Type.Vod;
              if (downloadState != DownloadState.Downloading)
                line = null;
            }
            else if (line.length() > 22 && line.substring(0, 22).equals("#EXT-X-TARGETDURATION:"))
            {
              // Target duration in microseconds; half of it seeds the refresh interval.
              maxSegmentDuration = (long)(1000000 * Double.parseDouble(line.substring(22)));
              if (maxSegmentDuration > 0)
                playlistGranularity = maxSegmentDuration / 2;
              if (downloadState != DownloadState.Downloading)
                line = null;
            }
            else if (line.length() > 22 && line.substring(0, 22).equals("#EXT-X-MEDIA-SEQUENCE:"))
            {
              sequenceNo = Long.parseLong(line.substring(22), 10);
              // A media sequence lower than the oldest known one means the stream restarted, for
              // example 5 after segments 120 onward. Every segment and file is dropped and a
              // Discontinuity queued, so old and new numbering never mix.
              if (sequenceNo < firstSequenceNo)
              {
                FileLog.Logd("HlsClient", "Instance %d: Detected sequence no jump, first seq no %d, last seq no %d, cur seq no %d, removing all segments...", instanceNo, firstSequenceNo, lastSequenceNo, sequenceNo);
                while (segments.size() > 0)
                {
                  Entry<Long, HlsSegment> entry = segments.firstEntry();
                  try
                  {
                    new File(entry.getValue().localFilePath).delete();
                  }
                  catch (Exception ex)
                  { }
                  segments.remove(entry.getKey());
                }
                playbackQueue.clearQueue();
                playbackQueue.queue.add(new HlsSegment(HlsSegment.Type.Discontinuity));
              }
              synchronized (playbackQueue)
              {
                // Publishes the playlist's first sequence number for the player side.
                playbackQueue.firstSequenceNo = sequenceNo;
              }
              // The first sequence number still listed by the server; live cleanup after the parse
              // treats every lower number as gone.
              maxSequenceNo = sequenceNo;
              if (downloadState != DownloadState.Downloading)
                line = null;
            }
            else if (line.length() > 13 && line.substring(0, 13).equals("#EXT-X-MEDIA:"))
            {
              // #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",URI="audio/chunklist.m3u8",LANGUAGE="eng",NAME="English",AUTOSELECT=YES,DEFAULT=YES
              if (headerExpected)
              {
                if (!extM3uFound)
                {
                  FileLog.Logd("HlsClient", "Instance %d: Corrupted index file, #EXTM3U not found", instanceNo);
                  wasError = true;
                  break;
                }
                headerExpected = false;
              }
              HlsRendition rendition = new HlsRendition();
              int start = 13;
              // Splits attributes at commas, but a comma inside a quoted value is skipped. For
              // CODECS="avc1.77.31, mp4a.40.5" the opening quote comes before the comma, the
              // closing quote after it, so the split moves to the next comma after the closing
              // quote.
              while (start >= 0)
              {
                int comma = line.indexOf(',', start);
                String parameter;
                if (comma < 0)
                {
                  parameter = line.substring(start).trim();
                  start = comma;
                }
                else
                {
                  int quoteStart = line.indexOf('"', start);
                  if (quoteStart < comma)
                  {
                    int quoteEnd = line.indexOf('"', quoteStart + 1);
                    if (quoteEnd > comma)
                      comma = line.indexOf(',', quoteEnd + 1);
                  }
                  if (comma < 0)
                    parameter = line.substring(start).trim();
                  else
                  {
                    parameter = line.substring(start, comma).trim();
                    comma++;
                  }
                  start = comma;
                }
                String key;
                String value;
                // An attribute without '=' becomes a key with an empty value; surrounding quotes
                // are stripped from values.
                int equal = parameter.indexOf('=');
                if (equal < 0)
                {
                  key = parameter.trim();
                  value = "";
                }
                else
                {
                  key = parameter.substring(0, equal).trim();
                  value = parameter.substring(equal + 1).trim();
                }
                if (value.charAt(0) == '"')
                  value = value.substring(1);
                if (value.charAt(value.length() - 1) == '"')
                  value = value.substring(0, value.length() - 1);
                if (key.equals("TYPE"))
                  rendition.type = value;
                else if (key.equals("URI"))
                  rendition.uri = com.brametor.common.Uri.resolve(currentUri, value);
                else if (key.equals("GROUP-ID"))
                  rendition.groupId = value;
                else if (key.equals("LANGUAGE"))
                  rendition.language = value;
                else if (key.equals("ASSOC-LANGUAGE"))
                  rendition.assocLanguage = value;
                else if (key.equals("NAME"))
                  rendition.name = value;
                else if (key.equals("DEFAULT"))
                  rendition.isDefault = value.equals("YES");
                else if (key.equals("AUTOSELECT"))
                  rendition.isAutoSelect = value.equals("YES");
                else if (key.equals("FORCED"))
                  rendition.isForced = value.equals("YES");
                else if (key.equals("INSTREAM-ID"))
                  rendition.inStreamId = value;
                else if (key.equals("CHARACTERISTICS"))
                {
                  // CHARACTERISTICS holds a comma-separated list inside its quoted value, which is
                  // split into separate trimmed entries.
                  rendition.characteristics = new ArrayList<String>();
                  int localStart = 0;
                  while (localStart >= 0)
                  {
                    comma = value.indexOf(',', localStart);
                    if (comma < 0)
                    {
                      key = value.substring(localStart).trim();
                      localStart = comma;
                    }
                    else
                    {
                      key = value.substring(localStart, comma).trim();
                      localStart = comma + 1;
                    }
                    rendition.characteristics.add(key);
                  }
                }
              }
              // Renditions are grouped by GROUP-ID; a rendition without one is stored under a null
              // key, which HashMap allows.
              if (renditions == null)
                renditions = new HashMap<String, ArrayList<HlsRendition>>();
              if (!renditions.containsKey(rendition.groupId))
                renditions.put(rendition.groupId, new ArrayList<HlsRendition>());
              renditions.get(rendition.groupId).add(rendition);
              // Any master-only tag marks the playlist as a master index, which changes the checks
              // and the result after the loop.
              masterIndex = true;
              line = null;
              FileLog.Logd("HlsClient", "Instance %d: Master index: detected rendition type %s, name %s", instanceNo, rendition.type, rendition.name);
            }
            else if (line.length() > 18 && line.substring(0, 18).equals("#EXT-X-STREAM-INF:"))
            {
              // #EXT-X-STREAM-INF:BANDWIDTH=495205,AVERAGE-BANDWIDTH=403148,CODECS="avc1.77.31, mp4a.40.5",RESOLUTION=852x480,AUDIO="aud",SUBTITLES="subs",CLOSED-CAPTIONS=NONE
              if (headerExpected)
              {
                if (!extM3uFound)
                {
                  FileLog.Logd("HlsClient", "Instance %d: Corrupted index file, #EXTM3U not found", instanceNo);
                  wasError = true;
                  break;
                }
                headerExpected = false;
              }
              HlsVariantStream stream = new HlsVariantStream();
              int start = 18;
              while (start >= 0)
              {
                int comma = line.indexOf(',', start);
                String parameter;
                if (comma < 0)
                {
                  parameter = line.substring(start).trim();
                  start = comma;
                }
                else
                {
                  int quoteStart = line.indexOf('"', start);
                  if (quoteStart < comma)
                  {
                    int quoteEnd = line.indexOf('"', quoteStart + 1);
                    if (quoteEnd > comma)
                      comma = line.indexOf(',', quoteEnd + 1);
                  }
                  if (comma < 0)
                    parameter = line.substring(start).trim();
                  else
                  {
                    parameter = line.substring(start, comma).trim();
                    comma++;
                  }
                  start = comma;
                }
                String key;
                String value;
                int equal = parameter.indexOf('=');
                if (equal < 0)
                {
                  key = parameter.trim();
                  value = "";
                }
                else
                {
                  key = parameter.substring(0, equal).trim();
                  value = parameter.substring(equal + 1).trim();
                }
                if (value.charAt(0) == '"')
                  value = value.substring(1);
                if (value.charAt(value.length() - 1) == '"')
                  value = value.substring(0, value.length() - 1);
                if (key.equals("BANDWIDTH"))
                  stream.bandwidth = Long.parseLong(value);
                else if (key.equals("AVERAGE-BANDWIDTH"))
                  stream.averageBandwidth = Long.parseLong(value);
                else if (key.equals("CODECS"))
                  stream.codecs = value;
                else if (key.equals("RESOLUTION"))
                {
                  comma = value.indexOf('x');
                  if (comma > 0)
                  {
                    stream.resolutionWidth = Integer.parseInt(value.substring(0, comma));
                    stream.resolutionHeight = Integer.parseInt(value.substring(comma + 1));
                  }
                }
                else if (key.equals("AUDIO"))
                  stream.audioGroup = value;
                else if (key.equals("VIDEO"))
                  stream.videoGroup = value;
                else if (key.equals("SUBTITLES"))
                  stream.subtitlesGroup = value;
                else if (key.equals("CLOSED-CAPTIONS"))
                  stream.closedCaptionsGroup = value;
              }
              if (variantStreams == null)
                variantStreams = new ArrayList<HlsVariantStream>();
              // The variant's index is its position in variantStreams, which I-frame streams reuse
              // to link to it.
              stream.index = variantStreams.size();
              variantStreams.add(stream);
              masterIndex = true;
              line = null;
              // The variant's URI is on the next line, so the URI-line check must accept it just
              // as it does after #EXTINF.
              segmentHeaderConsumed = true;
              FileLog.Logd("HlsClient", "Instance %d: Master index: detected new variant stream, bandwidth %d", instanceNo, stream.bandwidth);
            }
            else if (line.length() > 26 && line.substring(0, 26).equals("#EXT-X-I-FRAME-STREAM-INF:"))
            {
              // #EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=31361,AVERAGE-BANDWIDTH=24704,CODECS="avc1.77.31",RESOLUTION=640x360,URI="s6/iframes-only.m3u8"
              if (headerExpected)
              {
                if (!extM3uFound)
                {
                  FileLog.Logd("HlsClient", "Instance %d: Corrupted index file, #EXTM3U not found", instanceNo);
                  wasError = true;
                  break;
                }
                headerExpected = false;
              }
              // An I-frame stream is attached to the most recent variant stream; only the first
              // one per variant is kept and the others are logged and dropped.
              if (variantStreams != null && variantStreams.size() != 0)
              {
                HlsVariantStream parent = variantStreams.get(variantStreams.size() - 1);
                if (parent.iframesStream == null)
                {
                  HlsVariantStream stream = new HlsVariantStream();
                  int start = 26;
                  while (start >= 0)
                  {
                    int comma = line.indexOf(',', start);
                    String parameter;
                    if (comma < 0)
                    {
                      parameter = line.substring(start).trim();
                      start = comma;
                    }
                    else
                    {
                      int quoteStart = line.indexOf('"', start);
                      if (quoteStart < comma)
                      {
                        int quoteEnd = line.indexOf('"', quoteStart + 1);
                        if (quoteEnd > comma)
                          comma = line.indexOf(',', quoteEnd + 1);
                      }
                      if (comma < 0)
                        parameter = line.substring(start).trim();
                      else
                      {
                        parameter = line.substring(start, comma).trim();
                        comma++;
                      }
                      start = comma;
                    }
                    String key;
                    String value;
                    int equal = parameter.indexOf('=');
                    if (equal < 0)
                    {
                      key = parameter.trim();
                      value = "";
                    }
                    else
                    {
                      key = parameter.substring(0, equal).trim();
                      value = parameter.substring(equal + 1).trim();
                    }
                    if (value.charAt(0) == '"')
                      value = value.substring(1);
                    if (value.charAt(value.length() - 1) == '"')
                      value = value.substring(0, value.length() - 1);
                    if (key.equals("BANDWIDTH"))
                      stream.bandwidth = Long.parseLong(value);
                    else if (key.equals("AVERAGE-BANDWIDTH"))
                      stream.averageBandwidth = Long.parseLong(value);
                    else if (key.equals("CODECS"))
                      stream.codecs = value;
                    else if (key.equals("RESOLUTION"))
                    {
                      comma = value.indexOf('x');
                      if (comma > 0)
                      {
                        stream.resolutionWidth = Integer.parseInt(value.substring(0, comma));
                        stream.resolutionHeight = Integer.parseInt(value.substring(comma + 1));
                      }
                    }
                    else if (key.equals("URI"))
                      stream.uri = com.brametor.common.Uri.resolve(currentUri, value);
                  }
                  // The I-frame stream shares its parent's index, so a caller can match it to the
                  // variant it belongs to.
                  stream.index = parent.index;
                  parent.iframesStream = stream;
                  FileLog.Logd("HlsClient", "Instance %d: Master index: detected new I-frame stream %s (parent %s), bandwidth %d", instanceNo, stream.uri, parent.uri, stream.bandwidth);
                  segmentHeaderConsumed = true;
                }
                else
                {
                  FileLog.Logw("HlsClient", "Instance %d: Found excessive I-frame stream %s for parent %s, dropping it", instanceNo, line, parent.uri);
                }
              }
              else
              {
                FileLog.Logw("HlsClient", "Instance %d: Found unattended I-frame stream %s", instanceNo, line);
              }
              masterIndex = true;
              line = null;
            }
            else if (line.length() > 19 && line.substring(0, 19).equals("#EXT-X-ALLOW-CACHE:"))
            {
              line = null;
            }
            else if (line.length() > 11 && line.substring(0, 11).equals("#EXT-X-KEY:"))
            {
              // A key tag without METHOD defaults to AES-128. METHOD accepts only AES-128 and
              // AES-128CTV; any other value, including NONE, throws and ends the parse.
              if (encryptionMethod == EncryptionMethod.None)
                encryptionMethod = EncryptionMethod.Aes128;
              int start = 11;
              while (start >= 0)
              {
                int comma = line.indexOf(',', start);
                String parameter;
                if (comma < 0)
                {
                  parameter = line.substring(start).trim();
                  start = comma;
                }
                else
                {
                  int quoteStart = line.indexOf('"', start);
                  if (quoteStart < comma)
                  {
                    int quoteEnd = line.indexOf('"', quoteStart + 1);
                    if (quoteEnd > comma)
                      comma = line.indexOf(',', quoteEnd + 1);
                  }
                  if (comma < 0)
                    parameter = line.substring(start).trim();
                  else
                  {
                    parameter = line.substring(start, comma).trim();
                    comma++;
                  }
                  start = comma;
                }
                String key;
                String value;
                int equal = parameter.indexOf('=');
                if (equal < 0)
                {
                  key = parameter.trim();
                  value = "";
                }
                else
                {
                  key = parameter.substring(0, equal).trim();
                  value = parameter.substring(equal + 1).trim();
                }
                if (value.charAt(0) == '"')
                  value = value.substring(1);
                if (value.charAt(value.length() - 1) == '"')
                  value = value.substring(0, value.length() - 1);
                if (key.equals("METHOD"))
                {
                  if (value.equals("AES-128"))
                    encryptionMethod = EncryptionMethod.Aes128;
                  else if (value.equals("AES-128CTV"))
                    encryptionMethod = EncryptionMethod.Aes128Ctv;
                  else
                  {
                    FileLog.Logd("HlsClient", "Instance %d: Encryption %s is not supported", instanceNo, value);
                    throw new Exception(String.format("Encryption %s is not supported", value));
                  }
                }
                else if (key.equals("URI"))
                {
                  // The resolved key URI becomes the key for every following segment. A URI seen
                  // for the first time is registered with a null context, which makes the run loop
                  // download it.
                  activeEncryptionKeyUri = com.brametor.common.Uri.resolve(currentUri, value);
                  if (!encryptionKeys.containsKey(activeEncryptionKeyUri))
                  {
                    encryptionKeys.put(activeEncryptionKeyUri, null);
                    FileLog.Logd("HlsClient", "Instance %d: Detected new encryption key %s", instanceNo, activeEncryptionKeyUri.toString());
                  }
                }
                else
                  FileLog.Logd("HlsClient", "Instance %d: #EXT-X-KEY unsupported parameter %s=%s", instanceNo, key, value);
              }
              line = null;
            }
            else if (line.equals("#EXT-X-ENDLIST"))
            {
              if (downloadState != DownloadState.Downloading)
                line = null;
              // VOD and File playlists without #EXT-X-ENDLIST are treated as incomplete and
              // requested again.
              endListFound = true;
            }
            else
            {
              // Unknown #EXT tags are logged and left out of the PVR copy.
              FileLog.Logd("HlsClient", "Instance %d: Unsupported header %s", instanceNo, line);
              line = null;
            }
          }
          else
          {
            FileLog.Logd("HlsClient", "Instance %d: Found comment line %s", instanceNo, line);
            line = null;
          }
        }
      }
      else
        line = null;
      // Lines left non-null are the ones the PVR copy keeps; outside a PVR download almost every
      // line is nulled.
      if (line != null)
      {
        pvrContents.append(line);
        pvrContents.append("\n");
      }
      current = next;
      // Skips any run of CR and LF characters, so CRLF line ends and blank lines produce no empty
      // entries.
      while (current >= 0 && current < contents.length())
      {
        if (contents.charAt(current) != '\n' && contents.charAt(current) != '\r')
          break;
        current++;
      }
      if (current >= contents.length())
        current = -1;
    }
    // A master playlist must contain at least one variant stream. A media playlist must not end on
    // an #EXTINF without a URI, and VOD ones must be closed by #EXT-X-ENDLIST.
    if (masterIndex)
    {
      if (variantStreams == null || variantStreams.size() == 0)
      {
        FileLog.Logd("HlsClient", "Instance %d: No variant streams found in master index", instanceNo);
        wasError = true;
      }
    }
    else if (!wasError)
    {
      if (segmentHeaderConsumed)
      {
        FileLog.Logd("HlsClient", "Instance %d: Found unclosed #EXTINF header, re-requesting index file...", instanceNo);
        wasError = true;
      }
      else if ((playbackType == PlaybackQueue.Type.File || playbackType == PlaybackQueue.Type.Vod) && !endListFound)
      {
        FileLog.Logd("HlsClient", "Instance %d: Unclosed VOD playlist, re-requesting index file...", instanceNo);
        wasError = true;
      }
    }
    long currentTime = System.currentTimeMillis();
    if (wasError)
    {
      // The tenth error in a row throws; the run loop logs it and keeps requesting the index, each
      // later failure throwing again until a media playlist parses.
      if (++consecutiveIndexProcessingErrors >= 10)
      {
        throw new Exception("Too many index parse errors");
      }
      // After an error the index is requested again in one second, and the type goes back to
      // Undetermined so the next parse sets it afresh.
      nextIndexRequestTime = currentTime + 1000;
      playbackType = PlaybackQueue.Type.Undetermined;
      FileLog.Logd("HlsClient", "Instance %d: Failed to parse index file:\r\n%s", instanceNo, contents);
    }
    else
    {
      if (masterIndex)
      {
        FileLog.Logd("HlsClient", "Instance %d: Master index has been parsed successfully", instanceNo);
        // Setting isMasterIndex makes the run loop stop; the caller picks a variant from the
        // collected streams.
        isMasterIndex = true;
      }
      else
      {
        consecutiveIndexProcessingErrors = 0;
        // The largest segment duration paces VOD index checks and segment expiry in run().
        expectedSegmentDuration = maxSegmentDuration;
        this.duration = duration;
        long maxDuration = 0;
        long streamEndPosition = 0;
        // VOD and File publish their type, total duration and target duration to the queue; their
        // segments stay in the map for the whole playback.
        if (playbackType == PlaybackQueue.Type.File || playbackType == PlaybackQueue.Type.Vod)
        {
          synchronized (playbackQueue)
          {
            playbackQueue.playbackType = playbackType;
            playbackQueue.duration = this.duration;
            playbackQueue.maxSegmentDuration = expectedSegmentDuration;
          }
          FileLog.Logd("HlsClient", "Instance %d: VOD index has been parsed successfully, duration %d", instanceNo, this.duration);
        }
        else
        {
          // Remembers the number of segments listed in the last live playlist.
          if (segmentsTotalInFile > 0)
            indexFileSegmentCount = segmentsTotalInFile;
          // The first successful parse without a VOD type makes the stream Live. The queue's
          // duration is reset to 0 while the live window length is stored separately.
          if (playbackType == PlaybackQueue.Type.Undetermined)
          {
            // live
            playbackType = PlaybackQueue.Type.Live;
            synchronized (playbackQueue)
            {
              playbackQueue.playbackType = playbackType;
              playbackQueue.duration = 0;
              playbackQueue.liveDuration = duration;
              playbackQueue.maxSegmentDuration = expectedSegmentDuration;
              maxDuration = playbackQueue.maxDuration;
              streamEndPosition = playbackQueue.end;
            }
          }
          else
          {
            synchronized (playbackQueue)
            {
              playbackQueue.liveDuration = this.duration;
              playbackQueue.maxSegmentDuration = expectedSegmentDuration;
              maxDuration = playbackQueue.maxDuration;
              streamEndPosition = playbackQueue.end;
            }
          }
          // Live cleanup: segments below the playlist's first sequence number are no longer on the
          // server. Unfetched ones are marked skipped, and every one gets an expiry stamp.
          if (playbackType == PlaybackQueue.Type.Live)
          {
            // remove expired old segments
            for (Entry<Long, HlsSegment> entry : segments.entrySet())
            {
              if (entry.getKey() >= maxSequenceNo)
                break;
              if (!entry.getValue().isDownloadFinished)
              {
                // We wanted to download this file but we skipped it for certain reason: now we can't get it 
                FileLog.Logd("HlsClient", "Instance %d: Skip downloading of expired segment %d", instanceNo, entry.getKey());
                entry.getValue().isDownloadFinished = true;
                entry.getValue().isPushed = true;
                entry.getValue().downloadedSize = 0;
              }
              if (entry.getValue().expired == 0)
                entry.getValue().expired = currentTime;
            }
            // Removes old segments from the head once their stamp is more than 10 seconds old. It
            // stops at the first one that is still fresh, not downloaded or not stamped, so only
            // the oldest run is trimmed.
            while (segments.size() > 0)
            {
              Entry<Long, HlsSegment> entry = segments.firstEntry();
              if (entry.getKey() >= maxSequenceNo)
                break;
              if (!entry.getValue().isDownloadFinished || entry.getValue().expired <= 0)
              {
                FileLog.Logd("HlsClient", "Instance %d: Segment %d is expired but still not downloaded", instanceNo, entry.getKey());
                break;
              }
              if (currentTime - entry.getValue().expired > SEGMENT_EXPIRATION_TIMEOUT_MS)
              {
                FileLog.Logd("HlsClient", "Instance %d: Removed expired segment %d (played %d) from segments, path %s", instanceNo, entry.getKey(), entry.getValue().isPlaybackFinished ? 1 : 0, entry.getValue().localFilePath);
                try
                {
                  new File(entry.getValue().localFilePath).delete();
                }
                catch (Exception ex)
                { }
                segments.remove(entry.getKey());
              }
              else
                break;
            }
          }
          else if (playbackType == PlaybackQueue.Type.LivePause)
          {
            // remove segments to make recording less than maxDuration
            while (maxDuration < 0 && segments.size() > 0)
            {
              // In live pause the recording is limited by maxDuration, a negative span. With end
              // 600,000,000 and maxDuration -300,000,000, segments starting before 300,000,000 are
              // deleted from the head.
              Entry<Long, HlsSegment> entry = segments.firstEntry();
              if (entry.getValue().position >= streamEndPosition + maxDuration)
                break;
              FileLog.Logd("HlsClient", "Instance %d: No space: removed segment %d (played %d) from segments, path %s", instanceNo, entry.getKey(), entry.getValue().isPlaybackFinished ? 1 : 0, entry.getValue().localFilePath);
              try
              {
                new File(entry.getValue().localFilePath).delete();
              }
              catch (Exception ex)
              { }
              segments.remove(entry.getKey());
            }
          }
          // request the index again after half of the shortest segment duration, or after a second
          nextIndexRequestTime += playlistGranularity != 0 ? playlistGranularity / 1000 : 1000;
        }
        // During a PVR download the rewritten playlist replaces index.m3u8 in the download folder
        // after every successful parse. A write failure puts the download into the Error state,
        // after which segments go to the cache folder.
        if (downloadState == DownloadState.Downloading)
        {
          BufferedWriter bw = null;
          try
          {
            File indexFile = new File(playbackQueue.downloadFolder + "/index.m3u8");
            bw = new BufferedWriter(new FileWriter(indexFile));
            bw.write(pvrContents.toString());
            bw.close();
            FileLog.Logd("HlsClient", "Instance %d: Written index file %s", instanceNo, indexFile.getAbsolutePath());
          }
          catch (Exception ex)
          {
            FileLog.Logd("HlsClient", "Instance %d: Write index file exception: %s", instanceNo, ex.toString());
            if (bw != null)
            {
              try
              {
                bw.close();
              }
              catch (IOException ex2)
              { }
            }
            downloadState = DownloadState.Error;
            synchronized (playbackQueue)
            {
              playbackQueue.downloadState = DownloadState.Error;
            }
          }
        }
      }
      // parsed is set after a successful parse of either kind; the run loop checks it together
      // with isMasterIndex.
      parsed = true;
    }
  }
}
