/*
 * Reads and writes MPEG-2 PES packets carried on a transport stream PID. ToPacketBuffer writes the
 * fixed six-byte header, the flag bytes and each optional field whose flag or sentinel is set. It
 * then writes any codec header and the media sample, and fills in the two length fields once their
 * sizes are known. decode checks the start code and the declared length, drops stream ids that
 * have no optional header, and passes the rest to decodeMediaPacket. decodeMediaPacket parses only
 * PTS and DTS, skips the rest of the header and copies the payload into a pooled buffer held in
 * MediaSample, which the packet owns until close releases it.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;

/// <summary>
/// MPEG-2 Systems PES packet (ISO/IEC 13818-1).
/// </summary>
public class TsPesPacket extends ITsPidPacket
{
    /**
     * Set by the constructor; decodeMediaPacket passes in the PID from the transport header.
     */
    public int Pid;
    /**
     * Holds the stream_id byte; decode stores it masked to 0..255, and ToPacketBuffer writes only
     * its low eight bits.
     */
    public int StreamId;
    public boolean LooseAssembling; // if true then errors are logged and tolerated where possible

    // Optional fields
    public long Pts = -1; // Presentation Time Stamp (measured in ticks, -1 if absent)
    public long Dts = -1; // Decoding Time Stamp (measured in ticks, -1 if absent)

    /**
     * Owned by this packet: close releases it, and decodeMediaPacket fills it from one of three
     * pools chosen by payload size.
     */
    public PacketBuffer MediaSample; // only media packets can have this token
    /**
     * Optional; when it is set, its header size counts toward the buffer sizing check and it
     * writes into the result just before the sample bytes.
     */
    public ITsCodecHelper CodecHelper;

    /**
     * Only these three fields are set here; Pts, Dts and Escr stay at -1 (absent) and every other
     * flag stays false or zero, so a new packet serializes with no optional fields.
     */
    public TsPesPacket(int pid, int streamId, boolean looseAssembling)
    {
        super(ITsPidPacket.Type.PesPacket);
        Pid = pid;
        StreamId = streamId;
        LooseAssembling = looseAssembling;
    }

    @Override
    public void close()
    {
        // Nulling after Release means a second close does nothing, and the decode paths can close
        // packets whose sample was never allocated.
        if (MediaSample != null)
        {
            MediaSample.Release();
            MediaSample = null;
        }

        super.close();
    }

    // This function assumes that pts and dts has 90KHz precision
    @Override
    PacketBuffer ToPacketBuffer() throws Exception
    {
        // Without a helper the codec header size is zero, so the pool choice below depends only on
        // the sample.
        int codecHeaderSize = CodecHelper != null ? CodecHelper.getCodecHeaderSize(MediaSample) : 0;
        // The media pool is used when there is no sample, or when the sample plus the codec header
        // plus a 264-byte allowance would exceed a regular buffer; otherwise a regular buffer is
        // used.
        PacketBuffer result = (MediaSample == null) || ((MediaSample.ActualSize() + codecHeaderSize + 264) > TsGlobal.Allocator.BufferSize())
                ? TsGlobal.MediaAllocator.LockBuffer() : TsGlobal.Allocator.LockBuffer();

        // Sets the actual size to the full capacity so the writer can write anywhere in the
        // buffer; the real length is set again after the payload is inserted.
        result.ActualSize(result.Size());

        EndianBinaryWriter elsw = new EndianBinaryWriter(result);

        // Writing the value 1 over three bytes gives the 0x000001 prefix that decode checks for.
        elsw.Write(1, 3); // always set to value 1
        elsw.Write((byte)StreamId);

        // PES_packet_length notes:
        // A value of zero for the PES packet length can be used only when the PES packet payload is a video elementary stream.
        // For a type-1 program stream (ISO/IEC 11172) the PES_packet_length shall not be zero.
        elsw.Write((short)0); // PES_packet_length (to be changed later)

        // Optional PES header
        {
            // decodeMediaPacket checks that the top two bits of this byte hold the value 2.
            elsw.WriteBits(2, 2); // '10'

            // If set to '00' it indicates that the PES_packet payload is not scrambled. 
            // Otherwise, the scrambling mode is user defined.
            elsw.WriteBits(PesScramblingControl, 2); // PES_scrambling_control

            // Value 1 means that the payload of this PES packet has a higher priority than the 
            // payload of other PES packets with the PES_priority field set to '0'.
            elsw.WriteBits(PesPriority ? (long)1 : (long)0, 1); // PES_priority

            elsw.WriteBits(OriginalOrCopy ? (long)1 : (long)0, 1); // original_or_copy
            elsw.WriteBits(DataAlignment ? (long)1 : (long)0, 1); // data_alignment_indicator
            elsw.WriteBits(Copyright ? (long)1 : (long)0, 1); // copyright
            // These two presence bits form PTS_DTS_flags: PTS alone gives '10' and PTS with DTS
            // gives '11', the two values decodeMediaPacket accepts.
            elsw.WriteBits(Pts >= 0 ? (long)1 : (long)0, 1); // PTS_DTS_flags/PTS presence
            elsw.WriteBits(Dts >= 0 ? (long)1 : (long)0, 1); // PTS_DTS_flags/DTS presence
            // Escr uses -1 for absent, so any non-negative value, zero included, sets the flag and
            // is written below.
            elsw.WriteBits(Escr >= 0 ? (long)1 : (long)0, 1); // ESCR_flag
            elsw.WriteBits(HaveEsRate ? (long)1 : (long)0, 1); // ES_rate_flag
            elsw.WriteBits(HaveDsmTrickMode ? (long)1 : (long)0, 1); // DSM_trick_mode_flag
            elsw.WriteBits(HaveAdditionalCopyInfo ? (long)1 : (long)0, 1); // additional_copy_info_flag
            elsw.WriteBits(HavePesCrc ? (long)1 : (long)0, 1); // PES_CRC_flag
            elsw.WriteBits(HavePesExtension ? (long)1 : (long)0, 1); // PES_extension_flag

            // The saved position is the length byte itself, so the length computed later counts
            // only the optional fields written after it.
            int headerDataLengthPosition = result.Position(); // remember position of header data length
            elsw.Write((byte)0); // PES_header_data_length. will be changed later to correct value

            // The four-bit prefix before PTS repeats PTS_DTS_flags: '0010' for PTS alone, '0011'
            // when DTS follows.
            if (Pts >= 0)
            {
                if (Dts < 0)
                    elsw.WriteBits(2, 4); // '0010'
                else
                    elsw.WriteBits(3, 4); // '0011' 

                // The 33-bit value is split into 3, 15 and 15 bits with a '1' marker after each
                // part, five bytes in all; for example, Pts 90000 gives a top part of 0, a middle
                // part of 90000 >> 15 = 2 and a low part of 90000 & 0x7FFF = 24464.
                elsw.WriteBits((Pts >> 30) & 7, 3); // PTS[32..30]
                elsw.WriteBits(1, 1); // Shall be set to '1'
                elsw.WriteBits((Pts >> 15) & 0x7FFF, 15); // PTS[29..15]
                elsw.WriteBits(1, 1); // Shall be set to '1'
                elsw.WriteBits(Pts & 0x7FFF, 15); // PTS[14..0]
                elsw.WriteBits(1, 1); // Shall be set to '1'
            }
            if (Dts >= 0)
            {
                // DTS uses the prefix '0001' and the same 3/15/15 split with markers, which
                // decodeMediaPacket checks in its case 3.
                elsw.WriteBits(1, 4); // '0001'
                elsw.WriteBits((Dts >> 30) & 7, 3); // DTS[32..30]
                elsw.WriteBits(1, 1); // Shall be set to '1'
                elsw.WriteBits((Dts >> 15) & 0x7FFF, 15); // DTS[29..15]
                elsw.WriteBits(1, 1); // Shall be set to '1'
                elsw.WriteBits(Dts & 0x7FFF, 15); // DTS[14..0]
                elsw.WriteBits(1, 1); // Shall be set to '1'
            }
            if (Escr >= 0)
            {
                // The 27 MHz value is split into a 90 kHz base and a remainder below 300; for
                // example, Escr 601 gives base 2 and extension 1.
                long escrBase = Escr / 300;
                long escrExt = Escr % 300;

                elsw.WriteBits(0, 2); // reserved
                elsw.WriteBits((escrBase >> 30) & 7, 3); // 32..30
                elsw.WriteBits(1, 1); // marker bit
                elsw.WriteBits((escrBase >> 15) & 0x7FFF, 15); // 29..15
                elsw.WriteBits(1, 1); // marker bit
                elsw.WriteBits(escrBase & 0x7FFF, 15); // 14..0
                elsw.WriteBits(1, 1); // marker bit 
                elsw.WriteBits(escrExt, 9); // ESCR_extension
                elsw.WriteBits(1, 1); // marker bit 
            }
            if (HaveEsRate)
            {
                elsw.WriteBits(1, 1); // marker bit
                // The field holds 22 bits between two markers, so it can express 0 to 4194303
                // units.
                elsw.WriteBits(EsRate, 22); // ES_rate
                elsw.WriteBits(1, 1); // marker bit
            }
            if (HaveDsmTrickMode)
            {
                // This three-bit mode selects the layout that follows; every branch writes exactly
                // five more bits, so the trick-mode field is always one byte.
                elsw.WriteBits(TrickModeControl, 3); // trick mode control
                switch (TrickModeControl)
                {
                    case 0x00: // fast forward
                        elsw.WriteBits(FieldId, 2);
                        elsw.WriteBits(IntraSliceRefresh ? (long)1 : (long)0, 1);
                        elsw.WriteBits(FrequencyTruncation, 2);
                        break;
                    case 0x01: // slow motion
                        elsw.WriteBits(RepCntrl, 5); // rep_cntrl
                        break;
                    case 0x02: // freeze frame
                        elsw.WriteBits(FieldId, 2);
                        elsw.WriteBits(0, 3); // reserved
                        break;
                    case 0x03: // fast reverse
                        elsw.WriteBits(FieldId, 2);
                        elsw.WriteBits(IntraSliceRefresh ? (long)1 : (long)0, 1);
                        elsw.WriteBits(FrequencyTruncation, 2);
                        break;
                    case 0x04: // slow reverse
                        elsw.WriteBits(RepCntrl, 5); // rep_cntrl
                        break;
                    default: // (0x05..0x07) reserved
                        elsw.WriteBits(0, 5);
                        break;
                }
            }
            if (HaveAdditionalCopyInfo)
            {
                elsw.WriteBits(1, 1); // marker bit
                elsw.WriteBits(AdditionalCopyInfo, 7); // copy info
            }
            if (HavePesCrc)
                elsw.Write((short) PreviousPesPacketCrc); // previous_PES_packet_CRC

            if (HavePesExtension)
            {
                // These eight flag bits form one byte and come before the extension fields, in the
                // same order as the fields.
                elsw.WriteBits(HavePesPrivateData ? (long)1 : (long)0, 1); // PES_private_data_flag
                elsw.WriteBits(PackHeaderLength > 0 ? (long)1 : (long)0, 1); // pack_header_field_flag
                elsw.WriteBits(HaveProgramPacketSequenceCounter ? (long)1 : (long)0, 1); // program_packet_sequence_counter_flag
                elsw.WriteBits(HavePStdBuffer ? (long)1 : (long)0, 1); // P-STD_buffer_flag
                elsw.WriteBits(0, 3); // reserved
                elsw.WriteBits(HavePesExtension2 ? (long)1 : (long)0, 1); // PES_extension_flag_2

                // Exactly 16 bytes are written, so PesPrivateData must hold at least 16 when the
                // flag is set.
                if (HavePesPrivateData)
                    elsw.Write(PesPrivateData, 0, 16);
                // PackHeaderLength also serves as the pack_header_field_flag: a positive length
                // writes one length byte followed by that many bytes of PackHeader.
                if (PackHeaderLength > 0)
                {
                    elsw.Write((byte) PackHeaderLength);
                    elsw.Write(PackHeader, 0, PackHeaderLength);
                }
                if (HaveProgramPacketSequenceCounter)
                {
                    // Writes a marker, a 7-bit counter, a marker, the identifier bit and a six-bit
                    // stuffing length, two bytes in all.
                    elsw.WriteBits(1, 1);
                    elsw.WriteBits(ProgramPacketSequenceCounter, 7);
                    elsw.WriteBits(1, 1);
                    elsw.WriteBits(Mpeg12Identifier ? (long)1 : (long)0, 1);
                    elsw.WriteBits(OriginalStuffLength, 6);
                }
                if (HavePStdBuffer)
                {
                    // Writes a '01' prefix, then the scale bit and a 13-bit size, two bytes in
                    // all.
                    elsw.WriteBits(1, 2);
                    elsw.WriteBits(PStdBufferScale ? (long)1 : (long)0, 1);
                    elsw.WriteBits(PStdBufferSize, 13); 
                }
                if (HavePesExtension2)
                {
                    elsw.WriteBits(1, 1); // marker bit
                    // After the length comes one byte holding the extension flag and
                    // StreamIdExtension, then PesExtension2Length-1 zero bytes, so the bytes after
                    // the length byte total PesExtension2Length.
                    elsw.WriteBits(PesExtension2Length, 7);
                    elsw.WriteBits(0, 1); // stream_id_extension_flag
                    elsw.WriteBits(StreamIdExtension, 7);
                    for (int i = 0; i < PesExtension2Length-1; ++i)
                        elsw.Write((byte)0);
                }
            }

            // Counts the bytes after the length byte; for example, PTS alone makes this 5 and PTS
            // with DTS makes it 10.
            int pesHeaderDataLength = result.Position() - headerDataLengthPosition - 1;

            // fix PES_header_data_length
            int curPosition = result.Position();
            // Writes the real length into the placeholder byte, then returns to the end so the
            // payload follows the header.
            elsw.Seek(headerDataLengthPosition, Origin.FILE_BEGIN);
            elsw.Write((byte)pesHeaderDataLength);
            elsw.Seek(curPosition, Origin.FILE_BEGIN);
        }

        // The codec helper writes at the current position, after the PES header and before the
        // sample bytes.
        if (CodecHelper != null)
            CodecHelper.encode(MediaSample, result);
        if (MediaSample != null)
            result.Insert(MediaSample.Buffer(), 0, MediaSample.ActualSize());
        // Sets the actual size to the written length, replacing the full capacity exposed earlier.
        result.ActualSize(result.Position());

        // The six bytes are the start code prefix, the stream id and the length field itself;
        // PES_packet_length counts only the bytes after them.
        int size = result.ActualSize() - 6; // remove PES packet header
        // Above 65535 the field keeps its zero placeholder, and decode reads a zero length as "use
        // the rest of the payload".
        if (size <= 65535) // PES packet can have 64kB size at max
        {
            // Offset 4 is PES_packet_length, right after the three-byte prefix and the stream id.
            elsw.Seek(4, Origin.FILE_BEGIN);
            elsw.Write((short)(result.ActualSize() - 6));
        }

        // Rewinds the buffer so the caller reads the packet from its first byte.
        result.Position(0);

        // Both timestamps on the output buffer come from OriginalTimestamp, not from Pts or Dts.
        result.Pts = OriginalTimestamp;
        result.Dts = OriginalTimestamp;

        return result;
    }

    /**
     * Reads from the buffer's current position, which must be the first byte of the PES packet. It
     * returns null rather than throwing for short input, a bad start code, an over-long length in
     * strict mode, or a stream id without an optional header.
     */
    public static TsPesPacket decode(TsTransportPacketHeader tsHeader, PacketBuffer buffer, boolean looseAssembling) throws Exception
    {
        int available = buffer.ActualSize() - buffer.Position(); 
        // At least six bytes are needed for the prefix, the stream id and the length field.
        if (available < 6)
        {
            FileLog.Log(4, "TsPesPacket::decode: PID %d, payload size %d must be 6 or bigger",
                    tsHeader.Pid, available);
            return null;
        }

        EndianBinaryReader elsr = new EndianBinaryReader(buffer);

        // packet_start_code_prefix: always '0x000001'
        int packetStartCodePrefix = elsr.ReadInt32(3);
        if (packetStartCodePrefix != 0x000001)
        {
            FileLog.Log(4, "TsPesPacket::decode: PID %d, unexpected start code 0x%X",
                    tsHeader.Pid, packetStartCodePrefix);
            return null;
        }

        int streamId = elsr.ReadByte() & 0xff; // stream_id
        // Read as unsigned, so the length ranges from 0 to 65535.
        int packetLength = elsr.ReadInt16() & 0xffff; // PES_packet_length

        // Counts the bytes after the fixed header; for example, 184 available bytes give a size of
        // 178.
        int size = available - 6;
        // With strict assembly an over-long declared length rejects the packet; in loose mode it
        // is logged and the remaining bytes are used instead.
        if (packetLength > size)
        {
            if (!looseAssembling)
            {
                FileLog.Log(4, "TsPesPacket::decode: PID %d, packet size %d is bigger than remaining payload size %d",
                        tsHeader.Pid, packetLength, size);
                return null;
            }

            FileLog.Log(4, "TsPesPacket::decode: PID %d, packet size %d doesn't match remaining payload size %d, adjusting...",
                    tsHeader.Pid, packetLength, size);
        }
        else if (packetLength != 0)
        {
            // A zero length leaves size at the remaining payload; any other value limits the
            // packet to the declared length even when more bytes follow.
            size = packetLength;
        }

        // stream types without the optional PES header are not decoded
        if ((streamId == 0xBC) || (streamId == 0xF8) || (streamId == 0xFF))
            return null;

        // stream types without the optional PES header are not decoded
        if ((streamId == 0xBE) || (streamId == 0xBF) || (streamId == 0xF0) || (streamId == 0xF1) || (streamId == 0xF2))
            return null;

        // The reader now sits just after the six-byte header, and decodeMediaPacket records that
        // point as its start.
        return decodeMediaPacket(tsHeader, buffer, looseAssembling, elsr, streamId, size);
    }

    static TsPesPacket decodeMediaPacket(TsTransportPacketHeader tsHeader, PacketBuffer buffer, boolean looseAssembling,
                                  EndianBinaryReader elsr, int streamId, int size) throws Exception
    {
        // Marks the first byte after PES_packet_length; size is measured from here, so each bounds
        // check below subtracts the bytes consumed since this point.
        int packetStartPosition = buffer.Position();

        // The top two bits of the first flag byte must be '10'; in loose mode a mismatch is only
        // logged. No packet exists yet, so returning here needs no close.
        int packetStartSequence = (elsr.ReadByte() & 0xff) >>> 6 & 3;
        if (packetStartSequence != 2)
        {
            FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, unexpected media packet start sequence 0x%X",
                    tsHeader.Pid, packetStartSequence);
            if (!looseAssembling)
                return null;
        }

        TsPesPacket pes = new TsPesPacket(tsHeader.Pid, streamId, looseAssembling);

        // Only PTS_DTS_flags is taken from the second flag byte; ESCR, ES rate and the other
        // fields are never parsed and are skipped through the header length.
        int ptsDtsFlags = (elsr.ReadByte() & 0xff) >>> 6 & 3;
        int pesHeaderDataLength = elsr.ReadByte() & 0xff; // remaining bytes of PES header
        // Three bytes are already consumed, so with a size of 20, for example, the header data may
        // be at most 17 bytes.
        if (pesHeaderDataLength > (size - (buffer.Position() - packetStartPosition)))
        {
            FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, optional header size %d is bigger than remaining payload size %d",
                    tsHeader.Pid, pesHeaderDataLength, size - (buffer.Position() - packetStartPosition));
            pes.close();
            return null;
        }

        // Marks the start of the optional fields; the jump after the switch measures from here, so
        // fields left unparsed are skipped whatever the flags say.
        int pesHeaderDataStartPosition = buffer.Position();

        // PTS_DTS_flags
        switch (ptsDtsFlags)
        {
            case 2: // '10'
            {
                // The nibble before PTS must repeat the flags ('0010'); in loose mode a wrong
                // nibble or a missing marker is only logged, and the value is still used.
                int ptsCheckCode = elsr.ReadByte() & 0xff;
                int checkCode = ptsCheckCode >>> 4 & 0xf;
                if (checkCode != 2)
                {
                    FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags %d, check code %d is not expected",
                            tsHeader.Pid, ptsDtsFlags, checkCode);
                    if (!looseAssembling)
                    {
                        pes.close();
                        return null;
                    }
                }
                long pts32_30 = ptsCheckCode >>> 1 & 0x7; // PTS[32..30]
                int marker_bit1 = (ptsCheckCode & 1);
                // Each 16-bit word carries 15 timestamp bits above a marker bit, so shifting right
                // by one drops the marker.
                int pstMiddle16Bits = elsr.ReadInt16() & 0xffff;
                long pts29_15 = pstMiddle16Bits >>> 1 & 0x7FFF; // PTS[29..15]
                int marker_bit2 = (pstMiddle16Bits & 1);
                int pstLower16Bits = elsr.ReadInt16() & 0xffff;
                long pts14_0 = pstLower16Bits >>> 1 & 0x7FFF; // PTS[14..0]
                int marker_bit3 = (pstLower16Bits & 1);
                if (marker_bit1 == 0 || marker_bit2 == 0 || marker_bit3 == 0)
                {
                    FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags %d, PTS marker(s) are not set %d %d %d",
                            tsHeader.Pid, ptsDtsFlags, marker_bit1, marker_bit2, marker_bit3);
                    if (!looseAssembling)
                    {
                        pes.close();
                        return null;
                    }
                }

                // Puts the 33 bits back together; for example, parts 0, 2 and 24464 give 90000.
                pes.Pts = pts32_30 << 30 | pts29_15 << 15 | pts14_0; // assign PTS
                // Without a DTS the decode time equals the presentation time, so Dts always holds
                // a value after a successful decode.
                pes.Dts = pes.Pts; // copy PTS value to DTS
                break;
            } // case 2

            case 3: // '11'
            {
                // This is the same PTS parse as in case 2, except that the leading nibble must be
                // '0011'.
                int ptsCheckCode = elsr.ReadByte() & 0xff;
                int checkCode = ptsCheckCode >>> 4 & 0xf;
                if (checkCode != 3)
                {
                    FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags %d, check code #1 %d is not expected",
                            tsHeader.Pid, ptsDtsFlags, checkCode);
                    if (!looseAssembling)
                    {
                        pes.close();
                        return null;
                    }
                }
                long pts32_30 = ptsCheckCode >>> 1 & 0x7; // PTS[32..30]
                int marker_bit1 = (ptsCheckCode & 1);
                int pstMiddle16Bits = elsr.ReadInt16() & 0xffff;
                long pts29_15 = pstMiddle16Bits >>> 1 & 0x7FFF; // PTS[29..15]
                int marker_bit2 = (pstMiddle16Bits & 1);
                int pstLower16Bits = elsr.ReadInt16() & 0xffff;
                long pts14_0 = pstLower16Bits >>> 1 & 0x7FFF; // PTS[14..0]
                int marker_bit3 = (pstLower16Bits & 1);
                if (marker_bit1 == 0 || marker_bit2 == 0 || marker_bit3 == 0)
                {
                    FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags %d, PTS marker(s) are not set %d %d %d",
                            tsHeader.Pid, ptsDtsFlags, marker_bit1, marker_bit2, marker_bit3);
                    if (!looseAssembling)
                    {
                        pes.close();
                        return null;
                    }
                }

                pes.Pts = pts32_30 << 30 | pts29_15 << 15 | pts14_0; // assign PTS

                // A second five-byte group follows, led by the nibble '0001', and holds DTS in the
                // same layout.
                ptsCheckCode = elsr.ReadByte() & 0xff;
                checkCode = ptsCheckCode >>> 4 & 0xf;
                if (checkCode != 1)
                {
                    FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags %d, check code #2 %d is not expected",
                            tsHeader.Pid, ptsDtsFlags, checkCode);
                    if (!looseAssembling)
                    {
                        pes.close();
                        return null;
                    }
                }
                long dts32_30 = ptsCheckCode >>> 1 & 0x7; // DTS[32..30]
                marker_bit1 = (ptsCheckCode & 1);
                pstMiddle16Bits = elsr.ReadInt16() & 0xffff;
                long dts29_15 = pstMiddle16Bits >>> 1 & 0x7FFF; // DTS[29..15]
                marker_bit2 = (pstMiddle16Bits & 1);
                pstLower16Bits = elsr.ReadInt16() & 0xffff;
                long dts14_0 = pstLower16Bits >>> 1 & 0x7FFF; // DTS[14..0]
                marker_bit3 = (pstLower16Bits & 1);
                if (marker_bit1 == 0 || marker_bit2 == 0 || marker_bit3 == 0)
                {
                    FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags %d, DTS marker(s) are not set %d %d %d",
                            tsHeader.Pid, ptsDtsFlags, marker_bit1, marker_bit2, marker_bit3);
                    if (!looseAssembling)
                    {
                        pes.close();
                        return null;
                    }
                }

                pes.Dts = dts32_30 << 30 | dts29_15 << 15 | dts14_0; // assign DTS
                break;
            } // case 3

            // The value '01' is prohibited, so the packet is dropped even in loose mode.
            case 1: // 01, prohibited
                FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, PTS_DTS_flags has prohibited value %d",
                        tsHeader.Pid, ptsDtsFlags);
                pes.close();
                return null;

            // Packets without timestamps are dropped in both modes.
            case 0: // 00
                // we assume that DTS/PTS must be in media packet
                FileLog.Log(4, "TsPesPacket::decodeMediaPacket: PID %d, no DTS/PTS in the packet, dropping it", tsHeader.Pid);
                pes.close();
                return null;
        }

        // Jumps past all optional header fields and any stuffing using the declared length; the
        // earlier check keeps this jump within size.
        buffer.Position(pesHeaderDataStartPosition + pesHeaderDataLength); // skip PES header as possible

        // The payload is size minus the header bytes; for example, a size of 178 with 3 flag bytes
        // and 5 header bytes leaves 170.
        int mediaPayloadSize = size - (buffer.Position() - packetStartPosition);
        // Uses the smallest pool whose buffer holds the payload, trying small, then regular, then
        // media.
        if (mediaPayloadSize <= TsGlobal.SmallAllocator.BufferSize())
            pes.MediaSample = TsGlobal.SmallAllocator.LockBuffer();
        else if (mediaPayloadSize <= TsGlobal.Allocator.BufferSize())
            pes.MediaSample = TsGlobal.Allocator.LockBuffer();
        else
            pes.MediaSample = TsGlobal.MediaAllocator.LockBuffer();

        // An append failure is logged at level 2 and the packet is dropped.
        if (!pes.MediaSample.Append(buffer.Buffer(), buffer.Position(), mediaPayloadSize))
        {
            FileLog.Log(2, "TsPesPacket::decodeMediaPacket: append failed");
            pes.close();
            return null;
        }

        // The caller takes ownership of MediaSample and releases it through close.
        return pes;
    }

    // Context
    public long Escr = -1; // Elementary Stream Clock Reference (measured in 1/27MHz ticks, -1 if absent)
    /**
     * This 2-bit value is written by ToPacketBuffer; decode never sets it.
     */
    public int PesScramblingControl;
    public boolean PesPriority;
    public boolean DataAlignment;
    public boolean Copyright;
    public boolean OriginalOrCopy;
    public boolean HaveEsRate;
    public int EsRate; // 50 bytes/sec units
    public boolean HaveDsmTrickMode;
    /**
     * Values 0 to 4 each select a layout in ToPacketBuffer; any other value writes five zero bits.
     */
    public int TrickModeControl;
    public int FieldId;
    public boolean IntraSliceRefresh;
    public int FrequencyTruncation;
    public int RepCntrl;
    public boolean HaveAdditionalCopyInfo;
    public int AdditionalCopyInfo;
    public boolean HavePesCrc;
    public int PreviousPesPacketCrc;
    public boolean HavePesExtension;
    public boolean HavePesPrivateData;
    public byte[] PesPrivateData;
    /**
     * A positive value makes ToPacketBuffer write the pack header; it is written as a single byte.
     */
    public int PackHeaderLength;
    public byte[] PackHeader;
    public boolean HaveProgramPacketSequenceCounter;
    public int ProgramPacketSequenceCounter;
    public boolean Mpeg12Identifier;
    public int OriginalStuffLength;
    public boolean HavePStdBuffer;
    public boolean PStdBufferScale;
    public int PStdBufferSize;
    public boolean HavePesExtension2;
    /**
     * Written as 7 bits, and it also sets how many zero bytes pad the field.
     */
    public int PesExtension2Length;
    public byte StreamIdExtension;
    /**
     * Copied into both Pts and Dts of the buffer built by ToPacketBuffer; decode leaves it at
     * zero.
     */
    public long OriginalTimestamp;
}
