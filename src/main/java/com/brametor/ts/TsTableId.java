/*
 * Names PSI table_id values as int constants: single ids plus the bounds of ranges.
 */
package com.brametor.ts;

// Table id values of PSI sections (ISO/IEC 13818-1)

public class TsTableId
{
    /**
     * Bounds are inclusive where used: TsPsiStream accepts a PMT-PID section with id 0x40 through
     * 0xFE; 0xFF is named as forbidden.
     */
    public static final int TsTableIdReservedStart = 0x08;
	public static final int TsTableIdReservedEnd = 0x3F;
	public static final int TsTableIdUserPrivateStart = 0x40;
	public static final int TsTableIdUserPrivateEnd = 0xFE;
	public static final int TsTableIdForbidden = 0xFF;
 
    public static final int TsTableIdProgramAssociationTable = 0x00;
    public static final int TsTableIdConditionalAccessTable = 0x01;
    public static final int TsTableIdProgramMapTable = 0x02;
    public static final int TsTableIdMpeg4SceneDescriptionTable = 0x04;
    public static final int TsTableIdMpeg4ObjectDescriptorTable = 0x05;
    public static final int TsTableIdMetadataTable = 0x06;
    public static final int TsTableIdIpmpControlInformationTable = 0x07;    
    /**
     * 0x03 is declared last, after 0x07; it is the id TsPsiStream expects on a TSDT PID.
     */
    public static final int TsTableIdTransportStreamDescriptionTable = 0x03;
}
