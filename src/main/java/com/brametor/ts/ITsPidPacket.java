/*
 * Base for one packet carried on a PID, tagged as a PSI section, a private section or a PES
 * packet, and able to serialize itself back into a PacketBuffer. finalize calls close.
 */
package com.brametor.ts;

import com.brametor.common.PacketBuffer;

public abstract class ITsPidPacket {
	
	public enum Type {
		PsiSection,
		PrivateSection,
		PesPacket
	}
	
	public Type PacketType;
	
	public ITsPidPacket(final Type type) {
		PacketType = type;
	}

	protected void finalize() throws Throwable {
		close();
	}
	
	abstract PacketBuffer ToPacketBuffer() throws Exception;
	
	public void close() {
		
	}
	
}
