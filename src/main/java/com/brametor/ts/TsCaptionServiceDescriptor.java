/*
 * Reads and writes a caption service descriptor (tag 134): one byte holding a five-bit service
 * count, then six bytes per service. Each service has a three-byte language code, a caption type
 * bit, a six-bit service number used only for type 1, and easy-reader and wide-aspect flags.
 * Decoded services are appended to CaptionServices, so decoding twice into one instance
 * accumulates entries. encode writes tag, length 6·n+1 and the same layout back, with reserved
 * bits set to one.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;
import com.brametor.common.Rational;

import java.util.ArrayList;
import java.util.Iterator;

public class TsCaptionServiceDescriptor extends TsDescriptor
{
    /**
     * Services appear here in payload order; decode appends to this list and encode writes from
     * it.
     */
    public ArrayList<CaptionServiceInfo> CaptionServices = new ArrayList<CaptionServiceInfo>();

    public class CaptionServiceInfo
    {
        /**
         * Defaults to 1 (CaptionTypeCea708), the only type for which ServiceNumber is read or
         * written.
         */
        public int CaptionType = 1;
        public Rational AspectRatio = new Rational();
        public boolean EasyReader = false;
        public String Language = "";
        public int ServiceNumber = 0;

        public CaptionServiceInfo()
        {

        }
    }

    public class CaptionType_t
    {
        public static final int CaptionTypeCea608 = 0;
        public static final int CaptionTypeCea708 = 1;

        public CaptionType_t()
        {
        }
    }

    public TsCaptionServiceDescriptor()
    {
        super(134);
    }

    public boolean DecodeDescriptor(PacketBuffer buffer, int size) throws Exception
    {
        if (size < 1) {
            FileLog.Log(4, "TsCaptionServiceDescriptor::DecodeDescriptor: payload size %d must be 1 or bigger", new Object[]{Integer.valueOf(size)});
            return false;
        }
        buffer.Position();

        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        // Three reserved bits come before the five-bit count, so the count is limited to 0-31.
        reader.SeekBits(3, Origin.FILE_CURRENT);
        int numServices = (int) reader.ReadBits(5);
        // Each service needs six bytes after the count byte, so two services need a size of at
        // least 13. Bytes beyond 6·n+1 are not read by this method.
        if (size < (numServices * 6) + 1) {
            FileLog.Log(4, "TsCaptionServiceDescriptor::DecodeDescriptor: payload size %d must be %d (%d services)", new Object[]{Integer.valueOf(size), Integer.valueOf((numServices * 6) + 1), Integer.valueOf(numServices)});
            return false;
        }
        FileLog.Log(4, "TsCaptionServiceDescriptor::DecodeDescriptor: found %d caption services:", new Object[]{Integer.valueOf(numServices)});
        byte[] languageBuf = new byte[3];
        for (int i = 0; i < numServices; i++) {
            CaptionServiceInfo info = new CaptionServiceInfo();
            this.CaptionServices.add(info);
            reader.Read(languageBuf, 0, 3);
            int index = 0;
            // The language stops at the first zero byte, so a padded code such as two letters plus
            // a zero becomes a two-character string.
            while (index < 3 && languageBuf[index] != (byte) 0) {
                index++;
            }
            info.Language = new String(languageBuf, 0, index, "UTF-8");
            // A set bit maps to 1 (CEA-708) and a clear bit maps to 0 (CEA-608).
            info.CaptionType = reader.ReadBits(1) != 0 ? 1 : 0;
            reader.SeekBits(1, Origin.FILE_CURRENT);
            // Only type 1 carries a service number; for type 0 the six bits are skipped and
            // ServiceNumber keeps its default of 0.
            if (info.CaptionType == 1) {
                info.ServiceNumber = (int) reader.ReadBits(6);
            } else {
                reader.SeekBits(6, Origin.FILE_CURRENT);
            }
            info.EasyReader = reader.ReadBits(1) != 0;
            // wide aspect ratio flag: set means 16:9, clear means 4:3
            info.AspectRatio = reader.ReadBits(1) != 0 ? new Rational(16, 9) : new Rational(4, 3);
            // The 14 trailing reserved bits complete this service's six bytes, so the next
            // iteration starts on its language code.
            reader.SeekBits(14, Origin.FILE_CURRENT);
            Object[] objArr = new Object[6];
            objArr[0] = Integer.valueOf(info.CaptionType);
            objArr[1] = info.Language;
            objArr[2] = Integer.valueOf(info.ServiceNumber);
            objArr[3] = Integer.valueOf(info.EasyReader ? 1 : 0);
            objArr[4] = Integer.valueOf(info.AspectRatio.Num);
            objArr[5] = Integer.valueOf(info.AspectRatio.Den);
            FileLog.Log(4, "TsCaptionServiceDescriptor::DecodeDescriptor: type %d, language %s, service no %d, easy reader %d, AR %d/%d", objArr);
        }
        return true;
    }

    public void encode(PacketBuffer buffer) throws Exception
    {
        buffer.Position();
        EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
        writer.Write((byte) this.DescriptorTag);
        // The length covers the count byte plus six bytes per service, so two services give 13.
        writer.Write((byte) ((this.CaptionServices.size() * 6) + 1));
        // The three reserved bits ahead of the five-bit count are all written as ones (7).
        writer.WriteBits(7, 3);
        writer.WriteBits((long) this.CaptionServices.size(), 5);
        Iterator it = this.CaptionServices.iterator();
        while (it.hasNext()) {
            CaptionServiceInfo info = (CaptionServiceInfo) it.next();
            byte[] languageBuf = info.Language.getBytes("UTF-8");
            // The language is cut to three bytes or zero-padded by the loop below, so each service
            // always takes exactly six bytes.
            writer.Write(languageBuf, 0, languageBuf.length <= 3 ? languageBuf.length : 3);
            for (int index = languageBuf.length; index < 3; index++) {
                writer.Write((byte) 0);
            }
            writer.WriteBits((long) info.CaptionType, 1);
            writer.WriteBits(1, 1);
            if (info.CaptionType == 1) {
                writer.WriteBits((long) info.ServiceNumber, 6);
            } else {
                // A CEA-608 service has no number, so the six-bit field is filled with ones (63).
                writer.WriteBits(63, 6);
            }
            writer.WriteBits(info.EasyReader ? 1 : 0, 1);
            // Any ratio that does not compare equal to 4:3 sets the wide flag, which decode reads
            // back as 16:9.
            writer.WriteBits(info.AspectRatio.equals(new Rational(4, 3)) ? 0 : 1, 1);
            // The 14 reserved bits are written as ones to close the six-byte service entry.
            writer.WriteBits(16383, 14);
        }
    }
}
