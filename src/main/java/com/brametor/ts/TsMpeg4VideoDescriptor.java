/*
 * Reads a one-byte descriptor holding an MPEG-4 visual profile and level value.
 */
package com.brametor.ts;

import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsMpeg4VideoDescriptor extends TsDescriptor {

    public int Mpeg4VisualProfileAndLevel;

    public TsMpeg4VideoDescriptor() {
        super(0x1B);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer PesPkt, int PayloadSize) throws Exception {
        // Any size other than 1 is rejected before reading; the byte is read from the buffer's
        // current position and masked to 0 to 255.
        if (PayloadSize != 1) {
            FileLog.Log(4, "TsMpeg4VideoDescriptor::DecodeDescriptor: payload size %d must be 1", PayloadSize);
            return false;
        }
        Mpeg4VisualProfileAndLevel = PesPkt.Buffer().get()&0xFF;
        return true;
    }

}
