/*
 * Turns the transport packets of one PID into PES packets and back. decode checks each packet's
 * continuity counter and gathers payloads into m_pAssemblingPacket, starting at a payload-unit
 * start. When the next start arrives, it parses the gathered bytes, measures bitrate, may pass the
 * packet through a codec helper queue, and rebases its timestamps in processPesPacket. encode
 * splits a PES packet into transport packets on the output queue, inserting a PCR on PCR streams;
 * given null, it sends a PCR-only packet once the gap grows long. The TsProgramInformation passed
 * in is shared with the program's other streams, and every processed DTS updates its LastTimestamp
 * and may lower its BaseTimestamp.
 */
package com.brametor.ts;

import com.brametor.common.ContentType_t;
import com.brametor.common.FileLog;
import com.brametor.common.MediaTime;
import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;

public class TsPesStream extends ITsPidStream {
	private final long cnMAX_TIMESTAMP_DIFFERENCE = MediaType.InternalTimescale.Den * 3 / MediaType.InternalTimescale.Num;
    /**
     * Span by which processPesPacket shifts a DTS or PTS when it detects a wrap; a jump within
     * 10000000 of this span counts as one.
     */
    private final long MaxTimestamp = 954437176888L;

    /**
     * True when this PID carries the program's PCR: only then are PCR values read on decode and
     * written on encode.
     */
    private boolean m_bIsPcr;
    /**
     * When set, discontinuity indicators and counter gaps are only logged and the partly assembled
     * packet is kept; the flag is also passed on to TsPesPacket.decode.
     */
    private boolean m_bLooseAssembling;
    /**
     * Sum of MediaSample sizes since the current bitrate window opened; the packet that opens the
     * window is not counted.
     */
    private int m_nPayloadByteCount;
    /**
     * Wall-clock start in ms and starting DTS of the open bitrate window, both -1 when none is
     * open; the interval is 5000 ms for video and 1000 ms otherwise.
     */
    private long m_nBitrateCalculationStarted = -1, m_nBitrateCalculationInterval, m_nBitrateCalculationStartedTimestamp = -1;
    /**
     * The interval in 90 kHz DTS ticks, and the wall-clock time of the very first window, from
     * which the empty-stream timeout in decode is measured.
     */
    private long m_nBitrateCalculationIntervalTs, m_nFirstBitrateCalculationStarted = -1;
    private long m_nPcrBase;
    /**
     * Last PCR value, taken from input or written to output, and the local PCR-timescale times it
     * was received and sent; GetPcr and the PCR-only packets in encode extrapolate from the sent
     * pair.
     */
    private long m_nLastPcr, m_nLastPcrReceived, m_nLastPcrSent;
    /**
     * Local record that the codec helper has filled in the media type; the shared
     * CompleteMediaType is set only once this and a nonzero bitrate both hold.
     */
    private boolean m_bCompleteMediaType;
    private TsProgramInformation m_pProgramInfo;
    private TsStreamInformation m_pStreamInfo;
    private ITsCodecHelper m_pCodecHelper;

