/*
 * Names stream_id byte values as int constants grouped by kind, with no lookup or validation, so
 * callers compare raw ints against them. Values above 0x7F match a byte read from a buffer only
 * after it is masked to unsigned, e.g. (byte)0xE0 is -32 until & 0xFF gives 224.
 */
package com.brametor.ts;

// Stream id values used in PES packet headers (ISO/IEC 13818-1)
public class TsStreamId
{
    /**
     * 0xBC to 0xBF each get one name: stream map, two private streams and padding.
     */
    public static final int TsStreamIdProgramStreamMap = 0xBC;
    public static final int TsStreamIdPrivateStream1 = 0xBD;
    public static final int TsStreamIdPaddingStream = 0xBE;
    public static final int TsStreamIdPrivateStream2 = 0xBF;
    /**
     * Audio ids fill 0xC0 to 0xDF, 32 values; the decimal suffix is the offset from 0xC0, e.g.
     * AudioStream10 = 0xC0 + 10 = 0xCA, so the test 0xC0 <= id <= 0xDF covers them all.
     */
    public static final int TsStreamIdAudioStream00 = 0xC0;
    public static final int TsStreamIdAudioStream01 = 0xC1;
    public static final int TsStreamIdAudioStream02 = 0xC2;
    public static final int TsStreamIdAudioStream03 = 0xC3;
    public static final int TsStreamIdAudioStream04 = 0xC4;
    public static final int TsStreamIdAudioStream05 = 0xC5;
    public static final int TsStreamIdAudioStream06 = 0xC6;
    public static final int TsStreamIdAudioStream07 = 0xC7;
    public static final int TsStreamIdAudioStream08 = 0xC8;
    public static final int TsStreamIdAudioStream09 = 0xC9;
    public static final int TsStreamIdAudioStream10 = 0xCA;
    public static final int TsStreamIdAudioStream11 = 0xCB;
    public static final int TsStreamIdAudioStream12 = 0xCC;
    public static final int TsStreamIdAudioStream13 = 0xCD;
    public static final int TsStreamIdAudioStream14 = 0xCE;
    public static final int TsStreamIdAudioStream15 = 0xCF;
    public static final int TsStreamIdAudioStream16 = 0xD0;
    public static final int TsStreamIdAudioStream17 = 0xD1;
    public static final int TsStreamIdAudioStream18 = 0xD2;
    public static final int TsStreamIdAudioStream19 = 0xD3;
    public static final int TsStreamIdAudioStream20 = 0xD4;
    public static final int TsStreamIdAudioStream21 = 0xD5;
    public static final int TsStreamIdAudioStream22 = 0xD6;
    public static final int TsStreamIdAudioStream23 = 0xD7;
    public static final int TsStreamIdAudioStream24 = 0xD8;
    public static final int TsStreamIdAudioStream25 = 0xD9;
    public static final int TsStreamIdAudioStream26 = 0xDA;
    public static final int TsStreamIdAudioStream27 = 0xDB;
    public static final int TsStreamIdAudioStream28 = 0xDC;
    public static final int TsStreamIdAudioStream29 = 0xDD;
    public static final int TsStreamIdAudioStream30 = 0xDE;
    public static final int TsStreamIdAudioStream31 = 0xDF;
    /**
     * Video ids fill 0xE0 to 0xEF, 16 values, with the same suffix rule; e.g. VideoStream15 = 0xE0
     * + 15 = 0xEF.
     */
    public static final int TsStreamIdVideoStream00 = 0xE0;
    public static final int TsStreamIdVideoStream01 = 0xE1;
    public static final int TsStreamIdVideoStream02 = 0xE2;
    public static final int TsStreamIdVideoStream03 = 0xE3;
    public static final int TsStreamIdVideoStream04 = 0xE4;
    public static final int TsStreamIdVideoStream05 = 0xE5;
    public static final int TsStreamIdVideoStream06 = 0xE6;
    public static final int TsStreamIdVideoStream07 = 0xE7;
    public static final int TsStreamIdVideoStream08 = 0xE8;
    public static final int TsStreamIdVideoStream09 = 0xE9;
    public static final int TsStreamIdVideoStream10 = 0xEA;
    public static final int TsStreamIdVideoStream11 = 0xEB;
    public static final int TsStreamIdVideoStream12 = 0xEC;
    public static final int TsStreamIdVideoStream13 = 0xED;
    public static final int TsStreamIdVideoStream14 = 0xEE;
    public static final int TsStreamIdVideoStream15 = 0xEF;
    /**
     * 0xF0 to 0xFB run on consecutively with one name per value.
     */
    public static final int TsStreamIdEcmStream = 0xF0;
    public static final int TsStreamIdEmmStream = 0xF1;
    public static final int TsStreamIdDsmccStream = 0xF2;
    public static final int TsStreamIdMhegStream = 0xF3;
    public static final int TsStreamIdH222_1TypeA = 0xF4;
    public static final int TsStreamIdH222_1TypeB = 0xF5;
    public static final int TsStreamIdH222_1TypeC = 0xF6;
    public static final int TsStreamIdH222_1TypeD = 0xF7;
    public static final int TsStreamIdH222_1TypeE = 0xF8;
    public static final int TsStreamIdAncillaryStream = 0xF9;
    public static final int TsStreamIdMpeg4SlPacketizedStream = 0xFA;
    public static final int TsStreamIdMpeg4FlexMuxStream = 0xFB;
    /**
     * 0xFE is declared ahead of 0xFC, 0xFD and 0xFF; together they complete the 0xBC to 0xFF run
     * with no gaps.
     */
    public static final int TsStreamIdReservedDataStream = 0xFE;
	
    /**
     * 0x00 lies outside the 0xBC to 0xFF run, so it cannot collide with any other named id here.
     */
    public static final int TsStreamIdNone = 0x00;
    public static final int TsStreamIdMetadataStream = 0xFC;
    public static final int TsStreamIdExtendedStreamId = 0xFD;
	public static final int TsStreamIdProgramStreamDirectory = 0xFF;
}
