/*
 * Turns H.264 data carried in transport stream PES packets into a media type, and writes the Annex
 * B header that goes before each output sample. extractMediaType scans a packet for an SPS or PPS
 * and parses it through readMediaType. It publishes the type once the same result has been counted
 * m_nMediaTypeConfirmationCount times, then sets m_bMediaTypeReady, which decode needs before it
 * does anything. decode marks IDR samples as key frames, and when a re-parsed SPS confirms a new
 * type it attaches that type to the sample. For each packet, getCodecHeaderSize must run before
 * encode, because it loads the cached SPS and PPS that encode writes.
 */
package com.brametor.ts;

import com.brametor.common.ContentType_t;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.H264ConfigurationParser;
import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;
import com.brametor.common.Rational;

import java.util.ArrayList;

/**
 * Reads the H.264 media type from the SPS and PPS in PES payloads. A type is accepted or changed
 * only after it repeats m_nMediaTypeConfirmationCount times in a row. On output, an access unit
 * delimiter is placed before each sample, and SPS and PPS before each clean point.
 */
public class TsH264CodecHelper extends ITsCodecHelper {

    /**
     * Candidate type from an SPS that differs from m_MediaType, held while decode counts its
     * repeats; it is null when no change is pending.
     */
    private MediaType m_NewMediaType;
    /**
     * SPS and PPS taken from m_MediaType.CodecPrivateData by getCodecHeaderSize and written by
     * encode before clean points; they are null when absent.
     */
    private byte[] m_pSps;
    private byte[] m_pPps;
    private byte[] tempBuffer = new byte[16];
    /**
     * Set once extractMediaType has published a type; decode returns false until then.
     */
    private boolean m_bMediaTypeReady;
    /**
     * Wall-clock time in ms of the last SPS check that confirmed a change or found none; decode
     * parses an SPS again only after more than 3000 ms, or while a change is pending.
     */
    private long lastMediaTypeChecked = 0;
    /**
     * Repeat counter shared by extractMediaType and decode; each resets it to 0 when a candidate
     * differs or is accepted.
     */
    private int m_nMediaTypeConfirmed;

    /**
     * Example with a confirmation count of 3: the first call stores its parsed type as the
     * candidate (count 1), and two more equal results raise the count to 3, so the type is copied
     * into mediaType. A differing result resets the count to 0 and returns false, so the next call
     * starts a new candidate. Returns false when the packet holds no SPS or PPS.
     */
    @Override
    public boolean extractMediaType(TsPesPacket PesPkt, MediaType mediaType) {
        if (m_MediaType == null)
            m_MediaType = mediaType.clone();
        // find SPS and PPS
        int nTmpOffset = 0;
        // FindNextStartCode yields {offset, start code length}; a negative offset means there is
        // no further start code.
        int nStartCodeOffset[];
        do {
            nStartCodeOffset = H264ConfigurationParser.FindNextStartCode(PesPkt.MediaSample.Buffer(), nTmpOffset);
            if (nStartCodeOffset[0] < 0)
                break;
            // Step past the start code so the next byte is the NAL header, whose low five bits
            // give the H.264 NAL unit type (7 SPS, 8 PPS).
            nTmpOffset = nStartCodeOffset[0] + nStartCodeOffset[1];
            int nalHeader = PesPkt.MediaSample.Buffer().get(nTmpOffset) & 0x1F;
            if (nalHeader == 7 || nalHeader == 8)
                break;
        } while (true);
        if (nStartCodeOffset[0] < 0)
            return false;
        MediaType sMediaType = m_MediaType.clone();
        // Rewind to the start code of the first SPS or PPS so readMediaType searches from there.
        PesPkt.MediaSample.Position(nTmpOffset-nStartCodeOffset[1]);
        ArrayList<byte[]> pSpsPps = readMediaType(PesPkt.MediaSample, sMediaType);
        byte[] pSps = pSpsPps.get(0);
        byte[] pPps = pSpsPps.get(1);
        // Later stages read the sample from its start, so the move made for parsing is undone.
        PesPkt.MediaSample.Position(0); // reset position
        if (m_nMediaTypeConfirmed == 0)
            m_MediaType = sMediaType;
        else if (!m_MediaType.equals(sMediaType)) {
            m_nMediaTypeConfirmed = 0;
            return false;
        }
        m_nMediaTypeConfirmed++;
        if (m_nMediaTypeConfirmed >= m_nMediaTypeConfirmationCount) {
            lastMediaTypeChecked = System.currentTimeMillis();
            mediaType.Width = m_MediaType.Width;
            mediaType.Height = m_MediaType.Height;
            mediaType.Framerate = m_MediaType.Framerate.clone();
            mediaType.FrameDuration = m_MediaType.FrameDuration;
            mediaType.SetProfileLevel(m_MediaType.GetProfileLevel());
            mediaType.PixelAspectRatio = m_MediaType.PixelAspectRatio.clone();
            mediaType.SetReorderingQueueDepth(m_MediaType.GetReorderingQueueDepth());
            // A zero bitrate from the SPS keeps the bitrate the caller already set.
            if (m_MediaType.Bitrate > 0)
                mediaType.Bitrate = m_MediaType.Bitrate;
            // Codec private data is built from the SPS and PPS of this last confirming packet.
            if (pSps != null || pPps != null)
                H264ConfigurationParser.GenerateCodecPrivateData(mediaType, pSps, pPps);
            FileLog.Log(4, "TsH264CodecHelper::extractMediaType: stream PID %d, media type is complete: profile 0x%X, %dx%d, framerate %d/%d, PAR %d/%d, B-frames %d, bitrate %d",
                    PesPkt.Pid, mediaType.GetProfileLevel(), mediaType.Width, mediaType.Height, mediaType.Framerate.Num, mediaType.Framerate.Den,
                    mediaType.PixelAspectRatio.Num, mediaType.PixelAspectRatio.Den, mediaType.GetReorderingQueueDepth() > 0 ? 1 : 0, mediaType.Bitrate);
            // Reset so that a change later tracked by decode starts counting from zero.
            m_nMediaTypeConfirmed = 0;
            m_bMediaTypeReady = true;
            return true;
        }
        return false;
    }