    /**
     * Picks a codec helper only for AAC, AAC LATM and H.264, leaving it null for other codecs so
     * every helper call below is skipped. The assembling buffer comes from MediaAllocator for
     * video and from Allocator otherwise.
     */
    public TsPesStream(boolean bIsPcr, TsProgramInformation pProgramInfo, TsStreamInformation pStreamInfo) {
    	super(Type.PES, pStreamInfo.Pid);

        m_bIsPcr = bIsPcr;
        m_pProgramInfo = pProgramInfo;
        m_pStreamInfo = pStreamInfo;
        m_bCompleteMediaType = m_pStreamInfo.CompleteMediaType;
    
        if (m_pStreamInfo != null) {
            switch (m_pStreamInfo.StreamMediaType.CodecId) {
	            case AV_CODEC_ID_AAC:
	            case AV_CODEC_ID_AAC_LATM:  m_pCodecHelper = new TsAacCodecHelper();  	break;
	            case AV_CODEC_ID_H264:	    m_pCodecHelper = new TsH264CodecHelper(); 	break;
            }

            if (m_pStreamInfo.StreamMediaType.ContentType == ContentType_t.ContentTypeVideo) {
                m_nBitrateCalculationInterval = 5000;
                // 5000 ms times 90000 / 1000 gives 450000 ticks; the audio branch gives 90000.
                m_nBitrateCalculationIntervalTs = (m_nBitrateCalculationInterval * 90000) / 1000;
                m_pAssemblingPacket = TsGlobal.MediaAllocator.LockBuffer();
            }
            else {
                m_nBitrateCalculationInterval = 1000;
                m_nBitrateCalculationIntervalTs = (m_nBitrateCalculationInterval * 90000) / 1000;
                m_pAssemblingPacket = TsGlobal.Allocator.LockBuffer();
            }
        }
        else {
            m_pAssemblingPacket = TsGlobal.MediaAllocator.LockBuffer();
        }
    }

    /**
     * Closes the codec helper before the base class closes.
     */
    public void close() {
    	if (m_pCodecHelper != null) {
    		m_pCodecHelper.close();
    		m_pCodecHelper = null;
    	}

    	super.close();
    }

    public TsProgramInformation ProgramInfo() {
        return m_pProgramInfo;
    }

    public TsStreamInformation StreamInfo() {
        return m_pStreamInfo;
    }

    public long PcrBase() {
        return m_nPcrBase;
    }

    public void PcrBase(long value) {
        m_nPcrBase = value;
    }

    /**
     * Adds the local time elapsed since the last PCR was sent to that PCR, then divides by 300 to
     * go from the 27 MHz PCR clock to the 90 kHz PES clock. Returns 0 until encode has sent a PCR.
     */
    public long GetPcr() {
        long nNow, nPcr = 0;

        if (m_nLastPcrSent > 0) {
            nNow = MediaTime.Get(TsGlobal.PcrTimescale.Den);
            nPcr = (m_nLastPcr + nNow - m_nLastPcrSent) / 300;
        }
        return nPcr;
    }

    public void SetLooseAssembling(boolean value) {
        m_bLooseAssembling = value;
    }

