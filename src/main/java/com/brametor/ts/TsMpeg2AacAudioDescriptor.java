/*
 * Reads a 3-byte descriptor into three one-byte fields.
 */
package com.brametor.ts;

import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsMpeg2AacAudioDescriptor extends TsDescriptor {

    public int Profile, ChannelConfiguration, AdditionalInformation;

    public TsMpeg2AacAudioDescriptor() {
        super(0x2B);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer PesPkt, int PayloadSize) throws Exception {
        // Exactly three bytes are expected; each is read in order from the buffer's current
        // position and masked to 0 to 255.
        if (PayloadSize != 3) {
            FileLog.Log(4, "TsMpeg2AacAudioDescriptor::DecodeDescriptor: payload size %d must be 3", PayloadSize);
            return false;
        }
        Profile = PesPkt.Buffer().get()&0xFF;
        ChannelConfiguration = PesPkt.Buffer().get()&0xFF;
        AdditionalInformation = PesPkt.Buffer().get()&0xFF;
        return true;
    }

}