    /**
     * Walks NAL units until the first one outside types 6, 7, 8, 9 and 12 to 15, which stops the
     * scan; if that unit is an IDR slice (type 5), the sample becomes a key frame and clean point.
     * Any SPS met before that point may be checked against the current type. The sample's position
     * is restored before it returns true.
     */
    @Override
    public boolean decode(TsPesPacket PesPkt) {
        if (!m_bMediaTypeReady)
            return false;
        int nTmpOffset = 0;
        int nStartCodeOffset[];
        int nStartFromBeginning = -1;
        do {
            nStartCodeOffset = H264ConfigurationParser.FindNextStartCode(PesPkt.MediaSample.Buffer(), nTmpOffset);
            if (nStartCodeOffset[0] < 0)
                break;
            nTmpOffset = nStartCodeOffset[0] + nStartCodeOffset[1];
            int nalHeader = PesPkt.MediaSample.Buffer().get(nTmpOffset) & 0x1F;
            switch (nalHeader) {
                case 7:
                    long currentTime = System.currentTimeMillis();
                    // An SPS is parsed only while a change is pending or when more than 3000 ms
                    // have passed since the last check.
                    if (m_NewMediaType != null || currentTime - lastMediaTypeChecked > 3000) {
                        MediaType sMediaType = m_MediaType.clone();
                        PesPkt.MediaSample.Position(nTmpOffset - nStartCodeOffset[1]);
                        ArrayList<byte[]> pSpsPps = readMediaType(PesPkt.MediaSample, sMediaType);
                        byte[] pSps = pSpsPps.get(0);
                        byte[] pPps = pSpsPps.get(1);
                        if (!sMediaType.equals(m_MediaType)) {
                            // A different candidate restarts the count, so only identical results
                            // in a row reach the confirmation count.
                            if (m_NewMediaType == null || !sMediaType.equals(m_NewMediaType)) {
                                m_NewMediaType = sMediaType;
                                m_nMediaTypeConfirmed = 0;
                            }
                            m_nMediaTypeConfirmed++;
                            if (m_nMediaTypeConfirmed >= m_nMediaTypeConfirmationCount) {
                                lastMediaTypeChecked = currentTime;
                                m_MediaType = sMediaType;
                                m_NewMediaType = null;
                                m_nMediaTypeConfirmed = 0;
                                // The sample receives a separate clone with codec private data
                                // from this packet's SPS and PPS, rather than m_MediaType itself.
                                sMediaType = m_MediaType.clone();
                                if (pSps != null || pPps != null)
                                    H264ConfigurationParser.GenerateCodecPrivateData(sMediaType, pSps, pPps);
                                PesPkt.MediaSample.NewMediaType = sMediaType;
                                FileLog.Log(4, "TsH264CodecHelper::decode: stream PID %d, " +
                                                "media type changed: profile 0x%X, %dx%d, framerate %d/%d, PAR %d/%d, B-frames %d, bitrate %d",
                                        PesPkt.Pid, m_MediaType.GetProfileLevel(), m_MediaType.Width, m_MediaType.Height,
                                        m_MediaType.Framerate.Num, m_MediaType.Framerate.Den, m_MediaType.PixelAspectRatio.Num,
                                        m_MediaType.PixelAspectRatio.Den, m_MediaType.GetReorderingQueueDepth() > 0 ? 1 : 0,
                                        m_MediaType.Bitrate);
                            }
                            // Leaves the switch; the scan goes on with the next NAL unit.
                            break;
                        } else {
                            // The SPS matches the current type: any pending candidate is dropped
                            // and the 3000 ms interval restarts.
                            m_NewMediaType = null;
                            m_nMediaTypeConfirmed = 0;
                            lastMediaTypeChecked = currentTime;
                        }
                    }
                // An SPS that is not checked, or is found unchanged, falls through to here and the
                // scan continues.
                case 6:
                case 8:
                case 9:
                case 12:
                case 13:
                case 14:
                case 15:
                    break;
                default:
                    // Any other NAL type ends the scan; the stored offset serves only as the stop
                    // flag.
                    nStartFromBeginning = nStartCodeOffset[0];
                    break;
            }
            if (nStartFromBeginning >= 0) {
                if (nalHeader == 5) {
                    PesPkt.MediaSample.KeyFrame = true;
                    PesPkt.MediaSample.CleanPoint = true;
                }
                break;
            }
        } while (true);
        PesPkt.MediaSample.Position(0); // reset position
        return true;
    }

