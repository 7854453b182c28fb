/*
 * Holds per-PID stream state. Subclasses decode transport packets into PID packets and encode
 * packets into buffers queued in m_OutputQueue, which callers drain through getSendPacket.
 */
package com.brametor.ts;

import com.brametor.common.PacketBuffer;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class ITsPidStream {
	
	public enum Type {
		PAT,
		PMT,
		NIT,
		CAT,
		TSDT,
		IPMP,
		PSIP,
		EIT,
		PES
	}
	
	protected Type m_nStreamType;
	protected int m_nPid;
	
	protected PacketBuffer m_pAssemblingPacket = null;
	protected LinkedBlockingQueue<PacketBuffer> m_OutputQueue = new LinkedBlockingQueue<PacketBuffer>();
	
	protected long m_nContinuityCounter = 0;
	/**
	 * -1 means no continuity counter has been seen yet; both discontinuity() and flush() reset it
	 * to this.
	 */
	protected int m_nLastContinuityCounter = -1;
	
	public int scrambledPacketCount = 0;

	public ITsPidStream(final Type type, final int pid) {
		m_nStreamType = type;
		m_nPid = pid;
	}

	protected void finalize() throws Throwable {
		close();
	}
	
	public void close() {
		// flush runs first so queued buffers are released. Nulling the assembling packet makes a
		// second close, for example from finalize, skip the release.
		flush();
		if (m_pAssemblingPacket != null) {
			m_pAssemblingPacket.Release();
			m_pAssemblingPacket = null;
		}
	}
	
	public void discontinuity() {
		m_nLastContinuityCounter = -1;
	}
	
	public Type streamType() {
		return m_nStreamType;
	}
	
	public abstract ITsPidPacket decode(final TsTransportPacketHeader header, final PacketBuffer ioBuffer) throws Exception;

	public abstract void encode(final ITsPidPacket item) throws Exception;
	
	public PacketBuffer getSendPacket() {
		// Returns null when the queue is empty instead of blocking.
		if (m_OutputQueue.size() > 0) {
			return m_OutputQueue.poll();
		}
		else {
			return null;
		}
	}
	
	public void flush() {
		while (m_OutputQueue.size() > 0) {
			// Each buffer is released before it is removed, so nothing left in the queue stays
			// held.
			m_OutputQueue.peek().Release();
			m_OutputQueue.poll();
		}
		if (m_pAssemblingPacket != null) {
			m_pAssemblingPacket.CleanUp();
		}
		m_nLastContinuityCounter = -1;
	}
	
}
