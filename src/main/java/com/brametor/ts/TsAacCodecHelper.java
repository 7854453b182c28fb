/*
 * Splits an MPEG transport stream's AAC elementary stream into single ADTS frames and reports
 * their audio format. Before the format is known, pushPesPacket keeps only the newest PES packet,
 * and extractMediaType parses its ADTS header until the same format has been seen
 * m_nMediaTypeConfirmationCount times in a row. After that, pushPesPacket appends incoming
 * payloads to one assembling packet. It cuts out each complete frame with its header removed,
 * queues it for popPesPacket, and watches frame headers for a confirmed format change. encode does
 * the reverse, writing a 7-byte ADTS header in front of a header-less frame, except for LATM
 * streams.
 */
package com.brametor.ts;

import com.brametor.common.Codec_t;
import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.MediaType;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;

import java.util.ArrayList;
import java.util.HashMap;

public class TsAacCodecHelper extends ITsCodecHelper
{
    /**
     * First byte and high-nibble mask of the ADTS sync word; matching compares byte 0 as-is and
     * only the top four bits of byte 1.
     */
    private final int[] AdtsSyncWord = new int[] { 0xFF, 0xF0 };
    /**
     * Indexed by the 4-bit ADTS sampling frequency index; zero entries are indexes with no rate,
     * which the constructor leaves out of the reverse map.
     */
    private final int[] AacSamplingRate = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
    /**
     * Indexed by the 3-bit channel configuration; configuration 7 gives 8 channels.
     */
    private final int[] AacChannels = new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 0, 0, 0, 0, 0 };
    // Maps channel count to channel configuration
    private final int[] AacChannelLayouts = new int[] { 0, 1, 2, 3, 4, 5, 6, 0, 7 };
    // "Frame Duration" of AAC is constant as opposed to H.264
    private final int[] AacFrameDurations = new int[] { 480, 512, 960, 1024 };

    private long m_nPreviousPts = -1;
    /**
     * Length of one 1024-sample frame in TsGlobal.DefaultTimescale units, added to the assembling
     * packet's PTS each time a frame is cut from it.
     */
    private long m_nFrameDuration;
    /**
     * Packet whose MediaSample accumulates stream bytes with an ADTS header at offset 0; before
     * the format is known it is just the latest packet, which extractMediaType inspects.
     */
    private TsPesPacket m_pAssemblingPesPacket;
    /**
     * Total length of the frame at the front of the assembling buffer, header included, or 0 when
     * not yet read; it is kept across calls while the rest of a frame is awaited.
     */
    private int m_nAssemblingPesPacketSize;
    /**
     * Header size of the front frame, 7 or 9 bytes, or 0 when not yet read.
     */
    private int m_nAssemblingPesHeaderSize;
    /**
     * FIFO of finished frames waiting for popPesPacket.
     */
    private ArrayList<TsPesPacket> m_PesPackets = new ArrayList<TsPesPacket>();
    private boolean m_bMediaTypeReady;
    /**
     * Consecutive-match counter shared by initial detection in extractMediaType and later change
     * detection in pushPesPacket.
     */
    private int m_nMediaTypeConfirmed;
    /**
     * Candidate format seen in frame headers that differs from m_MediaType; it is counted until
     * confirmed.
     */
    private MediaType m_NewMediaType;
    /**
     * Reverse of AacSamplingRate, e.g. 48000 maps to 3 and 44100 to 4, used when writing ADTS
     * headers and codec private data.
     */
    private HashMap<Integer, Integer> m_SampleRate2Code = new HashMap<Integer, Integer>();

    public TsAacCodecHelper()
    {
        for (int i = 0; i < AacSamplingRate.length; i++)
        {
            // Zero entries are skipped so that each listed rate maps to its own index.
            if (AacSamplingRate[i] != 0)
            {
                m_SampleRate2Code.put(AacSamplingRate[i], i);
            }
        }
    }

    @Override
    public void close()
    {
        flush();
        super.close();
    }

    @Override
    public void flush()
    {
        super.flush();
        // Closes every queued frame and the partly assembled packet. The confirmed media type and
        // the readiness flag are left as they are, so the next pushPesPacket starts a new assembly
        // by searching for a sync word.
        while (m_PesPackets.size() > 0)
        {
            m_PesPackets.get(0).close();
            m_PesPackets.remove(0);
        }
        if (m_pAssemblingPesPacket != null)
        {
            m_pAssemblingPesPacket.close();
            m_pAssemblingPesPacket = null;
        }
    }

    @Override
    public boolean extractMediaType(TsPesPacket pesPacket, MediaType mediaType) throws Exception
    {
        // The first call seeds m_MediaType from the caller's type, so fields that are not in the
        // ADTS header, such as the codec id checked for LATM, are carried into every parsed copy.
        if (m_MediaType == null)
        {
            m_MediaType = mediaType.clone();
        }
        // Inspects the packet stored by pushPesPacket, not the pesPacket argument.
        TsPesPacket packet = m_pAssemblingPesPacket;
        if (packet == null)
        {
            // No packets received so far
            return false;
        }
        // Detect aligned frames
        int startIdx = findSync(packet.MediaSample, 0);
        if (startIdx < 0)
        {
            FileLog.Log(4, "TsAacCodecHelper::extractMediaType: PID %d sync position not found", packet.Pid);
            // Not sync word found yet
            return false;
        }
        else if (startIdx > 0)
        {
            // Drop the garbage before the sync word
            packet.MediaSample.Position(startIdx);
            // Cutting at the sync word leaves the header at offset 0, which pushPesPacket relies
            // on when this packet later becomes the start of assembly.
            packet.MediaSample = packet.MediaSample.Flush();
            startIdx = 0;
        }
        if (packet.MediaSample.ActualSize() < 7)
        {
            FileLog.Log(4, "TsAacCodecHelper::extractMediaType: PID %d drop packet, too small size", packet.Pid);
            // Too small to hold an ADTS header
            return false;
        }
        packet.MediaSample.Position(startIdx);
        // Parsing into a clone leaves m_MediaType unchanged when the header disagrees with it.
        MediaType newMediaType = m_MediaType.clone();
        readMediaType(packet.MediaSample, newMediaType);
        // Rewinding both byte and bit positions lets later appends and the frame splitter read the
        // packet from its start.
        packet.MediaSample.Position(0);
        packet.MediaSample.BitPosition(0);
        // The first header of a run becomes the reference, and later headers must equal it.
        if (m_nMediaTypeConfirmed == 0)
        {
            // Assume that current media type is filled before calling this function
            m_MediaType = newMediaType;
        }
        else
        {
            // A differing header restarts the count and also drops the oldest queued frame, if
            // there is one.
            if (!m_MediaType.equals(newMediaType))
            {
                // Need to start from the very beginning
                if (m_PesPackets.size() > 0)
                {
                    m_PesPackets.get(0).close();
                    m_PesPackets.remove(0);
                }
                m_nMediaTypeConfirmed = 0;
                FileLog.Log(4, "TsAacCodecHelper::extractMediaType: PID %d media type changed", packet.Pid);
                return false;
            }
        }
        // Example: with a confirmation count of 3, the first call sets the reference and returns
        // false, the second returns false, and the third matching header returns true.
        m_nMediaTypeConfirmed++;
        if (m_nMediaTypeConfirmed >= m_nMediaTypeConfirmationCount)
        {
            // Media type is received and confirmed
            mediaType.SetProfileLevel(m_MediaType.GetProfileLevel());
            mediaType.SampleRate = m_MediaType.SampleRate;
            mediaType.Channels = m_MediaType.Channels;
            mediaType.FixedSizeSamples = false;
            generatePrivateData(mediaType);
            // Only the last AacFrameDurations entry, 1024 samples, is used, and multiplying before
            // dividing keeps integer precision. For example, with a timescale whose Den/Num is
            // 90000/1 and a 48000 Hz stream, 1024*90000/48000 = 1920 ticks.
            mediaType.FrameDuration = (long)AacFrameDurations[AacFrameDurations.length - 1] * MediaType.InternalTimescale.Den / m_MediaType.SampleRate / MediaType.InternalTimescale.Num;
            m_nFrameDuration = (long)AacFrameDurations[AacFrameDurations.length - 1] * TsGlobal.DefaultTimescale.Den / m_MediaType.SampleRate / TsGlobal.DefaultTimescale.Num;
            m_bMediaTypeReady = true;
            // The counter is reset so it can track later format changes in pushPesPacket.
            m_nMediaTypeConfirmed = 0;
            FileLog.Log(4, "TsAacCodecHelper::extractMediaType: stream PID %d, media type is complete: profile %d, sample rate %d, channels %d, frame duration %d",
                        packet.Pid, mediaType.GetProfileLevel(), mediaType.SampleRate, mediaType.Channels, mediaType.FrameDuration);
            return true;
        }
        return false;
    }

    @Override
    public void pushPesPacket(TsPesPacket pesPacket) throws Exception
    {
        int pid = pesPacket.Pid;
        // Until the media type is known, keep only the latest packet
        if (!m_bMediaTypeReady && m_nMediaTypeConfirmed < m_nMediaTypeConfirmationCount)
        {
            // The replaced packet is closed here, because only the held packet is ever inspected.
            if (m_pAssemblingPesPacket != null)
            {
                m_pAssemblingPesPacket.close();
                m_pAssemblingPesPacket = null;
            }
            m_pAssemblingPesPacket = pesPacket;
            return;
        }
        // A new assembly must begin with a sync word, so a packet without one is dropped and any
        // bytes before one are cut off. After detection, the last packet held during detection is
        // already here, and incoming data is appended to it instead.
        if (m_pAssemblingPesPacket == null)
        {
            int startIdx = findSync(pesPacket.MediaSample, 0);
            if (startIdx < 0)
            {
                FileLog.Log(4, "TsAacCodecHelper::pushPesPacket: PID %d dropping packet without sync point (no packets in the queue)", pid);
                pesPacket.close();
                return;
            }
            else if (startIdx > 0)
            {
                // There must be ADTS packet at the beginning
                FileLog.Log(4, "TsAacCodecHelper::pushPesPacket: PID %d sync word at unexpected position %d", pid, startIdx);
                pesPacket.MediaSample.Position(startIdx);
                pesPacket.MediaSample = pesPacket.MediaSample.Flush();
            }
            m_pAssemblingPesPacket = pesPacket;
            m_nAssemblingPesPacketSize = 0;
            m_nAssemblingPesHeaderSize = 0;
        }
        else
        {
            // Only the payload is appended and the incoming packet is then closed, so its own PTS
            // is not used; later frames take timestamps stepped from the assembling packet's PTS.
            if (!m_pAssemblingPesPacket.MediaSample.Append(pesPacket.MediaSample.Buffer(), 0, pesPacket.MediaSample.ActualSize()))
            {
                // No memory? Trying to allocate more memory
                if (m_pAssemblingPesPacket.MediaSample.Size() < TsGlobal.MediaAllocator.BufferSize())
                {
                    PacketBuffer buffer = TsGlobal.MediaAllocator.LockBuffer();
                    buffer.Append(m_pAssemblingPesPacket.MediaSample.Buffer(), 0, m_pAssemblingPesPacket.MediaSample.ActualSize());
                    if (!buffer.Append(pesPacket.MediaSample.Buffer(), 0, pesPacket.MediaSample.ActualSize()))
                    {
                        FileLog.Log(2, "TsAacCodecHelper::pushPesPacket: append #1a failed");
                    }
                    // The old buffer is released once its bytes have been copied.
                    m_pAssemblingPesPacket.MediaSample.Release();
                    m_pAssemblingPesPacket.MediaSample = buffer;
                }
                else
                {
                    FileLog.Log(2, "TsAacCodecHelper::pushPesPacket: append #1b failed");
                }
            }
            pesPacket.close();
        }
        // Split the assembled data into ADTS frames
        while (m_pAssemblingPesPacket.MediaSample.ActualSize() > 7)
        {
            // Every frame must start exactly at offset 0. If it does not, the whole assembled
            // buffer is discarded and the next packet starts a new sync search.
            if ((m_pAssemblingPesPacket.MediaSample.Buffer().get(0) & 0xFF) != AdtsSyncWord[0] || (m_pAssemblingPesPacket.MediaSample.Buffer().get(1) & 0xF0) != AdtsSyncWord[1])
            {
                FileLog.Log(4, "TsAacCodecHelper::pushPesPacket: PID %d expected sync word not found, dropping the packet", pid);
                if (m_pAssemblingPesPacket != null)
                {
                    m_pAssemblingPesPacket.close();
                    m_pAssemblingPesPacket = null;
                }
                m_nAssemblingPesPacketSize = 0;
                m_nAssemblingPesHeaderSize = 0;
                break;
            }
            if (m_nAssemblingPesHeaderSize == 0)
            {
                // Indicate how many bytes to throw away from ES PES packets
                m_nAssemblingPesHeaderSize = (m_pAssemblingPesPacket.MediaSample.Buffer().get(1) & 0x01) != 0 ? 7 : 9;
            }
            if (m_nAssemblingPesPacketSize == 0)
            {
                // ADTS seems to have separate frames
                // So need to find size straight
                m_nAssemblingPesPacketSize =
                    ((m_pAssemblingPesPacket.MediaSample.Buffer().get(3) & 0x03) << 11) |
                    ((m_pAssemblingPesPacket.MediaSample.Buffer().get(4) & 0xFF) << 3 ) |
                    ((m_pAssemblingPesPacket.MediaSample.Buffer().get(5) & 0xE0) >>> 5);
            }
            // A length shorter than the header would leave a negative payload length, so the
            // assembly is dropped instead.
            if (m_nAssemblingPesPacketSize < m_nAssemblingPesHeaderSize)
            {
                FileLog.Log(4, "TsAacCodecHelper::pushPesPacket: PID %d invalid frame length %d, dropping the packet", pid, m_nAssemblingPesPacketSize);
                m_pAssemblingPesPacket.close();
                m_pAssemblingPesPacket = null;
                m_nAssemblingPesPacketSize = 0;
                m_nAssemblingPesHeaderSize = 0;
                break;
            }
            // Do an additional check here
            int frameCount =  ((m_pAssemblingPesPacket.MediaSample.Buffer().get(6) & 0x03) + 1);
            if (frameCount != 1)
            {
                FileLog.Log(2, "TsAacCodecHelper::pushPesPacket: PID %d frame count is more than one %d", pid, frameCount);
            }
            // Both sizes stay cached, so the next call resumes with this frame without re-reading
            // its header.
            if (m_nAssemblingPesPacketSize > m_pAssemblingPesPacket.MediaSample.ActualSize())
            {
                // Wait for more content
                break;
            }
            else if (m_nAssemblingPesPacketSize == m_pAssemblingPesPacket.MediaSample.ActualSize())
            {
                // Packet holds exactly one frame
                if (m_bMediaTypeReady)
                {
                    // The header is re-read from offset 0 to catch a format change. A new format
                    // must appear in m_nMediaTypeConfirmationCount consecutive frames before it
                    // replaces m_MediaType, and any frame in the current format resets the count.
                    m_pAssemblingPesPacket.MediaSample.Position(0);
                    MediaType mt = m_MediaType.clone();
                    readMediaType(m_pAssemblingPesPacket.MediaSample, mt);
                    if (!mt.equals(m_MediaType))
                    {
                        // Media type changed ASAP
                        if (m_NewMediaType == null || !mt.equals(m_NewMediaType))
                        {
                            m_NewMediaType = mt;
                            m_nMediaTypeConfirmed = 0;
                        }
                        m_nMediaTypeConfirmed++;
                        if (m_nMediaTypeConfirmed >= m_nMediaTypeConfirmationCount)
                        {
                            m_MediaType = mt;
                            m_NewMediaType = null;
                            m_nMediaTypeConfirmed = 0;
                            // Inform media pin ASAP
                            MediaType newMediaType = m_MediaType.clone();
                            generatePrivateData(newMediaType);
                            // The new format, with freshly generated codec private data, travels
                            // on the sample of the frame where confirmation completes.
                            m_pAssemblingPesPacket.MediaSample.NewMediaType = newMediaType;
                            FileLog.Log(4, "TsAacCodecHelper::pushPesPacket: stream PID %d, media type changed: profile %d, sample rate %d, channels %d, frame duration %d",
                                        pid, m_MediaType.GetProfileLevel(), m_MediaType.SampleRate, m_MediaType.Channels, m_MediaType.FrameDuration);
                        }
                    }
                    else
                    {
                        // A frame in the current format breaks any pending run.
                        m_nMediaTypeConfirmed = 0;
                    }
                }
                // Fix size after media type fix as it can throw away something otherwise
                m_pAssemblingPesPacket.MediaSample.Position(m_nAssemblingPesHeaderSize);
                m_pAssemblingPesPacket.MediaSample = m_pAssemblingPesPacket.MediaSample.Flush();
                // The packet itself, now holding only the payload, is queued with its own PTS, and
                // no assembly remains.
                m_PesPackets.add(m_pAssemblingPesPacket);
                m_pAssemblingPesPacket = null;
                m_nAssemblingPesPacketSize = 0;
                m_nAssemblingPesHeaderSize = 0;
            }
            else
            {
                // Fragmented assembly
                TsPesPacket pesPacket2 = new TsPesPacket(m_pAssemblingPesPacket.Pid, m_pAssemblingPesPacket.StreamId, m_pAssemblingPesPacket.LooseAssembling);
                pesPacket2.Pts = m_pAssemblingPesPacket.Pts;
                pesPacket2.Dts = m_pAssemblingPesPacket.Dts;
                pesPacket2.Escr = m_pAssemblingPesPacket.Escr;
                // The buffer comes from the first allocator, tried in the order small, general,
                // media, whose buffer size is at least the frame length.
                if (m_nAssemblingPesPacketSize <= TsGlobal.SmallAllocator.BufferSize())
                {
                    pesPacket2.MediaSample = TsGlobal.SmallAllocator.LockBuffer();
                }
                else if (m_nAssemblingPesPacketSize <= TsGlobal.Allocator.BufferSize())
                {
                    pesPacket2.MediaSample = TsGlobal.Allocator.LockBuffer();
                }
                else
                {
                    pesPacket2.MediaSample = TsGlobal.MediaAllocator.LockBuffer();
                }
                // Copies from the end of the header to the end of the frame, e.g. 371 - 7 = 364
                // payload bytes.
                if (!pesPacket2.MediaSample.Append(m_pAssemblingPesPacket.MediaSample.Buffer(), m_nAssemblingPesHeaderSize, m_nAssemblingPesPacketSize - m_nAssemblingPesHeaderSize))
                {
                    // No memory? Trying to allocate more memory
                    if (pesPacket2.MediaSample.Size() < TsGlobal.MediaAllocator.BufferSize())
                    {
                        PacketBuffer buffer = TsGlobal.MediaAllocator.LockBuffer();
                        buffer.Append(pesPacket2.MediaSample.Buffer(), 0, pesPacket2.MediaSample.ActualSize());
                        if (!buffer.Append(m_pAssemblingPesPacket.MediaSample.Buffer(), m_nAssemblingPesHeaderSize, m_nAssemblingPesPacketSize - m_nAssemblingPesHeaderSize))
                        {
                            FileLog.Log(2, "TsAacCodecHelper::pushPesPacket: append #2a failed");
                        }
                        pesPacket2.MediaSample.Release();
                        pesPacket2.MediaSample = buffer;
                    }
                    else
                    {
                        FileLog.Log(2, "TsAacCodecHelper::pushPesPacket: append #2b failed");
                    }
                }
                // The header is still at offset 0 of the assembling buffer, so the same change
                // check as in the single-frame case runs before this frame is cut off.
                if (m_bMediaTypeReady)
                {
                    m_pAssemblingPesPacket.MediaSample.Position(0);
                    MediaType mt = m_MediaType.clone();
                    readMediaType(m_pAssemblingPesPacket.MediaSample, mt);
                    if (!mt.equals(m_MediaType))
                    {
                        // Media type changed ASAP
                        if (m_NewMediaType == null || !mt.equals(m_NewMediaType))
                        {
                            m_NewMediaType = mt;
                            m_nMediaTypeConfirmed = 0;
                        }
                        m_nMediaTypeConfirmed++;
                        if (m_nMediaTypeConfirmed >= m_nMediaTypeConfirmationCount)
                        {
                            m_MediaType = mt;
                            m_NewMediaType = null;
                            m_nMediaTypeConfirmed = 0;
                            // Inform media pin ASAP
                            MediaType newMediaType = m_MediaType.clone();
                            generatePrivateData(newMediaType);
                            pesPacket2.MediaSample.NewMediaType = newMediaType;
                            FileLog.Log(4, "TsAacCodecHelper::pushPesPacket: stream PID %d, media type changed: profile %d, sample rate %d, channels %d, frame duration %d",
                                        pid, m_MediaType.GetProfileLevel(), m_MediaType.SampleRate, m_MediaType.Channels, m_MediaType.FrameDuration);
                        }
                    }
                    else
                    {
                        m_nMediaTypeConfirmed = 0;
                    }
                }
                m_PesPackets.add(pesPacket2);
                // We dealt with only a single frame, so move past it
                m_pAssemblingPesPacket.MediaSample.Position(m_nAssemblingPesPacketSize);
                m_pAssemblingPesPacket.MediaSample = m_pAssemblingPesPacket.MediaSample.Flush();
                m_nAssemblingPesPacketSize = 0;
                m_nAssemblingPesHeaderSize = 0;
                // Increment the timestamp
                m_pAssemblingPesPacket.Pts += m_nFrameDuration;
                m_pAssemblingPesPacket.Dts = m_pAssemblingPesPacket.Pts;
            }
            // Besides ending when too few bytes remain, this stops the loop before its condition
            // would dereference the null assembling packet left by the single-frame case.
            if (m_pAssemblingPesPacket == null || m_pAssemblingPesPacket.MediaSample.ActualSize() <= 7)
            {
                // No more frames
                break;
            }
        }
    }

    @Override
    public TsPesPacket popPesPacket()
    {
        // Nothing is released until extractMediaType has confirmed a format, since only that sets
        // the readiness flag.
        if (!m_bMediaTypeReady)
        {
            return null;
        }
        if (m_PesPackets.size() == 0)
        {
            return null;
        }
        // Frames come out in the order they were cut.
        TsPesPacket packet = m_PesPackets.get(0);
        m_PesPackets.remove(0);
        return packet;
    }

    @Override
    public int getCodecHeaderSize(PacketBuffer buffer)
    {
        // 7 matches the header that encode writes, which always sets protection_absent and so
        // carries no CRC.
        return m_MediaType.CodecId == Codec_t.AV_CODEC_ID_AAC_LATM ? 0 : 7;
    }

    @Override
    public boolean alignedFrame()
    {
        // Packets do not necessary form a frame, two packets can make one header
        return false;
    }

    @Override
    public void encode(PacketBuffer from, PacketBuffer to) throws Exception
    {
        EndianBinaryWriter writer = new EndianBinaryWriter(to);
        if (m_MediaType.CodecId == Codec_t.AV_CODEC_ID_AAC_LATM)
        {
            // No ADTS header for LATM
            return;
        }
        // Sync word with the MPEG-4 ID, layer 0 and protection_absent set to 1, so no CRC follows.
        writer.Write((short)0xFFF1);
        // ADTS stores the profile one below the object type that readMediaType stored, so 2 is
        // written as 1.
        writer.WriteBits(m_MediaType.GetProfileLevel() - 1, 2);
        writer.WriteBits(m_SampleRate2Code.get(m_MediaType.SampleRate), 4);
        writer.WriteBits(0, 1);
        int channelLayout = (int)m_MediaType.ChannelLayout;
        // A ChannelLayout of 0 is filled in from the channel count, e.g. 8 channels give
        // configuration 7; counts above 8 keep 0.
        if (channelLayout == 0 && m_MediaType.Channels <= 8)
        {
            // Supplement mapping
            channelLayout = AacChannelLayouts[m_MediaType.Channels];
        }
        writer.WriteBits(channelLayout, 3);
        writer.WriteBits(0, 4);
        // frame_length includes the 7 header bytes, e.g. a 364-byte payload gives 371.
        writer.WriteBits(from.ActualSize() + 7, 13);
        // Buffer fullness of all ones, followed by a block count minus one of 0, so each header
        // announces one raw data block.
        writer.WriteBits(0x7FF, 11);
        writer.WriteBits(0, 2);
    }

    private int findSync(PacketBuffer packet, int offset)
    {
        // The bound idx + 2 <= size keeps both checked bytes inside the data, and fewer than 2
        // bytes returns -1.
        for (int idx = offset; idx + 2 <= packet.ActualSize(); idx++)
        {
            if ((packet.Buffer().get(idx) & 0xFF) == AdtsSyncWord[0] && (packet.Buffer().get(idx + 1) & 0xF0) == AdtsSyncWord[1])
            {
                return idx;
            }
        }
        return -1;
    }

    private void readMediaType(PacketBuffer packet, MediaType mediaType) throws Exception
    {
        // Parses the ADTS header
        EndianBinaryReader reader = new EndianBinaryReader(packet);
        // For LATM nothing is read and mediaType keeps the fields it was cloned with. Reading
        // starts at the buffer's current position, which callers set to the header start.
        if (m_MediaType.CodecId != Codec_t.AV_CODEC_ID_AAC_LATM)
        {
            // Skip sync word, ID and layer
            reader.SeekBits(15, Origin.FILE_CURRENT);
            long protectionAbsent = reader.ReadBits(1);
            // CRC is present when protection_absent is 0
            boolean crcPresent = protectionAbsent == 0;
            // Object Type (1 based, not 0 as usual)
            mediaType.SetProfileLevel((int)reader.ReadBits(2) + 1);
            // Get sampling rate
            int samplingFrequencyIndex = (int)reader.ReadBits(4);
            // Indexes 13 to 15 give a rate of 0.
            mediaType.SampleRate = AacSamplingRate[samplingFrequencyIndex];
            // Skip private bit
            reader.SeekBits(1, Origin.FILE_CURRENT);
            // Get channel configuration
            mediaType.ChannelLayout = reader.ReadBits(3);
            // E.g. configuration 2 gives 2 channels and configuration 7 gives 8.
            mediaType.Channels = AacChannels[(int)mediaType.ChannelLayout];
        }
    }

    private void generatePrivateData(MediaType mediaType) throws Exception
    {
        // Two-byte audio specific config
        mediaType.CodecPrivateData = new byte[2];
        PacketBuffer buffer = new PacketBuffer(mediaType.CodecPrivateData);
        buffer.ActualSize(mediaType.CodecPrivateData.length);
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        // Audio Object Type (5 bits)
        writer.WriteBits(m_MediaType.GetProfileLevel(), 5);
        // Sample Rate (4 bits)
        writer.WriteBits(m_SampleRate2Code.get(m_MediaType.SampleRate), 4);
        // Channels (4 bits)
        writer.WriteBits(m_MediaType.ChannelLayout, 4);
        // No additional bits - padding is enough
    }
}
