/*
 * Decodes and encodes the body of an MPEG transport stream program map section: the PCR PID, the
 * program-level descriptors, and one entry per elementary stream with its own descriptors.
 * DecodeTable reads these fields into a new TsProgramInformation held in Program. For each stream
 * it calls initializeMediaType, which turns the stream type and descriptors into codec, timescale,
 * bitrate and metadata, and marks whether the stream is supported. writeTableSpecificData walks
 * the same Program the other way, emits only supported streams, and patches each descriptor length
 * after the descriptors are written.
 */
package com.brametor.ts;

import com.brametor.common.Codec_t;
import com.brametor.common.ContentType_t;
import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.Origin;
import com.brametor.common.PacketBuffer;
import com.brametor.common.Rational;

public class TsProgramMapTableSection extends TsTableSection {

	/**
	 * Replaced by every DecodeTable call and set to null when decoding fails, so callers must
	 * check it; writeTableSpecificData dereferences it without a check.
	 */
	public TsProgramInformation Program;
	
	public TsProgramMapTableSection() {
		super(2);
	}

	/**
	 * The program number has no field of its own: this getter and the setter below read and write
	 * the base section's Identifier.
	 */
	public int ProgramNumber() {
		return Identifier;
	}
	
	public void ProgramNumber(int value) {
		Identifier = value;
	}
	
	/**
	 * Reads from buf's current position, with tablesize counting the bytes available from there.
	 * On any length mismatch or descriptor error it returns false and leaves Program null. On
	 * success Program holds every stream in table order, each with its media type already derived.
	 * Descriptor loops measure progress with buf.Position() rather than a length returned by the
	 * decoder.
	 */
	@Override
	public boolean DecodeTable(TsTransportPacketHeader th, PacketBuffer buf, int tablesize) throws Exception {
		
		// The four fixed bytes are 3 reserved bits plus the 13-bit PCR PID, then 4 reserved bits
		// plus the 12-bit program info length.
		if(tablesize < 4) {
			FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, table payload size %d must be 4 or bigger", th.Pid, tablesize);
			return false;
		}
		
		EndianBinaryReader xbr = new EndianBinaryReader(buf);
		
		Program = new TsProgramInformation();
		
		// Reserved bits are read and discarded, here and below, so each following field starts at
		// its correct bit offset.
		xbr.ReadBits(3);
		
		Program.PcrPid = (int)xbr.ReadBits(13);
		
		FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, PCR PID %d", th.Pid, Program.PcrPid);
		
		xbr.ReadBits(4);
		
		int programdescriptorslength = (int)xbr.ReadBits(12);
		
		// Example: tablesize 20 with a length of 10 passes (14 <= 20) and leaves 6 bytes for
		// stream entries; a length of 17 fails, since 21 > 20.
		if(programdescriptorslength + 4 > tablesize) {
			FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, program descriptors length %d is bigger than remaining size %d", th.Pid, programdescriptorslength, tablesize - 4);
			Program = null;
			return false; // Payload too small
		}
		
		// Descriptors start right after the four fixed bytes and end at this offset plus
		// programdescriptorslength.
		int programdescriptorsoffset = buf.Position();
		
		if(programdescriptorslength > 0) {
			FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, reading program descriptors", th.Pid);
		}
		int programdescriptorsremaining = programdescriptorslength;
		// Each pass decodes one descriptor limited to the bytes left, then recomputes what remains
		// from the buffer position. A descriptor whose result is false is consumed but not kept,
		// and any error discards the whole program.
		while(programdescriptorsremaining > 0) {
			TsDescriptor.DecodeResult dr = TsDescriptor.decode(th, buf, programdescriptorsremaining);
			if(dr.error) {
				Program = null;
				return false; // Errors while decoding
			}
			if(dr.result) {
				Program.Descriptors.add(dr.descriptor);
			}
			programdescriptorsremaining = programdescriptorsoffset + programdescriptorslength - buf.Position();
		}
		
		// Stream entries fill what follows the descriptors; with tablesize 20 and 10 descriptor
		// bytes, 6 bytes remain.
		int remaining = tablesize - programdescriptorslength - 4;
		while(remaining > 0) {
			// Each entry needs 5 fixed bytes: an 8-bit type, 3+13 bits for the PID, and 4+12 bits
			// for the ES info length. With 6 bytes, one entry without descriptors leaves 1 byte,
			// and the next pass fails here.
			if(remaining < 5) {
				FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, remaining size %d is too small for stream data", th.Pid, remaining);
				Program = null;
				return false;
			}
			
			// The index is the list size before adding, so streams are numbered 0, 1, 2 in table
			// order. The stream is added before its fields are checked, but Program is dropped on
			// any later failure.
			TsStreamInformation si = new TsStreamInformation(Program.Streams.size());
			Program.Streams.add(si);
			
			si.streamType = (int)xbr.ReadBits(8);
			xbr.ReadBits(3);
			si.Pid = (int)xbr.ReadBits(13);
			xbr.ReadBits(4);
			int es_info_length = (int)xbr.ReadBits(12);
			
			FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, detected stream %d, type %d, PID %d", th.Pid, Program.Streams.size() - 1, si.streamType, si.Pid);
			
			// Update remaining
			remaining -= 5;
			
			// Checked against what is left after the 5 fixed bytes, so a stream's descriptors can
			// never run past tablesize.
			if(es_info_length > remaining) {
				FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream descriptors length %d is bigger than remaining size %d", th.Pid, es_info_length, remaining);
				Program = null;
				return false; // Payload too small
			}
			
			int streamdescriptorsoffset = buf.Position();
			
			if(remaining > 0) {
				FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, reading stream %d descriptors", th.Pid, Program.Streams.size() - 1);
			}
			// The same position-driven loop as for program descriptors, bounded by this stream's
			// es_info_length.
			int streamdescriptorsremaining = es_info_length;
			while(streamdescriptorsremaining > 0) {
				TsDescriptor.DecodeResult dr = TsDescriptor.decode(th, buf, streamdescriptorsremaining);
				if(dr.error) {
					Program = null;
					return false; // Errors while decoding
				}
				if(dr.result) {
					si.Descriptors.add(dr.descriptor);
				}
				streamdescriptorsremaining = streamdescriptorsoffset + es_info_length - buf.Position();
			}
			
			// Attempt to understand the stream type
			initializeMediaType(th, si);
			
			// CodecId must be non-null here, including for unknown types where initializeMediaType
			// leaves it untouched, or toString() throws.
			FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream %d detected codec %s", th.Pid, Program.Streams.size() - 1, si.StreamMediaType.CodecId.toString());
			
			// es_info_length was already checked against remaining, so remaining never goes
			// negative.
			remaining -= es_info_length;
		}
		
		// Reaching here means remaining ended at exactly 0, so every byte of tablesize was
		// consumed.
		return true;
	}
	
