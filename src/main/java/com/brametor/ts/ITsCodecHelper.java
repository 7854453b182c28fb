/*
 * Base for per-codec helpers in transport stream handling. setMediaType stores a clone and raises
 * the updated flag, and subclasses must supply extractMediaType. Every other hook has a default:
 * decode and alignedFrame return true, the header size is 0, popPesPacket returns null, and the
 * rest do nothing. finalize calls close, so subclass cleanup also runs on garbage collection.
 */
package com.brametor.ts;

import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;

public abstract class ITsCodecHelper {
	
	protected MediaType m_MediaType = null;
	protected boolean m_bMediaTypeUpdated = false;
	protected int m_nMediaTypeConfirmationCount = 1;

	protected void finalize() throws Throwable {
		close();
	}
	
	public void setMediaType(final MediaType item) {
		m_MediaType = item.clone();
		m_bMediaTypeUpdated = true;
	}
	
	public abstract boolean extractMediaType(final TsPesPacket item, MediaType mediaType) throws Exception;
	
	public boolean alignedFrame() {
		return true;
	}
	
	public boolean decode(final TsPesPacket item) {
		return true;
	}
	
	public void flush() {
		
	}
	
	public void close() {
		
	}
	
	public int getCodecHeaderSize(final PacketBuffer data) {
		return 0;
	}
	
	public void encode(final PacketBuffer data, final PacketBuffer buffer) throws Exception {
		
	}
	
	public TsPesPacket popPesPacket() {
		return null;
	}
	
	public void pushPesPacket(final TsPesPacket item) throws Exception {
		
	}
	
}
