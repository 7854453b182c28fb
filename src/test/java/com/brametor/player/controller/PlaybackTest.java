/*
 * Robolectric tests of playback, each logging in through the UI and then watching one
 * PlayerController through its private fields. The video or audio PlaybackQueue position and the
 * count of access units reaching each shadow decoder show whether playback advances. Live,
 * chunked, encrypted, paused, subtitle, audio-switch, replay and VOD cases follow that pattern.
 * The last test instead drives the Java TsFormatParser directly over downloaded segments, checking
 * stream descriptors, 100 ns timestamps, format-change signalling and timestamps across the 33-bit
 * clock wrap. tearDown stops and joins whichever controllers a test left running.
 */
package com.brametor.player.controller;

import android.media.MediaFormat;

import com.brametor.Start;
import com.brametor.common.Codec_t;
import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;
import com.brametor.database.ProgramDataAdapter;
import com.brametor.database.VodDataAdapter;
import com.brametor.domain.Program;
import com.brametor.player.main.MainActivity;
import com.brametor.ts.TsFormatParser;
import com.brametor.ts.TsGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StreamHandler;
import stubserver.StubServer;

import static com.brametor.Start.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackTest {

    /** Access units each decoder was given, by MIME type. */
    private final Map<String, AtomicInteger> decoded = new ConcurrentHashMap<>();
    /**
     * Set by logIn and read by tearDown; it stays null when a test fails before the launch, and
     * tearDown then skips the controllers.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts the host and resets the server's API state, so login and channel data
        // begin the same way whatever an earlier test changed.
        Start.startHost();
        StubServer.instance().api.reset();
    }

    /** Stops the players the test started, so that they do not run on into the next test. */
    @After
    public void tearDown() throws Exception {
        // Clearing running and then joining waits until each controller's thread has really ended,
        // so no controller keeps loading segments or feeding decoders while the next test runs; a
        // field still null is skipped.
        for (String name : new String[] {"playerController", "previewPlayerController", "videoPlayerController"}) {
            PlayerController controller = activity == null ? null : controller(name);
            if (controller != null) {
                controller.running = false;
                controller.join();
            }
        }
    }

    /** Starts the app, counting what reaches the decoders, and logs in; returns once MainActivity plays channel 101. */
    private void logIn() throws Exception {
        // The decoders are registered right after launch and before the login steps, so the first
        // live frames already pass through the counting codecs.
        activity = (MainActivity) Start.launch();
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            // decoded is an instance field, and JUnit makes a new instance for each test, so every
            // count starts at zero in each test.
            AtomicInteger count = decoded.computeIfAbsent(mime, m -> new AtomicInteger());
            // Input and output buffers of 1 << 20 bytes (1 MiB) each; the codec copies each input
            // buffer to its output unchanged and counts it as one access unit for that MIME type.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
                count.incrementAndGet();
                out.put(in);
            }));
        }
        await(30, () -> Start.texts().contains("Register"));
        step("click Log in");
        step("type demo@example.com");
        step("DPAD_DOWN");
        step("type demo1234");
        step("click Log in");
        // playing checks that the video queue position has passed zero, so this waits until the
        // first frames have been played and not merely until a controller exists.
        assertTrue(await(45, () -> playing("playerController")));
        assertTrue(Start.texts().contains("News 24"));
    }

    /** Lets the app run until the condition holds, for at most the given seconds. */
    private static boolean await(double seconds, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 0.25 s for at most seconds * 4 rounds, so 30 s gives 120
        // polls; it is checked once more after the loop, and that final answer is returned.
        for (int i = 0; i < seconds * 4 && !condition.call(); i++) {
            Start.waitSeconds(0.25);
        }
        return condition.call();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The activity's PlayerController in that field: playerController (live, replay), videoPlayerController (VOD). */
    private PlayerController controller(String name) throws Exception {
        // Reads the private field reflectively; it returns null while the activity has not yet
        // created that controller.
        return (PlayerController) field(activity, name);
    }

    private static PlaybackQueue queue(PlayerController controller, String name) throws Exception {
        return (PlaybackQueue) field(controller, name);
    }

    private static long position(PlaybackQueue queue) {
        // The position is read under the queue's own lock, the same object the queue is
        // synchronized on, so each read sees a value written under that lock.
        synchronized (queue) {
            return queue.position;
        }
    }

    /** True once the controller in that field has played its first frames. */
    private boolean playing(String name) throws Exception {
        PlayerController controller = controller(name);
        return controller != null && position(queue(controller, "videoPlaybackQueue")) > 0;
    }

    private int frames(String mime) {
        return decoded.get(mime).get();
    }

    @Test
    public void liveChannelPlays() throws Exception {
        logIn();
        PlayerController controller = controller("playerController");
        assertTrue(controller.getUri().contains("/live/1/index.m3u8"));
        assertTrue(controller.isLive());
        assertTrue(((PlaylistPlayer) field(controller, "videoPlayer")).isAlive());
        PlaybackQueue video = queue(controller, "videoPlaybackQueue");
        // The position and both frame counts are taken as a baseline once playback has started, so
        // the await below demands progress beyond it on the queue and in both decoders.
        long position = position(video);
        int videoFrames = frames(MediaFormat.MIMETYPE_VIDEO_AVC), audioFrames = frames(MediaFormat.MIMETYPE_AUDIO_AAC);
        assertTrue(await(60, () -> position(video) > position && frames(MediaFormat.MIMETYPE_VIDEO_AVC) > videoFrames
                && frames(MediaFormat.MIMETYPE_AUDIO_AAC) > audioFrames));
    }

    /** Segments sent without a length, in chunks, play too: the first in memory, the next ones as files. */
    @Test
    public void liveChannelPlaysSegmentsSentInChunks() throws Exception {
        // The flag lives on the shared server instance, so the finally block clears it again even
        // when an assertion fails and later tests get sized segments.
        StubServer.instance().streams.chunked = true;
        try {
            logIn();
            PlaybackQueue video = queue(controller("playerController"), "videoPlaybackQueue");
            long position = position(video);
            int videoFrames = frames(MediaFormat.MIMETYPE_VIDEO_AVC);
            // The position must rise by more than 60000000 past the baseline rather than merely
            // change, so playback has to continue well past its start, not just begin.
            assertTrue(await(60, () -> position(video) > position + 60000000L && frames(MediaFormat.MIMETYPE_VIDEO_AVC) > videoFrames));
        } finally {
            StubServer.instance().streams.chunked = false;
        }
    }

    @Test
    public void statisticsReportDownloadSpeed() throws Exception {
        logIn();
        // The statistics object only appears after the activity has measured some downloads, so
        // the test waits for the field before reading it.
        assertTrue(await(15, () -> field(activity, "playerStat") != null));
        PlayerStatistics stat = (PlayerStatistics) field(activity, "playerStat");
        assertTrue(stat.averageDownloadSpeed > 0);
        // Holds the ordering min <= average <= max, with a minimum above zero, so every measured
        // download counted some speed.
        assertTrue(stat.minDownloadSpeed > 0 && stat.minDownloadSpeed <= stat.averageDownloadSpeed);
        assertTrue(stat.maxDownloadSpeed >= stat.averageDownloadSpeed);
    }

    /** Channel 103 (id 3) has AES-128 segments. */
    @Test
    public void encryptedChannelPlays() throws Exception {
        logIn();
        step("CHANNEL_UP");
        // The one-second wait between the two zaps lets the first switch take effect before the
        // second key is pressed.
        step("wait 1");
        step("CHANNEL_UP");
        assertTrue(controller("playerController").getUri().contains("/live/" + StreamHandler.ENCRYPTED_CHANNEL + "/index.m3u8"));
        // Taken after the switch, so only frames decoded from then on count toward the rise
        // checked below.
        int videoFrames = frames(MediaFormat.MIMETYPE_VIDEO_AVC);
        assertTrue(await(30, () -> playing("playerController")));
        PlaybackQueue video = queue(controller("playerController"), "videoPlaybackQueue");
        long position = position(video);
        assertTrue(await(60, () -> position(video) > position && frames(MediaFormat.MIMETYPE_VIDEO_AVC) > videoFrames));
    }

    @Test
    public void livePauseHoldsPositionAndResumes() throws Exception {
        logIn();
        PlaybackQueue video = queue(controller("playerController"), "videoPlaybackQueue");
        step("MEDIA_PLAY_PAUSE");
        // The position is sampled right after the pause key, and the check after the 3 s wait
        // needs it to be exactly unchanged while the queue is in LivePause.
        long position = position(video);
        step("wait 3");
        assertEquals(PlaybackQueue.Type.LivePause, video.playbackType);
        assertEquals(position, position(video));
        step("MEDIA_PLAY_PAUSE");
        // After the second key the position has to grow past the paused value before the state is
        // read as Playing.
        assertTrue(await(60, () -> position(video) > position));
        assertEquals(PlaybackQueue.State.Playing, video.playbackState);
        // It goes on from where it stopped, not from live, which went on for the 3 s of the pause.
        assertTrue(position(video) < position + 3000000);
    }

    @Test
    public void subtitleCueShows() throws Exception {
        logIn();
        step("CAPTIONS");
        // The captions key enables subtitles; any on-screen text beginning with "Subtitle " counts
        // as a shown cue.
        assertTrue(await(30, () -> Start.texts().stream().anyMatch(text -> text.startsWith("Subtitle "))));
    }

    /** From the muxed English audio to the separate Deutsch rendition. */
    @Test
    public void audioTrackSwitches() throws Exception {
        logIn();
        PlayerController controller = controller("playerController");
        PlaylistPlayer audio = (PlaylistPlayer) field(controller, "audioPlayer");
        step("MEDIA_AUDIO_TRACK");
        // The separate audio player reports audio only once the switch has started it, and its
        // queue is read only after that.
        assertTrue(await(30, audio::haveAudio));
        PlaybackQueue queue = queue(controller, "audioPlaybackQueue");
        long position = position(queue);
        int audioFrames = frames(MediaFormat.MIMETYPE_AUDIO_AAC);
        assertTrue(await(60, () -> position(queue) > position && frames(MediaFormat.MIMETYPE_AUDIO_AAC) > audioFrames));
        // The video player drops its own audio once it reaches the switch in its queue.
        PlaylistPlayer video = (PlaylistPlayer) field(controller, "videoPlayer");
        // The video player can keep its muxed audio for a while, until its own queue reaches the
        // switch point, hence the separate and longer wait.
        assertTrue(await(45, () -> !video.haveAudio()));
    }

    @Test
    public void replayPlays() throws Exception {
        logIn();
        // Picks the programme airing on channel 1 six hours ago, so it has certainly ended and can
        // only be played as replay.
        Program past = ProgramDataAdapter.get(1, System.currentTimeMillis() / 1000 - 6 * 3600);
        activity.playProgram(1, past.id);
        assertTrue(await(30, () -> playing("playerController")));
        PlayerController controller = controller("playerController");
        // The replay URI carries the programme start in Unix seconds followed by "-", so the start
        // time is converted from milliseconds to seconds here.
        assertTrue(controller.getUri().contains("/live/1/dvr/" + past.startTime.getTime() / 1000 + "-"));
        assertFalse(controller.isLive());
        // Duration is compared in seconds with a tolerance of 2; a one-hour programme, for
        // example, must report between 3598 and 3602.
        assertEquals((past.endTime.getTime() - past.startTime.getTime()) / 1000, controller.getDuration(), 2);
        int position = controller.getPosition();
        assertTrue(await(60, () -> controller.getPosition() > position));
    }

    /** Pause, play and seek as the replay playbar asks them of MainActivity for a VOD. */
    @Test
    public void vodPlaysPausesResumesAndSeeks() throws Exception {
        logIn();
        // The VOD catalogue is loaded after login, so the test waits for entry 1 to be in the
        // database before playing it.
        assertTrue(await(60, () -> VodDataAdapter.getVodById(1) != null));
        activity.playVod(VodDataAdapter.getVodById(1), 0, false);
        assertTrue(await(30, () -> playing("videoPlayerController")));
        PlayerController controller = controller("videoPlayerController");
        // The expected duration is exactly twice StreamHandler.VOD_SEGMENTS.
        assertEquals(StreamHandler.VOD_SEGMENTS * 2, controller.getDuration());
        activity.vodPause();
        // The one-second wait lets the pause settle before the reference position is sampled; the
        // two further seconds must then leave it unchanged.
        step("wait 1");
        int position = controller.getPosition();
        step("wait 2");
        assertEquals(position, controller.getPosition());
        activity.vodPlay();
        assertTrue(await(60, () -> controller.getPosition() > position));
        activity.vodSeekTo(300, true);
        // The seek to 300 must land at 300 or later and, by the next check, before 306, so it
        // neither falls short nor jumps far ahead.
        assertTrue(await(60, () -> controller.getPosition() >= 300));
        assertTrue(controller.getPosition() < 306);
    }

    /**
     * The Java parser on the stand-in's segments: the program descriptor, timestamps in 100 ns from
     * the first PTS, and a new media type only where the format changes (here: the second variant).
     */
    @Test
    public void parserReadsSegmentsAndSignalsFormatChanges() throws Exception {
        // Choosing the Java parser before initialize makes the global setup serve it; initialize
        // is given 64 << 20 bytes (64 MiB).
        TsGlobal.useNativeParser = false;
        TsGlobal.initialize(64 << 20);
        try {
            parse();
        } finally {
            // Runs even when parse fails, so the global parser state set up above does not remain
            // for later tests.
            TsGlobal.uninitialize();
        }
    }

    private static void parse() throws Exception {
        TsFormatParser parser = new TsFormatParser();
        // Segment URLs are built by replacing the playlist name in the VOD URL with the segment
        // file name.
        String base = StubServer.instance().streams.vodUrl(1).replace("index.m3u8", "");
        ArrayList<PacketBuffer> first = decode(parser, base + "v0_0.ts");
        assertTrue(parser.IsProgramDescriptorReady());
        ArrayList<MediaType> streams = parser.GetStreamDescriptor(0);
        assertEquals(Codec_t.AV_CODEC_ID_H264, streams.get(0).CodecId);
        assertEquals(320, streams.get(0).Width);
        assertEquals(240, streams.get(0).Height);
        assertEquals(400000, streams.get(0).FrameDuration);
        assertEquals(Codec_t.AV_CODEC_ID_AAC, streams.get(1).CodecId);
        assertEquals(48000, streams.get(1).SampleRate);
        assertEquals(2, streams.get(1).Channels);
        PacketBuffer video = first.stream().filter(b -> b.StreamIndex == 0).findFirst().get();
        // 100000000 in 100 ns units is 10 s, the timestamp expected for the first video sample.
        assertEquals(100000000L, video.Pts);
        assertTrue(video.KeyFrame);
        // The first segment defines the format through the program descriptor, so none of its
        // samples may carry a NewMediaType.
        assertEquals(0, first.stream().filter(b -> b.NewMediaType != null).count());

        // The parser looks at the SPS again for a change 3 s after the last look.
        Thread.sleep(3100);
        ArrayList<PacketBuffer> second = decode(parser, base + "v1_1.ts");
        PacketBuffer keyFrame = second.stream().filter(b -> b.StreamIndex == 0 && b.KeyFrame).findFirst().get();
        // 120000000 in 100 ns units is 12 s; this key frame is the one expected to carry the
        // changed 640-wide format.
        assertEquals(120000000L, keyFrame.Pts);
        assertEquals(640, keyFrame.NewMediaType.Width);
        // Exactly one sample reports the new type, so the change is signalled once and not on
        // every following frame.
        assertEquals(1, second.stream().filter(b -> b.NewMediaType != null).count());

        // Live segment 47716 crosses the 33-bit clock's wrap. Muxed with the audio half a second
        // ahead of the video, the audio crosses it first: each stream's time still keeps rising
        // by less than a second.
        ByteArrayOutputStream muxed = new ByteArrayOutputStream();
        for (int seq = 47715; seq <= 47717; seq++) {
            // Three consecutive live segments are concatenated into one transport stream so that
            // the parser sees the wrap inside a continuous stream.
            muxed.write(read(StubServer.instance().streams.channelUrl(1).replace("index.m3u8", "v0_" + seq + ".ts")));
        }
        byte[] ts = muxed.toByteArray();
        List<Integer> order = new ArrayList<>();
        // One index per 188-byte transport packet; trailing bytes short of a full packet get no
        // index.
        for (int i = 0; i < ts.length / 188; i++) {
            order.add(i);
        }
        // The key is the packet's 13-bit PID, taken from the low 5 bits of byte 1 and all of byte
        // 2. Packets with PID 0x101 are keyed 60 earlier, so one at index 100 sorts with key 40,
        // and List.sort being stable puts it right after the other packet at index 40. Every other
        // packet keeps its own index.
        order.sort(Comparator.comparingInt(i -> ((ts[i * 188 + 1] & 0x1F) << 8 | ts[i * 188 + 2] & 0xFF) == 0x101 ? i - 60 : i));
        byte[] audioAhead = new byte[ts.length];
        for (int i = 0; i < order.size(); i++) {
            // Copies the packets in the new order, so the output differs from the input only in
            // where the PID 0x101 packets sit.
            System.arraycopy(ts, order.get(i) * 188, audioAhead, i * 188, 188);
        }
        Map<Integer, Long> last = new HashMap<>();
        for (PacketBuffer sample : decode(new TsFormatParser(), audioAhead)) {
            // Map.put returns the stream's previous DTS, or null for its first sample.
            Long before = last.put(sample.StreamIndex, sample.Dts);
            // Each stream's DTS must rise strictly and by less than 10000000, which is 1 s in 100
            // ns units, so a wrap that was not unwrapped would fail here.
            assertTrue(before + " -> " + sample.Dts, before == null || (sample.Dts > before && sample.Dts - before < 10000000L));
        }
        // Both streams must have produced samples, or the rising checks would cover only one of
        // them.
        assertEquals(2, last.size());
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // try-with-resources closes the connection stream even when reading fails.
            return in.readAllBytes();
        }
    }

    private static ArrayList<PacketBuffer> decode(TsFormatParser parser, String url) throws Exception {
        return decode(parser, read(url));
    }

    private static ArrayList<PacketBuffer> decode(TsFormatParser parser, byte[] data) throws Exception {
        PacketBuffer buffer = new PacketBuffer(data);
        ArrayList<PacketBuffer> samples = new ArrayList<>();
        while (buffer.Position() < buffer.ActualSize()) {
            // Each call hands the parser at most 18800 bytes, which is 100 transport packets,
            // starting at the buffer's current position; the loop ends only as the parser advances
            // that position up to ActualSize.
            samples.addAll(parser.decode(buffer, buffer.Position(), Math.min(18800, buffer.ActualSize() - buffer.Position())));
        }
        return samples;
    }
}
