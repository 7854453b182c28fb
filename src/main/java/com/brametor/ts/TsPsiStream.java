/*
 * Rebuilds PSI table sections from the transport packet payloads of one PID and splits outgoing
 * tables back into transport packets. decode checks the continuity counter and appends payload
 * bytes to the inherited assembling buffer. It then asks TsTableSection.decode for a complete
 * section and filters it by table id, current/next flag, version and section number, so each
 * section of a version is returned once. encode queues the packets and stamps the time that
 * NeedToSend measures against.
 */
package com.brametor.ts;

import com.brametor.common.FileLog;
import com.brametor.common.MediaTime;
import com.brametor.common.PacketBuffer;

import java.util.HashSet;

public class TsPsiStream extends ITsPidStream
{
	private int                   m_nCurrentVersion;
	/**
	 * Section numbers already returned for m_nCurrentVersion; emptied whenever the version
	 * changes.
	 */
	private HashSet<Integer>      m_nProcessedSections;
	/**
	 * Set once the seen set covers sections 0 through LastSectionNumber; after that every further
	 * section of the same version is dropped.
	 */
	private boolean               m_bCompletelyProcessed;
    private long                  m_nLastSent;
    
    public int CurrentVersion() {
    	return m_nCurrentVersion;
    }
    
    /**
     * Sets the version without touching the seen set or the completion flag.
     */
    public void CurrentVersion(int nCurrentVersion) {
    	m_nCurrentVersion = nCurrentVersion;
    }
    
    public boolean CompletelyProcessed() {
    	return m_bCompletelyProcessed;
    }
    
    /**
     * True once MediaTime has advanced by at least 10000000 since the last encode; before any
     * encode m_nLastSent is 0, so the raw clock value is compared.
     */
    public boolean NeedToSend() {
    	return ((MediaTime.Get() - m_nLastSent) >= 10000000L);
    }
    
