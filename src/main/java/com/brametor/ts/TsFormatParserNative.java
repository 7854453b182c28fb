/*
 * Implements the transport-stream parser interface on top of a native library. Each instance
 * creates its native counterpart in the constructor and releases it through close or finalize.
 * Decoding hands a slice of a PacketBuffer's backing array to native code, which returns the
 * produced PacketBuffers. A listener routes buffer releases back to the native side. Program and
 * stream information is queried from native state, while encoding, setting descriptors and
 * discarding streams throw UnsupportedOperationException.
 */
package com.brametor.ts;

import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;

import java.util.ArrayList;

public class TsFormatParserNative extends ITsFormatParser {

    /**
     * TsGlobal.initialize calls this with the small, normal and media buffer counts it derives
     * from its memory budget.
     */
    public static native void initializeNative (int smallBufferCount, int normalBufferCount, int mediaBufferCount) ;

    public static native void uninitializeNative ();

    private native void createNative ();

    private native void releaseNative ();

    /**
     * Parses length bytes starting at position in data and returns the buffers produced from them.
     */
    private native ArrayList<PacketBuffer> decodeNative (byte[] data, int position, int length);

    private native void releaseBufferNative (long nativeObjectReference);

    private native void setLoosePesAssemblingNative (boolean looseAssembling);

    private native void discontinuityNative ();

    private native void flushNative ();

    // program descriptor

    private native boolean getProgramDescriptorDirtyNative ();

    private native void setProgramDescriptorDirtyNative (boolean value);

    private native boolean isProgramDescriptorReadyNative ();

    private native int getProgramCountNative ();

    private native ArrayList<MediaType> getStreamDescriptorNative (int index);

    /**
     * Loads native-ts when the class is initialized, so the native methods are bound before any
     * instance is constructed.
     */
    static
    {
        System.loadLibrary("native-ts");
    }

    private long nativeObjectReference = 0;
    private PacketBuffer.OnNativeReleaseListener onNativeReleaseListener = null;

    public TsFormatParserNative ()
    {
        // Forwards the release of a native-owned buffer reference to this parser's
        // releaseBufferNative.
        onNativeReleaseListener = new PacketBuffer.OnNativeReleaseListener() {
            @Override
            public void onRelease(long nativeObjectReference) {
                releaseBufferNative(nativeObjectReference);
            }
        };

        // The native counterpart is created only after the listener exists.
        createNative ();
    }

    @Override
    protected void finalize()
    {
        // Releases the native object when the garbage collector finalizes this instance, through
        // the same path as an explicit close.
        close();
    }

    @Override
    public void close () {
        releaseNative ();
    }

    @Override
    public void SetLoosePesAssembling(boolean looseAssembling)
    {
        setLoosePesAssemblingNative(looseAssembling);
    }

    @Override
    public void IsLive(boolean isLive)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean IsLive()
    {
        // Always reports live mode; changing it through the setter throws.
        return true;
    }

    @Override
    public void discontinuity() {
        discontinuityNative ();
    }

    @Override
    public void flush() {
        flushNative ();
    }

    @Override
    public void encode()
    {
        // This parser only decodes, so every encode variant and getSendPacket throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(boolean endOfStream)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(PacketBuffer pBuffer, int programNo, int streamNo, long pts, long dts)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PacketBuffer getSendPacket() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArrayList<PacketBuffer> decode(PacketBuffer pb) {

        // Covers the buffer's filled range, from 0 to ActualSize.
        return decode (pb, 0, pb != null ? pb.ActualSize() : 0);
    }

    @Override
    public ArrayList<PacketBuffer> decode(PacketBuffer pb, int position, int length) {

        // Passes the backing array directly. Afterwards the position moves to position + length,
        // so the whole slice counts as consumed.
        ArrayList<PacketBuffer> list = decodeNative (pb.Buffer().array(), position, length);
        pb.Position(position + length);

        return list;
    }

    @Override
    public boolean ProgramDescriptorDirty() {
        // The dirty flag lives in native state; callers can clear it through the setter after
        // reading descriptors.
        return getProgramDescriptorDirtyNative();
    }

    @Override
    public void ProgramDescriptorDirty(boolean dirty) {
        setProgramDescriptorDirtyNative(dirty);
    }

    @Override
    public boolean IsProgramDescriptorReady() {
        return isProgramDescriptorReadyNative ();
    }

    @Override
    public int GetProgramCount() {

        return getProgramCountNative ();
    }

    @Override
    public ArrayList<MediaType> GetStreamDescriptor(int programNo) {

        return getStreamDescriptorNative (programNo);
    }

    @Override
    public void SetStreamDescriptor (int programMapPID, ArrayList<MediaType> streams) {

        // Stream descriptors and discard settings cannot be changed on the native parser.
        throw new UnsupportedOperationException();
    }

    @Override
    public void DiscardStream(int programMapPID, int streamPID, boolean discard) {

        throw new UnsupportedOperationException();
    }
}
