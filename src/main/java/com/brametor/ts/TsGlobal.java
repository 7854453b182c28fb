/*
 * Holds the shared MPEG transport-stream constants, the PCR and default timescales, and the three
 * process-wide buffer allocators. initialize sizes a small, a normal (51200-byte) and a media (1
 * MiB) allocator from a memory budget. It publishes them in GlobalContext and mirrors them in the
 * static fields. When useNativeParser is set, it also hands buffer counts to the native parser.
 * uninitialize tears all of this down again.
 */
package com.brametor.ts;

import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.common.PacketBufferAllocator;
import com.brametor.common.Rational;

public class TsGlobal
{
    public final static String TsLibraryName = "BrameTor TS Library v1.0";

    /**
     * 188 bytes is the fixed size of one transport packet.
     */
    public static final int TransportPacketSize = 188;
    public static final int TransportBufferSize = 8192;
    public static final int OneMediaBufferSize = 1024 * 1024;

    /**
     * The PCR runs on a 27 MHz clock.
     */
    public static final Rational PcrTimescale = new Rational (1, 27000000);
    /**
     * 27000000 / 1000 * 90 = 2,430,000 ticks of the 27 MHz clock.
     */
    public static final long MaxPcrInterval = 27000000 / 1000 * 90;  // 90 ms max interval
    /**
     * The 90 kHz timescale used for PTS and DTS values.
     */
    public static final Rational DefaultTimescale = new Rational (1, 90000);


    /**
     * Every transport packet starts with this byte.
     */
    public static final byte SyncByte = (byte) 0x47;
    public static final short PidPat = (short) 0x00;                   // Program Association Table
    public static final short PidCat = (short) 0x01;                   // Conditional Access Table
    public static final short PidTsdt = (short) 0x02;                  // Transport Stream Description Table
    public static final short PidIpmp = (short) 0x03;                  // IPMP Control Information Table in 14496-1 section 5.2.1.1
    public static final short PidReservedStart = (short) 0x04;
    public static final short PidReservedEnd = (short) 0x0F;
    public static final short PidNull = (short) 0x1FFF;

    /**
     * Mirrors of the GlobalContext allocators. They are null before initialize and after
     * uninitialize.
     */
    public static PacketBufferAllocator SmallAllocator;
    public static PacketBufferAllocator Allocator;
    public static PacketBufferAllocator MediaAllocator;


    /**
     * Chooses the branch in both initialize and uninitialize, so it should hold the same value
     * across both calls.
     */
    public static boolean useNativeParser = true;

    public static void initialize (int totalMemorySize)

    {
        if (useNativeParser)
        {
            // The native path uses 100 small buffers of 1024 bytes.
            GlobalContext.smallAllocator = new PacketBufferAllocator (1024, 100)
            ;

            FileLog.Logd ("MainActivity", "Created small allocator: buffers %d, size %d ", GlobalContext.smallAllocator.BufferCount(), GlobalContext.smallAllocator.BufferSize());

            // Half of the budget goes to normal buffers. For example, a 64 MiB budget gives
            // 67108864 / 51200 = 1310, and 1310 / 2 = 655 buffers.
            int count = totalMemorySize / 51200 / 2;
            if (count <= 1)
                count = 2;      // minimum of 2

            GlobalContext.allocator = new PacketBufferAllocator (51200, count);
            FileLog.Logd ("MainActivity", "Created normal allocator: buffers %d, size %d", GlobalContext.allocator.BufferCount(), GlobalContext.allocator.BufferSize());

            // buffer count handed to the native parser
            count = totalMemorySize / 51200 / 8;
            // The native parser gets an eighth of the budget; 64 MiB gives 1310 / 8 = 163.
            if (count <= 1)
                count = 2;      // minimum of 2

            // Half of the budget goes to media buffers; 64 MiB gives 64 / 2 = 32, with a minimum
            // of 2.
            int mediaCount = totalMemorySize / OneMediaBufferSize / 2;
            if (mediaCount <= 1)
                mediaCount = 2;      // minimum of 2

            GlobalContext.mediaAllocator = new PacketBufferAllocator (OneMediaBufferSize, mediaCount);
            FileLog.Logd ("MainActivity", "Created media allocator: buffers %d, size %d", GlobalContext.mediaAllocator.BufferCount(), GlobalContext.mediaAllocator.BufferSize());

            // The count of 100 matches the small allocator created above.
            TsFormatParserNative.initializeNative (100, count, mediaCount > 1 ? mediaCount : 2);

        }
        else
        {
            // Without the native parser, the Java allocators use the whole budget and a 500-buffer
            // small pool, with no minimum. A budget under 51200 bytes gives 0 normal buffers.
            GlobalContext.smallAllocator = new PacketBufferAllocator (1024, 500);
            FileLog.Logd ("MainActivity", "Created small allocator: buffers %d, size %d ", GlobalContext.smallAllocator.BufferCount(), GlobalContext.smallAllocator.BufferSize());

            GlobalContext.allocator = new PacketBufferAllocator (51200, totalMemorySize / 51200);
            FileLog.Logd ("MainActivity", "Created normal allocator: buffers %d, size %d", GlobalContext.allocator.BufferCount(), GlobalContext.allocator.BufferSize());

            GlobalContext.mediaAllocator = new PacketBufferAllocator (OneMediaBufferSize, totalMemorySize / OneMediaBufferSize);
            FileLog.Logd ("MainActivity", "Created media allocator: buffers %d, size %d", GlobalContext.mediaAllocator.BufferCount(), GlobalContext.mediaAllocator.BufferSize());
        }

        // Both branches end here, so the static mirrors always match GlobalContext.
        SmallAllocator = GlobalContext.smallAllocator;
        Allocator = GlobalContext.allocator;
        MediaAllocator = GlobalContext.mediaAllocator;
    }

    public static void uninitialize ()

    {
        // The native side is shut down first, and only when the native path was used.
        if (useNativeParser)
            try { TsFormatParserNative.uninitializeNative (); } catch (Exception dc) {}
        // Each clear runs in its own try block, so one failure does not skip the rest. The null
        // checks cover the case where initialize never ran.
        try { if (GlobalContext.smallAllocator != null) GlobalContext.smallAllocator.clear(); } catch (Exception dc) {}
        try { if (GlobalContext.allocator != null) GlobalContext.allocator.clear(); } catch (Exception dc) {}
        try { if (GlobalContext.mediaAllocator != null) GlobalContext.mediaAllocator.clear(); } catch (Exception dc) {}
        GlobalContext.smallAllocator = null;
        GlobalContext.allocator = null;
        GlobalContext.mediaAllocator = null;

        TsGlobal.SmallAllocator = null;
        TsGlobal.Allocator = null;
        TsGlobal.MediaAllocator = null;
    }
}
