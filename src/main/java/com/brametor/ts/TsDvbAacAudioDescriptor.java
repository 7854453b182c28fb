package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;

/**
 * DVB AAC descriptor layout: tag, length, profile-and-level byte, and a flag byte whose top bit
 * announces an optional AAC type byte. Any bytes after that are kept in AdditionalInfo.
 */
public class TsDvbAacAudioDescriptor extends TsDescriptor {
	public int ProfileAndLevel;
	public boolean HaveAacType;
	public int AacType;
	
	public int AdditionalInfoLength;
	public byte[] AdditionalInfo;
	
	public TsDvbAacAudioDescriptor() {
		super(TsDescriptorTag.TsDescriptorUserPrivateDvbAac);
	}

	/// <span>
	///     Function to decompose the Dvb Aac descriptor member data from a PacketBuffer.
	/// </span>
	/// <param name="payloadBuffer">PacketBuffer to read from.</param>
	/// <param name="payloadSize">Number of payload bytes; any bytes left after
	///     the fixed fields are stored in AdditionalInfo.</param>
	/// <param name="Returns">true on success, false otherwise</param>
	@Override
	public boolean DecodeDescriptor(PacketBuffer payloadBuffer,
			int payloadSize) throws Exception {

		// The profile byte and the flag byte are read unconditionally, so a payload shorter than 2
		// bytes is rejected before any read.
		if (payloadSize < 2) {
			FileLog.Log(4,
					"TsDvbAacAudioDescriptor::DecodeDescriptor: payload size %d must be 1 or bigger",
					payloadSize);
			return false;
		}
		
		EndianBinaryReader reader = new EndianBinaryReader(payloadBuffer);
		
		ProfileAndLevel = (int)reader.ReadBits(8);
		HaveAacType = reader.ReadBits(1) !=0;
		// Only the top bit of the flag byte is used. The low 7 bits are read and dropped, which
		// matches the 0x80 written by encode.
		reader.ReadBits(7);
		
		// Bytes consumed so far. For example, with the flag set and payloadSize 5, the AAC type
		// takes byte 3 and 2 bytes go to AdditionalInfo.
		int offset = 2;
		if (HaveAacType) {
			if (payloadSize < 3) {
				FileLog.Log(4,
						"TsDvbAacAudioDescriptor::DecodeDescriptor: payload size %d must be 3 or bigger",
						payloadSize);
				return false;
			}
			AacType = (int)reader.ReadBits(8);
			offset = 3;
		}
		
		// With nothing left, AdditionalInfo and AdditionalInfoLength keep the values they already
		// held.
		if (offset < payloadSize) {
			AdditionalInfoLength = payloadSize - offset;
			AdditionalInfo = new byte[AdditionalInfoLength];
			reader.Read(AdditionalInfo, 0, AdditionalInfoLength);
		}
		
		return true;
		
	} // DecodeDescriptor()
	
	/// <span> Function which writes the TsDvbAacAudioDescriptor to a PacketBuffer.</span>
	/// <param name="buffer">PacketBuffer to write to.</param>
	@Override
	public void encode(PacketBuffer buffer) throws Exception {
		int index = buffer.Position();
		EndianBinaryWriter writer = new EndianBinaryWriter(buffer);
		
		writer.Write((byte)DescriptorTag);
		// Placeholder length byte, overwritten once the body size is known.
		writer.Write((byte) 0);
		writer.Write((byte)ProfileAndLevel);
		writer.Write((byte)(HaveAacType ? 0x80 : 0x00));
		if (HaveAacType) {
			writer.Write((byte)AacType);
		}
		// AdditionalInfo must hold at least AdditionalInfoLength bytes.
		if (AdditionalInfoLength > 0) writer.Write(AdditionalInfo, 0, AdditionalInfoLength);
		
		int idx = buffer.Position();
		// Body size without the tag and length bytes. For example, profile, flag, AAC type and 2
		// extra bytes give 5. Only the low 8 bits survive the byte cast below.
		int len = idx - index - 2;

		// go back and fill in the descriptor length
		writer.Seek(index + 1, Origin.FILE_BEGIN);
		writer.Write((byte) len);
			
			
		// set current position to end
		writer.Seek(index + len + 2, Origin.FILE_BEGIN);
	}


}