    /**
     * Takes one transport packet and returns at most one finished PES packet, or null. The packet
     * returned is the one gathered from earlier payloads and closed by this packet's payload-unit
     * start, so output trails input by one PES. With a null header or buffer, it only drains a
     * packet queued in a non-aligned codec helper.
     */
    public ITsPidPacket decode(TsTransportPacketHeader pHeader, PacketBuffer pPacketBuffer) throws Exception {
        ITsPidPacket pPacket = null;

        // If ten bitrate intervals of wall time pass after the first window opened (50 s for
        // video, 10 s otherwise) and the media type is still incomplete, the stream is taken as
        // empty and marked complete but unsupported.
        if (m_pStreamInfo.CompleteMediaType == false && m_nFirstBitrateCalculationStarted > 0) {
            if (System.currentTimeMillis() - m_nFirstBitrateCalculationStarted >= 10 * m_nBitrateCalculationInterval) {
                FileLog.Log(4, "TsPesStream::decode: PID %d bitrate calculation timeout, seems the stream is empty", m_nPid);
                m_pStreamInfo.CompleteMediaType = true;
                m_pStreamInfo.SupportedMediaType = false;
            }
        }	

        if (pHeader == null || pPacketBuffer == null) {
        	if (m_pCodecHelper != null) {
	        	if (m_pCodecHelper.alignedFrame() == false) {
	        		pPacket = m_pCodecHelper.popPesPacket();
	        		if (pPacket != null) {
	        			pPacket = processPesPacket((TsPesPacket) pPacket);
	        		}
	        	}
        	}
        } else {
            // A discontinuity indicator makes the next counter be accepted without a check, in
            // both branches; in loose mode the indicator is ignored.
            if (pHeader.DiscontinuityIndicator && m_bLooseAssembling == false) {
                if (m_bIsPcr) {
                    m_nLastContinuityCounter = -1;
                    FileLog.Log(4, "TsPesStream::decode: PID %d received PCR discontinuity indicator, reset continuity counter", m_nPid);
                } else {
                    m_nLastContinuityCounter = -1;
                    FileLog.Log(4, "TsPesStream::decode: PID %d received discontinuity indicator, reset continuity counter", m_nPid);
                }
            }
            if (m_bIsPcr && pHeader.HavePcr) {
                m_nLastPcr = pHeader.ProgramClockReference;
                m_nLastPcrReceived = MediaTime.Get(TsGlobal.PcrTimescale.Den);
            }

            if (m_nLastContinuityCounter >= 0) {
                // The counter is 4 bits wide, so it wraps: after 15 the expected value is 0.
                int nExpectedCounter = (m_nLastContinuityCounter + 1) & 0x0F;
                if (pHeader.ContinuityCounter != nExpectedCounter) {
                    // A repeat of the previous counter is a duplicate packet: its payload is
                    // skipped and nothing is appended.
                    if (pHeader.ContinuityCounter == m_nLastContinuityCounter) {
                        pPacketBuffer.Position(pPacketBuffer.Position() + pHeader.PayloadSize);
                        return null;
                    }
                    if (m_bLooseAssembling) {
                        FileLog.Log(4, "TsPesStream::decode: PID %d, discontinuity in continuity counter %d -> %d", m_nPid, m_nLastContinuityCounter, pHeader.ContinuityCounter);
                    } else {
                        FileLog.Log(4, "TsPesStream::decode: PID %d, discontinuity in continuity counter %d -> %d, drop assembling packet", m_nPid, m_nLastContinuityCounter, pHeader.ContinuityCounter);
                        // Clearing the buffer in strict mode drops the incomplete PES, and the
                        // empty-buffer check below then skips payloads until the next payload-unit
                        // start.
                        m_pAssemblingPacket.CleanUp();
                        m_nLastContinuityCounter = -1;
                    }
                }
            }

            m_nLastContinuityCounter = pHeader.ContinuityCounter;

            // An empty buffer may only be started by a packet with the payload-unit start flag;
            // payloads before that belong to a PES whose start was missed.
            if (m_pAssemblingPacket.ActualSize() == 0) {
                if (!pHeader.PayloadUnitStartIndicator) {
                    FileLog.Log(5, "TsPesStream::decode: PID %d, assembling packet is empty, drop intermediate packet", m_nPid);
                    pPacketBuffer.Position(pPacketBuffer.Position() + pHeader.PayloadSize);
                    return null;
                } else {
                    FileLog.Log(5, "TsPesStream::decode: PID %d, assembling packet is empty, found payload start indicator", m_nPid);
                }

                // A failed append is only logged; the read position still moves past this payload.
                if (!m_pAssemblingPacket.Append(pPacketBuffer.Buffer(), pPacketBuffer.Position(), pHeader.PayloadSize)) {
                    FileLog.Log(2, "TsPesStream::decode: append #1 failed");
                }
                pPacketBuffer.Position(pPacketBuffer.Position() + pHeader.PayloadSize);
            } else {
                if (pHeader.PayloadUnitStartIndicator) {
                    // The start of a new PES means the bytes gathered so far form a complete PES
                    // packet. It is parsed here, then the buffer is cleared and this payload is
                    // appended as the start of the next one.
                    TsPesPacket pTsPacket = TsPesPacket.decode(pHeader, m_pAssemblingPacket, m_bLooseAssembling);
                    	
                    if (pTsPacket != null) {
                        // Bitrate is measured only while the media type has none. The first parsed
                        // packet opens a window with its DTS, and later ones add their sample size
                        // until the DTS span passes the interval.
                        if (m_pStreamInfo.StreamMediaType.Bitrate == 0 && m_nBitrateCalculationStarted < 0) {
                            m_nBitrateCalculationStarted = System.currentTimeMillis();
                            m_nBitrateCalculationStartedTimestamp = pTsPacket.Dts;
                            if (m_nFirstBitrateCalculationStarted < 0) {
                                m_nFirstBitrateCalculationStarted = m_nBitrateCalculationStarted;
                            }
                            m_nPayloadByteCount = 0;
                            FileLog.Log(4, "TsPesStream::decode: PID %d, started bitrate calculation", m_nPid);
                        } else if (m_nBitrateCalculationStarted >= 0) {
                            m_nPayloadByteCount += pTsPacket.MediaSample.ActualSize();
                            if (pTsPacket.Dts - m_nBitrateCalculationStartedTimestamp > m_nBitrateCalculationIntervalTs) {
                                // Bytes times 90000 over the DTS span gives bytes per second;
                                // times 8, cut to whole thousands, gives bits per second. For
                                // example, 600000 bytes over 540000 ticks gives 100000 bytes/s and
                                // then 800000.
                                int nBitrate = (int) (m_nPayloadByteCount * 90000L / (pTsPacket.Dts - m_nBitrateCalculationStartedTimestamp));
                                nBitrate = (((nBitrate * 8) / 1000) * 1000);
                                if (m_pStreamInfo.StreamMediaType.Bitrate == 0) {
                                    m_pStreamInfo.StreamMediaType.Bitrate = nBitrate;
                                    // The codec helper may already have completed the media type,
                                    // in which case the bitrate was the last missing piece.
                                    if (m_bCompleteMediaType) {
                                        m_pStreamInfo.CompleteMediaType = true;
                                    }
                                    FileLog.Log(4, "TsPesStream::decode: PID %d calculated estimated bitrate %d", m_nPid, m_pStreamInfo.StreamMediaType.Bitrate);
                                }
                                // Closing the window lets a new one open only while Bitrate is
                                // still 0, so no further windows start after a success.
                                m_nBitrateCalculationStarted = -1;
                                m_nBitrateCalculationStartedTimestamp = -1;
                            }
                        }

                        // A helper whose frames are not aligned with PES packets queues this
                        // packet and may hand back an earlier-queued one below; an aligned helper
                        // passes the packet straight through.
                        if (m_pCodecHelper != null) {
	                        if (m_pCodecHelper.alignedFrame() == false) {
	                            m_pCodecHelper.pushPesPacket(pTsPacket);
	                        } else {
	                            pPacket = (TsPesPacket) pTsPacket;
	                        }

	                        if (m_bCompleteMediaType == false) {
	                            // Until the helper reports the media type complete, each packet is
	                            // offered to it to fill in StreamMediaType.
	                            m_bCompleteMediaType = m_pCodecHelper.extractMediaType((TsPesPacket) pPacket, m_pStreamInfo.StreamMediaType);
	                            if (m_bCompleteMediaType && m_pStreamInfo.StreamMediaType.Bitrate > 0) {
	                                m_pStreamInfo.CompleteMediaType = true;
	                                FileLog.Log(4, "TsPesStream::decode: PID %d media type is ready including bitrate %d", m_nPid, m_pStreamInfo.StreamMediaType.Bitrate);
	                            }
	                        }
	
	
	                        if (m_pCodecHelper.alignedFrame() == false) {
	                            pTsPacket = m_pCodecHelper.popPesPacket();
	                        } else {
	                            pTsPacket = (TsPesPacket) pPacket;
	                        }
                        }
                        
                        if (pTsPacket != null) {
                            pPacket = (ITsPidPacket) processPesPacket(pTsPacket);
                        } else {
                            pPacket = (ITsPidPacket) pTsPacket;
                        }
                    }
                    // The buffer is emptied whether or not parsing succeeded, so a PES that fails
                    // to parse is dropped.
                    m_pAssemblingPacket.CleanUp();
                }
                if (!m_pAssemblingPacket.Append(pPacketBuffer.Buffer(), pPacketBuffer.Position(), pHeader.PayloadSize)) {
                    FileLog.Log(2, "TsPesStream::decode: append #2 failed");
                }
                pPacketBuffer.Position(pPacketBuffer.Position() + pHeader.PayloadSize);
            }
        }
        return pPacket;
    }

