/*
 * Reads and writes the four-byte header and adaptation field of 188-byte transport stream packets.
 * Peek must run first: it finds the 0x47 sync byte, resynchronises by requiring two sync bytes 188
 * apart, and reads the PID, leaving the buffer three bytes past the sync byte. decode relies on
 * that position to find the packet start and refills a header object it reuses after CleanUp.
 * ToPacketBuffer builds one packet from the header fields and as much of a source buffer as fits,
 * padding with adaptation field stuffing when the data runs short.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsTransportPacketHeader
{
    /**
     * When header is already set, decode clears and refills it instead of allocating. scrambled
     * can be true while result is false, because it is set before the adaptation field checks.
     */
    public static class DecodeResult
    {
        public boolean result = false;
        public boolean scrambled = false;
        public TsTransportPacketHeader header = null;
    }

    public static class PeekResult
    {
        public boolean result = false;
        public boolean transportErrorIndicator = false;
        public boolean payloadUnitStartIndicator = false;
        public boolean transportPriority = false;
        public int pid;
    }

    public boolean TransportErrorIndicator = false;
    public boolean PayloadUnitStartIndicator = false;
    public boolean TransportPriority = false;
    public int Pid = 0;
    public int TransportScramblingControl;
    public int ContinuityCounter;
    public int PayloadSize;
    public boolean HaveAdaptationField;
    public boolean DiscontinuityIndicator;
    public boolean RandomAccessIndicator;
    public boolean ElementaryStreamPriorityIndicator;
    public boolean HavePcr;
    public boolean HaveOPcr;
    public boolean HaveSpliceCountdown;
    public boolean HaveAdaptationFieldExtension;
    /**
     * In 27 MHz units: decode stores the 33-bit base times 300 plus the 9-bit extension, and
     * ToPacketBuffer splits it back with / 300 and % 300.
     */
    public long ProgramClockReference;
    public long OriginalProgramClockReference;
    public int SpliceCountdown;
    public int TransportPrivateDataLength;
    public byte[] TransportPrivateData;
    public boolean HaveLtw;
    public boolean LtwValidFlag;
    public int LtwOffset;
    public boolean HavePiecewiseRate;
    public int PiecewiseRate;
    public boolean HaveSeamlessSplice;
    public int SpliceType;
    public long DtsNextAu;

    public TsTransportPacketHeader(int pid, boolean transportErrorIndicator, boolean payloadUnitStartIndicator,
                                   boolean transportPriority)
    {
        Pid = pid;
        TransportErrorIndicator = transportErrorIndicator;
        PayloadUnitStartIndicator = payloadUnitStartIndicator;
        TransportPriority = transportPriority;
    }

    /**
     * Clears and refills the caller's PeekResult, reading with the buffer's relative get, so the
     * buffer position moves even when false is returned.
     */
    static PeekResult Peek(PacketBuffer buffer, PeekResult peekResult) throws Exception
    {
        peekResult.result = false;
        peekResult.transportErrorIndicator = false;
        peekResult.payloadUnitStartIndicator = false;
        peekResult.transportPriority = false;
        peekResult.pid = 0;

        if (buffer.Position() >= buffer.ActualSize())
            return peekResult;

        if (buffer.Buffer().get() != 0x47)
        {
            FileLog.Log(4, "TsTransportPacketHeader::Peek: synchronization lost, position %d, buffer size %d", buffer.Position() - 1, buffer.ActualSize());

            while (true)
            {
                for (; buffer.Position() < buffer.ActualSize() && buffer.Buffer().get() != 0x47;);

                if (buffer.Position() >= buffer.ActualSize())
                {
                    // If the last byte is 0x47 it is left unread, so the next call starts on it.
                    if (buffer.Buffer().get(buffer.Position() - 1) == 0x47)
                        buffer.Position(buffer.Position() - 1);

                    return peekResult;
                }

                // Without a full packet plus one byte after this candidate, the second sync byte
                // cannot be checked; the position is put back on the candidate and false is
                // returned.
                if (buffer.Position() + 188 >= buffer.ActualSize())
                {
                    buffer.Position(buffer.Position() - 1);
                    return peekResult;
                }

                // The position is one past the candidate, so position + 187 is the byte 188 after
                // it. A 0x47 there confirms the packet boundary; otherwise the scan goes on.
                if (buffer.Buffer().get(buffer.Position() + 188 - 1) == 0x47)
                {
                    FileLog.Log(4, "TsTransportPacketHeader::Peek: synchronization restored");
                    break;
                }
            }
        }

        // All 188 bytes from the sync byte must be present; otherwise the sync byte is left unread
        // for the next call.
        if (buffer.Position() - 1 + 188 > buffer.ActualSize())
        {
            buffer.Position(buffer.Position() - 1);
            return peekResult;
        }

        // In these two bytes, bit 14 is the payload unit start flag and the low 13 bits are the
        // PID.
        int flags = buffer.Buffer().getShort() & 0xffff;
        peekResult.result = true;
        peekResult.payloadUnitStartIndicator = (flags & 0x4000) != 0;
        peekResult.pid = (flags & 0x1fff);
        return peekResult;
    }

    /**
     * Precondition: a successful Peek on the same buffer, so that position - 3 is the sync byte.
     */
    static DecodeResult decode(PacketBuffer buffer, PeekResult peekResult, DecodeResult decodeResult) throws Exception
    {
        decodeResult.result = false;
        decodeResult.scrambled = false;

        if (decodeResult.header == null)
            decodeResult.header = new TsTransportPacketHeader(peekResult.pid, peekResult.transportErrorIndicator, peekResult.payloadUnitStartIndicator, peekResult.transportPriority);
        else
        {
            decodeResult.header.CleanUp();
            decodeResult.header.Pid = peekResult.pid;
            decodeResult.header.TransportErrorIndicator = peekResult.transportErrorIndicator;
            decodeResult.header.PayloadUnitStartIndicator = peekResult.payloadUnitStartIndicator;
            decodeResult.header.TransportPriority = peekResult.transportPriority;
        }

        int startPosition = buffer.Position() - 3;
        int val = buffer.Buffer().get() & 0xff;

        // PIDs 4 to 15 are rejected and the whole packet is skipped by moving to start + 188.
        if (peekResult.pid >= 4 && peekResult.pid <= 15)
        {
            FileLog.Log(4, "TsTransportPacketHeader::decode: unexpected PID %d", peekResult.pid);
            buffer.Position(startPosition + 188);
            buffer.BitPosition(0);
            return decodeResult;
        }

        TsTransportPacketHeader packetHeader = decodeResult.header;
        packetHeader.TransportScramblingControl = (val >>> 6) & 3;
        decodeResult.scrambled = packetHeader.TransportScramblingControl != 0;
        int adaptationFieldControl = (val >>> 4) & 3;
        packetHeader.ContinuityCounter = val & 0xf;

        // Control value 0 means neither adaptation field nor payload, so the packet is skipped.
        if (adaptationFieldControl == 0)
        {
            FileLog.Log(4, "TsTransportPacketHeader::decode: PID %d unexpected adaptation field %d", packetHeader.Pid, adaptationFieldControl);
            buffer.Position(startPosition + 188);
            buffer.BitPosition(0);
            return decodeResult;
        }

        if ((adaptationFieldControl & 2) != 0)
            packetHeader.HaveAdaptationField = true;

        // The position is start + 4 here, so a packet with payload starts at 184 bytes before any
        // adaptation field is subtracted.
        if ((adaptationFieldControl & 1) != 0)
            packetHeader.PayloadSize = 188 - (buffer.Position() - startPosition);

        if (!packetHeader.HaveAdaptationField)
        {
            decodeResult.result = true;
            return decodeResult;
        }

        int adaptationFieldLength = (buffer.Buffer().get() & 0xff);
        int adaptationFieldStartPosition = buffer.Position();

        // An adaptation field longer than what remains of the 188 bytes breaks the packet, and the
        // packet is skipped.
        if (buffer.Position() + adaptationFieldLength > (startPosition + 188))
        {
            FileLog.Log(4, "TsTransportPacketHeader::decode: PID %d adaptation field size %d is bigger than remaining packet size %d", packetHeader.Pid, adaptationFieldLength, (startPosition + 188) - buffer.Position());
            buffer.Position(startPosition + 188);
            buffer.BitPosition(0);
            return decodeResult;
        }

        // Example: an adaptation field length of 7 takes 8 bytes with its length byte, leaving 184
        // - 8 = 176 payload bytes.
        if ((adaptationFieldControl & 1) != 0)
            packetHeader.PayloadSize -= adaptationFieldLength + 1;

        if (adaptationFieldLength == 0)
        {
            decodeResult.result = true;
            return decodeResult;
        }

        // Only the discontinuity and PCR flags are taken from the flags byte; the other adaptation
        // field members keep their cleared values.
        val = buffer.Buffer().get() & 0xff;
        packetHeader.DiscontinuityIndicator = (val & 0x80) != 0;
        packetHeader.HavePcr = (val & 0x10) != 0;

        if (packetHeader.HavePcr)
        {
            // The 33-bit base is the int shifted left one plus the top bit of the next byte. After
            // 6 reserved bits, the 9-bit extension is the low bit of that byte followed by the
            // next full byte.
            var programClockReference1 = (buffer.Buffer().getInt() & 0xffffffffL) << 1;
            int programClockReference2 = (buffer.Buffer().get() & 0xff);
            var programClockReference3 = (programClockReference2 << 8) & 0x0100 | (buffer.Buffer().get() & 0xff);
            packetHeader.ProgramClockReference = (programClockReference1 | ((programClockReference2 >>> 7) & 1)) * 300 + programClockReference3;
        }

        // Anything else in the adaptation field is skipped by jumping to its end, where the
        // payload begins.
        buffer.Position(adaptationFieldStartPosition + adaptationFieldLength);
        decodeResult.result = true;
        return decodeResult;
    }

    /**
     * Resets every field so a reused header keeps nothing from the previous packet.
     */
    public void CleanUp()
    {
        TransportErrorIndicator = false;
        PayloadUnitStartIndicator = false;
        TransportPriority = false;
        Pid = 0;
        TransportScramblingControl = 0;
        ContinuityCounter = 0;
        HaveAdaptationField = false;
        PayloadSize = 0;
        DiscontinuityIndicator = false;
        RandomAccessIndicator = false;
        ElementaryStreamPriorityIndicator = false;
        HavePcr = false;
        ProgramClockReference = 0;
        HaveOPcr = false;
        OriginalProgramClockReference = 0;
        HaveSpliceCountdown = false;
        SpliceCountdown = 0;
        TransportPrivateDataLength = 0;
        TransportPrivateData = null;;
        HaveAdaptationFieldExtension = false;
        HaveLtw = false;
        LtwOffset = 0;
        LtwValidFlag = false;
        HavePiecewiseRate = false;
        PiecewiseRate = 0;
        HaveSeamlessSplice = false;
        SpliceType = 0;
        DtsNextAu = 0;
    }

    /**
     * Counts 4 fixed bytes plus, with an adaptation field, its length and flags bytes and each
     * optional part; e.g. an adaptation field with only a PCR gives 4 + 2 + 6 = 12.
     */
    int HeaderSize()
    {
        int headerSize = 0;

        if (HaveAdaptationField)
        {
            headerSize = 2;

            if (HavePcr)
                headerSize += 6;

            if (HaveOPcr)
                headerSize += 6;

            if (HaveSpliceCountdown)
                headerSize++;

            if (TransportPrivateDataLength > 0)
                headerSize += 1 + TransportPrivateDataLength;

            if (HaveAdaptationFieldExtension)
                headerSize += 1 + AdaptationFieldExtensionSize();
        }

        return headerSize + 4;
    }

    /**
     * Counts the extension bytes after its length byte: one flags byte, plus 2 for LTW, 3 for
     * piecewise rate and 5 for seamless splice.
     */
    int AdaptationFieldExtensionSize()
    {
        int size;
        size = 1;

        if (HaveLtw)
            size += 2;

        if (HavePiecewiseRate)
            size += 3;

        if (HaveSeamlessSplice)
            size += 5;

        return size;
    }

    PacketBuffer ToPacketBuffer(PacketBuffer buffer) throws Exception
    {
        long pts = 0;
        long dts = 0;
        PayloadSize = 0;

        // PID 8191 gets a payload of 0xff filler and ignores the source buffer.
        if (Pid == 8191)
        {
            PayloadSize = 188 - HeaderSize();
        }
        else if (buffer != null)
        {
            dts = buffer.Dts;
            pts = buffer.Pts;
            PayloadSize = buffer.ActualSize() - buffer.Position();

            // Example: 183 bytes of data with no adaptation field meet a limit of 184, so an
            // adaptation field is added. HeaderSize then grows by 2 and the limit drops to 182, so
            // the next check cuts the payload to 182 and leaves one byte in the source.
            if (PayloadSize >= 188 - HeaderSize())
                PayloadSize = 188 - HeaderSize();
            else
            {
                HaveAdaptationField = true;

                if (PayloadSize > 188 - HeaderSize())
                    PayloadSize = 188 - HeaderSize();
            }
        }

        if (!HaveAdaptationField && PayloadSize == 0)
        {
            FileLog.Log(4, "TsTransportPacketHeader::ToPacketBuffer: PID %d validation failed: both adaptation field and payload are not present", Pid);
            return null;
        }

        var packet = TsGlobal.Allocator.LockBuffer();
        packet.ActualSize(188);

        packet.Buffer().put(0, (byte) 0x47);
        byte val = (byte)(
        (TransportErrorIndicator ? 0x80: 0x0) |
        (PayloadUnitStartIndicator ? 0x40 : 0x0) |
        (TransportPriority ? 0x20 : 0x0)|
        ((Pid >>> 8) & 0x1f));
        packet.Buffer().put(1,val);
        packet.Buffer().put(2, (byte)(Pid & 0xff));

        // ContinuityCounter is ORed in without a mask and is expected to be 0 to 15.
        val =(byte)((TransportScramblingControl << 6) & 0xc0 |
        (HaveAdaptationField ? 0x20 : 0x00) |
        (PayloadSize > 0 ? 0x10 : 0x00) |
        ContinuityCounter);
        packet.Buffer().put(3,val);
        packet.Position(4);

        if (HaveAdaptationField)
        {
            EndianBinaryWriter writer = new EndianBinaryWriter(packet);
            // Every byte after the four-byte header that is not payload belongs to the adaptation
            // field, less its length byte; e.g. a payload of 170 gives 184 - 171 = 13.
            int adaptationFieldLength = 184 - (1 + PayloadSize);
            writer.Write((byte)adaptationFieldLength);

            int adaptationFieldStartPosition = packet.Position();
            writer.WriteBits(DiscontinuityIndicator ? 1 : 0, 1);
            writer.WriteBits(RandomAccessIndicator ? 1 : 0, 1);
            writer.WriteBits(ElementaryStreamPriorityIndicator ? 1 : 0, 1);
            writer.WriteBits(HavePcr ? 1 : 0, 1);
            writer.WriteBits(HaveOPcr ? 1 : 0, 1);
            writer.WriteBits(HaveSpliceCountdown ? 1 : 0, 1);
            writer.WriteBits(TransportPrivateDataLength > 0 ? 1 : 0, 1);
            writer.WriteBits(HaveAdaptationFieldExtension ? 1 : 0, 1);

            if (HavePcr)
            {
                // Example: a PCR of 27000123 is written as base 90000 and extension 123.
                writer.WriteBits(ProgramClockReference / 300, 33);
                writer.WriteBits(0, 6);
                writer.WriteBits(ProgramClockReference % 300, 9);
            }

            if (HaveOPcr)
            {
                writer.WriteBits(OriginalProgramClockReference / 300, 33);
                writer.WriteBits(0, 6);
                writer.WriteBits(OriginalProgramClockReference % 300, 9);
            }

            if (HaveSpliceCountdown)
                writer.Write((byte)SpliceCountdown);

            if (TransportPrivateDataLength > 0)
            {
                writer.Write((byte)TransportPrivateDataLength);
                writer.Write(TransportPrivateData, 0, TransportPrivateDataLength);
            }

            if (HaveAdaptationFieldExtension)
            {
                writer.Write((byte) AdaptationFieldExtensionSize());
                writer.WriteBits(HaveLtw ? 1 : 0, 1);
                writer.WriteBits(HavePiecewiseRate ? 1 : 0, 1);
                writer.WriteBits(HaveSeamlessSplice ? 1 : 0, 1);
                writer.WriteBits(0, 5);

                if (HaveLtw)
                {
                    writer.WriteBits(LtwValidFlag ? 1 : 0, 1);
                    writer.WriteBits(LtwOffset, 15);
                }

                if (HavePiecewiseRate)
                {
                    writer.WriteBits(0, 2);
                    writer.WriteBits(PiecewiseRate, 22);
                }

                if (HaveSeamlessSplice)
                {
                    writer.WriteBits(SpliceType, 4);
                    // DtsNextAu is written as 3, 15 and 15 bits, each group followed by a marker
                    // bit of 1.
                    writer.WriteBits(DtsNextAu >> 30 & 0x7, 3);
                    writer.WriteBits(1, 1);
                    writer.WriteBits(DtsNextAu >> 15 & 0x7FFF, 15);
                    writer.WriteBits(1, 1);
                    writer.WriteBits(DtsNextAu & 0x7FFF, 15);
                    writer.WriteBits(1, 1);
                }
            }

            // Any room left in the adaptation field after the optional parts is filled with 0xff
            // stuffing.
            int stuffingSize = adaptationFieldLength - (packet.Position() - adaptationFieldStartPosition);

            if (stuffingSize > 0)
            {
                for (int i = 0; i < stuffingSize; i++)
                    writer.Write((byte)0xff);
            }
        }

        // The adaptation field must end exactly where PayloadSize bytes remain; otherwise the
        // packet is released and null is returned.
        if (packet.ActualSize() - packet.Position() != PayloadSize)
        {
            FileLog.Log(4, "TsTransportPacketHeader::ToPacketBuffer: PID %d packet remaining size %d and payload size %d don't match", Pid, packet.ActualSize() - packet.Position(), PayloadSize);
            packet.Release();
            return null;
        }

        if (Pid == 8191)
        {
            EndianBinaryWriter writer = new EndianBinaryWriter(packet);

            for (int i = 0; i < PayloadSize; i++)
                writer.Write((byte)0xff);
        }
        else if (buffer != null)
        {
            // The source position advances by the bytes copied, so the next call continues with
            // the rest of its data.
            packet.Insert(buffer.Buffer(), buffer.Position(), PayloadSize);
            buffer.Position(buffer.Position() + PayloadSize);
        }

        packet.Position(0);
        packet.BitPosition(0);
        // Each packet cut from a source carries that source's timestamps; null packets and packets
        // built without a source carry zero.
        packet.Dts = dts;
        packet.Pts = pts;
        return packet;
    }

}
