/*
 * Names stream_type values as int constants in one flat class with no lookup; values from 0x80 up
 * are named as user private. The same numbers appear in TsStreamId with other meanings, e.g. 0xC0
 * is TsStreamIdAudioStream00 there and UserPrivateDigicipherText here, so values from the two
 * classes must not be mixed.
 */
package com.brametor.ts;

public class TsStreamType
{
    // ISO/IEC reserved
    public static final int TsStreamTypeReserved00 = 0x00;
    public static final int TsStreamTypeMpeg1Video = 0x01;
    public static final int TsStreamTypeMpeg2Video = 0x02;
    public static final int TsStreamTypeMpeg1Audio = 0x03;
    public static final int TsStreamTypeMpeg2Audio = 0x04;
    public static final int TsStreamTypePrivateSections = 0x05;
    public static final int TsStreamTypePrivatePes = 0x06;
    public static final int TsStreamTypeMheg = 0x07;

    /**
     * 0x0B is declared before 0x0A; the values 0x01 to 0x0F stay distinct and consecutive.
     */
    public static final int TsStreamTypeDsmcc = 0x08;
    public static final int TsStreamTypeH222_1 = 0x09;
    public static final int TsStreamTypeDsmccUNMessages = 0x0B;
    public static final int TsStreamTypeDsmccMultiprotocolEncapsulation = 0x0A;
    public static final int TsStreamTypeDsmccStreamDescriptors = 0x0C;
    public static final int TsStreamTypeDsmccTabledData = 0x0D;
    public static final int TsStreamTypeAuxiliary = 0x0E;
    public static final int TsStreamTypeMpeg2AacAudio = 0x0F;

    /**
     * 0x10 to 0x1B continue without gaps.
     */
    public static final int TsStreamTypeMpeg4Video = 0x10;
    public static final int TsStreamTypeMpeg4Audio = 0x11; 
    public static final int TsStreamTypeMpeg4FlexMuxPes = 0x12; 
    public static final int TsStreamTypeMpeg4FlexMuxSections = 0x13;

    public static final int TsStreamTypeDsmccSynchronizedDownloadProtocol = 0x14;
    public static final int TsStreamTypeMetadataPes = 0x15;
    public static final int TsStreamTypeMetadataSections = 0x16;
    public static final int TsStreamTypeMetadataDsmccDataCarousel = 0x17;
    public static final int TsStreamTypeMetadataDsmccObjectCarousel = 0x18;
    public static final int TsStreamTypeMetadataDsmccSynchronizedDownloadProtocol = 0x19;
    
    public static final int TsStreamTypeIpmp = 0x1A;
    
    // AVC
    public static final int TsStreamTypeAvcVideo = 0x1B;
    
    /**
     * 0x1C to 0x23 have reserved names only.
     */
    public static final int TsStreamTypeReserved1C = 0x1C;
    public static final int TsStreamTypeReserved1D = 0x1D;
    public static final int TsStreamTypeReserved1E = 0x1E;
    public static final int TsStreamTypeReserved1F = 0x1F;
    public static final int TsStreamTypeReserved20 = 0x20;
    public static final int TsStreamTypeReserved21 = 0x21;
    public static final int TsStreamTypeReserved22 = 0x22;
    public static final int TsStreamTypeReserved23 = 0x23;
    
    // HEVC
    public static final int TsStreamTypeHevcVideo = 0x24;
    
    /**
     * Of 0x25 to 0x7E only the two ends are named, so no constant here matches any value between
     * them.
     */
    public static final int TsStreamTypeReserved25 = 0x25;                                        
    public static final int TsStreamTypeReserved7E = 0x7E;                         
    
    /**
     * User private values are declared out of numeric order and leave gaps, with no constant for
     * 0x88 to 0x8F or 0x91 to 0x94.
     */
    public static final int TsStreamTypeUserPrivateDigicipherMpeg2Video = 0x80;                 
    public static final int TsStreamTypeUserPrivateAc3Audio = 0x81;
    public static final int TsStreamTypeUserPrivateDtsAudio = 0x82;   
    public static final int TsStreamTypeUserPrivateBdTrueHdAudio = 0x83;
    public static final int TsStreamTypeUserPrivateBdEac3Audio = 0x84;
    /**
     * 0x87 is declared before 0x85 and 0x86.
     */
    public static final int TsStreamTypeUserPrivateAtscEac3Audio = 0x87;                                               
    public static final int TsStreamTypeUserPrivateBdDtsHdHrAudio = 0x85;
    public static final int TsStreamTypeUserPrivateBdDtsHdMaAudio = 0x86;
    public static final int TsStreamTypeUserPrivateBdPgs = 0x90;                                                                                         
    public static final int TsStreamTypeUserPrivateDsmccNetworkResourceTable = 0x95;                                  
    /**
     * 0xEA is declared between 0x95 and 0xA1.
     */
    public static final int TsStreamTypeUserPrivateMicrosoftWmv9Video = 0xEA;                   
    public static final int TsStreamTypeUserPrivateEac3SecondaryAudio = 0xA1;
    public static final int TsStreamTypeUserPrivateDtsSecondaryAudio = 0xA2;
    public static final int TsStreamTypeUserPrivateDigicipherText = 0xC0;                                                                   
    public static final int TsStreamTypeUserPrivateDsmccSynchronousData = 0xC2;                                                                                                                                                                                                                                                         
    public static final int TsStreamTypeUserPrivateBbcDiracVideo = 0xD1;
}
