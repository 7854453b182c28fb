/*
 * Decodes a video stream descriptor body into frame rate and format fields. The first byte holds a
 * multiple-frame-rate flag, a four-bit frame rate code and three flags. When the MPEG-1-only flag
 * is clear, exactly three bytes are required so profile, chroma and extension bits can follow.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;
import com.brametor.common.Rational;

public class TsVideoStreamDescriptor extends TsDescriptor
{
    public boolean MultipleFrameRate;
    public Rational Framerate = new Rational();
    public boolean Mpeg1Only;
    public boolean ConstrainedParameter;
    public boolean StillPicture;
    public int ProfileAndLevel;
    public int ChromaFormat;
    public boolean FramerateExtension;
    
    public TsVideoStreamDescriptor()
    {
        super(2);        
    }

    @Override    
    public boolean DecodeDescriptor(PacketBuffer packetBuffer, int payloadSize) throws Exception 
    {
        if (payloadSize < 1)
        {
            FileLog.Log(4, "TsVideoStreamDescriptor::DecodeDescriptor: payload size %d must be 1 or bigger", payloadSize);
            return false;
        }

        var reader = new EndianBinaryReader(packetBuffer);

        MultipleFrameRate = reader.ReadBits(1) != 0;
        var frameRate = (int)reader.ReadBits(4);

        // Codes 1 to 8 map to the rates below; any other code leaves Framerate as it was, which on
        // a fresh object is a default Rational.
        switch (frameRate)
        {
        case 1:
            Framerate = new Rational(24000, 1001);
            break;

        case 2:
            Framerate = new Rational(24);
            break;

        case 3:
            Framerate = new Rational(25);
            break;

        case 4:
            Framerate = new Rational(30000, 1001);
            break;

        case 5:
            Framerate = new Rational(30);
            break;

        case 6:
            Framerate = new Rational(50);
            break;

        case 7:
            Framerate = new Rational(60000, 1001);
            break;

        case 8:
            Framerate = new Rational(60);
            break;
        }

        // These three flags fill out the first byte after the 1 + 4 bits above.
        Mpeg1Only = reader.ReadBits(1) != 0;
        ConstrainedParameter = reader.ReadBits(1) != 0;
        StillPicture = reader.ReadBits(1) != 0;

        if (!Mpeg1Only)
        {
            if (payloadSize != 3)
            {
                FileLog.Log(4, "TsVideoStreamDescriptor::DecodeDescriptor: payload size %d must be 3 for MPEG-2", payloadSize);
                return false;
            }

            // The second byte is profile and level. The third holds two chroma bits, the frame
            // rate extension flag, and five bits that are read and discarded.
            ProfileAndLevel = (int)reader.ReadBits(8);
            ChromaFormat = (int)reader.ReadBits(2);
            FramerateExtension = reader.ReadBits(1) != 0;
            reader.ReadBits(5);
        }

        return true;
    }
}
