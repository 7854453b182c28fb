/*
 * Decodes the payload of a DTS audio descriptor (tag 123) from a PacketBuffer into public fields,
 * reading it bit by bit through an EndianBinaryReader. The sample-rate and bitrate codes are
 * mapped to plain numbers. The channel count is derived from the surround mode and then adjusted
 * by the LFE bit. Any bytes past the fixed five-byte part are copied into AdditionalInfo. Results
 * stay in the instance's fields, and nothing resets them before a decode.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

/**
Descriptor Number123 (0x7B)
Descriptor NameDTS_Audio_Descriptor
*
* DTS_Audio_Descriptor( ) specifies the DTS audio parameters for the audio stream.
*
 */
public class TsDvbDtsAudioDescriptor extends TsDescriptor
{
    /**
     * Sample rate in Hz. It is 0 when the code is 0, because no case matches that code.
     */
    public int SampleRate;
    /**
     * Bitrate in bits per second. It is 0 for the open, variable and lossless codes, and for codes
     * 32 to 63.
     */
    public int Bitrate;
    /**
     * Vbr and Lossless are only ever set to true here, by bitrate codes 30 and 31.
     */
    public boolean Vbr;
    public boolean Lossless;
    /**
     * Nblks and Fsize hold the raw 7-bit and 14-bit field values, stored without conversion.
     */
    public int Nblks;
    public int Fsize;
    /**
     * The raw 6-bit surround code; Channels is derived from it.
     */
    public int SurroundMode;
    /**
     * Channel count taken from the surround mode plus one when Lfe is set. A surround code with no
     * case leaves the earlier value in place, which is 0 on a new instance.
     */
    public int Channels;
    public boolean Lfe;
    public int ExtendedSurroundFlag;
    /**
     * Length and copy of the bytes that follow the fixed five-byte part; both are set only when
     * such bytes exist.
     */
    public int AdditionalInfoLength;
    public byte []AdditionalInfo;