	/**
	 * Works on a local copy of the stream type, so si.streamType keeps the value read from the
	 * table even when a private stream is resolved to a concrete codec. Each recognised type sets
	 * defaults first, then matching descriptors override them. When a tag repeats, the later
	 * descriptor wins. Only types 0x1B, 0x0F and 0x11 set SupportedMediaType to true.
	 */
	protected void initializeMediaType(TsTransportPacketHeader th, TsStreamInformation si) {
		
		int type = si.streamType;
		// The first recognised tag picks a type, and later tags must agree with it. Any
		// disagreement resets the type to 6 and stops the scan, and unlisted tags are ignored.
		// Example: tags 0x0A then 0x6A give 0x81 (AC3). Tags 0x28 then 0x6A give 0x1B, then
		// conflict and fall back to 6, which the switch below leaves untouched.
		if(type == 0x06) {
			// Private stream: derive the real type from its descriptors
			boolean finish = false;
			for (TsDescriptor d : si.Descriptors) {
				// A conflict sets finish inside the switch, and the scan stops at the start of the
				// next iteration.
				if(finish) {
					break;
				}
				switch (d.DescriptorTag) {
				case 0x02:
					// The cast relies on the descriptor decoder producing this class for tag 0x02;
					// any other class throws ClassCastException. The same holds for every
					// descriptor cast below.
					TsVideoStreamDescriptor vsd = (TsVideoStreamDescriptor)d;
					// Mpeg1Only chooses 0x01 over 0x02, so a second video descriptor with the
					// opposite flag counts as a conflict.
					int mpeg2type = (vsd.Mpeg1Only ? 0x01 : 0x02);
					if(type == 0x06 || type == mpeg2type) {
						// MPEG1/2 Video stream marker
						type = mpeg2type;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, mpeg2type);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x03:
					if(type == 0x06 || type == 0x03 || type == 0x04) {
						// MPEG1/2 Audio stream marker
						type = 0x04;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x04);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x1B:
					if(type == 0x06 || type == 0x10) {
						// MPEG4 Video stream marker
						type = 0x10;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x10);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x1C:
				// Both tags mark the same LATM AAC type 0x11.
				case 0x7C:
					if(type == 0x06 || type == 0x11) {
						// MPEG4 LATM AAC Audio stream marker
						type = 0x11;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x11);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x28:
				// Both AVC descriptor tags resolve to type 0x1B.
				case 0x2A:
					if(type == 0x06 || type == 0x1B) {
						// AVC Video stream marker
						type = 0x1B;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x1B);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x2B:
					if(type == 0x06 || type == 0x0F) {
						// MPEG2 AAC Audio stream marker
						type = 0x0F;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x0F);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x6A:
					if(type == 0x06 || type == 0x81) {
						// DVB AC3 marker
						type = 0x81;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x81);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x7A:
					if(type == 0x06 || type == 0x87) {
						// DVB E-AC3 marker
						type = 0x87;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x87);
						type = 0x06;
						finish = true;
					}
					break;
				case 0x7B:
					if(type == 0x06 || type == 0x82) {
						// DVB DTS marker
						type = 0x82;
					} else {
						FileLog.Log(4, "TsProgramMapTableSection::DecodeTable: PID %d, stream type 6, descriptors are ambiguous: current type %d, new detected type %d, skipping the stream", th.Pid, type, 0x82);
						type = 0x06;
						finish = true;
					}
					break;
				}
			}
		}
		
