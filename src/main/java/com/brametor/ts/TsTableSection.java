/*
 * Parses one PSI section from a transport stream payload and also serialises a section into a
 * fresh buffer. decode skips 0xff stuffing and reads the three-byte header. When the syntax
 * indicator is set it also reads the five-byte extended header. For table ids 0x00 and 0x02 it
 * builds a program association or program map section, passes the table body to that object's
 * DecodeTable, and then checks the trailing CRC. ToPacketBuffer writes a pointer byte and the
 * header, lets a subclass append its data through writeTableSpecificData, then patches the length
 * field and appends the CRC.
 */
package com.brametor.ts;

import com.brametor.common.Crc32;
import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;


public abstract class TsTableSection extends ITsPidPacket
{
    /**
     * Outcome of decode: result is true only for a section that was fully decoded and passed its
     * CRC check. canContinue turns true once a whole section fits in the buffer, even if that
     * section is then skipped or rejected. It stays false on too little data or a corrupt table
     * id.
     */
    public static class DecodeResult
    {
        public boolean result = false;
        public boolean canContinue = false;
        public TsTableSection tableSection = null;
    }

    public boolean SectionSyntaxIndicator = true;
    public boolean PrivateIndicator;
    public int SectionLength;
    public int Identifier;
    public int VersionNumber;
    public boolean CurrentNextIndicator = true;
    public int SectionNumber;
    public int LastSectionNumber;
    public long Crc32_2;
    public int TableId;

    public TsTableSection(int tableId)
    {
        // Table ids 0x40 to 0xfe are typed as private sections and every other id as a PSI
        // section; decode skips the same private range.
        super(tableId >= 0x40 && tableId <= 0xfe ? Type.PrivateSection : Type.PsiSection);
        TableId = tableId;
    }

    /**
     * Implementations read the table data from the buffer's current position and must stop right
     * before the CRC, because decode reads the CRC from wherever the buffer is left.
     */
    public abstract boolean DecodeTable(TsTransportPacketHeader header, PacketBuffer buffer, int sectionLength)
            throws Exception;

