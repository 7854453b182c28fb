/*
 * Parses and writes a content labelling descriptor (tag 36). The payload starts with a 16-bit
 * metadata application format, followed by a 32-bit extended format only when the format is 65535,
 * and then a byte holding the reference-id flag and the timebase indicator. Depending on those
 * values, a content reference id, two 33-bit timebases, or length-prefixed association data
 * follow. Decode checks each variable part against the bytes still left within size, then moves
 * the buffer to exactly size bytes past the start. encode writes only the format, a flag byte and
 * the reference id.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;

public class TsContentLabellingDescriptor extends TsDescriptor
{
    int ContentId;
    String ContentReferenceId;
    int ContentTimebaseIndicator;
    /**
     * ContentTimebase and MetadataTimebase are 33-bit values and are filled only when the
     * indicator is 1 or 2.
     */
    long ContentTimebase;
    int MetadataApplicationFormat;
    int MetadataApplicationFormatExtended;
    long MetadataTimebase;
    byte[] TimebaseAssociationData;
    int TimebaseAssociationDataLength;

    public class MetadataApplicationFormat_t
    {
        public static final int MetadataApplicationFormatBrameTor = 17257;
        /**
         * The value 65535 in the 16-bit format field signals that a 32-bit extended format
         * follows.
         */
        public static final int MetadataApplicationFormatExtended = 65535;
        public static final int MetadataApplicationFormatIso15706 = 16;
        public static final int MetadataApplicationFormatIso157062 = 17;
        public static final int MetadataApplicationFormatReserved00 = 0;
        public static final int MetadataApplicationFormatReserved0F = 15;
        public static final int MetadataApplicationFormatReserved12 = 18;
        public static final int MetadataApplicationFormatReservedFF = 255;
        public static final int MetadataApplicationFormatUserDefinedEnd = 65534;
        public static final int MetadataApplicationFormatUserDefinedStart = 256;

        public MetadataApplicationFormat_t()
        {
        }
    }

    public TsContentLabellingDescriptor()
    {
        super(36);
    }

    public boolean DecodeDescriptor(PacketBuffer buffer, int size) throws Exception
    {
        boolean result = false;
        // Three bytes is the smallest payload: two format bytes plus the flag/indicator byte.
        if (size < 3) {
            FileLog.Log(4, "TsContentLabellingDescriptor::DecodeDescriptor: payload size %d must be 3 or bigger", new Object[]{Integer.valueOf(size)});
            return result;
        }
        int initialPosition = buffer.Position();
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        // The mask makes the 16-bit value unsigned (0-65535), so the comparison with 65535 can
        // succeed.
        this.MetadataApplicationFormat = reader.ReadInt16() & 65535;
        if (this.MetadataApplicationFormat == MetadataApplicationFormat_t.MetadataApplicationFormatExtended) {
            this.MetadataApplicationFormatExtended = reader.ReadInt32();
        }
        // The flag byte holds one reference-id flag bit, a four-bit timebase indicator and three
        // reserved bits.
        boolean contentReferenceIdFlag = reader.ReadBits(1) != 0;
        this.ContentTimebaseIndicator = (int) reader.ReadBits(4);
        reader.SeekBits(3, Origin.FILE_CURRENT);
        if (contentReferenceIdFlag) {
            int contentReferenceIdLength = reader.ReadByte() & 255;
            // The bytes left are size minus the bytes consumed since initialPosition. For example,
            // with size 10 and four bytes read (format, flag, length), at most 6 id bytes are
            // allowed.
            if (contentReferenceIdLength > size - (buffer.Position() - initialPosition)) {
                FileLog.Log(4, "TsContentLabellingDescriptor::DecodeDescriptor: remaining payload size %d is smaller than expected", new Object[]{Integer.valueOf(size - (buffer.Position() - initialPosition)), Integer.valueOf(contentReferenceIdLength)});
                return result;
            }
            byte[] buf = new byte[contentReferenceIdLength];
            reader.Read(buf, 0, contentReferenceIdLength);
            this.ContentReferenceId = new String(buf, "UTF-8");
        }
        // Indicators 1 and 2 carry two 33-bit values, each preceded by 7 reserved bits: 80 bits,
        // hence the 10-byte check.
        if (this.ContentTimebaseIndicator == 1 || this.ContentTimebaseIndicator == 2) {
            if (10 > size - (buffer.Position() - initialPosition)) {
                FileLog.Log(4, "TsContentLabellingDescriptor::DecodeDescriptor: remaining payload size %d is smaller than expected", new Object[]{Integer.valueOf(size - (buffer.Position() - initialPosition)), Integer.valueOf(10)});
                return result;
            }
            reader.SeekBits(7, Origin.FILE_CURRENT);
            this.ContentTimebase = reader.ReadBits(33);
            reader.SeekBits(7, Origin.FILE_CURRENT);
            this.MetadataTimebase = reader.ReadBits(33);
        }
        // Indicators 3 to 7 carry a length byte followed by that many bytes of association data,
        // kept raw.
        if (this.ContentTimebaseIndicator >= 3 && this.ContentTimebaseIndicator <= 7) {
            this.TimebaseAssociationDataLength = reader.ReadByte() & 255;
            if (this.TimebaseAssociationDataLength > size - (buffer.Position() - initialPosition)) {
                FileLog.Log(4, "TsContentLabellingDescriptor::DecodeDescriptor: remaining payload size %d is smaller than expected", new Object[]{Integer.valueOf(size - (buffer.Position() - initialPosition)), Integer.valueOf(this.TimebaseAssociationDataLength)});
                return result;
            }
            this.TimebaseAssociationData = new byte[this.TimebaseAssociationDataLength];
            reader.Read(this.TimebaseAssociationData, 0, this.TimebaseAssociationDataLength);
        }
        // Jumping to start plus size makes the caller continue at the next descriptor even when
        // parts were not parsed, such as indicators 8-15 or trailing bytes.
        buffer.Position(initialPosition + size);
        return true;
    }

    public void encode(PacketBuffer buffer) throws Exception
    {
        buffer.Position();
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Write((byte) this.DescriptorTag);
        // ContentReferenceId must be non-null here, otherwise getBytes throws.
        byte[] buf = this.ContentReferenceId.getBytes("UTF-8");
        // The length counts two format bytes, the flag byte, the id length byte and the id, so an
        // id of three bytes gives 7.
        writer.Write((byte) (buf.length + 4));
        writer.Write((short) this.MetadataApplicationFormat);
        // content reference id flag set, timebase indicator 0, reserved bits 0
        writer.Write((byte) -128);
        writer.Write((byte) buf.length);
        writer.Write(buf, 0, buf.length);
    }
}
