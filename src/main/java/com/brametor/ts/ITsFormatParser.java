/*
 * Abstract API for a transport stream parser that also encodes. createParser picks the
 * native-backed or the Java implementation. Its methods query and set program and stream
 * descriptors, decode input buffers into lists of packet buffers, encode payloads with pts and dts
 * into output that is fetched through getSendPacket, and manage the live, loose-assembly,
 * discontinuity, flush and close state.
 */
package com.brametor.ts;

import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;

import java.util.ArrayList;

public abstract class ITsFormatParser {
	
	/**
	 * The flag is read on every call, so parsers created before and after it changes can be of
	 * different kinds.
	 */
	public static ITsFormatParser createParser() {
		if (TsGlobal.useNativeParser) {
			return new TsFormatParserNative();
		}
		else {
			return new TsFormatParser();
		}
	}
	
	public abstract void SetLoosePesAssembling(boolean flag);
	
	public abstract int GetProgramCount();
	
	public abstract boolean IsProgramDescriptorReady();
	
	public abstract void ProgramDescriptorDirty(boolean flag);
	
	public abstract boolean ProgramDescriptorDirty();
	
	public abstract void SetStreamDescriptor(int id, final ArrayList<MediaType> descriptor);
	
	public abstract ArrayList<MediaType> GetStreamDescriptor(int id);
	
	public abstract void DiscardStream(int programId, int pid, boolean bDiscard);
	
	public abstract void discontinuity();
	
	public abstract PacketBuffer getSendPacket();
	
	public abstract ArrayList<PacketBuffer> decode(final PacketBuffer ioBuffer) throws Exception;
	
	public abstract ArrayList<PacketBuffer> decode(final PacketBuffer ioBuffer, int programId, int streamType) throws Exception;
	
	public abstract void encode(final PacketBuffer ioBuffer, int programId, int streamId, long pts, long dts) throws Exception;
	
	public abstract void encode() throws Exception;
	
	public abstract void encode(boolean bNoWait) throws Exception;
	
	public abstract void flush();
	
	public abstract void close();
	
	public abstract void IsLive(boolean isLive);
	
	public abstract boolean IsLive();
	
}
