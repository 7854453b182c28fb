/*
 * Decodes the payload of an enhanced AC-3 audio descriptor (tag 122). A leading byte of eight
 * presence flags decides which optional one-byte values follow. Each set flag, taken in a fixed
 * order, consumes one more byte after checking that the payload still has one. Whatever remains is
 * copied into AdditionalInfo. A flag that is clear leaves its value field untouched.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

/**
Descriptor Number122 (0x7A)
Descriptor NameEAC3_Audio_Descriptor
*/
public class TsDvbEac3AudioDescriptor extends TsDescriptor
{
    /**
     * Each Have flag tells whether the matching int field was filled by this decode.
     */
    public boolean HaveComponentType;
    public boolean HaveBsid;
    public boolean HaveMainid;
    public boolean HaveAsvc;
    /**
     * MixInfoExists is a flag alone; no value byte is read for it.
     */
    public boolean MixInfoExists;
    public boolean HaveSubstream1;
    public boolean HaveSubstream2;
    public boolean HaveSubstream3;
    /**
     * Each value is one byte read in full and is meaningful only when its Have flag is set.
     */
    public int ComponentType;
    public int Bsid;
    public int Mainid;
    public int Asvc;
    public int Substream1;
    public int Substream2;
    public int Substream3;
    /**
     * Bytes left after the flags byte and the present optional values.
     */
    public int AdditionalInfoLength;
    public byte[] AdditionalInfo;

    public TsDvbEac3AudioDescriptor()
    {
        // 122 is the descriptor tag 0x7A.
        super(122);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer pb, int size) throws Exception
    {
        // The flags byte is mandatory, so an empty payload is rejected.
        if (size < 1)
        {
            FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: payload size %d must be 1 or bigger", size);
            return false;
        }

        EndianBinaryReader br = new EndianBinaryReader (pb);

        // The eight single-bit reads consume exactly the first byte, in the order shown.
        HaveComponentType = br.ReadBits(1) != 0;
        HaveBsid = br.ReadBits(1) != 0;
        HaveMainid = br.ReadBits(1) != 0;
        HaveAsvc = br.ReadBits(1) != 0;
        MixInfoExists = br.ReadBits(1) != 0;
        HaveSubstream1 = br.ReadBits(1) != 0;
        HaveSubstream2 = br.ReadBits(1) != 0;
        HaveSubstream3 = br.ReadBits(1) != 0;

        // size now counts the bytes left after the flags byte.
        size--;

        // Each optional value checks that a byte remains, then reads it and decrements size. For
        // example, with size 4 and only the ComponentType and Bsid flags set, two bytes are read
        // and 1 byte becomes AdditionalInfo.
        if (HaveComponentType)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for ComponentType");
                return false;
            }
            ComponentType = (int) br.ReadBits(8);
            size--;
        }

        if (HaveBsid)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for Bsid");
                return false;
            }
            Bsid = (int) br.ReadBits(8);
            size--;
        }

        if (HaveMainid)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for Mainid");
                return false;
            }
            Mainid = (int) br.ReadBits(8);
            size--;
        }

        if (HaveAsvc)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for Asvc");
                return false;
            }
            Asvc = (int) br.ReadBits(8);
            size--;
        }

        if (HaveSubstream1)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for Substream1");
                return false;
            }
            Substream1 = (int) br.ReadBits(8);
            size--;
        }

        if (HaveSubstream2)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for Substream2");
                return false;
            }
            Substream2 = (int) br.ReadBits(8);
            size--;
        }

        if (HaveSubstream3)
        {
            if (size == 0)
            {
                FileLog.Log(4,"TsDvbEac3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for Substream3");
                return false;
            }
            Substream3 = (int) br.ReadBits(8);
            size--;
        }

        // Bytes not claimed by any flag are kept raw; with none left, the AdditionalInfo fields
        // keep their earlier values.
        if (size > 0)
        {
            AdditionalInfoLength = size;
            AdditionalInfo = new byte [size];
            br.Read (AdditionalInfo, 0, size);
        }

        return true;
    }
}