    /**
     * With a packet, splits it into transport packets and queues them. With null, and on a PCR
     * stream only, sends a PCR-only packet once 2430000 PCR-timescale ticks pass with no PCR sent,
     * twice the 1215000 gap at which the data path inserts one.
     */
    public void encode(ITsPidPacket pPacket) throws Exception {
        if (pPacket == null) {
            if (!m_bIsPcr) {
                return;
            }

            long nNow = MediaTime.Get(TsGlobal.PcrTimescale.Den);
            // m_nLastPcrSent > 0 means a PCR must first have gone out with data, which gives the
            // base to extrapolate from.
            if (m_nLastPcrSent > 0 && nNow - m_nLastPcrSent >= 2430000) {
                TsTransportPacketHeader pHeader = new TsTransportPacketHeader(m_nPid, false, false, false);
                // Every packet of the PID takes the next counter value modulo 16, shared with the
                // data path, so the sequence continues across both.
                pHeader.ContinuityCounter = (int) (m_nContinuityCounter++ % 16);
                pHeader.HaveAdaptationField = true;
                pHeader.HavePcr = true;
                // The PCR is extrapolated by the local time elapsed since the last one, and it
                // becomes the new base only if the header serialized.
                pHeader.ProgramClockReference = m_nLastPcr + nNow - m_nLastPcrSent;
                PacketBuffer pBuffer = pHeader.ToPacketBuffer(null);
                if (pBuffer != null) {
                    m_OutputQueue.put(pBuffer);
                    m_nLastPcrSent = nNow;
                    m_nLastPcr = pHeader.ProgramClockReference;
                }
            }
        } else {
            TsPesPacket pTsPacket = (TsPesPacket) pPacket;

            // The packet is handed this stream's codec helper before it is serialized.
            pTsPacket.CodecHelper = m_pCodecHelper;

            PacketBuffer pPackets = pPacket.ToPacketBuffer();

            if (pPackets != null) {
                boolean bNewHeader = true;
                // Each pass builds one transport packet from the remaining PES bytes; the loop
                // relies on ToPacketBuffer advancing the position of pPackets to finish.
                while (pPackets.Position() < pPackets.ActualSize()) {
                    TsTransportPacketHeader pHeader = new TsTransportPacketHeader(m_nPid, false, bNewHeader, false);
                    pHeader.ContinuityCounter = (int) (m_nContinuityCounter++ % 16);
                    long nNow = MediaTime.Get(TsGlobal.PcrTimescale.Den);
                    // Only the first transport packet of a PES may carry a PCR, and only after at
                    // least 1215000 ticks since the last one. The PCR is the DTS, or the PTS when
                    // DTS is negative, times 300, moving it from 90 kHz to 27 MHz.
                    if (bNewHeader && m_bIsPcr && nNow - m_nLastPcrSent >= 1215000) {
                        m_nLastPcr = (pTsPacket.Dts < 0 ? pTsPacket.Pts : pTsPacket.Dts) * 300;
                        m_nLastPcrSent = nNow;
                        pHeader.ProgramClockReference = m_nLastPcr;
                        pHeader.HaveAdaptationField = true;
                        pHeader.HavePcr = true;
                    }
                    PacketBuffer pBuffer = pHeader.ToPacketBuffer(pPackets);
                    if (pBuffer != null) {
                        m_OutputQueue.put(pBuffer);
                    }
                    bNewHeader = false;
                }
                if (pPackets != null) {
                	// The serialized PES buffer is released once all its bytes are queued.
                	pPackets.Release();
                }
            }
        }
    }