    public static DecodeResult decode(TsTransportPacketHeader header, PacketBuffer buffer, int bufferSize,
                                      int checkTableId) throws Exception
    {        
        DecodeResult decodeResult = new DecodeResult();
        
        // Each leading 0xff is stuffing; skipping it shrinks bufferSize, which counts the unread
        // bytes of this payload from the current position.
        for(; bufferSize > 0 && (buffer.Buffer().get(buffer.Position()) & 0xff) == 0xff; --bufferSize)
            buffer.Position(buffer.Position() + 1);
        
        if(bufferSize < 3)
            return decodeResult;

        var startPosition = buffer.Position();
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        var tableId = reader.ReadByte() & 0xff;

        // Ids 0x08 to 0x3f and 0xff count as corrupt, and the whole remaining payload is consumed.
        if ((tableId >= 0x8 && tableId <= 0x3f) || tableId == 0xff)
        {
            FileLog.Log(4, "TsTableSection::decode: PID %d corrupted table id %d", header.Pid, tableId);
            buffer.Position(startPosition + bufferSize);
            return decodeResult;
        }

        var flags = reader.ReadInt16() & 0xffff;
        var sectionSyntaxIndicator = (flags & 0x8000) != 0;
        var privateIndicator = (flags & 0x4000) != 0;
        var sectionLength = flags & 0xfff;
        var payloadPosition = buffer.Position();

        // A section running past bufferSize is incomplete: the position goes back to the table id
        // byte and canContinue stays false.
        if ((buffer.Position() - startPosition) + sectionLength > bufferSize)
        {
            buffer.Position(startPosition);
            return decodeResult;
        }

        decodeResult.canContinue = true;
        var identifier = 0;
        var versionNumber = 0;
        var currentNextIndicator = false;
        var sectionNumber = 0;
        var lastSectionNumber = 0;
        var tableDataLength = sectionLength;

        if (sectionSyntaxIndicator)
        {

            identifier = reader.ReadInt16() & 0xffff;
            var val = reader.ReadByte() & 0xff;
            versionNumber = (val >>> 1) & 0x1f;

            // A section whose version equals checkTableId is stepped over without decoding, and so
            // is a section that is not current. If the byte after it is 0xff, the rest of the
            // payload is treated as stuffing and consumed too.
            if (checkTableId == versionNumber)
            {
                buffer.Position(payloadPosition + sectionLength);
                buffer.BitPosition(0);
                int remaing = bufferSize - (buffer.Position() - startPosition);

                if (remaing > 0 && (buffer.Buffer().get(buffer.Position()) & 0xff) == 0xff)
                    buffer.Position(buffer.Position() + remaing);

                return decodeResult;
            }

            currentNextIndicator = (val & 1) != 0;

            if (!currentNextIndicator)
            {
                buffer.Position(payloadPosition + sectionLength);
                buffer.BitPosition(0);
                int remaing = bufferSize - (buffer.Position() - startPosition);

                if (remaing > 0 && (buffer.Buffer().get(buffer.Position()) & 0xff) == 0xff)
                    buffer.Position(buffer.Position() + remaing);

                return decodeResult;
            }

            sectionNumber = reader.ReadByte() & 0xff;
            lastSectionNumber = reader.ReadByte() & 0xff;
            // Example: a section length of 13 leaves 13 - 5 (identifier, version byte, two section
            // numbers) - 4 (CRC) = 4 bytes of table data.
            tableDataLength -= 9;

        }

        TsTableSection tableSection = null;

        if(tableId >= 0x40 && tableId <= 0xfe)
        {
            tableSection = null;
        }
        else
        {
            switch (tableId)
            {
                case 0x00:
                    tableSection = new TsProgramAssociationTableSection(); 
                    break;
                case 0x02:
                    tableSection = new TsProgramMapTableSection(); 
                    break;
                default:
                    tableSection = null;
                    break;
            }
        }
        
        // Private and unknown ids are jumped over, leaving canContinue true and result false.
        if (tableSection == null)
        {
            buffer.Position(payloadPosition + sectionLength);
            return decodeResult;
        }

        FileLog.Log(4, "TsTableSection::decode: PID %d detected table id %d, version %d, section %d of %d", header.Pid, tableId, versionNumber, sectionNumber, lastSectionNumber);

        tableSection.SectionSyntaxIndicator = sectionSyntaxIndicator;
        tableSection.PrivateIndicator = privateIndicator;

        if(sectionSyntaxIndicator) 
        {
            tableSection.Identifier = identifier;
            tableSection.VersionNumber = versionNumber;
            tableSection.CurrentNextIndicator = currentNextIndicator;
            tableSection.SectionNumber = sectionNumber;
            tableSection.LastSectionNumber = lastSectionNumber;
        }

        // A failed or mismatching section is closed and skipped to its end, so the buffer stays
        // aligned on the next section.
        if (!tableSection.DecodeTable(header, buffer, tableDataLength))
        {
            FileLog.Log(4, "TsTableSection::decode: PID %d, table %d parsing of specific data failed", header.Pid, tableId);
            buffer.Position(payloadPosition + sectionLength);
            tableSection.close();
            return decodeResult;
        }

        if (tableSection.SectionSyntaxIndicator)
        {
            tableSection.Crc32_2 = reader.ReadInt32() & 0xffffffffL;

            // The CRC runs from the table id through the stored CRC just read; any nonzero result
            // rejects the section.
            if (0 != Crc32.Calculate(buffer.Buffer(), startPosition, buffer.Position() - startPosition))
            {
                FileLog.Log(4, "TsTableSection::decode: PID %d, table %d CRC doesn't match", header.Pid, tableId);
                buffer.Position(payloadPosition + sectionLength);
                tableSection.close();
                return decodeResult;
            }
        }

        // Example: bufferSize 40 with a 20-byte section consumed leaves 20. If the next byte is
        // 0xff, those 20 bytes are stuffing and are skipped; otherwise the position stays on the
        // following section.
        int remaining = bufferSize - (buffer.Position() - startPosition);

        if (remaining > 0 && (buffer.Buffer().get(buffer.Position()) & 0xff) ==0xff)
            buffer.Position(buffer.Position() + remaining);

        decodeResult.result = true;
        decodeResult.tableSection = tableSection;
        return decodeResult;
    }

    protected void writeTableSpecificData(PacketBuffer buffer) throws Exception {}

    @Override
    public PacketBuffer ToPacketBuffer() throws Exception
    {
        PacketBuffer buffer = TsGlobal.Allocator.LockBuffer();
        buffer.ActualSize(buffer.Size());
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Write((byte)0);
        writer.Write((byte)TableId);
        writer.WriteBits(SectionSyntaxIndicator ? 1 : 0, 1); // Section syntax indicator
        writer.WriteBits(0, 3); // Private indicator and reserved bits
        writer.WriteBits(0, 12); // Section length
        
        writer.Write((short)Identifier);
        writer.WriteBits(0, 2); 
        writer.WriteBits(VersionNumber, 5);
        writer.WriteBits(!CurrentNextIndicator ? 0 : 1, 1);
        writer.Write((byte)SectionNumber);
        writer.Write((byte)LastSectionNumber);                            
        
        writeTableSpecificData(buffer);
        
        var crc32Position = buffer.Position();
        // The +4 counts the CRC still to come and the -4 drops the pointer byte, the table id and
        // the two flag/length bytes; with no table data the position is 9, so the length is 9.
        SectionLength = (buffer.Position() + 4) - 4;
        // Bit 20 is where the 12-bit length starts: 8 pointer bits, 8 table id bits, 1 syntax bit
        // and 3 private/reserved bits.
        writer.SeekBits(20, Origin.FILE_BEGIN);
        writer.WriteBits(SectionLength, 12);
        
        // CRC32
        // The CRC covers the table id through the table data and leaves out the pointer byte.
        long crc = Crc32.Calculate(buffer.Buffer(), 1, crc32Position - 1);
        writer.Seek(crc32Position, Origin.FILE_BEGIN);
        writer.Write((int)crc);
        buffer.ActualSize(buffer.Position());
        buffer.Position(0);
        return buffer;        
    }
}
