/*
 * Splits an MPEG transport stream into media samples and builds one from samples. On the decode
 * side, input bytes gather in m_pDataStream and are walked one packet header at a time, and each
 * packet goes to the per-PID handler in m_KnownPids: PAT sections register PMT handlers, PMT
 * sections build program and stream records and PES handlers, and PES packets yield samples.
 * Samples are held back until checkProgramDescriptorReady finds every supported program's media
 * types complete, and that check then rebuilds the index-to-program map. On the encode side,
 * SetStreamDescriptor assigns PIDs and handlers, and the encode overloads fill m_OutputQueue with
 * PAT, PMT, PCR and PES packets that getSendPacket drains.
 */
package com.brametor.ts;

import com.brametor.common.ContentType_t;
import com.brametor.common.FileLog;
import com.brametor.common.MediaTime;
import com.brametor.common.MediaType;
import com.brametor.common.PacketBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class TsFormatParser extends ITsFormatParser
{
	/**
	 * MediaTime.Get() value from the last time encode(boolean) emitted PAT/PMT, used to throttle
	 * later calls that are not forced.
	 */
	private long m_nLastControlInformationEncoded;
	
	private boolean m_bAligning;
	/**
	 * When set, encode(boolean) also emits PCR-carrying packets for each program whose PCR is
	 * initialized.
	 */
	private boolean m_bIsLive;
	/**
	 * Copied into every PES handler created later, and pushed to existing ones by
	 * SetLoosePesAssembling.
	 */
	private boolean m_bLoosePesAssembling;
	
	/**
	 * Raised whenever a PAT adds a program or any PMT arrives, and cleared only through the public
	 * setter.
	 */
	private boolean m_bProgramDescriptorDirty;
	/**
	 * True only while every program that has a supported media type also has complete media types;
	 * until then decoded samples are held in preDecodedSamples.
	 */
	private boolean m_bProgramDescriptorReady;
	
	/**
	 * Bytes not yet parsed; during decode this may be the caller's own buffer, and between calls
	 * it holds only a copied remainder or null.
	 */
	private PacketBuffer 				m_pDataStream = null;
	
	/**
	 * Encoded TS packets waiting for getSendPacket; flush releases any that are left.
	 */
	private LinkedBlockingQueue<PacketBuffer> m_OutputQueue = new LinkedBlockingQueue<PacketBuffer>();
	
	/**
	 * Samples from streams whose media type is already complete, kept while the program descriptor
	 * is not ready; capped at 10 with the oldest released first.
	 */
	private LinkedBlockingQueue<PacketBuffer> preDecodedSamples = new LinkedBlockingQueue<PacketBuffer>();
	
	
	/**
	 * PID to handler map that routes every decoded packet; PID 0 holds the PAT handler, PMT PIDs
	 * hold TsPsiStream and elementary PIDs hold TsPesStream.
	 */
	private HashMap<Integer, ITsPidStream>			m_KnownPids = new HashMap<Integer, ITsPidStream>();
	
	/**
	 * Programs keyed by PMT PID, so both a PMT's arrival PID and a PAT entry's value look a
	 * program up directly.
	 */
	private HashMap<Integer, TsProgramInformation>	m_Programs = new HashMap<Integer, TsProgramInformation>();
	/**
	 * Zero-based program index to program, rebuilt by checkProgramDescriptorReady when decoding
	 * and appended by SetStreamDescriptor when encoding.
	 */
	private HashMap<Integer, TsProgramInformation>	m_ProgramIndex2Program = new HashMap<Integer, TsProgramInformation>();

	/**
	 * Next free PID handed out when encoding: the first program takes 0x100 for its PMT and 0x101
	 * for its PCR.
	 */
	private int										m_nPidCounter = 0x100;
	
	private int										m_nDescriptorsVersion = -1;
	private ArrayList<TsDescriptor> 				m_Descriptors = new ArrayList<TsDescriptor>();
	
	/**
	 * Result holders reused for every packet in decode rather than allocated per packet.
	 */
	private TsTransportPacketHeader.PeekResult		peekResult = new TsTransportPacketHeader.PeekResult();
	private TsTransportPacketHeader.DecodeResult	decodeResult = new TsTransportPacketHeader.DecodeResult();
	
	public TsFormatParser()
	{
		// The PAT always travels on PID 0, so its handler exists before any input and is what lets
		// the PMT handlers be discovered.
		m_KnownPids.put(0, new TsPsiStream(ITsPidStream.Type.PAT, 0));	
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Releases buffers and handlers if the caller never called close.
		close();
	}
	
	@Override
	public void close()
	{
		// Flushing first releases queued buffers while the handlers still exist; the handlers are
		// then closed and the map emptied.
		flush();
		
		for(Map.Entry<Integer, ITsPidStream> entry : m_KnownPids.entrySet())
			entry.getValue().close();
		
		m_KnownPids.clear();
	}
	
	@Override
	public void SetLoosePesAssembling(boolean bValue)
	{
		// Only handlers for PIDs listed in known program streams are updated, and each is cast to
		// TsPesStream, so those PIDs must hold PES handlers.
		FileLog.Log(4,"TsFormatParser::SetLoosePesAssembling: value %d", bValue ? 1 : 0);

		m_bLoosePesAssembling = bValue;
		for(Map.Entry<Integer, TsProgramInformation> entry : m_Programs.entrySet())
		{
			for(TsStreamInformation streamInfo : entry.getValue().Streams)
			{
				ITsPidStream stream = m_KnownPids.get(streamInfo.Pid);	
				if(stream != null)
					((TsPesStream)stream).SetLooseAssembling(m_bLoosePesAssembling);
			}
		}		
	}
	
	@Override
	public void discontinuity()
	{
		// Forwards the discontinuity to every registered PID handler, PSI and PES alike.
		for(Map.Entry<Integer, ITsPidStream> entry : m_KnownPids.entrySet())
			entry.getValue().discontinuity();
	}
	
	@Override
	public void flush()
	{
		// Resets each handler first, then releases every buffer the parser still references:
		// queued output, pending input and held-back samples.
		for(Map.Entry<Integer, ITsPidStream> entry : m_KnownPids.entrySet())
			entry.getValue().flush();

		while(m_OutputQueue.size() > 0)
		{
			// Peek then poll so the buffer is released before it leaves the queue.
			m_OutputQueue.peek().Release();
			m_OutputQueue.poll();
		}
		
		if(m_pDataStream != null)
		{
			m_pDataStream.Release();
			m_pDataStream = null;
		}

		while(preDecodedSamples.size() > 0)
		{
			preDecodedSamples.peek().Release();
			preDecodedSamples.poll();
		}
	}
	
	@Override
	public ArrayList<PacketBuffer> decode(PacketBuffer pSrcBuffer) throws Exception
	{
		// A null buffer decodes only what is left over from earlier calls, with a size of 0.
		return decode(pSrcBuffer, 0,  pSrcBuffer != null ? pSrcBuffer.ActualSize() : 0);
	}

	@Override
	public ArrayList<PacketBuffer> decode(PacketBuffer pSrcBuffer, int nStart, int nSize) throws Exception
	{
		// Samples returned to the caller carry one reference each that the caller now owns.
		ArrayList<PacketBuffer> media = new ArrayList<PacketBuffer>();
		int nOriginalStreamSize,nOriginalBufferSize;
		
		nOriginalStreamSize = m_pDataStream != null ? m_pDataStream.ActualSize() : 0;
		
		if(pSrcBuffer != null)
		{
			nOriginalBufferSize = pSrcBuffer.ActualSize();
				
			// Leftover bytes from the last call come first, so the new data is appended to them
			// and parsing restarts at offset 0.
			if(m_pDataStream != null)
			{
				if(!m_pDataStream.Append(pSrcBuffer.Buffer(), nStart, nSize))
					FileLog.Log(2, "TsFormatParser::decode: append failed");					

				m_pDataStream.Position(0);
			}
			else 
			{
				// With nothing left over, the caller's buffer is parsed in place, its size trimmed
				// to nStart + nSize and parsing begun at nStart; its original size is restored at
				// the end.
				m_pDataStream = pSrcBuffer;
				m_pDataStream.ActualSize(nStart + nSize);
				m_pDataStream.Position(nStart);
			}
		}
		else
		{
			nOriginalBufferSize = 0;
				
			if(m_pDataStream != null)
				m_pDataStream.Position(0);
		}
		
		if(m_pDataStream != null && m_pDataStream.ActualSize() != 0)
		{
			// While the descriptor is not ready, programs whose PMT stopped updating are given up
			// on so that they cannot hold back the other programs forever.
			if(!m_bProgramDescriptorReady && m_Programs.size() > 0)
			{
				long nNow = MediaTime.Get();
				
				for(Map.Entry<Integer, TsProgramInformation> programEntry : m_Programs.entrySet())
				{
					TsProgramInformation PmtPidStream = programEntry.getValue();
					
					// A program times out only if it is kept, has a supported type, is still
					// incomplete and LastUpdated is at least 300000000 MediaTime units old; it is
					// then marked unsupported and its elementary handlers are dropped.
					if(!PmtPidStream.Discard && PmtPidStream.SupportedMediaType && !PmtPidStream.CompleteMediaTypes && (nNow - PmtPidStream.LastUpdated >= 300000000))
					{
						FileLog.Log(4, "TsFormatParser::decode: program PID %d timed out, skip it", PmtPidStream.PmtPid);
						PmtPidStream.SupportedMediaType = false;
						
						for(TsStreamInformation streamInfo : PmtPidStream.Streams)
						{
							ITsPidStream stream = m_KnownPids.get(streamInfo.Pid);
							if(stream != null)
							{
								FileLog.Log(4, "TsFormatParser::decode: ES PID %d removed from monitoring (timeout)", streamInfo.Pid); 
								stream.close();
								m_KnownPids.remove(streamInfo.Pid);
							}
						}
					}
				}
				
				// Re-evaluated because a timed-out program no longer counts as
				// supported-but-incomplete.
				checkProgramDescriptorReady();
			}

			boolean bNext;
			do
			{
				bNext = false;
				
				// The loop runs while Peek finds a header and bytes remain, and bNext is set for
				// both handled and skipped packets.
				TsTransportPacketHeader.Peek(m_pDataStream, peekResult);
				if(peekResult.result)
				{
					int nPid;
					
					nPid = peekResult.pid;

					ITsPidStream stream = m_KnownPids.get(nPid);
					if(stream != null)
					{
						// Full header decode happens only for PIDs that have a handler, which
						// keeps unknown PIDs cheap to skip.
						TsTransportPacketHeader.decode(m_pDataStream, peekResult, decodeResult);
						if(decodeResult.result)
						{
							TsTransportPacketHeader packetHeader = decodeResult.header; 
							PacketBuffer srcBuffer = m_pDataStream;
							ITsPidPacket packet = null;
							
							boolean bEncodeControl = false;
							
							// The first decode call passes the header and buffer, which are then
							// nulled, so later calls pass null and take further packets from the
							// handler; the loop stops when decode returns null or a PMT handler
							// was just removed.
							while(!bEncodeControl)
							{
								packet = stream.decode(packetHeader, srcBuffer);
								
								if(packet != null)
								{
									switch(packet.PacketType)
									{
									case PsiSection:
									{
										TsTableSection	table = (TsTableSection)packet;
										
										switch(table.TableId)
										{
										case 0: // PAT
										{
											TsProgramAssociationTableSection pat = (TsProgramAssociationTableSection)table;
											
											FileLog.Log(4, "TsFormatParser::decode: received PAT version %d", pat.VersionNumber);
	
											// Each PAT entry maps program number to PMT PID; an
											// unseen PMT PID creates a program record plus a PMT
											// handler and marks the descriptor not ready.
											for(Map.Entry<Integer,Integer> entry : pat.ProgramMap.entrySet())
											{
												TsProgramInformation pmt_pid = m_Programs.get(entry.getValue());
												
												if(pmt_pid == null)
												{
													// add new program
													pmt_pid = new TsProgramInformation();
													pmt_pid.No = entry.getKey();
													pmt_pid.PmtPid = entry.getValue();
													
													m_Programs.put(entry.getValue(),pmt_pid);
													m_KnownPids.put(entry.getValue(), new TsPsiStream(ITsPidStream.Type.PMT, entry.getValue()));
													
													m_bProgramDescriptorDirty = true;
													m_bProgramDescriptorReady = false;
												}
												else
												{
													if(pmt_pid.PmtPid != entry.getValue()) // PMT PID changed  
													{
														if(!pmt_pid.Discard)
														{
															ITsPidStream oldPmtStream = m_KnownPids.get(pmt_pid.PmtPid);
															if(oldPmtStream != null)
															{
																oldPmtStream.close();
																m_KnownPids.remove(pmt_pid.PmtPid);
															}
															m_KnownPids.put(entry.getValue(), new TsPsiStream(ITsPidStream.Type.PMT, entry.getValue()));
														}
														pmt_pid.PmtPid = entry.getValue();
													}
													else if(!pmt_pid.Discard && !m_KnownPids.containsKey(pmt_pid.PmtPid))
														m_KnownPids.put(entry.getValue(), new TsPsiStream(ITsPidStream.Type.PMT, entry.getValue()));
												}
											}
											
											break;
										}
										case 2: // PMT
										{
											TsProgramMapTableSection		pmt = (TsProgramMapTableSection)table;
											
											m_bProgramDescriptorDirty = true;
	
											FileLog.Log(4, "TsFormatParser::decode: PID %d received PMT version %d", packetHeader.Pid, pmt.VersionNumber);
	
											// A PMT is keyed by the PID it arrived on; if no
											// program uses that PID as its PMT PID, the section is
											// only logged.
											TsProgramInformation programInformation = m_Programs.get(nPid);
											if(programInformation == null)
											{
												FileLog.Log(4, "TsFormatParser::decode: PID %d not found in m_Programs", packetHeader.Pid);
												break;
											}
											
											programInformation.LastUpdated = MediaTime.Get();
											programInformation.CompleteMediaTypes = false;
											programInformation.PcrPid = pmt.Program.PcrPid;
											programInformation.ClearDescriptors();
											programInformation.Descriptors = pmt.Program.Descriptors;
	
											// Streams past the new PMT's count are dropped from
											// the end, closing their handlers: if 3 streams were
											// known and the PMT lists 2, the third goes.
											while(programInformation.Streams.size() > pmt.Program.Streams.size())
											{
												TsStreamInformation streamInfo = programInformation.Streams.get(programInformation.Streams.size() - 1);	
												ITsPidStream stream2 = m_KnownPids.get(streamInfo.Pid);
												if(stream2 != null)
												{
													stream2.close();
													m_KnownPids.remove(streamInfo.Pid);
												}
	
												programInformation.Streams.remove(programInformation.Streams.size() - 1);
											}
	
											// Starts as complete and unsupported so the per-stream
											// loop below can AND completeness and OR support into
											// it.
											programInformation.CompleteMediaTypes = true;
											programInformation.SupportedMediaType = false;
	
											TsStreamInformation PcrStreamInfo = null;
											for(int i = 0 ; i < pmt.Program.Streams.size() ; i++)
											{
												boolean bPmtChanged = false;
												TsStreamInformation streamInfo = null;
												TsStreamInformation afterStreamInfo = pmt.Program.Streams.get(i);
	
												// Streams are matched by position: index i of the
												// PMT updates stored stream i, or appends a new
												// record.
												if(programInformation.Streams.size() <= i)
												{
													streamInfo = new TsStreamInformation(programInformation.Streams.size());	
													programInformation.Streams.add(streamInfo);
												}
												else
													streamInfo = programInformation.Streams.get(i);
												
												streamInfo.streamType = afterStreamInfo.streamType;
												streamInfo.SupportedMediaType = afterStreamInfo.SupportedMediaType;
												streamInfo.CompleteMediaType = afterStreamInfo.CompleteMediaType;
												streamInfo.StreamMediaType = afterStreamInfo.StreamMediaType;
	
												// A supported but incomplete type on a kept stream
												// forces the handler to be rebuilt below and makes
												// the descriptor not ready.
												if(!programInformation.Discard && !streamInfo.Discard)
													if(streamInfo.SupportedMediaType && !streamInfo.CompleteMediaType)
													{
														FileLog.Log(4, "TsFormatParser::decode: PID %d new/updated media type for %d", packetHeader.Pid, afterStreamInfo.Pid);
														bPmtChanged = true;
														m_bProgramDescriptorReady = false;
													}
	
												// Same PID and no type change: a PES handler is
												// added only if a kept, supported stream has none
												// yet.
												if(streamInfo.Pid == afterStreamInfo.Pid && !bPmtChanged)
												{
													if(!programInformation.Discard && !streamInfo.Discard && streamInfo.SupportedMediaType)
														if(!m_KnownPids.containsKey(streamInfo.Pid))
														{
															TsPesStream pesStream = new TsPesStream(streamInfo.Pid == programInformation.PcrPid, programInformation, streamInfo);
															pesStream.SetLooseAssembling(m_bLoosePesAssembling);
															m_KnownPids.put(streamInfo.Pid, pesStream);
														}	
												}
												else // ES PID changed
												{
													// Otherwise the old handler is closed and a fresh
													// one created on the new PID, so no partial PES from
													// the old settings survives.
													ITsPidStream oldStream = m_KnownPids.get(streamInfo.Pid);
													if(oldStream != null)
													{
														oldStream.close();
														m_KnownPids.remove(streamInfo.Pid);
													}
	
													streamInfo.Pid = afterStreamInfo.Pid;
														
													if(!programInformation.Discard && !streamInfo.Discard && streamInfo.SupportedMediaType)
													{
														TsPesStream pesStream = new TsPesStream(streamInfo.Pid == programInformation.PcrPid,	programInformation,	streamInfo);
														pesStream.SetLooseAssembling(m_bLoosePesAssembling);
														m_KnownPids.put(streamInfo.Pid, pesStream);
													}
												}
												
												if(streamInfo.Pid == programInformation.PcrPid)
													PcrStreamInfo = streamInfo;
												
												streamInfo.ClearDescriptors();
												streamInfo.Descriptors = afterStreamInfo.Descriptors;
	
												// Completeness only counts supported streams: a
												// program with one complete video and one
												// unsupported stream is complete.
												programInformation.SupportedMediaType |= streamInfo.SupportedMediaType;
												if(streamInfo.SupportedMediaType)
													programInformation.CompleteMediaTypes &= streamInfo.CompleteMediaType;
											}
	
											// The PCR PID gets a handler even when the stream
											// there was skipped above, so clock information still
											// arrives.
											if(PcrStreamInfo != null)
												if(!m_KnownPids.containsKey(programInformation.PcrPid))
												{
													TsPesStream pesStream = new TsPesStream(true, programInformation, PcrStreamInfo);
													pesStream.SetLooseAssembling(m_bLoosePesAssembling);
													m_KnownPids.put(programInformation.PcrPid, pesStream);
												}
	
											// Only a complete program can make the whole
											// descriptor ready; the result ends the inner packet
											// loop if a PMT handler was removed.
											if(programInformation.CompleteMediaTypes)
											{
												FileLog.Log(4, "TsFormatParser::decode: program PID %d, media type is complete", nPid);
												bEncodeControl = checkProgramDescriptorReady();
											}
											
											break;
										}
										}
	
										break;
									}
										
									case PesPacket:
									{
										// Once ready, every sample goes straight to the result
										// list with an extra reference for the caller.
										if(m_bProgramDescriptorReady)
										{
											TsPesPacket pesPacket = (TsPesPacket)packet;
	
											if(pesPacket.MediaSample != null)
											{
												media.add(pesPacket.MediaSample);
												pesPacket.MediaSample.AddRef();
											}
										}
										else
										{
											TsPesStream pesStream = (TsPesStream)stream;
											
											// Before readiness, samples are kept only from streams
											// whose own media type is already complete; others are
											// dropped.
											if(pesStream.StreamInfo().CompleteMediaType)
											{
												TsPesPacket pesPacket = (TsPesPacket)packet;

												if(pesPacket.MediaSample != null)
												{
													preDecodedSamples.put(pesPacket.MediaSample);
													pesPacket.MediaSample.AddRef();
													
													// Keeps at most 10 held samples, releasing the
													// oldest first.
													while(preDecodedSamples.size() > 10)
													{
														preDecodedSamples.peek().Release();
														preDecodedSamples.poll();
													}
												}
												
												// A sample on a complete stream may be what
												// completes its program, so the program's
												// completeness is recomputed over its supported
												// streams.
												if(!pesStream.ProgramInfo().CompleteMediaTypes)
												{
													pesStream.ProgramInfo().CompleteMediaTypes = true;
													
													for(TsStreamInformation streamInfo : pesStream.ProgramInfo().Streams)
													{
														if(streamInfo.SupportedMediaType && !streamInfo.CompleteMediaType)
														{
															pesStream.ProgramInfo().CompleteMediaTypes = false;
															break;
														}
													}
													
													if(pesStream.ProgramInfo().CompleteMediaTypes)
													{
														FileLog.Log(4, "TsFormatParser::decode: program PID %d, media type is complete", pesStream.ProgramInfo().PmtPid);
														
														bEncodeControl = checkProgramDescriptorReady();
														
														// Held samples move to the result without AddRef,
														// handing over the reference taken when they were
														// queued.
														while(preDecodedSamples.size() > 0)
														{
															media.add(preDecodedSamples.peek());
															preDecodedSamples.poll();
														}
													}
												}	
											}
										}

										break;
									}
									default:
										break;
									}
	
									// Every decoded packet is closed after use, whether or not it
									// produced a sample.
									if(packet != null)
									{
										packet.close();
										packet = null;
									}
	
									packetHeader = null;
									srcBuffer = null;
								}
								else
									break;
							}
	
							if(packet != null)
							{
								packet.close();
								packet = null;
							}
						}
					}
					else // no matched pes stream for this packet header. (this is normal if the PID is not one of current program' PIDs) 
						m_pDataStream.Position(m_pDataStream.Position() + 188 - 3);
					bNext = true;
				}
			}
			while(bNext && m_pDataStream.Position() < m_pDataStream.ActualSize());
			
			PacketBuffer pRemainingBuffer = null;
				
			// Bytes that do not form a whole packet are copied into a buffer from
			// TsGlobal.MediaAllocator so the caller's buffer is not kept past this call.
			if(m_pDataStream.Position() < m_pDataStream.ActualSize()) // something left
			{
				pRemainingBuffer = TsGlobal.MediaAllocator.LockBuffer();
				// copy remaining buffer
				pRemainingBuffer.Append(m_pDataStream.Buffer());
				m_pDataStream.Position(m_pDataStream.ActualSize());
			}
	
			// If a merged buffer was parsed, the caller's buffer is marked fully consumed and the
			// merged one released; if the caller's buffer was parsed in place, it is only restored
			// and not released.
			if(pSrcBuffer != null)
			{
				pSrcBuffer.ActualSize(nOriginalBufferSize);
				if(m_pDataStream != pSrcBuffer) // created on allocator
				{
					pSrcBuffer.Position(nStart + nSize);
					m_pDataStream.Release();
				}
			}
			else
				m_pDataStream.Release();
				
			// Null when everything was consumed, so the next call starts fresh from the new input.
			m_pDataStream = pRemainingBuffer;
		}
		
		return media;
	}

	@Override
	public boolean IsLive()
	{
		return m_bIsLive;
	}

	@Override
	public void IsLive(boolean bIsLive)
	{
		m_bIsLive = bIsLive;
	}
	
	@Override
	public boolean ProgramDescriptorDirty()
	{
		return m_bProgramDescriptorDirty;
	}
	
	@Override
	public void ProgramDescriptorDirty(boolean bValue)
	{
		m_bProgramDescriptorDirty = bValue;
	}
	
	@Override
	public boolean IsProgramDescriptorReady()
	{
		return m_bProgramDescriptorReady;
	}

	@Override
	public int GetProgramCount()
	{
		// Counts only indexed programs: those with supported media once ready, or those added by
		// SetStreamDescriptor.
		return m_ProgramIndex2Program.size();
	}
	
	@Override
	public ArrayList<MediaType> GetStreamDescriptor(int nProgramIndex)
	{
		ArrayList<MediaType> descriptor = new ArrayList<MediaType>();

		// Out-of-range indices give an empty list; the media types are cloned so the caller's
		// changes do not reach the stream records.
		if(nProgramIndex < m_ProgramIndex2Program.size())
			for(TsStreamInformation stream : m_ProgramIndex2Program.get(nProgramIndex).Streams)
				descriptor.add((MediaType)stream.StreamMediaType.clone());

		return descriptor;
	}

	@Override
	public void DiscardStream(int nProgramIndex, int nStreamIndex, boolean bDiscard)
	{
		if(nProgramIndex >= 0 && nProgramIndex < m_ProgramIndex2Program.size())
		{
			TsProgramInformation programInformation = m_ProgramIndex2Program.get(nProgramIndex);

			// A stream index of 0 or more targets one stream; a negative index targets the whole
			// program.
			if(nStreamIndex >= 0)
			{
				if(nStreamIndex < programInformation.Streams.size())
				
					if(programInformation.Streams.get(nStreamIndex).Discard != bDiscard)
					{
						TsStreamInformation stream = programInformation.Streams.get(nStreamIndex);
						
						stream.Discard = bDiscard;
						
						// Discarding closes the handler so its packets are skipped from then on;
						// un-discarding only clears the flag, and a handler comes back when a
						// later PMT recreates it.
						if(bDiscard)
						{
							FileLog.Log(4, "TsFormatParser::DiscardStream: program %d (PID %d) stream %d (PID %d) discarded", nProgramIndex, programInformation.PmtPid, nStreamIndex, stream.Pid);
							ITsPidStream stream2 = m_KnownPids.get(stream.Pid);
							if(stream2 != null)
							{
								FileLog.Log(4, "TsFormatParser::DiscardStream: ES PID %d removed from monitoring (discarded)", stream.Pid);
								stream2.close();
								m_KnownPids.remove(stream.Pid);
							}
						}
						else
							FileLog.Log(4, "TsFormatParser::DiscardStream: program %d (PID %d) stream %d (PID %d) un-discarded", nProgramIndex, programInformation.PmtPid, nStreamIndex, stream.Pid);
						
						// Discarding may finish the descriptor, because the PMT code skips
						// discarded streams when it marks a program incomplete.
						checkProgramDescriptorReady();					
					}
			}
			else if(programInformation.Discard != bDiscard)
			{
				programInformation.Discard = bDiscard;

				if(bDiscard)
				{
					FileLog.Log(4, "TsFormatParser::DiscardStream: program %d (PID %d) discarded", nProgramIndex, programInformation.PmtPid);
					
					// Discarding a program closes all of its elementary handlers; the PMT handler
					// is removed by checkProgramDescriptorReady once the descriptor is ready.
					for(TsStreamInformation stream : programInformation.Streams)
					{
						ITsPidStream stream2 = m_KnownPids.get(stream.Pid);
						if(stream2 != null)
						{
							FileLog.Log(4, "TsFormatParser::DiscardStream: ES PID %d removed from monitoring (discarded)", stream.Pid);
							stream2.close();
							m_KnownPids.remove(stream.Pid);
						}
					}
				}
				else
					FileLog.Log(4, "TsFormatParser::DiscardStream: program %d (PID %d) un-discarded", nProgramIndex, programInformation.PmtPid);

				checkProgramDescriptorReady();
			}
		}
		else
			FileLog.Log(4, "TsFormatParser::DiscardStream: program %d not found in m_ProgramIndex2Program", nProgramIndex);
	}
	
	@Override
	public void encode() throws Exception
	{
		encode(false);
	}

	@Override
	public void encode(boolean bForceEncode) throws Exception
	{
		// Nothing is sent until a program exists; without force, calls less than 500000 MediaTime
		// units apart return early.
		if(m_Programs.size() == 0)
			return;

		long pcr = 0;
			
		long nNow = MediaTime.Get();
		if(!bForceEncode && nNow - m_nLastControlInformationEncoded < 500000)
			return;
		
		m_nLastControlInformationEncoded = nNow;

		// Timestamps on control packets come from program index 0's PCR handler, or stay 0 until
		// that PCR is initialized.
		TsProgramInformation pi = m_ProgramIndex2Program.get(0);
		
		if(pi.PcrInitialized)
		{
			ITsPidStream stream = m_KnownPids.get(pi.PcrPid);
			if(stream != null)
				pcr = ((TsPesStream)stream).GetPcr();
		}
		
		// send PAT
		ITsPidStream stream = m_KnownPids.get(0);
		// The PAT lists every program with program number to PMT PID and is rebuilt only when
		// forced or when the PSI handler reports it is due.
		if(stream != null)
		{
			TsPsiStream psi = (TsPsiStream)stream;
			if(bForceEncode || psi.NeedToSend())
			{
				TsProgramAssociationTableSection pat = new TsProgramAssociationTableSection();
				
				pat.VersionNumber = psi.CurrentVersion();
				pat.TransportStreamId(1);
				
				for(Map.Entry<Integer, TsProgramInformation> entry : m_Programs.entrySet())
					pat.ProgramMap.put(entry.getValue().No, entry.getKey());

				psi.encode(pat);
				pat.close();

				PacketBuffer pBuffer;
				
				while((pBuffer = psi.getSendPacket()) != null)
				{
					pBuffer.Pts = pcr;
					pBuffer.Dts = pcr;
					m_OutputQueue.put(pBuffer);
				}
			}				
		}
		
		// Each program's PMT is sent from its own handler, and on live streams a PCR packet
		// follows it once that program's PCR is initialized.
		for(Map.Entry<Integer, TsProgramInformation> entry : m_Programs.entrySet()) // encode all PMT
		{
			stream = m_KnownPids.get(entry.getKey());
			if(stream != null)
			{
				TsPsiStream psi = (TsPsiStream)stream;
				
				if(bForceEncode || psi.NeedToSend())
				{
					TsProgramMapTableSection pmt = new TsProgramMapTableSection();
					pmt.VersionNumber = psi.CurrentVersion();
					
					pmt.ProgramNumber(entry.getValue().No);
					pmt.Program = entry.getValue();
					
					psi.encode(pmt);
					pmt.close();
					
					PacketBuffer pBuffer;
					
					while((pBuffer = psi.getSendPacket()) != null)
					{
						pBuffer.Pts = pcr;
						pBuffer.Dts = pcr;
						m_OutputQueue.put(pBuffer);
					}
				}
			}
			
			if(m_bIsLive) // LIVE stream
				if(entry.getValue().PcrInitialized)
				{
					stream = m_KnownPids.get(entry.getValue().PcrPid);
					if(stream != null)
					{
						TsPesStream pesStream = (TsPesStream)stream;
					
						// Encoding a null packet on the PCR handler yields PCR-only output.
						pesStream.encode(null);
						
						PacketBuffer pBuffer;
						
						while((pBuffer = pesStream.getSendPacket()) != null)
						{
							pBuffer.Pts = pcr;
							pBuffer.Dts = pcr;
							m_OutputQueue.put(pBuffer);
						}
					}
				}
		}
	}
	
	@Override
	public void encode(PacketBuffer pSrcBuffer,	int nProgramIndex, int nMediaSampleStreamIndex, long dts, long pts) throws Exception
	{
		TsProgramInformation pi;
		
		// Samples for unknown programs, out-of-range streams or unsupported streams are ignored
		// without error.
		pi = m_ProgramIndex2Program.get(nProgramIndex);
		if(pi == null)
			return;

		TsStreamInformation streamInfo;
		
		if(nMediaSampleStreamIndex >= pi.Streams.size())
			return;

		streamInfo = pi.Streams.get(nMediaSampleStreamIndex);
		
		if(!streamInfo.SupportedMediaType)
			return;
		
		// The program's PCR handler must exist even when the sample belongs to another stream,
		// because the first sample sets its PCR base.
		ITsPidStream es = m_KnownPids.get(pi.PcrPid);
		if(es == null)
			return;
		
		TsPesStream esStream = (TsPesStream)es;
		
		if(!pi.PcrInitialized)
		{
			// The base is the current time in PCR units minus the sample's pts rescaled from the
			// internal timescale to the PCR timescale, so PCR and pts line up from the first
			// sample.
			esStream.PcrBase(MediaTime.Get(TsGlobal.PcrTimescale.Den) - ((pts * MediaType.InternalTimescale.Num * TsGlobal.PcrTimescale.Den) / MediaType.InternalTimescale.Den) / TsGlobal.PcrTimescale.Num);
			pi.PcrInitialized = true;
		}
		
		if(pi.PcrPid != streamInfo.Pid)
		{
			// use own es stream
			es = m_KnownPids.get(streamInfo.Pid);
			if(es == null)
				return;
			
			esStream = (TsPesStream)es;
		}
		
		// The packet takes its own reference on the sample and drops it through close after
		// encoding.
		TsPesPacket pes = new TsPesPacket(streamInfo.Pid, streamInfo.StreamId, m_bLoosePesAssembling);
		
		pes.MediaSample = pSrcBuffer;
		pSrcBuffer.AddRef();
		
		if(pSrcBuffer.CleanPoint)
			pes.DataAlignment = true;
		
		// pts is rescaled from the internal timescale to TsGlobal.DefaultTimescale by multiplying
		// first and dividing afterwards; DTS is set only when the media type reports reordering,
		// while OriginalTimestamp always takes the rescaled dts.
		pes.Pts = (pts * MediaType.InternalTimescale.Num * TsGlobal.DefaultTimescale.Den) / MediaType.InternalTimescale.Den / TsGlobal.DefaultTimescale.Num ;
		
		if(streamInfo.StreamMediaType.GetReorderingQueueDepth() > 0)
			pes.Dts = (dts * MediaType.InternalTimescale.Num * TsGlobal.DefaultTimescale.Den) / MediaType.InternalTimescale.Den / TsGlobal.DefaultTimescale.Num ;
		
		pes.OriginalTimestamp = (dts * MediaType.InternalTimescale.Num * TsGlobal.DefaultTimescale.Den) / MediaType.InternalTimescale.Den / TsGlobal.DefaultTimescale.Num ;
		
		esStream.encode(pes);
		
		pes.close();
		
		PacketBuffer pBuffer;
				
		// Every TS packet produced for this sample goes to the output queue without PCR-based
		// timestamps.
		while((pBuffer = esStream.getSendPacket()) != null)
			m_OutputQueue.put(pBuffer);
	}

	@Override
	public PacketBuffer getSendPacket()
	{
		// Returns null when nothing is queued; the caller takes ownership of each returned buffer.
		if(m_OutputQueue.size() > 0)
			return m_OutputQueue.poll();
		else
			return null;
	}

	@Override
	public void SetStreamDescriptor(int nProgramIndex, ArrayList<MediaType> descriptors)
	{
		TsProgramInformation pi;Iterator<MediaType> it;int i;
		
		boolean bNeedUpdate = false;
	
		// An index below the program count updates that program; otherwise a new program is
		// created and appended.
		if(m_Programs.size() > nProgramIndex)
		{
			pi = m_ProgramIndex2Program.get(nProgramIndex);
			if(pi == null)
				return;
			
			// update media information; if it's not consistent with current state, assign new PIDs for streams
			for(it = descriptors.iterator(), i = 0; it.hasNext(); )
			{
				MediaType desc = (MediaType)it.next();
				
				if(i < pi.Streams.size())
				{
					TsStreamInformation setStreamInfo = pi.Streams.get(i);
					
					// Matching codec ids at the same position keep the stream and its PID and only
					// refresh the media type; the first mismatch, or an extra video or audio
					// descriptor, forces a full rebuild.
					if(setStreamInfo.StreamMediaType.CodecId == desc.CodecId) // exist
					{
						setStreamInfo.StreamMediaType = (MediaType)desc.clone();
						
						ITsPidStream es = m_KnownPids.get(setStreamInfo.Pid);
						if(es != null)
						{
							TsPesStream esStream = (TsPesStream)es;
							esStream.UpdateStreamInfo();
						}
						
						i++;
						continue;
					}
					else
					{
						bNeedUpdate = true; // changed stream
						break;
					}
				}
				else
					if(desc.ContentType == ContentType_t.ContentTypeVideo || desc.ContentType == ContentType_t.ContentTypeAudio)
					{
						bNeedUpdate = true; // new stream
						break;
					}
				
				i++;
			}
			
			// A rebuild takes a new PCR PID, raises the PMT version so receivers notice the
			// change, and closes every existing stream handler.
			if(bNeedUpdate) // remove old PID
			{
				pi.PcrPid = m_nPidCounter++;
				
				ITsPidStream pmt = m_KnownPids.get(pi.PmtPid);
				if(pmt != null)
				{
					TsPsiStream psi = (TsPsiStream)pmt;
					psi.CurrentVersion(psi.CurrentVersion() + 1);
				}
				
				while(pi.Streams.size() > 0)
				{				
					TsStreamInformation setStreamInfo = pi.Streams.get(pi.Streams.size() - 1);	
					ITsPidStream es = m_KnownPids.get(setStreamInfo.Pid);
					if(es != null)
					{
						es.close();
						m_KnownPids.remove(setStreamInfo.Pid);
					}
	
					pi.Streams.remove(pi.Streams.size() - 1);
				}				
			}
		}
		else
		{
			// A new program resets the PAT version to 0 and takes two PIDs from the counter: for
			// index 0 on a fresh parser that is PMT 0x100 and PCR 0x101, with program number 1.
			bNeedUpdate = true;
			
			ITsPidStream pmt = m_KnownPids.get(0);
			if(pmt != null)
			{
				TsPsiStream psi = (TsPsiStream)pmt;
				psi.CurrentVersion(0);
			}
			
			pi = new TsProgramInformation();
			pi.No = nProgramIndex + 1;
			pi.PmtPid = m_nPidCounter++;
			pi.PcrPid = m_nPidCounter++;

			m_Programs.put(pi.PmtPid, pi);
			m_ProgramIndex2Program.put(m_ProgramIndex2Program.size(), pi);
			
			TsPsiStream psi = new TsPsiStream(ITsPidStream.Type.PMT, pi.PmtPid);
			
			psi.CurrentVersion(0);
			m_KnownPids.put(pi.PmtPid, psi);
		}

		// Only video and audio descriptors become streams; the first one reuses the PCR PID and
		// the rest take new PIDs, so a video and an audio stream after PMT 0x100 end up on 0x101
		// and 0x102.
		if(bNeedUpdate)
		{
			int nVideoCounter = 0;
			int nAudioCounter = 0;
			boolean bFirstStream = true;
			for(MediaType desc : descriptors)
			{
				if(desc.ContentType == ContentType_t.ContentTypeVideo || desc.ContentType == ContentType_t.ContentTypeAudio)
				{
					TsStreamInformation streamInfo = new TsStreamInformation(pi.Streams.size());
					
					if(bFirstStream)
						streamInfo.Pid = pi.PcrPid;
					else
						streamInfo.Pid = m_nPidCounter++;
					
					streamInfo.StreamMediaType = (MediaType)desc.clone();
					
					// Stream ids count up per type from the standard PES ranges, so a second video
					// stream gets 0xE1 and the first audio 0xC0.
					if(streamInfo.StreamMediaType.ContentType == ContentType_t.ContentTypeVideo)
						streamInfo.StreamId = 0xE0 + (nVideoCounter++);
					else if(streamInfo.StreamMediaType.ContentType == ContentType_t.ContentTypeAudio)
						streamInfo.StreamId = 0xC0 + (nAudioCounter++);
					else
						streamInfo.StreamId = 0xBD;
					
					pi.Streams.add(streamInfo);

					TsPesStream stream = new TsPesStream(streamInfo.Pid == pi.PcrPid, pi, streamInfo);
					// The handler reports from the media type whether the stream is supported, and
					// encode ignores samples on unsupported streams.
					streamInfo.SupportedMediaType = stream.InitializeStreamInfo();					
					m_KnownPids.put(streamInfo.Pid, stream);
					bFirstStream = false;
				}
			}
		}
	}
	
	private boolean checkProgramDescriptorReady()
	{
		boolean bEncodeControl = false;
		
		// Ready means no program is both supported and incomplete, and it is vacuously true when
		// there are no programs.
		m_bProgramDescriptorReady = true;
		for(Map.Entry<Integer, TsProgramInformation> entry : m_Programs.entrySet())
			if(entry.getValue().SupportedMediaType && !entry.getValue().CompleteMediaTypes)
			{
				m_bProgramDescriptorReady = false;
				break;
			}
		
		if(m_bProgramDescriptorReady)	
		{
			// Indices follow HashMap iteration order over PMT PIDs, count only supported programs
			// and leave unsupported ones at Index 0.
			m_ProgramIndex2Program.clear();
			int nProgramIndex = 0;
			
			for(Map.Entry<Integer, TsProgramInformation> entry : m_Programs.entrySet())
			{
				TsProgramInformation pi = entry.getValue();
				if(pi.SupportedMediaType)
					m_ProgramIndex2Program.put(nProgramIndex, pi);
					
				pi.Index = ((pi.SupportedMediaType) ? (nProgramIndex++) : 0);
				
				// PMT handlers for discarded or unsupported programs are dropped, and the true
				// return tells decode to stop pulling packets from the current handler.
				if(pi.Discard || !pi.SupportedMediaType) // remove 
				{
					ITsPidStream stream = m_KnownPids.get(pi.PmtPid);

					if(stream != null)
					{
						stream.close();
						m_KnownPids.remove(pi.PmtPid);
						
						bEncodeControl = true;
						FileLog.Log(4, "TsFormatParser::decode: PMT PID %d removed from monitoring (no useful streams)", pi.PmtPid);
					}
				}
			}

			FileLog.Log(4, "TsFormatParser::checkProgramDescriptorReady: program descriptor is ready");
			
			StringBuilder sb = new StringBuilder();
			
			for(Map.Entry<Integer, ITsPidStream> entry : m_KnownPids.entrySet())
				sb.append(entry.getKey()).append(",");
			
			FileLog.Log(4, "TsFormatParser::checkProgramDescriptorReady: monitoring PIDs: %s", sb.toString());
		}
		
		return bEncodeControl;
	}
}
