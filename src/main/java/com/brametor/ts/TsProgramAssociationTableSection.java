/*
 * Reads and writes the program loop of a Program Association Table. Each 4-byte entry holds a
 * 16-bit program number, 3 bits that are skipped on read and written as zero, and a 13-bit PMT
 * PID. Decoded entries go into ProgramMap, and writeTableSpecificData writes the map back in the
 * same layout. TransportStreamId reads and sets the Identifier field of the section base.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TsProgramAssociationTableSection extends TsTableSection {
	 // Program Map, PAT-No -> PMT-PID
    public HashMap<Integer, Integer> ProgramMap;

    public TsProgramAssociationTableSection() {
        super(0);

        ProgramMap = new HashMap<Integer, Integer>();
    }

    public int TransportStreamId() {
        return this.Identifier;
    }

    public void TransportStreamId(int value) {
        this.Identifier = value;
    }

    /**
     * Returns false without reading when the size is not a whole number of entries; otherwise it
     * reads nPayloadSize / 4 entries, so a 12-byte payload gives three. A repeated program number
     * overwrites the earlier PID.
     */
    public boolean DecodeTable(TsTransportPacketHeader pHeader, PacketBuffer pPacketBuffer, int nPayloadSize) throws Exception {
        // Check table alignment
        if (nPayloadSize % 4 != 0) {
            FileLog.Log(4, "TsProgramAssociationTableSection::DecodeTable: PID %d, table payload size %d is not a multiple of 4", pHeader.Pid, nPayloadSize);
            return false;
        }

        EndianBinaryReader pReader = new EndianBinaryReader(pPacketBuffer);

        while (nPayloadSize > 0) {
            int nProgamNo = (int) pReader.ReadBits(16);
            pReader.ReadBits(3);
            int nPid = (int) pReader.ReadBits(13);

            FileLog.Log(4, "TsProgramAssociationTableSection::DecodeTable: PID %d, detected program %d, PID %d", pHeader.Pid, nProgamNo, nPid);

            ProgramMap.put(nProgamNo, nPid);
            nPayloadSize -= 4;
        }

        return true;
    }

    protected void writeTableSpecificData(PacketBuffer pPacketBuffer) throws Exception {
        EndianBinaryWriter pWriter = new EndianBinaryWriter(pPacketBuffer);

        // HashMap iteration order is unspecified, so entries are not written in program-number
        // order.
        Iterator<Map.Entry<Integer, Integer>> pIter = ProgramMap.entrySet().iterator();
        
        while (pIter.hasNext()) {
        	Map.Entry<Integer, Integer> pPair = pIter.next();
            // The cast keeps the low 16 bits of the program number.
            pWriter.Write((short) pPair.getKey().intValue());
            pWriter.WriteBits(0, 3);
            pWriter.WriteBits(pPair.getValue(), 13);
        }
    }
}
