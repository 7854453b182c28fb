/*
 * Decodes a Dvb Ac3 audio descriptor payload. One flag byte says which of four optional one-byte
 * fields follow, those fields are read in a fixed order, and any bytes left over are copied into
 * AdditionalInfo.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

public class TsDvbAc3AudioDescriptor extends TsDescriptor {
	public boolean HaveComponentType;
	public boolean HaveBsid;
	public boolean HaveMainid;
	public boolean HaveAsvc;

	public int ComponentType;
	public int Bsid;
	public int Mainid;
	public int Asvc;

	public int AdditionalInfoLength;
	public byte[] AdditionalInfo;
	
	public TsDvbAc3AudioDescriptor() {
		super(TsDescriptorTag.TsDescriptorUserPrivateDvbAc3);
	}
	
	/// <span>
	///     Function to decompose the Dvb Ac3 audio descriptor from raw buffer data.
	/// </span>
	@Override
	public boolean DecodeDescriptor(PacketBuffer payloadBuffer, int payloadSize) throws Exception {
		if (payloadSize < 1) {
			FileLog.Log(4, "TsDvbAc3AudioDescriptor::DecodeDescriptor: payload size %d must be 1 or bigger", payloadSize);
			return false;
		}	    
		EndianBinaryReader reader = new EndianBinaryReader(payloadBuffer);
		
		HaveComponentType = reader.ReadBits(1) != 0;
		HaveBsid = reader.ReadBits(1) != 0;
		HaveMainid = reader.ReadBits(1) != 0;
		HaveAsvc = reader.ReadBits(1) != 0;
		reader.ReadBits(4); // reserved

		// remain counts the unread payload bytes after the flag byte, and each flagged field needs
		// one. With payloadSize 3 and only ComponentType and Asvc flagged, remain goes 2, 1, 0 and
		// leaves no AdditionalInfo. With payloadSize 2 and three flags set, decoding fails at the
		// second flagged field.
		int remain = payloadSize - 1;

		if (HaveComponentType) {
			if (remain == 0) {
				FileLog.Log(4, "TsDvbAc3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for m_nComponentType");
				// A failed check returns false after the earlier fields have already been
				// overwritten, so the object is left holding a partial decode.
				return false;
			}
			ComponentType = (int)reader.ReadBits(8);
			--remain;
		}
		if (HaveBsid) {
			if (remain == 0) {
				FileLog.Log(4, "TsDvbAc3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for m_nBsid");
				return false;
			}
			Bsid = (int)reader.ReadBits(8);
			--remain;
		}
		if (HaveMainid) {
			if (remain == 0) {
				FileLog.Log(4, "TsDvbAc3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for m_nMainid");
				return false;
			}
			Mainid = (int)reader.ReadBits(8);
			--remain;
		}
		if (HaveAsvc) {
			if (remain == 0) {
				FileLog.Log(4, "TsDvbAc3AudioDescriptor::DecodeDescriptor: no remaining size, expected at least 1 for m_nAsvc");
				return false;
			}
			Asvc = (int)reader.ReadBits(8);
			--remain;
		}
		
		if (remain > 0) {
			AdditionalInfoLength = remain;
			AdditionalInfo = new byte[remain];
			reader.Read(AdditionalInfo, 0, remain);
		}

		return true;
	}
}
