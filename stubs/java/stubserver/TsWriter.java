// MPEG-TS segment writer of the stream stand-in: PAT, PMT, H.264 (SPS, PPS, slices) and AAC in ADTS, made from scratch.
package stubserver;

import java.io.ByteArrayOutputStream;

final class TsWriter {

    static final int SEGMENT_SECONDS = 2;
    /** The PTS of stream time 0 (10 s at 90 kHz), as the subtitles' X-TIMESTAMP-MAP states it. */
    static final long PTS_OFFSET = 900000;
    /** Variant index of the audio-only rendition. */
    static final int AUDIO_ONLY = -1;

    private static final long SEGMENT_TICKS = 90000L * SEGMENT_SECONDS;
    private static final int FPS = 25;
    private static final int FRAME_TICKS = 90000 / FPS;
    private static final int FRAMES_PER_SEGMENT = FPS * SEGMENT_SECONDS;
    private static final int AUDIO_FRAME_TICKS = 1920; // 1024 samples at 48 kHz
    private static final int PMT_PID = 0x1000, VIDEO_PID = 0x100, AUDIO_PID = 0x101;
    private static final int[][] VARIANTS = { { 320, 240, 3 }, { 640, 480, 8 } }; // width, height, TS packets per frame

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final long seq;
    private final int variant;
    private int patCc, videoCc, audioCc;

    private TsWriter(long seq, int variant) {
        this.seq = seq;
        this.variant = variant;
        // Counters continue from the previous segment, since every segment has the same number
        // of packets per PID (audio: one packet per frame).
        patCc = (int) (seq & 15);
        if (variant >= 0)
            videoCc = (int) ((seq * FRAMES_PER_SEGMENT * VARIANTS[variant][2]) & 15);
        audioCc = (int) (firstAudioFrame(seq) & 15);
    }

    /** Segment {@code seq} (stream time seq * 2 s) of a video variant (0, 1) with muxed audio, or of the audio-only rendition. */
    static byte[] segment(long seq, int variant) {
        return new TsWriter(seq, variant).write();
    }

    static int width(int variant) {
        return VARIANTS[variant][0];
    }

    static int height(int variant) {
        return VARIANTS[variant][1];
    }

    private static long firstAudioFrame(long seq) {
        return (seq * SEGMENT_TICKS + AUDIO_FRAME_TICKS - 1) / AUDIO_FRAME_TICKS;
    }

    private byte[] write() {
        int pcrPid = variant >= 0 ? VIDEO_PID : AUDIO_PID;
        psi(0, patCc, pat());
        psi(PMT_PID, patCc, pmt(pcrPid));
        long frame = seq * FRAMES_PER_SEGMENT, lastFrame = frame + (variant >= 0 ? FRAMES_PER_SEGMENT : 0);
        long audio = firstAudioFrame(seq), lastAudio = firstAudioFrame(seq + 1);
        while (frame < lastFrame || audio < lastAudio) {
            long videoPts = PTS_OFFSET + frame * FRAME_TICKS, audioPts = PTS_OFFSET + audio * AUDIO_FRAME_TICKS;
            if (frame < lastFrame && (audio >= lastAudio || videoPts <= audioPts)) {
                boolean idr = frame % FPS == 0;
                int packets = VARIANTS[variant][2];
                byte[] pes = pes(0xE0, videoPts, accessUnit(idr, (int) (frame % 16), 184 * packets - 8 - 4 - 14));
                videoCc = packetize(VIDEO_PID, videoCc, pes, videoPts - 9000, idr);
                frame++;
            } else {
                byte[] pes = pes(0xC0, audioPts, adts(audio));
                audioCc = packetize(AUDIO_PID, audioCc, pes, pcrPid == AUDIO_PID ? audioPts - 9000 : -1, false);
                audio++;
            }
        }
        return out.toByteArray();
    }

    private byte[] pat() {
        return section(0x00, 1, new byte[] { 0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID });
    }

