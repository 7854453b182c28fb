/*
 * Reads a 3-byte descriptor holding a 22-bit maximum bitrate.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsMaximumBitrateDescriptor extends TsDescriptor {

    public int MaximumBitrate;

    public TsMaximumBitrateDescriptor() {
        super(0x0E);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer PesPkt, int PayloadSize) throws Exception {
        if (PayloadSize != 3) {
            FileLog.Log(4, "TsMaximumBitrateDescriptor::DecodeDescriptor: payload size %d must be 3", PayloadSize);
            return false;
        }
        EndianBinaryReader externalBitReader = new EndianBinaryReader(PesPkt);
        // The first two bits are skipped, and the next 22 are stored as read, without scaling.
        externalBitReader.ReadBits(2);
        MaximumBitrate = (int)externalBitReader.ReadBits(22);
        return true;
    }

}