    @Override
    public ITsPidPacket decode(TsTransportPacketHeader ptransportpacketheader, PacketBuffer ppiespacket) throws Exception {
    	if ((ptransportpacketheader == null) || (ppiespacket == null)) {
    		return null;
    	}
    	
		// A negative last counter accepts the packet as is, as on the first packet or after a
		// discontinuity; the expected value wraps, e.g. 15 expects 0.
		if (m_nLastContinuityCounter >= 0) {
			int nTmp = ((m_nLastContinuityCounter + 1) % 16);
						
			if (ptransportpacketheader.ContinuityCounter != nTmp) {
				// A repeated counter marks a duplicate packet: its payload is skipped and the
				// stored counter is kept.
				if (ptransportpacketheader.ContinuityCounter == m_nLastContinuityCounter) {
					ppiespacket.Position(ppiespacket.Position() + ptransportpacketheader.PayloadSize);
					
					return null;
				}
				
				FileLog.Log(4, "TsPsiStream::decode: PID %d, discontinuity in continuity counter, drop assembling packet", m_nPid);				
				
				// Any other jump loses the partial section, so the buffer is emptied and assembly
				// waits for the next unit start.
				m_pAssemblingPacket.CleanUp();				
				m_nLastContinuityCounter = -1;
			}
		}
		
		m_nLastContinuityCounter = ptransportpacketheader.ContinuityCounter;
		
		if (m_pAssemblingPacket.ActualSize() == 0) {
			if ( ! ptransportpacketheader.PayloadUnitStartIndicator) {
				// This is a continuation of the packet which is split
				// between more than one media stream packet but the beginning has been missed
				
				// Skip the remainder of the packet, don't do anything.
				
				ppiespacket.Position(ppiespacket.Position() + ptransportpacketheader.PayloadSize);
				
				return null;
			}

			// The first payload byte is the pointer field, and the section starts that many bytes
			// after it; e.g. pointer 0 with PayloadSize 184 appends 183 bytes from Position + 1.
			int nPointer = ppiespacket.Buffer().get(ppiespacket.Position()) & 0x0FF;
			
			// A pointer at or past the payload end leaves no section bytes, so the packet is
			// skipped.
			if (nPointer >= ptransportpacketheader.PayloadSize) {
				FileLog.Log(4, "TsPsiStream::decode: PID %d pointer %d is outside the packet %d", ptransportpacketheader.Pid, nPointer, ptransportpacketheader.PayloadSize);				
				
				ppiespacket.Position(ppiespacket.Position() + ptransportpacketheader.PayloadSize);
				
				return null;
			}
			
			// On a failed append the buffer moves to a MediaAllocator buffer, but only while its
			// Size is below that allocator's BufferSize; old contents are copied first and the old
			// buffer released, otherwise the payload is only logged.
			if ( ! m_pAssemblingPacket.Append(ppiespacket.Buffer(), ppiespacket.Position() + 1 + nPointer, ptransportpacketheader.PayloadSize - 1 - nPointer)) {
				if (m_pAssemblingPacket.Size() < TsGlobal.MediaAllocator.BufferSize()) {
					PacketBuffer pTmp = TsGlobal.MediaAllocator.LockBuffer();
					
					pTmp.Append(m_pAssemblingPacket.Buffer(), 0, m_pAssemblingPacket.ActualSize());
					
					if ( ! pTmp.Append(ppiespacket.Buffer(), ppiespacket.Position() + 1 + nPointer, ptransportpacketheader.PayloadSize - 1 - nPointer)) {
						FileLog.Log(2, "TsPsiStream::decode: PID %d append #1 failed", ptransportpacketheader.Pid);
					}
					
					m_pAssemblingPacket.Release();
					
					m_pAssemblingPacket = pTmp;
				}
				else {		
					FileLog.Log(2, "TsPsiStream::decode: PID %d append #2 failed", ptransportpacketheader.Pid);
				}
			}

			ppiespacket.Position(ppiespacket.Position() + ptransportpacketheader.PayloadSize);
		}
		else
		{
			int nTmp2 = ptransportpacketheader.PayloadSize;
			
			// With a unit start mid-assembly only the pointer byte is skipped; its value is not
			// read and the rest is appended as one run, e.g. PayloadSize 1 leaves nothing after
			// it.
			if (ptransportpacketheader.PayloadUnitStartIndicator) {
				nTmp2 -= 1;
				
				if (nTmp2 <= 0) {
					FileLog.Log(4, "TsPsiStream::decode: PID %d no payload after the pointer", ptransportpacketheader.Pid);

					ppiespacket.Position(ppiespacket.Position() + ptransportpacketheader.PayloadSize);
					
					return null;
				}
				
				ppiespacket.Position(ppiespacket.Position() + 1);
			}
			
			// Same growth rule as the first-packet path.
			if ( ! m_pAssemblingPacket.Append(ppiespacket.Buffer(), ppiespacket.Position(), nTmp2)) {				
				if (m_pAssemblingPacket.Size() < TsGlobal.MediaAllocator.BufferSize()) {
					PacketBuffer pTmp = TsGlobal.MediaAllocator.LockBuffer();
					
					pTmp.Append(m_pAssemblingPacket.Buffer(), 0, m_pAssemblingPacket.ActualSize());
					
					if ( ! pTmp.Append(ppiespacket.Buffer(), ppiespacket.Position(), nTmp2)) {
						FileLog.Log(2, "TsPsiStream::decode: PID %d append #3 failed", ptransportpacketheader.Pid);
					}
					
					m_pAssemblingPacket.Release();
					
					m_pAssemblingPacket = pTmp;
				}
				else {
					FileLog.Log(2, "TsPsiStream::decode: PID %d append #4 failed", ptransportpacketheader.Pid);
				}					
			}
			
			ppiespacket.Position(ppiespacket.Position() + nTmp2);
		}

		TsTableSection.DecodeResult result;
		
		// TsTableSection.decode gets the unread byte count and, once all sections are in, the
		// current version (else -1); Flush may return a different buffer, so the field is
		// reassigned after each try.
		do {
			result = TsTableSection.decode(ptransportpacketheader, m_pAssemblingPacket, m_pAssemblingPacket.ActualSize() - m_pAssemblingPacket.Position(), m_bCompletelyProcessed ? m_nCurrentVersion : -1);
		
			m_pAssemblingPacket = m_pAssemblingPacket.Flush();
			
		} while ( ! result.result && result.canContinue);

		if ( ! result.result) {
			return null;
		}
		
		TsTableSection ptablesection = result.tableSection;
		
		// Table id must fit the PID's role: PAT 0x00, CAT 0x01, TSDT 0x03, PMT 0x02 or 0x40 to
		// 0xFE, other types any id; each rejected section is closed here, the returned one is left
		// open for the caller.
		switch (m_nStreamType) {
		case PAT:
			if (ptablesection.TableId != TsTableId.TsTableIdProgramAssociationTable) {
				FileLog.Log(4, "TsPsiStream::decode: PID %d unexpected table id %d", ptransportpacketheader.Pid, ptablesection.TableId);

				ptablesection.close();				
				
				return null;
			}
			break;
		case CAT:
			if (ptablesection.TableId != TsTableId.TsTableIdConditionalAccessTable) {
				FileLog.Log(4, "TsPsiStream::decode: PID %d unexpected table id %d", ptransportpacketheader.Pid, ptablesection.TableId);
								
				ptablesection.close();				
				
				return null;
			}
			break;
		case TSDT:
			if (ptablesection.TableId != TsTableId.TsTableIdTransportStreamDescriptionTable) {
				FileLog.Log(4, "TsPsiStream::decode: PID %d unexpected table id %d", ptransportpacketheader.Pid, ptablesection.TableId);

				ptablesection.close();				
				
				return null;
			}
			break;
		case PMT:
			// ATSC can have user private table id values above 0x40
			if ((ptablesection.TableId != TsTableId.TsTableIdProgramMapTable) && ((ptablesection.TableId < TsTableId.TsTableIdUserPrivateStart) || (ptablesection.TableId > TsTableId.TsTableIdUserPrivateEnd))) {
				FileLog.Log(4, "TsPsiStream::decode: PID %d unexpected table id %d", ptransportpacketheader.Pid, ptablesection.TableId);
				
				ptablesection.close();
				
				return null;
			}
			break;
		default:
			break;
		}
		
		if ( ! ptablesection.CurrentNextIndicator) {
			ptablesection.close();			
			
			return null;
		}

		// A new version restarts tracking; e.g. going from version 3 to 4 clears the seen set and
		// the completion flag.
		if (ptablesection.VersionNumber != m_nCurrentVersion) {
			m_nCurrentVersion = ptablesection.VersionNumber;
			
			m_bCompletelyProcessed = false;
			
			m_nProcessedSections.clear();
		}
		
		if (m_bCompletelyProcessed || (m_nProcessedSections.contains(ptablesection.SectionNumber))) {
			ptablesection.close();			
			
			return null;
		}
		
		m_nProcessedSections.add(ptablesection.SectionNumber);
		
		// Completion comes when the count of distinct numbers exceeds LastSectionNumber; e.g.
		// LastSectionNumber 2 completes after sections 0, 1 and 2.
		if (m_nProcessedSections.size() > ptablesection.LastSectionNumber) {
			m_bCompletelyProcessed = true;
		}

		return ptablesection;
    }
    	