		// Try to assign the stream the correct media type
		switch (type) {
		// Every video case starts from a 1/90000 timescale and variable-size samples; only the AVC
		// timing descriptor can change the timescale.
		case 0x01:
			// MPEG 1 Video Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeVideo;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MPEG1VIDEO;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = false;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x02:
					TsVideoStreamDescriptor vsd = (TsVideoStreamDescriptor)d;
					si.StreamMediaType.Framerate = vsd.Framerate;
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					// The descriptor value is scaled by 50, so 20000 becomes a Bitrate of
					// 1,000,000. Every case below uses the same scaling.
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x02:
		// Stream type 0x80 is decoded exactly like MPEG-2 video.
		case 0x80:
			// MPEG 2 Video Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeVideo;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MPEG2VIDEO;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = false;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x02:
					TsVideoStreamDescriptor vsd = (TsVideoStreamDescriptor)d;
					si.StreamMediaType.Framerate = vsd.Framerate;
					// Unlike the MPEG-1 case, this case also takes profile and level from the
					// video descriptor.
					si.StreamMediaType.SetProfileLevel(vsd.ProfileAndLevel);
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x10:
			// MPEG 4 Video Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeVideo;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MPEG4;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = false;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x1B:
					TsMpeg4VideoDescriptor mvd = (TsMpeg4VideoDescriptor)d;
					si.StreamMediaType.SetProfileLevel(mvd.Mpeg4VisualProfileAndLevel);
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x1B:
			// AVC Video Stream
			si.SupportedMediaType = true;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeVideo;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_H264;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = false;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x28:
					TsAvcVideoDescriptor dvd = (TsAvcVideoDescriptor)d;
					si.StreamMediaType.SetProfileLevel(dvd.ProfileLevel);
					break;
				case 0x2A:
					TsAvcTimingAndHrdDescriptor dat = (TsAvcTimingAndHrdDescriptor)d;
					// The timescale changes only when timing info is present and the 90 kHz flag
					// is clear.
					if(dat.PictureAndTimingInfoPresent) {
						if(!dat.Is90kHz) {
							// With timing info present and the 90 kHz flag clear, the timescale
							// becomes K over N * 27,000,000. For example, K = 1 and N = 1 give
							// 1/27,000,000. Otherwise the 1/90000 default stays.
							si.StreamMediaType.Timescale = new Rational(dat.K, dat.N * 27000000);
						}
					}
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x24:
			// MPEG4/DVB H265
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeVideo;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_H265;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = false;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x03:
			// MPEG 1 Audio Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP1;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			// The audio cases leave FixedSizeSamples unset unless an audio stream descriptor
			// provides it.
			si.StreamMediaType.Compressed = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x03:
					TsAudioStreamDescriptor asd = (TsAudioStreamDescriptor)d;
					si.StreamMediaType.FixedSizeSamples = !asd.VariableRateAudio;
					// Layer uses the audio header coding: 3 = Layer I, 2 = Layer II, 1 = Layer III
					switch (asd.Layer) {
					case 3:
						si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP1;
						break;
					case 2:
						si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP2;
						break;
					case 1:
						si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP3;
						break;
					}
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x04:
			// MPEG 2 Audio Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			// The codec starts as MP1 and is refined by an audio descriptor's Layer; layer values
			// other than 1, 2 and 3 keep the current codec.
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP1;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x03:
					TsAudioStreamDescriptor asd = (TsAudioStreamDescriptor)d;
					si.StreamMediaType.FixedSizeSamples = !asd.VariableRateAudio;
					// Layer uses the audio header coding: 3 = Layer I, 2 = Layer II, 1 = Layer III
					switch (asd.Layer) {
					case 3:
						si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP1;
						break;
					case 2:
						si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP2;
						break;
					case 1:
						si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_MP3;
						break;
					}
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x0F:
			// AAC ADTS Ts Audio Stream
			si.SupportedMediaType = true;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_AAC;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x2B:
					TsMpeg2AacAudioDescriptor adts = (TsMpeg2AacAudioDescriptor)d;
					si.StreamMediaType.SetProfileLevel(adts.Profile);
					// Only channel configurations 1 to 6 are copied; any other value leaves
					// Channels as it was.
					if (adts.ChannelConfiguration >= 1 && adts.ChannelConfiguration <= 6) {
						si.StreamMediaType.Channels = adts.ChannelConfiguration;
					}
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x11:
			// MPEG 4 AAC LATM Ts Audio Stream
			si.SupportedMediaType = true;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_AAC_LATM;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x1C:
					TsMpeg4AudioDescriptor latm = (TsMpeg4AudioDescriptor)d;
					si.StreamMediaType.SetProfileLevel(latm.Mpeg4AudioProfileAndLevel);
					break;
				// The DVB AAC descriptor is a second source of profile and level; if both
				// descriptors appear, the later one wins.
				case 0x7C:
					TsDvbAacAudioDescriptor aac = (TsDvbAacAudioDescriptor)d;
					si.StreamMediaType.SetProfileLevel(aac.ProfileAndLevel);
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x81:
			// AC3 (ATSC, DVB) Ts Audio Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_AC3;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x6A:
				case 0x81:
					TsDvbAc3AudioDescriptor ac3 = (TsDvbAc3AudioDescriptor)d;
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		case 0x82:
		case 0xA2:
			// DTS Ts Audio Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_DTS;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x7B:
					TsDvbDtsAudioDescriptor dtsd = (TsDvbDtsAudioDescriptor)d;
					si.StreamMediaType.SampleRate = dtsd.SampleRate;
					// A DTS bitrate of 0 keeps the current value. A maximum bitrate descriptor
					// placed after this one overrides it, and one placed before is overridden when
					// Bitrate is positive.
					if(dtsd.Bitrate > 0) {
						si.StreamMediaType.Bitrate = dtsd.Bitrate;
					}
					si.StreamMediaType.FixedSizeSamples = !dtsd.Vbr;
					si.StreamMediaType.Channels = dtsd.Channels;
					si.StreamMediaType.ExpectedFrameSize = dtsd.Fsize;
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			// Only DTS sets CompleteMediaType here, and only when bitrate, sample rate and
			// channels are all nonzero; otherwise it is left as it was.
			if(si.StreamMediaType.Bitrate != 0 && si.StreamMediaType.SampleRate != 0 && si.StreamMediaType.Channels != 0) {
				si.CompleteMediaType = true;
			}
			break;
		case 0x87:
		case 0xA1:
			// E-AC3 (ATSC, DVB) Ts Audio Stream
			si.SupportedMediaType = false;
			si.StreamMediaType.ContentType = ContentType_t.ContentTypeAudio;
			si.StreamMediaType.CodecId = Codec_t.AV_CODEC_ID_EAC3;
			si.StreamMediaType.Timescale = new Rational(1, 90000);
			si.StreamMediaType.Compressed = true;
			si.StreamMediaType.FixedSizeSamples = true;
			
			for(TsDescriptor d : si.Descriptors) {
				switch (d.DescriptorTag) {
				case 0x7A:
					TsDvbEac3AudioDescriptor eac3 = (TsDvbEac3AudioDescriptor)d;
					break;
				case 0x0E:
					TsMaximumBitrateDescriptor mbd = (TsMaximumBitrateDescriptor)d;
					si.StreamMediaType.Bitrate = mbd.MaximumBitrate * 50;
					break;
				}
			}
			break;
		default:
			// Unknown stream type: the media type is left untouched
			break;
		} // Type
		
