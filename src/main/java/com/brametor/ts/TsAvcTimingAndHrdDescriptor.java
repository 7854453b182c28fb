/*
 * Decodes an AVC timing and HRD descriptor payload bit by bit into flags. When picture and timing
 * info is present, it also reads the optional 90 kHz conversion factors N and K and
 * NumUnitsInTick. Size checks reject payloads too short for the flags they carry, returning false
 * with the earlier fields already set.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsAvcTimingAndHrdDescriptor extends TsDescriptor
{
    public boolean HrdManagementValid;
    public boolean PictureAndTimingInfoPresent;
    public boolean Is90kHz;
    public int N;
    public int K;
    public int NumUnitsInTick;
    public boolean FixedFramerate;
    public boolean TemporalPoc;
    public boolean PictureToDisplayConversion;

    public TsAvcTimingAndHrdDescriptor()
    {
        super(42);
        HrdManagementValid = false;
        PictureAndTimingInfoPresent = false;
        Is90kHz = false;
        N = 0;
        K = 0;
        NumUnitsInTick = 0;
        FixedFramerate = false;
        TemporalPoc = false;
        PictureToDisplayConversion = false;
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer packet, int payloadSize) throws Exception
    {
        // Two bytes are the minimum: one holding the HRD and picture-info flags, and one holding
        // the three trailing flags.
        if (payloadSize < 2)
        {
            FileLog.Log(4, "TsAvcTimingAndHrdDescriptor::DecodeDescriptor: payload size %d must be 2 or bigger", payloadSize);
            return false;
        }
        EndianBinaryReader r = new EndianBinaryReader(packet);
        HrdManagementValid = r.ReadBits(1) != 0;
        r.ReadBits(6);
        PictureAndTimingInfoPresent = r.ReadBits(1) != 0;
        if (PictureAndTimingInfoPresent)
        {
            // Seven bytes add the 90 kHz flag byte and the 4-byte NumUnitsInTick.
            if (payloadSize < 7)
            {
                FileLog.Log(4, "TsAvcTimingAndHrdDescriptor::DecodeDescriptor: payload size %d must be 7 or bigger", payloadSize);
                return false;
            }
            Is90kHz = r.ReadBits(1) != 0;
            r.ReadBits(7);
            if (!Is90kHz)
            {
                // Without 90 kHz, N and K add 8 bytes, so the payload must be exactly 1 + 1 + 4 +
                // 4 + 4 + 1 = 15 bytes.
                if (payloadSize != 15)
                {
                    FileLog.Log(4, "TsAvcTimingAndHrdDescriptor::DecodeDescriptor: payload size %d must be 15", payloadSize);
                    return false;
                }
                N = (int)r.ReadBits(32);
                K = (int)r.ReadBits(32);
            }
            NumUnitsInTick = (int)r.ReadBits(32);
        }
        FixedFramerate = r.ReadBits(1) != 0;
        TemporalPoc = r.ReadBits(1) != 0;
        PictureToDisplayConversion = r.ReadBits(1) != 0;
        r.ReadBits(5);
        return true;
    }
}