    public TsDvbDtsAudioDescriptor ()
    {
        // 123 is the descriptor tag 0x7B.
        super(123);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer pb, int size) throws Exception {
        int value;
        // The fixed fields take 4+6+7+14+6+1+2 = 40 bits, which is 5 bytes, so a shorter payload
        // cannot hold them.
        if (size < 5)
        {
            FileLog.Log(4,"TsDvbDtsAudioDescriptor::DecodeDescriptor: payload size %d must be 5 or bigger", size);
            return false;
        }

        // The fields are read in bitstream order, so the reads below must keep their sequence.
        EndianBinaryReader br = new EndianBinaryReader (pb);

        // A 4-bit sample-rate code, for example 13, becomes 48000 Hz in the switch below.
        value = (int) br.ReadBits(4);
        // 0 Forbidden
        // 1 8 kHz
        // 2 16 kHz
        // 3 32 kHz
        // 4 64 kHz
        // 5 128 kHz
        // 6 11,025 kHz
        // 7 22,05 kHz
        // 8 44,1 kHz
        // 9 88,2 kHz
        // 10 176,4 kHz
        // 11 12 kHz
        // 12 24 kHz
        // 13 48 kHz
        // 14 96 kHz
        // 15 192 kHz

        switch(value)
        {
            case 1: value = 8000; break;
            case 2: value = 16000; break;
            case 3: value = 32000; break;
            case 4: value = 64000; break;
            case 5: value = 128000; break;
            case 6: value = 11025; break;
            case 7: value = 22050; break;
            case 8: value = 44100; break;
            case 9: value = 88200; break;
            case 10: value = 176400; break;
            case 11: value = 12000; break;
            case 12: value = 24000; break;
            case 13: value = 48000; break;
            case 14: value = 96000; break;
            case 15: value = 192000; break;

                // Code 0 lands here and stores the raw 0 as SampleRate.
                default:
                    break;
        }
        SampleRate = value;

        // A 6-bit bitrate code, for example 22, maps to 1411200 bit/s.
        value = (int) br.ReadBits(6);
        // 0 32 kbit/s
        // 1 56 kbit/s
        // 2 64 kbit/s
        // 3 96 kbit/s
        // 4 112 kbit/s
        // 5 128 kbit/s
        // 6 192 kbit/s
        // 7 224 kbit/s
        // 8 256 kbit/s
        // 9 320 kbit/s
        // 10 384 kbit/s
        // 11 448 kbit/s
        // 12 512 kbit/s
        // 13 576 kbit/s
        // 14 640 kbit/s
        // 15 768 kbit/s
        // 16 960 kbit/s
        // 17 1024 kbit/s
        // 18 1152 kbit/s
        // 19 1280 kbit/s
        // 20 1344 kbit/s
        // 21 1408 kbit/s
        // 22 1411,2 kbit/s
        // 23 1472 kbit/s
        // 24 1536 kbit/s
        // 25 1920 kbit/s
        // 26 2048 kbit/s
        // 27 3072 kbit/s
        // 28 3840 kbit/s
        // 29 Open
        // 30 Variable
        // 31 Lossless

        switch(value)
        {
            case 0: value = 32000; break;
            case 1: value = 56000; break;
            case 2: value = 64000; break;
            case 3: value = 96000; break;
            case 4: value = 112000; break;
            case 5: value = 128000; break;
            case 6: value = 192000; break;
            case 7: value = 224000; break;
            case 8: value = 256000; break;
            case 9: value = 320000; break;
            case 10: value = 384000; break;
            case 11: value = 448000; break;
            case 12: value = 512000; break;
            case 13: value = 576000; break;
            case 14: value = 640000; break;
            case 15: value = 768000; break;
            case 16: value = 960000; break;
            case 17: value = 1024000; break;
            case 18: value = 1152000; break;
            case 19: value = 1280000; break;
            case 20: value = 1344000; break;
            case 21: value = 1408000; break;
            case 22: value = 1411200; break;
            case 23: value = 1472000; break;
            case 24: value = 1536000; break;
            case 25: value = 1920000; break;
            case 26: value = 2048000; break;
            case 27: value = 3072000; break;
            case 28: value = 3840000; break;
            case 29: value = 0; break;
            // Codes 29 to 31 carry no fixed rate, so Bitrate becomes 0; the flags record which of
            // the three kinds it was.
            case 30: value = 0; Vbr = true; break;
            case 31: value = 0; Lossless = true; break;

                // A 6-bit code can reach 63, so codes 32 to 63 end here with a rate of 0.
                default:
                    value = 0;
                    break;
        }

        Bitrate = value;

        Nblks = (int) br.ReadBits(7);
        Fsize = (int) br.ReadBits(14);
        value = (int) br.ReadBits(6);

        // 0 Mono
        // 2 Dual stereo
        // 3 Stereo (L,R)
        // 4 Stereo (L,R, matrix surround encoded)
        // 5 3 front, 0 rear
        // 6 2 front, 1 rear
        // 7 Three Front & Two Rear
        // 8 Five channel (two front/three rear)
        // 9 Five channel (three front/two rear) + LFE
        SurroundMode = value;
        // For example, mode 9 gives 5 channels, and a set LFE bit then raises it to 6. Codes 1 and
        // 10 to 63 assign nothing.
        switch(value)
        {
            case 0: Channels = 1; break;
            case 2: Channels = 2; break;
            case 3: Channels = 2; break;
            case 4: Channels = 2; break;
            case 5: Channels = 3; break;
            case 6: Channels = 3; break;
            case 7: Channels = 4; break;
            case 8: Channels = 4; break;
            case 9: Channels = 5; break;
        }

        value = (int) br.ReadBits(1);
        Lfe = value != 0;
        // The LFE channel is added after the switch so it applies on top of any mode's count.
        if (Lfe)
            Channels++;

        // This 2-bit field ends the 40 bits on a byte boundary, so the byte-wise Read below starts
        // aligned.
        value = (int) br.ReadBits(2);
        // 0 copy of extension_descriptor in extension_descriptor( ) matching extension_descriptor_id value of
        // 0x05
        // 1 reserved
        // 2 reserved
        // 3 No substream
        ExtendedSurroundFlag = value;

        // Removes the fixed part, leaving the count of trailing bytes; for example, 7 becomes 2.
        size -= 5;

        // With no trailing bytes, AdditionalInfo and its length keep their earlier values (null
        // and 0 on a new instance).
        if (size > 0)
        {
            AdditionalInfoLength = size;
            AdditionalInfo = new byte [size];
            br.Read (AdditionalInfo, 0, size);
        }

        return true;
    }
}
