/*
 * Works on H.264 data in two layers. Static helpers scan a ByteBuffer for Annex-B start codes, cut
 * out the first SPS and PPS, and build or read back codec private data in that same form. An
 * instance's Parse copies one NAL with emulation prevention bytes removed into its own buffer and
 * reads fields through a bit cursor. parseSps sets size, profile-level and reordering depth and
 * resets frame rate, aspect ratio and bitrate, then parseVui overwrites them from the VUI when
 * present. A read past the end throws IndexOutOfBoundsException, which Parse turns into -1,
 * leaving any fields already set in place.
 */
package com.brametor.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Finds H.264 parameter sets in Annex-B data and reads the stream format from the sequence
 * parameter set: picture size, frame rate, profile and level, aspect ratio, reordering depth and
 * the HRD bitrate. Profile and level are packed as profile_idc << 16 | constraint flags << 8 |
 * level_idc, as in the AVC video descriptor.
 */
public class H264ConfigurationParser
{
    /**
     * Indexed by aspect_ratio_idc, giving the sample aspect ratio as width and height: idc 14
     * gives 4:3. Entry 0 stands for unspecified and parseVui skips it; idc 255 carries explicit
     * values and is read separately.
     */
    private static final int[][] AspectRatios = {
            {0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
            {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}
    };

    private int width = 0;
    private int height = 0;
    private Rational frameRate = new Rational();
    private long profileLevel = 0;
    private Rational aspectRatio = new Rational(1, 1);
    private int reorderingQueueDepth = 0;
    private int bitrate = 0;

    /**
     * data holds the unescaped NAL, bitPos is the next bit to read and bitEnd the number of valid
     * bits; only Parse resets them, before each read.
     */
    private byte[] data;
    private int bitPos;
    private int bitEnd;

    /**
     * Searches from the given offset up to the buffer's limit. Returns {offset of the start code,
     * its length 3 or 4}, with offset -1 when there is none.
     */
    public static int[] FindNextStartCode(ByteBuffer buffer, int from)
    {
        int limit = buffer.limit();
        // The bound i + 2 < limit keeps the three-byte comparison inside the buffer.
        for (int i = from; i + 2 < limit; i++)
        {
            if (buffer.get(i) == 0 && buffer.get(i + 1) == 0 && buffer.get(i + 2) == 1)
            {
                // A zero just before 00 00 01 is taken into a four-byte code only when it lies
                // after from. Bytes 00 00 00 01 searched from 0 match at i = 1, and byte 0 is
                // zero, so the result is {0, 4}.
                if (i > from && buffer.get(i - 1) == 0)
                    return new int[] { i - 1, 4 };
                return new int[] { i, 3 };
            }
        }
        return new int[] { -1, 0 };
    }

    /**
     * Returns [SPS, PPS], each the first such NAL unit from pos on, header byte included, or null
     * when absent.
     */
    public static ArrayList<byte[]> FindSpsPps(ByteBuffer buffer, int pos)
    {
        byte[] sps = null;
        byte[] pps = null;
        int[] startCode = FindNextStartCode(buffer, pos);
        while (startCode[0] >= 0 && (sps == null || pps == null))
        {
            int nalStart = startCode[0] + startCode[1];
            int[] nextStartCode = FindNextStartCode(buffer, nalStart);
            // A four-byte next code starts at its extra zero, so that zero is not counted in the
            // current NAL.
            int nalEnd = (nextStartCode[0] >= 0) ? nextStartCode[0] : buffer.limit();
            // Adjacent start codes give an empty NAL, which is skipped.
            if (nalStart < nalEnd)
            {
                // The low five bits of the header byte are nal_unit_type; header 0x67 gives 7, the
                // standard SPS type.
                int nalType = buffer.get(nalStart) & 0x1F;
                // Only the first SPS and the first PPS are kept; later ones are passed over, and
                // the loop ends once both are found.
                if ((nalType == H264NalUnitTypes.Sps && sps == null) || (nalType == H264NalUnitTypes.Pps && pps == null))
                {
                    byte[] nal = new byte[nalEnd - nalStart];
                    for (int i = 0; i < nal.length; i++)
                        nal[i] = buffer.get(nalStart + i);
                    if (nalType == H264NalUnitTypes.Sps)
                        sps = nal;
                    else
                        pps = nal;
                }
            }
            startCode = nextStartCode;
        }
        // The list always holds two entries, SPS then PPS, with null for one not found.
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        result.add(sps);
        result.add(pps);
        return result;
    }

    /**
     * Reads the private data written by GenerateCodecPrivateData.
     */
    public static ArrayList<byte[]> FindSpsPpsInInitString(byte[] codecPrivateData)
    {
        // Null private data gives [null, null], the same shape FindSpsPps returns when nothing is
        // found.
        if (codecPrivateData == null)
        {
            ArrayList<byte[]> result = new ArrayList<byte[]>();
            result.add(null);
            result.add(null);
            return result;
        }
        return FindSpsPps(ByteBuffer.wrap(codecPrivateData), 0);
    }

    /**
     * Private data is Annex-B: 00 00 00 01 SPS 00 00 00 01 PPS, either one left out when null.
     */
    public static void GenerateCodecPrivateData(MediaType mediaType, byte[] sps, byte[] pps)
    {
        // Each present unit takes its length plus 4 start-code bytes: a 20-byte SPS and a 4-byte
        // PPS give 32 bytes.
        int size = (sps != null ? sps.length + 4 : 0) + (pps != null ? pps.length + 4 : 0);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // ByteBuffer is big-endian by default, so putInt(1) writes 00 00 00 01.
        if (sps != null)
            buffer.putInt(1).put(sps);
        if (pps != null)
            buffer.putInt(1).put(pps);
        mediaType.CodecPrivateData = buffer.array();
    }

    /**
     * Parses an SPS or a PPS NAL unit starting with its header byte. Returns 0 on success and -1
     * when the unit is of another type or ends too early. Only an SPS changes the values read by
     * the getters.
     */
    public int Parse(byte[] nal, int offset)
    {
        // drop emulation prevention bytes (00 00 03)
        data = new byte[nal.length - offset];
        // offset must not exceed nal.length, or the array size above is negative and the
        // allocation throws.
        int size = 0;
        int zeros = 0;
        for (int i = offset; i < nal.length; i++)
        {
            // A 03 after two or more zeros is dropped and the zero count reset, so 00 00 03 01
            // becomes 00 00 01; the byte after the dropped 03 is always kept.
            if (zeros >= 2 && nal[i] == 3)
            {
                zeros = 0;
                continue;
            }
            zeros = (nal[i] == 0) ? zeros + 1 : 0;
            data[size++] = nal[i];
        }
        bitPos = 0;
        // Only the kept bytes count, so the unused tail of data left by dropped 03 bytes is never
        // read.
        bitEnd = size * 8;

        try
        {
            // The whole header byte is read and masked, dropping forbidden_zero_bit and
            // nal_ref_idc.
            int nalType = (int)readBits(8) & 0x1F;
            if (nalType == H264NalUnitTypes.Sps)
                parseSps();
            else if (nalType == H264NalUnitTypes.Pps)
            {
                // For a PPS only its two ids are read, as a check that it can be read; the values
                // are not kept.
                readUe(); // pic_parameter_set_id
                readUe(); // seq_parameter_set_id
            }
            else
                return -1;
        }
        catch (IndexOutOfBoundsException e)
        {
            return -1;
        }
        return 0;
    }

    public int GetWidth()
    {
        return width;
    }

    public int GetHeight()
    {
        return height;
    }

    /**
     * 0/0 when the SPS carries no timing information.
     */
    public Rational GetFrameRate()
    {
        return frameRate.clone();
    }

    public long GetProfileLevel()
    {
        return profileLevel;
    }

    public Rational GetAspectRatio()
    {
        return aspectRatio.clone();
    }

    public int GetReorderingQueueDepth()
    {
        return reorderingQueueDepth;
    }

    /**
     * Bits per second of the first NAL HRD schedule, or else the first VCL one; 0 without HRD.
     */
    public int GetBitrate()
    {
        return bitrate;
    }

    private void parseSps()
    {
        // The three bytes after the header are read whole; constraint flags stay packed for
        // profileLevel.
        int profileIdc = (int)readBits(8);
        int constraintFlags = (int)readBits(8);
        int levelIdc = (int)readBits(8);
        readUe(); // seq_parameter_set_id

        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        // Only these profiles code chroma format and bit depth; every other profile keeps the
        // 4:2:0 default of chromaFormatIdc 1.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 ||
                profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138 ||
                profileIdc == 139 || profileIdc == 134 || profileIdc == 135)
        {
            chromaFormatIdc = readUe();
            if (chromaFormatIdc == 3)
                separateColourPlane = readBits(1) == 1;
            readUe(); // bit_depth_luma_minus8
            readUe(); // bit_depth_chroma_minus8
            readBits(1); // qpprime_y_zero_transform_bypass_flag
            if (readBits(1) == 1) // seq_scaling_matrix_present_flag
            {
                // 4:4:4 streams have 12 lists, others 8; the first six are 4x4 lists of 16 values,
                // the rest 8x8 lists of 64.
                for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++)
                    if (readBits(1) == 1)
                        skipScalingList(i < 6 ? 16 : 64);
            }
        }

