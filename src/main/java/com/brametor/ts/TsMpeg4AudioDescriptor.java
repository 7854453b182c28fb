/*
 * Reads a one-byte descriptor holding an MPEG-4 audio profile and level value.
 */
package com.brametor.ts;

import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsMpeg4AudioDescriptor extends TsDescriptor {

    public int Mpeg4AudioProfileAndLevel;

    public TsMpeg4AudioDescriptor() {
        super(0x1C);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer PesPkt, int PayloadSize) throws Exception {
        // Any size other than 1 is rejected before reading; the byte is masked to 0 to 255.
        if (PayloadSize != 1) {
            FileLog.Log(4, "TsMpeg4AudioDescriptor::DecodeDescriptor: payload size %d must be 1", PayloadSize);
            return false;
        }
        Mpeg4AudioProfileAndLevel = PesPkt.Buffer().get()&0xFF;
        return true;
    }

}