    @Override
    public void encode(ITsPidPacket ppidpacket) throws Exception {
    	boolean bUnitStartIndicator = true;
    	
    	PacketBuffer pPacketData = ppidpacket.ToPacketBuffer();
    	
    	if (pPacketData != null) {
    		// The loop ends only when the header's ToPacketBuffer has moved pPacketData's position
    		// to ActualSize; a null packet is skipped, not queued.
    		while (pPacketData.Position() < pPacketData.ActualSize()) {
    			TsTransportPacketHeader ptransporttstreamheader = new TsTransportPacketHeader(m_nPid, false, bUnitStartIndicator, false);

    			bUnitStartIndicator = false;
    			
    			// The counter cycles 0 to 15 across every packet this stream emits.
    			ptransporttstreamheader.ContinuityCounter = (int)(m_nContinuityCounter++ % 16);
    			
    			PacketBuffer pBuffer = ptransporttstreamheader.ToPacketBuffer(pPacketData);
    			
    			if (pBuffer != null) {
    				m_OutputQueue.put(pBuffer);
    			}
    		}
    		
    		pPacketData.Release();
    	}

    	// Send time is stamped even when ToPacketBuffer gives null, so NeedToSend stays false for
    	// another interval.
    	m_nLastSent = MediaTime.Get();
    }
    
    public TsPsiStream(ITsPidStream.Type type, int pid) {
    	super(type, pid);
    	
    	m_nCurrentVersion = -1;
    	
    	m_nProcessedSections = new HashSet<Integer>();
    	
    	m_pAssemblingPacket = TsGlobal.Allocator.LockBuffer();
    }
}