        readUe(); // log2_max_frame_num_minus4
        // Type 0 adds one field and type 1 the cycle below; any other type adds nothing here.
        int picOrderCntType = readUe();
        if (picOrderCntType == 0)
            readUe(); // log2_max_pic_order_cnt_lsb_minus4
        else if (picOrderCntType == 1)
        {
            readBits(1); // delta_pic_order_always_zero_flag
            readSe(); // offset_for_non_ref_pic
            readSe(); // offset_for_top_to_bottom_field
            int cycle = readUe();
            for (int i = 0; i < cycle; i++)
                readSe();
        }
        int maxNumRefFrames = readUe();
        readBits(1); // gaps_in_frame_num_value_allowed_flag
        int picWidthInMbs = readUe() + 1;
        // A map unit is a field height when frameMbsOnly is 0, which is why the height below is
        // scaled by 2 - frameMbsOnly.
        int picHeightInMapUnits = readUe() + 1;
        int frameMbsOnly = (int)readBits(1);
        if (frameMbsOnly == 0)
            readBits(1); // mb_adaptive_frame_field_flag
        readBits(1); // direct_8x8_inference_flag

        int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
        if (readBits(1) == 1)
        {
            cropLeft = readUe();
            cropRight = readUe();
            cropTop = readUe();
            cropBottom = readUe();
        }
        int cropUnitX = 1;
        int cropUnitY = 2 - frameMbsOnly;
        if (chromaFormatIdc != 0 && !separateColourPlane)
        {
            cropUnitX = (chromaFormatIdc == 3) ? 1 : 2;
            cropUnitY *= (chromaFormatIdc == 1) ? 2 : 1;
        }
        // Example, 1080p 4:2:0 progressive: 120 by 68 macroblocks with cropBottom 4 give cropUnitY
        // = 1 * 2, so width = 1920 and height = 1088 - 2 * 4 = 1080.
        width = picWidthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
        height = (2 - frameMbsOnly) * picHeightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
        // Example: High profile 100, flags 0, level 40 gives 0x640028.
        profileLevel = ((long)profileIdc << 16) | (constraintFlags << 8) | levelIdc;

