/*
 * Base type for transport stream descriptors plus the dispatcher that reads one descriptor from a
 * buffer. decode reads the tag and length bytes, creates the subclass matching the tag, and has
 * its DecodeDescriptor parse exactly length bytes of payload, returning the outcome in a
 * DecodeResult. On rejected input and unsupported tags it moves the buffer past the descriptor or
 * the whole region so the caller can keep going. On success the position is wherever the subclass
 * left it.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public abstract class TsDescriptor
{
    /**
     * Each subclass passes its tag through the constructor, and the encode methods shown write it
     * as the first byte.
     */
    public int DescriptorTag;

    /**
     * On success result is true and descriptor is set. On malformed input error is true. For an
     * unsupported tag that was skipped, both flags stay false.
     */
    public static class DecodeResult
    {
        public TsDescriptor descriptor = null;
        public boolean error = false;
        public boolean result = false;

        public DecodeResult()
        {
        }
    }

    /**
     * Implementations are called with the buffer at the payload start and the payload length, and
     * return false to reject the payload.
     */
    public abstract boolean DecodeDescriptor(PacketBuffer packetBuffer, int size) throws Exception;

    public TsDescriptor(int descriptorTag)
    {
        this.DescriptorTag = descriptorTag;
    }

    /**
     * The default writes no bytes; a subclass that does not override this encodes nothing.
     */
    public void encode(PacketBuffer buffer) throws Exception
    {
    }

    public static DecodeResult decode(TsTransportPacketHeader packetHeader, PacketBuffer buffer, int size) throws Exception
    {
        DecodeResult decodeResult = new DecodeResult();
        // Fewer than two bytes cannot hold the tag and length, so the whole region is skipped and
        // an error is flagged.
        if (size < 2) {
            FileLog.Log(4, "TsDescriptor::decode: PID %d, descriptor payload size %d must be 2 or bigger", new Object[]{Integer.valueOf(packetHeader.Pid), Integer.valueOf(size)});
            buffer.Position(buffer.Position() + size);
            decodeResult.error = true;
            return decodeResult;
        }
        int initialPosition = buffer.Position();
        EndianBinaryReader reader = new EndianBinaryReader(buffer);
        int descriptorTag = reader.ReadByte() & 255;
        int descriptorLength = reader.ReadByte() & 255;
        // This is the payload start, used to skip exactly this descriptor when it is unsupported
        // or fails to parse.
        int position = buffer.Position();
        TsDescriptor descriptor;
        // The declared length must fit in what remains after the two header bytes; with size 10 a
        // length of up to 8 is accepted. Otherwise all size bytes are skipped, since later
        // descriptor boundaries cannot be trusted.
        if (descriptorLength > size - 2) {
            FileLog.Log(4, "TsDescriptor::decode: PID %d, descriptor size %d is bigger than remaining size %d", new Object[]{Integer.valueOf(packetHeader.Pid), Integer.valueOf(descriptorLength), Integer.valueOf(size - 2)});
            buffer.Position(initialPosition + size);
            decodeResult.error = true;
            return decodeResult;
        }
        switch (descriptorTag) {
            case 2:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found video stream descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsVideoStreamDescriptor();
                break;
            case 3:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found audio stream descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsAudioStreamDescriptor();
                break;
            case 10:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found language descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsLanguageDescriptor();
                break;
            case 14:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found maximum bitrate descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsMaximumBitrateDescriptor();
                break;
            case 27:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found MPEG-4 video descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsMpeg4VideoDescriptor();
                break;
            case 28:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found AAC LATM descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsMpeg4AudioDescriptor();
                break;
            case 36:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found content labelling descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsContentLabellingDescriptor();
                break;
            case 40:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found AVC video descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsAvcVideoDescriptor();
                break;
            case 42:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found AVC timing and HRD descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsAvcTimingAndHrdDescriptor();
                break;
            case 43:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found AAC ADTS descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsMpeg2AacAudioDescriptor();
                break;
            case 106:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found DVB AC3 descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsDvbAc3AudioDescriptor();
                break;
            case 122:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found DVB E-AC3 descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsDvbEac3AudioDescriptor();
                break;
            case 123:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found DVB DTS descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsDvbDtsAudioDescriptor();
                break;
            case 124:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found DVB AAC descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsDvbAacAudioDescriptor();
                break;
            case 134:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found caption service descriptor", new Object[]{Integer.valueOf(packetHeader.Pid)});
                descriptor = new TsCaptionServiceDescriptor();
                break;
            // Tag 255 is treated as corruption, so the whole remaining region is skipped instead
            // of just this descriptor.
            case 255:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, corrupted descriptor tag %d", new Object[]{Integer.valueOf(packetHeader.Pid), Integer.valueOf(descriptorTag)});
                buffer.Position(initialPosition + size);
                decodeResult.error = true;
                return decodeResult;
            // An unknown tag skips only this payload and returns with neither flag set, so the
            // caller can read the next descriptor.
            default:
                FileLog.Log(4, "TsDescriptor::decode: PID %d, found unsupported descriptor %d", new Object[]{Integer.valueOf(packetHeader.Pid), Integer.valueOf(descriptorTag)});
                buffer.Position(position + descriptorLength);
                return decodeResult;
        }
        // On success the buffer is not repositioned here. For example,
        // TsContentLabellingDescriptor moves to its own payload end, while others stop where their
        // last read ended.
        if (descriptor.DecodeDescriptor(buffer, descriptorLength)) {
            decodeResult.result = true;
            decodeResult.descriptor = descriptor;
            return decodeResult;
        } else {
            FileLog.Log(4, "TsDescriptor::decode: PID %d, descriptor %d parsing failed", new Object[]{Integer.valueOf(packetHeader.Pid), Integer.valueOf(descriptorTag)});
            // After a failed parse the buffer is set to the payload end, however far the subclass
            // had read, so the next descriptor starts correctly.
            buffer.Position(position + descriptorLength);
            decodeResult.error = true;
            return decodeResult;
        }
    }
}
