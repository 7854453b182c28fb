// Stand-in for the IPTV provider's HLS stream server (playlists, MPEG-TS and WebVTT segments, AES-128 keys), for tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every stream is a master playlist with two video variants (muxed audio "English"), a separate
 * audio rendition "Deutsch" and a WebVTT subtitle rendition. Addresses:
 * <pre>
 * /live/ID/index.m3u8            live master; its media playlists slide with the wall clock
 * /live/ID/dvr/START-END         replay master (START, END in seconds); VOD media playlists
 * /vod/ID/index.m3u8             VOD master; VOD media playlists of VOD_SEGMENTS segments
 * PREFIX/v0.m3u8, v1.m3u8, a1.m3u8, s1.m3u8    media playlists (video 0/1, audio, subtitles)
 * PREFIX/v0_SEQ.ts ... a1_SEQ.ts, s1_SEQ.vtt    segments
 * /live/ENCRYPTED_CHANNEL/key    the AES-128 key of that channel's live and replay segments
 * </pre>
 */
public class StreamHandler {

    /** The channel whose live and replay segments are encrypted with AES-128. */
    public static final int ENCRYPTED_CHANNEL = 3;
    public static final int VOD_SEGMENTS = 300;
    static final long[] BANDWIDTHS = { 928000, 2628000 };
    private static final int LIVE_WINDOW = 6;
    private static final int MAX_REPLAY_SEGMENTS = 3600;
    private static final java.util.List<String> TRACKS = java.util.Arrays.asList("v0", "v1", "a1", "s1");

    private final StubServer server;
    /** Live stream time 0: a minute before the stand-in started, so the first window is full. */
    private final long liveEpoch = System.currentTimeMillis() - 60000;
    private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<String>();
    /** Sends media segments in chunks, with no Content-Length, as some servers do. */
    public volatile boolean chunked;

    StreamHandler(StubServer server) {
        this.server = server;
    }

    void register(HttpServer http) {
        http.createContext("/live/", this::handle);
        http.createContext("/vod/", this::handle);
    }

    /** Live master playlist of a channel, "BASE/live/ID/index.m3u8"; the app appends "?mac=..&channelId=..". */
    public String channelUrl(int channelId) {
        return server.baseUrl() + "/live/" + channelId + "/index.m3u8";
    }

    /** PVR base of a channel, "BASE/live/ID/"; the app resolves "dvr/START-END" (seconds) against it for replay and recordings. */
    public String pvrUrl(int channelId) {
        return server.baseUrl() + "/live/" + channelId + "/";
    }

    /** VOD master playlist, "BASE/vod/ID/index.m3u8"; the app appends "?mac=..&vodId=..". */
    public String vodUrl(int vodId) {
        return server.baseUrl() + "/vod/" + vodId + "/index.m3u8";
    }

    /** The next stream answer carries this command (e.g. "SendDebugReport") in its X-BrameTor-Command header. */
    public void sendCommand(String command) {
        commands.add(command);
    }