    /**
     * Returns true only for AAC, whose case keeps the initial value, and for H.264; every other
     * codec returns false. The codec helper, if any, then receives the media type.
     */
    public boolean InitializeStreamInfo() {
    	boolean bPesPacketized = true;
    	
    	// Map the codec to its MPEG-TS stream_type
    	switch (m_pStreamInfo.StreamMediaType.CodecId) {
    		case AV_CODEC_ID_MP3:
    		case AV_CODEC_ID_MP2:
    		case AV_CODEC_ID_MP1:
    			// MPEG audio with profile-level 3 gets stream_type 3, and any other value gets 4.
    			if (m_pStreamInfo.StreamMediaType.GetProfileLevel() == 3L) {
    				m_pStreamInfo.streamType = 3;
    				bPesPacketized = false;
    			} else {
            		m_pStreamInfo.streamType = 4;
            		bPesPacketized = false;
            	}
    			break;
    		case AV_CODEC_ID_AAC:
    			m_pStreamInfo.streamType = 15;
    			// Each call appends one more DVB AAC descriptor carrying the profile-and-level of
    			// the media type.
    			TsDvbAacAudioDescriptor pDescriptor = new TsDvbAacAudioDescriptor();
    			pDescriptor.ProfileAndLevel = (int) m_pStreamInfo.StreamMediaType.GetProfileLevel();
    			m_pStreamInfo.Descriptors.add(pDescriptor);
    			break;
    		case AV_CODEC_ID_AAC_LATM:
    			m_pStreamInfo.streamType = 17;
    			bPesPacketized = false;
            	break;
    		case AV_CODEC_ID_AC3:
            	m_pStreamInfo.streamType = 129;
            	bPesPacketized = false;
            	break;
            case AV_CODEC_ID_EAC3:
            	m_pStreamInfo.streamType = 135;
            	bPesPacketized = false;
            	break;
    		case AV_CODEC_ID_DTS:
            	m_pStreamInfo.streamType = 130;
            	bPesPacketized = false;
            	break;
            case AV_CODEC_ID_MPEG1VIDEO:
                m_pStreamInfo.streamType = 1;
                bPesPacketized = false;
    			break;
    		case AV_CODEC_ID_MPEG2VIDEO:
             	m_pStreamInfo.streamType = 2;
             	bPesPacketized = false;
             	break;
            case AV_CODEC_ID_MPEG4:
            	m_pStreamInfo.streamType = 16;
            	bPesPacketized = false;
            	break;
	        case AV_CODEC_ID_H264:
	           	m_pStreamInfo.streamType = 27;
	           	bPesPacketized = true;
	           	break;
	        case AV_CODEC_ID_H265:
	    		m_pStreamInfo.streamType = 36;
	    		bPesPacketized = false;
	           	break;
            default:
            	m_pStreamInfo.streamType = 6;
            	bPesPacketized = false;
    			break;
    	}
    	
        if (m_pCodecHelper != null) {
            m_pCodecHelper.setMediaType(m_pStreamInfo.StreamMediaType);
        }
    	return bPesPacketized;
    }