		// Extract other information, regardless of codec
		for(TsDescriptor d : si.Descriptors) {
			// This scan runs for every stream type, including unknown or unresolved ones, so
			// language and name metadata are kept even when no codec was chosen.
			switch (d.DescriptorTag) {
			case 0x0A:
				TsLanguageDescriptor ld = (TsLanguageDescriptor)d;
				// Only the first language code is stored, and an empty list stores nothing.
				if(ld.LanguageCodes.size() > 0) {
					si.StreamMediaType.Metadata.put("Language", ld.LanguageCodes.get(0));
				}
				break;
			case 0x24:
				TsContentLabellingDescriptor cld = (TsContentLabellingDescriptor)d;
				// A content label is read as the stream name only for this one application format
				// value; other labels are ignored.
				if(cld.MetadataApplicationFormat == 0x4369) {
					si.StreamMediaType.Metadata.put("StreamName", cld.ContentReferenceId);
				}
				break;
			}
		}
	}
	
	/**
	 * Writes the body in the order DecodeTable reads it, starting at buf's current position.
	 * Program must be non-null, so calling this after a failed decode throws NullPointerException.
	 */
	@Override
	protected void writeTableSpecificData(PacketBuffer buf) throws Exception {
		EndianBinaryWriter xbw = new EndianBinaryWriter(buf);
		
		// The PID is masked to 13 bits and written as a 16-bit value, so the three bits above it
		// are written as zero.
		xbw.Write((short)((Program.PcrPid) & 0x1FFF));
		
		int lengthpos = buf.Position(); // Get position of descriptor length field, then write it...
		// A zero placeholder for the program info length; it stays zero when there are no
		// descriptors.
		short ts = 0;
		xbw.Write(ts);
		
		if(Program.Descriptors.size() > 0) {
			for(TsDescriptor d : Program.Descriptors) {
				d.encode(buf);
			}
			
			// Write back the size
			int sdsize = buf.Position() - lengthpos - 2;
			// sdsize excludes the 2-byte length field: with lengthpos 10 and descriptors ending at
			// 18, sdsize is 6. The length is masked to 10 bits and written at lengthpos. The
			// position is then restored, so later writes go after the descriptors.
			int oldpos = buf.Position();
			xbw.Seek(lengthpos, Origin.FILE_BEGIN);
			xbw.Write((short)((sdsize) & 0x3FF));
			xbw.Seek(oldpos, Origin.FILE_BEGIN);
		}
		
		for(TsStreamInformation si : Program.Streams) {
			// Unsupported streams are dropped along with their descriptors; initializeMediaType
			// marks only types 0x1B, 0x0F and 0x11 as supported.
			if(!si.SupportedMediaType) {
				// Should not attempt to mux a program map with a stream whose format is not known to the muxer
				continue;
			}
			
			// Writes the stream type as read from the table, not the type derived for a private
			// stream, so a type 6 stream resolved to AVC is written back as 6.
			xbw.Write((byte)si.streamType);
			xbw.Write((short)((si.Pid) & 0x1FFF));
			
			// Uses the same placeholder-and-patch scheme as the program descriptors, reusing
			// lengthpos for this stream's ES info length.
			lengthpos = buf.Position();
			xbw.Write(ts);
			
			if(si.Descriptors.size() > 0) {
				for(TsDescriptor d : si.Descriptors) {
					d.encode(buf);
				}
				
				// Write back the size
				int sdsize = buf.Position() - lengthpos - 2;
				int oldpos = buf.Position();
				xbw.Seek(lengthpos, Origin.FILE_BEGIN);
				xbw.Write((short)((sdsize) & 0x3FF));
				xbw.Seek(oldpos, Origin.FILE_BEGIN);
			}
		}
	}
}