    private byte[] pmt(int pcrPid) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xE0 | pcrPid >> 8);
        b.write(pcrPid);
        b.write(0xF0);
        b.write(0); // no program descriptors
        if (variant >= 0)
            stream(b, 0x1B, VIDEO_PID, new byte[] { 0x0E, 3, (byte) 0xC0, 0x13, (byte) 0x88 }); // maximum bitrate 5000 x 50 B/s
        String lang = variant >= 0 ? "eng" : "deu";
        stream(b, 0x0F, AUDIO_PID, new byte[] { 0x0E, 3, (byte) 0xC0, 0x01, 0x40, 0x0A, 4,
                (byte) lang.charAt(0), (byte) lang.charAt(1), (byte) lang.charAt(2), 0 });
        return section(0x02, 1, b.toByteArray());
    }

    private static void stream(ByteArrayOutputStream b, int type, int pid, byte[] descriptors) {
        b.write(type);
        b.write(0xE0 | pid >> 8);
        b.write(pid);
        b.write(0xF0 | descriptors.length >> 8);
        b.write(descriptors.length);
        b.write(descriptors, 0, descriptors.length);
    }

    /** A long-form PSI section, version 0, current, with its CRC-32. */
    private static byte[] section(int tableId, int id, byte[] data) {
        int length = 5 + data.length + 4;
        byte[] s = new byte[3 + length];
        s[0] = (byte) tableId;
        s[1] = (byte) (0xB0 | length >> 8);
        s[2] = (byte) length;
        s[3] = (byte) (id >> 8);
        s[4] = (byte) id;
        s[5] = (byte) 0xC1;
        System.arraycopy(data, 0, s, 8, data.length);
        long crc = crc32(s, s.length - 4);
        for (int i = 0; i < 4; i++)
            s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        return s;
    }

    static long crc32(byte[] data, int length) {
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFFL) << 24;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL : (crc << 1) & 0xFFFFFFFFL;
        }
        return crc;
    }

    private void psi(int pid, int cc, byte[] section) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) (0x40 | pid >> 8);
        p[2] = (byte) pid;
        p[3] = (byte) (0x10 | cc);
        p[4] = 0; // pointer field
        System.arraycopy(section, 0, p, 5, section.length);
        out.write(p, 0, 188);
    }

    /** PES with a PTS only (DTS = PTS) and its exact PES_packet_length. */
    private static byte[] pes(int streamId, long pts, byte[] payload) {
        byte[] p = new byte[14 + payload.length];
        p[2] = 1;
        p[3] = (byte) streamId;
        int length = p.length - 6;
        p[4] = (byte) (length >> 8);
        p[5] = (byte) length;
        p[6] = (byte) 0x84; // '10', data alignment
        p[7] = (byte) 0x80; // PTS present
        p[8] = 5;
        p[9] = (byte) (0x21 | (pts >> 29 & 0x0E));
        p[10] = (byte) (pts >> 22);
        p[11] = (byte) (0x01 | (pts >> 14 & 0xFE));
        p[12] = (byte) (pts >> 7);
        p[13] = (byte) (0x01 | (pts << 1 & 0xFE));
        System.arraycopy(payload, 0, p, 14, payload.length);
        return p;
    }

    /** Splits a PES into 188-byte packets: PCR (when pcrBase >= 0) in the first, stuffing in the last. Returns the next continuity counter. */
    private int packetize(int pid, int cc, byte[] pes, long pcrBase, boolean randomAccess) {
        int pos = 0;
        boolean first = true;
        while (pos < pes.length) {
            int pcrBytes = first && pcrBase >= 0 ? 8 : 0;
            int n = Math.min(184 - pcrBytes, pes.length - pos);
            int adaptation = 184 - n;
            byte[] p = new byte[188];
            p[0] = 0x47;
            p[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | cc);
            if (adaptation > 0) {
                p[4] = (byte) (adaptation - 1);
                int i = 5;
                if (adaptation > 1) {
                    p[i++] = (byte) ((pcrBytes > 0 ? 0x10 : 0) | (first && randomAccess ? 0x40 : 0));
                    if (pcrBytes > 0) {
                        long base = pcrBase & 0x1FFFFFFFFL;
                        p[i++] = (byte) (base >> 25);
                        p[i++] = (byte) (base >> 17);
                        p[i++] = (byte) (base >> 9);
                        p[i++] = (byte) (base >> 1);
                        p[i++] = (byte) ((base & 1) << 7 | 0x7E);
                        p[i++] = 0;
                    }
                    while (i < 4 + adaptation)
                        p[i++] = (byte) 0xFF;
                }
            }
            System.arraycopy(pes, pos, p, 4 + adaptation, n);
            out.write(p, 0, 188);
            pos += n;
            cc = (cc + 1) & 15;
            first = false;
        }
        return cc;
    }

    /** One ADTS frame: AAC LC, 48 kHz, stereo, with a dummy raw data block. */
    private static byte[] adts(long frame) {
        byte[] f = new byte[7 + 16];
        int length = f.length;
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1; // MPEG-4, layer 0, no CRC
        f[2] = (byte) (1 << 6 | 3 << 2); // LC, 48 kHz, channel configuration 2 (high bit 0)
        f[3] = (byte) (2 << 6 | length >> 11);
        f[4] = (byte) (length >> 3);
        f[5] = (byte) ((length & 7) << 5 | 0x1F);
        f[6] = (byte) 0xFC;
        for (int i = 7; i < length; i++)
            f[i] = (byte) (0x21 + ((frame + i) & 0x3F));
        return f;
    }

    /** An Annex-B access unit of exactly {@code size} bytes: AUD, then SPS and PPS before an IDR slice, or a P slice. */
    private byte[] accessUnit(boolean idr, int frameNum, int size) {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        nal(au, 0x09, new byte[] { (byte) 0xF0 });
        if (idr) {
            nal(au, 0x67, sps());
            nal(au, 0x68, pps());
        }
        Bits slice = new Bits();
        slice.ue(0); // first_mb_in_slice
        slice.ue(idr ? 7 : 5); // I or P, all slices of the picture alike
        slice.ue(0); // pic_parameter_set_id
        slice.u(4, idr ? 0 : frameNum % 16); // frame_num
        if (idr) {
            slice.ue(0); // idr_pic_id
            slice.u(1, 0); // no_output_of_prior_pics_flag
            slice.u(1, 0); // long_term_reference_flag
        } else {
            slice.u(1, 0); // num_ref_idx_active_override_flag
            slice.u(1, 0); // ref_pic_list_modification_flag_l0
            slice.u(1, 0); // adaptive_ref_pic_marking_mode_flag
        }
        slice.se(0); // slice_qp_delta
        slice.ue(1); // disable_deblocking_filter_idc
        byte[] header = slice.rbsp();
        int fill = size - au.size() - 4 - 1 - header.length;
        byte[] body = new byte[header.length + fill];
        System.arraycopy(header, 0, body, 0, header.length);
        for (int i = header.length; i < body.length; i++)
            body[i] = (byte) (0x80 | (i * 7 + frameNum) & 0x7F);
        nal(au, idr ? 0x65 : 0x41, body);
        return au.toByteArray();
    }

    private static void nal(ByteArrayOutputStream au, int header, byte[] payload) {
        au.write(new byte[] { 0, 0, 0, 1, (byte) header }, 0, 5);
        int zeros = 0;
        for (byte b : payload) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                au.write(3);
                zeros = 0;
            }
            au.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    /** Constrained baseline, level 3.0, the variant's size, 25 fps in the VUI. */
    private byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66); // profile_idc
        b.u(8, 0xC0); // constraint_set0 and set1
        b.u(8, 30); // level_idc
        b.ue(0); // seq_parameter_set_id
        b.ue(0); // log2_max_frame_num_minus4
        b.ue(2); // pic_order_cnt_type
        b.ue(1); // max_num_ref_frames
        b.u(1, 0); // gaps_in_frame_num_value_allowed_flag
        b.ue(VARIANTS[variant][0] / 16 - 1);
        b.ue(VARIANTS[variant][1] / 16 - 1);
        b.u(1, 1); // frame_mbs_only_flag
        b.u(1, 1); // direct_8x8_inference_flag
        b.u(1, 0); // frame_cropping_flag
        b.u(1, 1); // vui_parameters_present_flag
        b.u(1, 1); // aspect_ratio_info_present_flag
        b.u(8, 1); // 1:1
        b.u(1, 0); // overscan_info_present_flag
        b.u(1, 0); // video_signal_type_present_flag
        b.u(1, 0); // chroma_loc_info_present_flag
        b.u(1, 1); // timing_info_present_flag
        b.u(32, 1); // num_units_in_tick
        b.u(32, 2 * FPS); // time_scale
        b.u(1, 1); // fixed_frame_rate_flag
        b.u(1, 0); // nal_hrd_parameters_present_flag
        b.u(1, 0); // vcl_hrd_parameters_present_flag
        b.u(1, 0); // pic_struct_present_flag
        b.u(1, 0); // bitstream_restriction_flag
        return b.rbsp();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0); // pic_parameter_set_id
        b.ue(0); // seq_parameter_set_id
        b.u(1, 0); // entropy_coding_mode_flag (CAVLC)
        b.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
        b.ue(0); // num_slice_groups_minus1
        b.ue(0); // num_ref_idx_l0_default_active_minus1
        b.ue(0); // num_ref_idx_l1_default_active_minus1
        b.u(1, 0); // weighted_pred_flag
        b.u(2, 0); // weighted_bipred_idc
        b.se(0); // pic_init_qp_minus26
        b.se(0); // pic_init_qs_minus26
        b.se(0); // chroma_qp_index_offset
        b.u(1, 1); // deblocking_filter_control_present_flag
        b.u(1, 0); // constrained_intra_pred_flag
        b.u(1, 0); // redundant_pic_cnt_present_flag
        return b.rbsp();
    }

    /** MSB-first bit writer with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, count;

        void u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = count = 0;
                }
            }
        }

        void ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(bits - 1, 0);
            u(bits, value + 1);
        }

        void se(int value) {
            ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        /** The bits with the RBSP stop bit and alignment. */
        byte[] rbsp() {
            u(1, 1);
            while (count != 0)
                u(1, 0);
            return bytes.toByteArray();
        }
    }
}
