/*
 * Decodes and encodes a descriptor made of repeated 4-byte entries, each a 3-byte language code
 * followed by one audio type byte. The two lists are kept in step by index, so AudioTypes entry i
 * belongs to LanguageCodes entry i.
 */
package com.brametor.ts;

import com.brametor.common.EndianBinaryReader;
import com.brametor.common.EndianBinaryWriter;
import com.brametor.common.FileLog;
import com.brametor.common.PacketBuffer;

import java.util.ArrayList;

public class TsLanguageDescriptor extends TsDescriptor {

    ArrayList<String> LanguageCodes = new ArrayList<>();
    ArrayList<Integer> AudioTypes = new ArrayList<>();

    public TsLanguageDescriptor() {
        super(0x0A);
    }

    @Override
    public boolean DecodeDescriptor(PacketBuffer PesPkt, int PayloadSize) throws Exception {
        // Entries are fixed at 4 bytes, so any other payload size is rejected before anything is
        // read.
        if (PayloadSize % 4 != 0) {
            FileLog.Log(4, "TsLanguageDescriptor::DecodeDescriptor: payload size %d must be a multiple of 4", PayloadSize);
            return false;
        }
        EndianBinaryReader externalBitReader = new EndianBinaryReader(PesPkt);
        byte szLanguage[] = new byte[3];
        for (int i = 0; i < PayloadSize/4; i++) {
            externalBitReader.Read(szLanguage, 0, 3);
            int nPos = 0;
            // A code ends at its first zero byte, so a zero-padded "en" decodes back to a
            // two-character string.
            while (nPos < 3 && szLanguage[nPos] != 0x00)
                nPos++;
            String strLanguage = new String(szLanguage, 0, nPos, "UTF-8");
            LanguageCodes.add(strLanguage);
            // Masked so the type stays in 0 to 255 rather than becoming a negative byte.
            int nAudioType = externalBitReader.ReadByte()&0xFF;
            AudioTypes.add(nAudioType);
        }
        return true;
    }

    @Override
    public void encode(PacketBuffer pmtPidsBuffer) throws Exception {
        pmtPidsBuffer.Position();
        EndianBinaryWriter externalBitWriter = new EndianBinaryWriter(pmtPidsBuffer);
        // tag
        externalBitWriter.Write((byte)DescriptorTag);
        // length
        externalBitWriter.Write((byte)(LanguageCodes.size()*4));
        // Each entry holds the code bytes cut to 3 and zero-padded if shorter, then the audio
        // type, or 0 when AudioTypes has fewer entries than LanguageCodes.
        for (int i = 0; i < LanguageCodes.size(); i++) {
            byte szLanguage[] = LanguageCodes.get(i).getBytes("UTF-8");
            externalBitWriter.Write(szLanguage, 0, szLanguage.length <= 3 ? szLanguage.length : 3);
            for (int j = szLanguage.length; j < 3; j++)
                externalBitWriter.Write((byte)0x00);
            externalBitWriter.Write((byte)(AudioTypes.size() > i ? AudioTypes.get(i) : 0));
        }
    }

    /**
     * Audio type values as stored in AudioTypes.
     */
    public class AudioType {
        public static final int TsAudioTypeUndefined = 0;
        public static final int TsAudioTypeCleanEffect = 1;
        public static final int TsAudioTypeHearingImpaired = 2;
        public static final int TsAudioTypeVisualImpairedCommentary = 3;
    }

}