    /**
     * Pushes the current media type to the codec helper after it changes; always returns true.
     */
    public boolean UpdateStreamInfo() {
        if (m_pCodecHelper != null) {
            m_pCodecHelper.setMediaType(m_pStreamInfo.StreamMediaType);
        }
        return true;
    }
    
    /**
     * Flushes the base class first, then the codec helper's own state.
     */
    public void flush() {
    	super.flush();
    	if (m_pCodecHelper != null) {
    		m_pCodecHelper.flush();
    	}
    }

    /**
     * Lets the codec helper check the packet, closing and dropping it on failure. It then converts
     * PTS and DTS to the internal timescale, corrects wraps against the program's shared last DTS,
     * subtracts the program's base timestamp and fills in the media sample.
     */
    private TsPesPacket processPesPacket(TsPesPacket pPacket) throws Exception {
        if (m_pCodecHelper != null && m_pCodecHelper.decode(pPacket) == false) {
        	if (pPacket != null) {
        		pPacket.close();
        	}
        	return null;
        }

        // Adjust timestamps
        long nPts = (pPacket.Pts * m_pStreamInfo.StreamMediaType.Timescale.Num * MediaType.InternalTimescale.Den) / m_pStreamInfo.StreamMediaType.Timescale.Den / MediaType.InternalTimescale.Num;
        // Both conversions multiply before dividing, so truncation happens only in the divisions.
        // For example, with a stream timescale of 1/90000 and an internal one of 1/10000000, a DTS
        // of 90000 becomes 10000000.
        long nDts = (pPacket.Dts * m_pStreamInfo.StreamMediaType.Timescale.Num * MediaType.InternalTimescale.Den) / m_pStreamInfo.StreamMediaType.Timescale.Den / MediaType.InternalTimescale.Num;

        // A DTS this far above the program's previous one belongs to a stream that has not
        // wrapped yet, after another stream of the program has: it is taken one span lower, so
        // it keeps to the lowered base and does not lower it again.
        if (nDts - m_pProgramInfo.LastTimestamp >= (this.MaxTimestamp - 10000000L)) {
            nPts -= this.MaxTimestamp;
            nDts -= this.MaxTimestamp;
        }

        // A DTS far below the last one is a wrap: lowering BaseTimestamp by the span makes the
        // subtraction below raise this DTS and later ones by it. With base 0 and a last DTS of
        // Max-5000, a DTS of 3000 gives base -Max and an output of 3000+Max, above the previous
        // value.
        if (m_pProgramInfo.LastTimestamp - nDts >= (this.MaxTimestamp - 10000000L)) {
            m_pProgramInfo.BaseTimestamp -= this.MaxTimestamp;
            FileLog.Log(4, "TsPesStream::encode: PID %d detected wrap around, new base timestamp %d", m_nPid, m_pProgramInfo.BaseTimestamp);
        } else if (nPts - nDts > (this.MaxTimestamp - 10000000L)) {
            long nNewPts = nPts - this.MaxTimestamp;
            FileLog.Log(4, "TsPesStream::encode: PID %d #1 detected oscillating PTS %d, adjusted to %d", m_nPid, nPts, nNewPts);
            nPts = nNewPts;
        } else if (nDts - nPts > (this.MaxTimestamp - 10000000L)) {
            long nNewPts = nPts + this.MaxTimestamp;
            FileLog.Log(4, "TsPesStream::encode: PID %d #2 detected oscillating PTS %d, adjusted to %d", m_nPid, nPts, nNewPts);
            nPts = nNewPts;
        }

        // The stored DTS is taken before the base subtraction, so later wrap checks compare values
        // on the same footing.
        m_pProgramInfo.LastTimestamp = nDts;

        nPts -= m_pProgramInfo.BaseTimestamp;
        nDts -= m_pProgramInfo.BaseTimestamp;

        pPacket.MediaSample.ProgramIndex = m_pProgramInfo.Index;
        pPacket.MediaSample.StreamIndex = m_pStreamInfo.Index;
        pPacket.MediaSample.Pts = nPts;
        pPacket.MediaSample.Dts = nDts;
        // Duration is the media type's fixed FrameDuration, not derived from timestamps.
        pPacket.MediaSample.Duration = m_pStreamInfo.StreamMediaType.FrameDuration;
        
        // Every audio frame is a key frame and clean point
        if (m_pStreamInfo.StreamMediaType.ContentType == ContentType_t.ContentTypeAudio) {
            pPacket.MediaSample.KeyFrame = true;
            pPacket.MediaSample.CleanPoint = true;
        }
        return pPacket;
    }
}