    /** The AES-128 key of a channel. */
    static byte[] key(int channelId) {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (channelId * 31 + i * 17);
        return key;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        try {
            boolean live = parts[1].equals("live");
            int id = Integer.parseInt(parts[2]);
            int next = 3;
            int segments = live ? -1 : VOD_SEGMENTS;
            if (live && parts.length > 4 && parts[3].equals("dvr")) {
                String[] range = parts[4].split("-");
                long seconds = Long.parseLong(range[1]) - Long.parseLong(range[0]);
                segments = (int) Math.max(1, Math.min(MAX_REPLAY_SEGMENTS, seconds / TsWriter.SEGMENT_SECONDS));
                next = 5;
            }
            String prefix = String.join("/", java.util.Arrays.copyOf(parts, next));
            String name = parts.length > next ? parts[next] : "index.m3u8";
            boolean encrypted = live && id == ENCRYPTED_CHANNEL;
            if (name.equals("index.m3u8")) {
                answer(exchange, "application/vnd.apple.mpegurl", master(prefix).getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("key") && encrypted && next == 3) {
                answer(exchange, "application/octet-stream", key(id));
            } else if (name.endsWith(".m3u8") && TRACKS.contains(name.substring(0, name.length() - 5))) {
                String track = name.substring(0, name.length() - 5);
                answer(exchange, "application/vnd.apple.mpegurl",
                        media(prefix, track, segments, encrypted && !track.equals("s1"), id).getBytes(StandardCharsets.UTF_8));
            } else {
                int dot = name.lastIndexOf('.');
                String track = name.substring(0, name.indexOf('_'));
                if (!TRACKS.contains(track) || !name.endsWith(track.equals("s1") ? ".vtt" : ".ts"))
                    throw new IllegalArgumentException(name);
                long seq = Long.parseLong(name.substring(name.indexOf('_') + 1, dot));
                if (seq < 0 || (segments >= 0 && seq >= segments))
                    throw new IllegalArgumentException(name);
                if (track.equals("s1")) {
                    answer(exchange, "text/vtt", subtitles(seq).getBytes(StandardCharsets.UTF_8));
                } else {
                    byte[] ts = TsWriter.segment(seq, track.equals("a1") ? TsWriter.AUDIO_ONLY : Integer.parseInt(track.substring(1)));
                    answer(exchange, "video/mp2t", encrypted ? encrypt(ts, id, seq) : ts);
                }
            }
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void answer(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        String command = commands.poll();
        if (command != null)
            exchange.getResponseHeaders().set("X-BrameTor-Command", command);
        if (chunked && contentType.equals("video/mp2t")) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            StubServer.send(exchange, 200, contentType, body);
        }
    }

    private static String master(String prefix) {
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        m.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES\n");
        m.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",DEFAULT=NO,AUTOSELECT=YES,URI=\"")
                .append(prefix).append("/a1.m3u8\"\n");
        m.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"")
                .append(prefix).append("/s1.m3u8\"\n");
        for (int v = 0; v < BANDWIDTHS.length; v++) {
            m.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(BANDWIDTHS[v])
                    .append(",CODECS=\"avc1.42c01e,mp4a.40.2\",RESOLUTION=").append(TsWriter.width(v)).append('x').append(TsWriter.height(v))
                    .append(",AUDIO=\"aud\",SUBTITLES=\"subs\"\n").append(prefix).append("/v").append(v).append(".m3u8\n");
        }
        return m.toString();
    }

    /** A media playlist: VOD from sequence 0 when {@code segments} >= 0, else the live window ending at the last whole segment. */
    private String media(String prefix, String track, int segments, boolean encrypted, int id) {
        long first = 0, count = segments;
        if (segments < 0) {
            long last = (System.currentTimeMillis() - liveEpoch) / 1000 / TsWriter.SEGMENT_SECONDS - 1;
            first = last - LIVE_WINDOW + 1;
            count = LIVE_WINDOW;
        }
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(TsWriter.SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (segments >= 0)
            m.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        if (encrypted)
            m.append("#EXT-X-KEY:METHOD=AES-128,URI=\"/live/").append(id).append("/key\"\n");
        String extension = track.equals("s1") ? ".vtt" : ".ts";
        for (long seq = first; seq < first + count; seq++)
            m.append("#EXTINF:").append(TsWriter.SEGMENT_SECONDS).append(".000,\n")
                    .append(prefix).append('/').append(track).append('_').append(seq).append(extension).append('\n');
        if (segments >= 0)
            m.append("#EXT-X-ENDLIST\n");
        return m.toString();
    }

    /** One cue in the middle of segment {@code seq}, timed on the TS clock through X-TIMESTAMP-MAP. */
    private static String subtitles(long seq) {
        long start = seq * TsWriter.SEGMENT_SECONDS * 1000 + 200;
        return "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:" + TsWriter.PTS_OFFSET + ",LOCAL:00:00:00.000\n\n"
                + time(start) + " --> " + time(start + TsWriter.SEGMENT_SECONDS * 1000 - 400) + "\nSubtitle " + seq + "\n";
    }

    private static String time(long ms) {
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** AES-128-CBC with PKCS#7 padding and the HLS default IV, the media sequence number. */
    private static byte[] encrypt(byte[] ts, int channelId, long seq) throws java.security.GeneralSecurityException {
        byte[] iv = new byte[16];
        for (int i = 0; i < 8; i++)
            iv[15 - i] = (byte) (seq >> (8 * i));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(channelId), "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(ts);
    }
}
