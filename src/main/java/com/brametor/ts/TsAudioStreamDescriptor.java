/*
 * Decodes a one-byte audio stream descriptor payload into the free-format flag, ID bit, 2-bit
 * layer and variable-rate flag, read from the most significant bit down. Any other payload size
 * returns false and leaves the defaults in place.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsAudioStreamDescriptor extends TsDescriptor
{
    public boolean FreeFormat;
    public boolean Id;
    public int Layer;
    public boolean VariableRateAudio;

    public TsAudioStreamDescriptor()
    {
        super(3);
        FreeFormat = false;
        Id = false;
        Layer = 0;
        VariableRateAudio = false;
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer packet, int payloadSize) throws Exception
    {
        if (payloadSize != 1)
        {
            FileLog.Log(4, "TsAudioStreamDescriptor::DecodeDescriptor: payload size %d must be 1", payloadSize);
            return false;
        }
        EndianBinaryReader r = new EndianBinaryReader(packet);
        FreeFormat = r.ReadBits(1) != 0;
        Id = r.ReadBits(1) != 0;
        Layer = (int)r.ReadBits(2);
        VariableRateAudio = r.ReadBits(1) != 0;
        // The last 3 bits are read only to consume the rest of the byte.
        r.ReadBits(3);
        return true;
    }
}