        // Without bitstream restrictions, only baseline and intra-only streams are known to keep
        // decoding order.
        boolean intraOnly = (constraintFlags & 0x10) != 0 && (profileIdc == 44 || profileIdc == 100 ||
                profileIdc == 110 || profileIdc == 122 || profileIdc == 244);
        // In any other case max_num_ref_frames stands in as the depth until bitstream_restriction
        // in the VUI replaces it.
        reorderingQueueDepth = (profileIdc == 66 || intraOnly) ? 0 : maxNumRefFrames;
        // Reset here so an SPS without VUI does not keep the values of an SPS parsed earlier.
        frameRate = new Rational();
        aspectRatio = new Rational(1, 1);
        bitrate = 0;

        if (readBits(1) == 1) // vui_parameters_present_flag
            parseVui();
    }

    private void parseVui()
    {
        if (readBits(1) == 1) // aspect_ratio_info_present_flag
        {
            int aspectRatioIdc = (int)readBits(8);
            // Index 255 carries a 16-bit width and height; a zero in either leaves the 1:1
            // default.
            if (aspectRatioIdc == 255)
            {
                int sarWidth = (int)readBits(16);
                int sarHeight = (int)readBits(16);
                if (sarWidth > 0 && sarHeight > 0)
                    aspectRatio = new Rational(sarWidth, sarHeight);
            }
            else if (aspectRatioIdc > 0 && aspectRatioIdc < AspectRatios.length)
                aspectRatio = new Rational(AspectRatios[aspectRatioIdc][0], AspectRatios[aspectRatioIdc][1]);
        }
        if (readBits(1) == 1) // overscan_info_present_flag
            readBits(1);
        if (readBits(1) == 1) // video_signal_type_present_flag
        {
            readBits(4); // video_format, video_full_range_flag
            // The 24 bits are colour primaries, transfer characteristics and matrix coefficients,
            // 8 bits each.
            if (readBits(1) == 1) // colour_description_present_flag
                readBits(24);
        }
        if (readBits(1) == 1) // chroma_loc_info_present_flag
        {
            readUe();
            readUe();
        }
        if (readBits(1) == 1) // timing_info_present_flag
        {
            long numUnitsInTick = readBits(32);
            long timeScale = readBits(32);
            readBits(1); // fixed_frame_rate_flag
            // One tick is taken as one field, so frames per second = time_scale / (2 *
            // num_units_in_tick): 50 and 1 give 25/1. The bounds keep both parts inside int.
            if (numUnitsInTick > 0 && timeScale > 0 && timeScale <= Integer.MAX_VALUE && numUnitsInTick * 2 <= Integer.MAX_VALUE)
                frameRate = new Rational((int)timeScale, (int)(numUnitsInTick * 2));
        }
        // Both HRD blocks are parsed to keep the bit position right; the VCL rate is used only
        // when the NAL block gave 0 or is absent.
        boolean nalHrd = readBits(1) == 1;
        if (nalHrd)
            bitrate = parseHrd();
        boolean vclHrd = readBits(1) == 1;
        if (vclHrd)
        {
            int vclBitrate = parseHrd();
            if (bitrate == 0)
                bitrate = vclBitrate;
        }
        // low_delay_hrd_flag is coded only when at least one HRD block is present.
        if (nalHrd || vclHrd)
            readBits(1); // low_delay_hrd_flag
        readBits(1); // pic_struct_present_flag
        if (readBits(1) == 1) // bitstream_restriction_flag
        {
            readBits(1); // motion_vectors_over_pic_boundaries_flag
            readUe(); // max_bytes_per_pic_denom
            readUe(); // max_bits_per_mb_denom
            readUe(); // log2_max_mv_length_horizontal
            readUe(); // log2_max_mv_length_vertical
            // Replaces the fallback depth chosen in parseSps.
            reorderingQueueDepth = readUe(); // max_num_reorder_frames
            readUe(); // max_dec_frame_buffering
        }
    }

    /**
     * Returns the bitrate of the first schedule: (bit_rate_value_minus1 + 1) << (6 + bit_rate_scale).
     */
    private int parseHrd()
    {
        // The field is coded minus one, so 0 means one schedule.
        int cpbCnt = readUe() + 1;
        int bitRateScale = (int)readBits(4);
        readBits(4); // cpb_size_scale
        long firstBitrate = 0;
        for (int i = 0; i < cpbCnt; i++)
        {
            long bitRateValue = (long)readUe() + 1;
            readUe(); // cpb_size_value_minus1
            readBits(1); // cbr_flag
            // Example: bit_rate_value_minus1 15624 with scale 0 gives 15625 << 6 = 1000000 bits
            // per second.
            if (i == 0)
                firstBitrate = bitRateValue << (6 + bitRateScale);
        }
        // Four 5-bit fields: the initial and regular CPB removal delay lengths, the DPB output
        // delay length and the time offset length.
        readBits(20); // four delay and offset lengths
        // A shifted value above Integer.MAX_VALUE is clamped to it.
        return (int)Math.min(firstBitrate, Integer.MAX_VALUE);
    }

    private void skipScalingList(int size)
    {
        // The list cannot be skipped by length, since each delta is variable-length; once
        // nextScale reaches 0 no further deltas are coded.
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++)
        {
            if (nextScale != 0)
                nextScale = (lastScale + readSe() + 256) % 256;
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    private long readBits(int count)
    {
        // Checked before any bit is read, so bitPos never passes bitEnd.
        if (bitPos + count > bitEnd)
            throw new IndexOutOfBoundsException("SPS/PPS too short");
        long value = 0;
        for (int i = 0; i < count; i++)
        {
            // Bits are read most significant first, from byte bitPos >> 3 at bit 7 - (bitPos & 7);
            // the & 1 discards the sign extension of the byte.
            value = (value << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
            bitPos++;
        }
        return value;
    }

    private int readUe()
    {
        int leadingZeros = 0;
        // ue(v) is n zeros, a 1, then n bits, giving 2^n - 1 + those bits: 00111 gives 3 + 3 = 6.
        while (readBits(1) == 0)
        {
            leadingZeros++;
            // The limit stops the loop on a run of zeros and bounds the shift below.
            if (leadingZeros > 31)
                throw new IndexOutOfBoundsException("Invalid Exp-Golomb code");
        }
        return (int)((1L << leadingZeros) - 1 + readBits(leadingZeros));
    }

    private int readSe()
    {
        int value = readUe();
        // Maps 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
        return ((value & 1) != 0) ? (value + 1) / 2 : -(value / 2);
    }
}