    /**
     * Returns the bytes encode will write: 6 for the 4-byte start code plus the 2-byte access unit
     * delimiter, and at clean points each cached parameter set plus its 4-byte start code.
     * Example: a 20-byte SPS and a 4-byte PPS give 6 + 24 + 8 = 38.
     */
    @Override
    public int getCodecHeaderSize(PacketBuffer packet) {
        // A media type update forces the cached SPS and PPS to be reloaded from the current codec
        // private data.
        if (m_bMediaTypeUpdated) {
            m_pSps = m_pPps = null;
            m_bMediaTypeUpdated = false;
        }
        if (m_pSps == null) {
            ArrayList<byte[]> pSpsPps = H264ConfigurationParser.FindSpsPpsInInitString(m_MediaType.CodecPrivateData);
            m_pSps = pSpsPps.get(0);
            m_pPps = pSpsPps.get(1);
        }
        int nHeaderSize = 0;
        if (packet.CleanPoint)
            nHeaderSize += (m_pSps != null ? m_pSps.length + 4 : 0) +
                    (m_pPps != null ? m_pPps.length + 4 : 0);
        nHeaderSize += 6;
        return nHeaderSize;
    }

    /**
     * Writes only the header counted by getCodecHeaderSize, which must be called first to load
     * m_pSps and m_pPps; the sample data itself is not written here.
     */
    @Override
    public void encode(PacketBuffer MediaSample, PacketBuffer OutBuffer) throws Exception {
        EndianBinaryWriter externalBitWriter = new EndianBinaryWriter(OutBuffer);
        externalBitWriter.Write(0x00000001, 4);
        // 0x09 is the access unit delimiter NAL header and 0xf0 its one-byte payload.
        externalBitWriter.Write((byte) 0x09);
        externalBitWriter.Write((byte) 0xf0);
        if (MediaSample.CleanPoint && m_pSps != null) {
            externalBitWriter.Write(0x00000001, 4);
            externalBitWriter.Write(m_pSps, 0, m_pSps.length);
        }
        if (MediaSample.CleanPoint && m_pPps != null) {
            externalBitWriter.Write(0x00000001, 4);
            externalBitWriter.Write(m_pPps, 0, m_pPps.length);
        }
    }

    /**
     * Finds the first SPS and PPS from the buffer's current position, fills mediaType from the SPS
     * and returns {SPS, PPS}. If either is missing or fails to parse, ContentType is set to
     * unknown, and the returned list may hold nulls.
     */
    private ArrayList<byte[]> readMediaType(PacketBuffer packetBuffer, MediaType mediaType) {
        ArrayList<byte[]> pSpsPps = H264ConfigurationParser.FindSpsPps(packetBuffer.Buffer(), packetBuffer.Position());
        if (pSpsPps.get(0) == null || pSpsPps.get(1) == null) {
            mediaType.ContentType = ContentType_t.ContentTypeUnknown;
            return pSpsPps;
        }
        H264ConfigurationParser sH264Config = new H264ConfigurationParser();
        if (sH264Config.Parse(pSpsPps.get(0),0) >= 0) {
            mediaType.Width = sH264Config.GetWidth();
            mediaType.Height = sH264Config.GetHeight();
            mediaType.Framerate = sH264Config.GetFrameRate();
            // Rates at or above 120.1 or below 0.1 are treated as invalid and replaced by
            // Rational(30).
            if (mediaType.Framerate.ToDouble() >= 120.1 || mediaType.Framerate.ToDouble() < 0.1)
                mediaType.Framerate = new Rational(30);
            if (!mediaType.Framerate.IsNull())
                mediaType.FrameDuration = (long) mediaType.Framerate.Den * MediaType.InternalTimescale.Den
                        / mediaType.Framerate.Num / MediaType.InternalTimescale.Num;
            mediaType.SetProfileLevel(sH264Config.GetProfileLevel());
            mediaType.PixelAspectRatio = sH264Config.GetAspectRatio();
            mediaType.SetReorderingQueueDepth(sH264Config.GetReorderingQueueDepth());
            if (sH264Config.GetBitrate() > 0)
                mediaType.Bitrate = sH264Config.GetBitrate();
        } else mediaType.ContentType = ContentType_t.ContentTypeUnknown;
        // The same parser then checks the PPS; a failure marks the type unknown but keeps the
        // fields taken from the SPS.
        if (sH264Config.Parse(pSpsPps.get(1),0) < 0)
            mediaType.ContentType = ContentType_t.ContentTypeUnknown;
        return pSpsPps;
    }

}
