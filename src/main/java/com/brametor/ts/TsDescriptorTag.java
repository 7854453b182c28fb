/*
 * Defines the one-byte descriptor tag values used by the transport-stream code as named int
 * constants. The block comments group them into generic tags from 0x00 to 0x3F, user private tags
 * from 0x40 to 0x7F, an ATSC group, an SCTE group, and hex-named placeholders up to 0xFF. A
 * descriptor is written as this tag byte, then a length byte, then its payload, as
 * TsDvbAacAudioDescriptor.encode shows. Descriptor classes such as TsDvbAc3AudioDescriptor pass
 * their own constant to the TsDescriptor constructor. No two constants share a value, so all of
 * them can serve as labels in one switch.
 */
package com.brametor.ts;

/**
 * The class holds only static constants, with no state or methods, so callers use the values
 * directly as TsDescriptorTag.Name. Each field is a public static final int set from a literal,
 * which makes it a compile-time constant. The compiler copies the value into every class that uses
 * it, so changing a value here means recompiling those classes. It also means the fields are valid
 * case labels.
 */
public class TsDescriptorTag 
{
	// Generic tags for Items on 0x00 to 0x3F
	public static final int TsDescriptorReserved00 = 0x00;
	/**
	 * Reserved tags get constants just like assigned ones, and only the name tells them apart. Any
	 * check for reserved values must therefore list those constants explicitly.
	 */
	public static final int TsDescriptorReserved01 = 0x01;
	/**
	 * Tags 0x02 to 0x34 follow in ascending order, one constant per value. The name is the only
	 * link between a value and the descriptor it selects, so renaming a constant changes no
	 * behaviour, while changing a value changes which descriptor a tag maps to.
	 */
	public static final int TsDescriptorVideoStream = 0x02;
	public static final int TsDescriptorAudioStream = 0x03;
	public static final int TsDescriptorHierarchy = 0x04;
	public static final int TsDescriptorRegistration = 0x05;
	public static final int TsDescriptorDataStreamAlignment = 0x06;
	public static final int TsDescriptorTargetBackgroundGrid = 0x07;
	public static final int TsDescriptorVideoWindow = 0x08;
	public static final int TsDescriptorConditionalAccess = 0x09;
	public static final int TsDescriptorLanguage = 0x0A;
	public static final int TsDescriptorSystemClock = 0x0B;
	public static final int TsDescriptorMultiplexBufferUtilization = 0x0C;
	public static final int TsDescriptorCopyright = 0x0D;
	public static final int TsDescriptorMaximumBitrate = 0x0E;
	public static final int TsDescriptorPrivateDataIndicator = 0x0F;
	public static final int TsDescriptorSmoothingBuffer = 0x10;
	public static final int TsDescriptorStd = 0x11;
	public static final int TsDescriptorIbp = 0x12;
	/**
	 * The eight Dsmcc constants take the consecutive values 0x13 to 0x1A, so the name suffix plus
	 * 0x13 gives the tag: Dsmcc4 is 0x13 + 4 = 0x17.
	 */
	public static final int TsDescriptorDsmcc0 = 0x13; 
	public static final int TsDescriptorDsmcc1 = 0x14; 
	public static final int TsDescriptorDsmcc2 = 0x15; 
	public static final int TsDescriptorDsmcc3 = 0x16; 
	public static final int TsDescriptorDsmcc4 = 0x17; 
	public static final int TsDescriptorDsmcc5 = 0x18; 
	public static final int TsDescriptorDsmcc6 = 0x19; 
	public static final int TsDescriptorDsmcc7 = 0x1A;
	public static final int TsDescriptorMpeg4Video = 0x1B;
	public static final int TsDescriptorMpeg4Audio = 0x1C;
	public static final int TsDescriptorIod = 0x1D;
	public static final int TsDescriptorSl = 0x1E;
	public static final int TsDescriptorFmc = 0x1F;
	public static final int TsDescriptorExternalEsId = 0x20;
	public static final int TsDescriptorMuxCode = 0x21;
	public static final int TsDescriptorFmxBufferSize = 0x22;
	public static final int TsDescriptorMultiplexBuffer = 0x23;
	public static final int TsDescriptorContentLabeling = 0x24;
	public static final int TsDescriptorMetadataPointer = 0x25;
	public static final int TsDescriptorMetadata = 0x26;
	public static final int TsDescriptorMetadataStd = 0x27;
	public static final int TsDescriptorAvcVideo = 0x28;
	public static final int TsDescriptorIpmp = 0x29;
	public static final int TsDescriptorAvcTimingAndHrd = 0x2A;
	public static final int TsDescriptorMpeg2Aac = 0x2B;
	public static final int TsDescriptorFlexMuxTiming = 0x2C;
	public static final int TsDescriptorTextStreamHeader = 0x2D;
	public static final int TsDescriptorMpeg4Loas = 0x2E;
	public static final int TsDescriptorVideoAuxiliaryStream = 0x2F;
	public static final int TsDescriptorVideoScalableStream = 0x30;
	public static final int TsDescriptorVideoMultiStream = 0x31;
	public static final int TsDescriptorMjpeg2000Video = 0x32;
	public static final int TsDescriptorVideoMultiOperationPointStream = 0x33;
	public static final int TsDescriptorVideoStereoscopicStream = 0x34;
	/**
	 * VideoStereoscopic (0x36) is declared ahead of ProgramStereoscopic (0x35). Declaration order
	 * has no effect on the values, so code must go by the value, not by position in this listing.
	 */
	public static final int TsDescriptorVideoStereoscopic = 0x36;
	
	public static final int TsDescriptorProgramStereoscopic = 0x35;
	
	/**
	 * Reserved names continue up to 0x3F, the top of the generic range named in the comment that
	 * opens this group.
	 */
	public static final int TsDescriptorReserved37 = 0x37;
	public static final int TsDescriptorReserved38 = 0x38;
	public static final int TsDescriptorReserved3A = 0x3A;
	public static final int TsDescriptorReserved3B = 0x3B;
	public static final int TsDescriptorReserved3C = 0x3C;
	public static final int TsDescriptorReserved3D = 0x3D;
	public static final int TsDescriptorReserved3E = 0x3E;
	public static final int TsDescriptorReserved3F = 0x3F;

	//	 User Private Tags
	public static final int TsDescriptorUserPrivateCellList = 0x6C;
	/**
	 * This group names every value from 0x40 to 0x7F exactly once, but the listing does not start
	 * at 0x40. The 20 values from 0x6C to 0x7F come first, followed by the 44 values from 0x40 to
	 * 0x6B, making 64 in all.
	 */
	public static final int TsDescriptorUserPrivateCellFrequencyLink = 0x6D;
	public static final int TsDescriptorUserPrivateAnnouncementSupport = 0x6E;
	public static final int TsDescriptorUserPrivateApplicationSignalling = 0x6F;
	public static final int TsDescriptorUserPrivateAdaptationFieldData = 0x70;
	public static final int TsDescriptorUserPrivateServiceIdentifier = 0x71;
	public static final int TsDescriptorUserPrivateServiceAvailability = 0x72;
	public static final int TsDescriptorUserPrivateDefaultAuthority = 0x73;
	public static final int TsDescriptorUserPrivateRelatedContent = 0x74;
	public static final int TsDescriptorUserPrivateTvaId = 0x75;
	public static final int TsDescriptorUserPrivateDvbContentIdentifier = 0x76;
	public static final int TsDescriptorUserPrivateTimeSliceFecIdentifier = 0x77;
	public static final int TsDescriptorUserPrivateEcmRepetitionRate = 0x78;
	public static final int TsDescriptorUserPrivateDvbS2DeliveryIdentifier = 0x79;
	public static final int TsDescriptorUserPrivateDvbEac3 = 0x7A;
	public static final int TsDescriptorUserPrivateDvbDts = 0x7B;
	public static final int TsDescriptorUserPrivateDvbAac = 0x7C;
	/**
	 * 0x7D to 0x7F have no descriptor name and are named by their own hex value. The same pattern
	 * fills the unnamed values in the 0x80 to 0xFE range.
	 */
	public static final int TsDescriptorUserPrivate0x7D = 0x7D;
	public static final int TsDescriptorUserPrivate0x7E = 0x7E;
	public static final int TsDescriptorUserPrivate0x7F = 0x7F;
	/**
	 * The listing wraps back here to 0x40 and then climbs without gaps to 0x6B, meeting the 0x6C
	 * at the top of the group.
	 */
	public static final int TsDescriptorUserPrivateNetworkName = 0x40;
	public static final int TsDescriptorUserPrivateServiceList = 0x41;
	public static final int TsDescriptorUserPrivateDvbStuffing = 0x42;
	public static final int TsDescriptorUserPrivateSatelliteDeliverySystem = 0x43;
	public static final int TsDescriptorUserPrivateCableDeliverySystem = 0x44;
	public static final int TsDescriptorUserPrivateVbiData = 0x45;
	public static final int TsDescriptorUserPrivateVbiTeletext = 0x46;
	public static final int TsDescriptorUserPrivateBouquetName = 0x47;
	public static final int TsDescriptorUserPrivateService = 0x48;
	public static final int TsDescriptorUserPrivateCountryAvailability = 0x49;
	public static final int TsDescriptorUserPrivateLinkage = 0x4A;
	public static final int TsDescriptorUserPrivateNvodReference = 0x4B;
	public static final int TsDescriptorUserPrivateDvbTimeShiftedService = 0x4C;
	public static final int TsDescriptorUserPrivateShortEvent = 0x4D;
	public static final int TsDescriptorUserPrivateExtendedEvent = 0x4E;
	public static final int TsDescriptorUserPrivateTimeShiftedEvent = 0x4F;
	public static final int TsDescriptorUserPrivateComponent = 0x50;
	public static final int TsDescriptorUserPrivateMosaic = 0x51;
	public static final int TsDescriptorUserPrivateStreamIdentifier = 0x52;
	public static final int TsDescriptorUserPrivateConditionalAccessIdentifier = 0x53;
	public static final int TsDescriptorUserPrivateContent = 0x54;
	public static final int TsDescriptorUserPrivateParentalRating = 0x55;
	public static final int TsDescriptorUserPrivateDvbTeletext = 0x56;
	public static final int TsDescriptorUserPrivateTelephone = 0x57;
	public static final int TsDescriptorUserPrivateLocalTimeOffset = 0x58;
	public static final int TsDescriptorUserPrivateSubtitling = 0x59;
	public static final int TsDescriptorUserPrivateTerrestrialDeliverySystem = 0x5A;
	public static final int TsDescriptorUserPrivateMultilingualNetworkName = 0x5B;
	public static final int TsDescriptorUserPrivateMultilingualBouquetName = 0x5C;
	public static final int TsDescriptorUserPrivateMultilingualServiceName = 0x5D;
	public static final int TsDescriptorUserPrivateMultilingualComponent = 0x5E;
	public static final int TsDescriptorUserPrivatePrivateDataSpecifier = 0x5F;
	public static final int TsDescriptorUserPrivateServiceMove = 0x60;
	public static final int TsDescriptorUserPrivateShortSmoothingBuffer = 0x61;
	public static final int TsDescriptorUserPrivateFrequencyList = 0x62;
	public static final int TsDescriptorUserPrivatePartialTransportStream = 0x63;
	public static final int TsDescriptorUserPrivateDataBroadcast = 0x64;
	public static final int TsDescriptorUserPrivateScrambling = 0x65;
	public static final int TsDescriptorUserPrivateDataBroadcastId = 0x66;
	public static final int TsDescriptorUserPrivateTransportStream = 0x67;
	public static final int TsDescriptorUserPrivateDsng = 0x68;
	public static final int TsDescriptorUserPrivatePdc = 0x69;
	public static final int TsDescriptorUserPrivateDvbAc3 = 0x6A;
	public static final int TsDescriptorUserPrivateAncillaryData = 0x6B;

	// ATSC Private Tags
	public static final int TsDescriptorUserPrivateAtscStuffing = 0x80;
	/**
	 * The values are typed int rather than byte because Java's byte is signed. For example, 0xAB
	 * stored in a byte reads back as -85, so a tag byte taken from a buffer must be widened with &
	 * 0xFF (giving 171, which is 0xAB) before it equals any constant at 0x80 or above. Tags below
	 * 0x80 compare the same either way.
	 */
	public static final int TsDescriptorUserPrivateAtscAc3 = 0x81;
	public static final int TsDescriptorUserPrivateScteFramerate = 0x82;
	public static final int TsDescriptorUserPrivateScteExtendedVideo = 0x83;
	/**
	 * ATSC values are not in ascending order: 0x86 to 0x89 come before 0x85, and the 0xA0 to 0xAF
	 * values are spread across this run and the next.
	 */
	public static final int TsDescriptorUserPrivateCaptionService = 0x86;
	public static final int TsDescriptorUserPrivateContentAdvisory = 0x87;
	public static final int TsDescriptorUserPrivateAtscCaDescriptor = 0x88;
	public static final int TsDescriptorUserPrivateAtscDescriptorTag = 0x89;
	public static final int TsDescriptorUserPrivateAtscProgramIdentifier = 0x85;
	public static final int TsDescriptorUserPrivateAtscGenre = 0xAB;
	public static final int TsDescriptorUserPrivateAtscCompatibilityWrap = 0xAE;
	public static final int TsDescriptorUserPrivateAtscPrivateInformation = 0xAD;
	public static final int TsDescriptorUserPrivateAtscTimeShiftedService = 0xA2;
	public static final int TsDescriptorUserPrivateAtscContentId = 0xB6;
	public static final int TsDescriptorUserPrivateExtendedChannelName = 0xA0;
	public static final int TsDescriptorUserPrivateServiceLocation = 0xA1;
	public static final int TsDescriptorUserPrivateComponentName = 0xA3;

	/**
	 * Together with the constants above, the ATSC group names each value from 0xA0 to 0xAF once.
	 */
	public static final int TsDescriptorUserPrivateAtscDataService = 0xA4;
	public static final int TsDescriptorUserPrivateAtscPidCount = 0xA5;
	public static final int TsDescriptorUserPrivateAtscDownload = 0xA6;
	public static final int TsDescriptorUserPrivateAtscMultiprotocolEncapsulation = 0xA7;
	public static final int TsDescriptorUserPrivateDccDepartingRequest = 0xA8;
	public static final int TsDescriptorUserPrivateDccArrivingRequest = 0xA9;
	public static final int TsDescriptorUserPrivateAtscRestrictionsControl = 0xAA;
	/**
	 * Group membership follows the block comments, not the name prefix. ScteMacAddressList (0xAC)
	 * sits in the ATSC group, as do ScteFramerate and ScteExtendedVideo above.
	 */
	public static final int TsDescriptorUserPrivateScteMacAddressList = 0xAC;
	public static final int TsDescriptorUserPrivateAtscBroadcasterPolicy = 0xAF;

	// SCTE Private Tags
	public static final int TsDescriptorUserPrivateScteFrequencySpec = 0x90;
	/**
	 * The SCTE group covers 0x90 to 0x97 in order and adds 0x84 and 0x8A, which fall between ATSC
	 * values in the 0x80 range.
	 */
	public static final int TsDescriptorUserPrivateScteModularParams = 0x91;
	public static final int TsDescriptorUserPrivateScteTsid = 0x92;
	public static final int TsDescriptorUserPrivateScteRevisionDetection = 0x93;
	public static final int TsDescriptorUserPrivateScteTwoPartChannel = 0x94;
	public static final int TsDescriptorUserPrivateScteChannelProperties = 0x95;
	public static final int TsDescriptorUserPrivateScteDaylightSaving = 0x96;
	public static final int TsDescriptorUserPrivateScteAfd = 0x97;
	public static final int TsDescriptorUserPrivateScteComponentName = 0x84;
	public static final int TsDescriptorUserPrivateScteCueIdentifier = 0x8A;

	/**
	 * Timestamp (0x8C) is the only descriptor name in this run. The other values from 0x8B to 0x9F
	 * that no other constant names get hex-named placeholders.
	 */
	public static final int TsDescriptorUserPrivateTimestamp = 0x8C;
	public static final int TsDescriptorUserPrivate0x8B = 0x8B;
	public static final int TsDescriptorUserPrivate0x8D = 0x8D;
	public static final int TsDescriptorUserPrivate0x8E = 0x8E;
	public static final int TsDescriptorUserPrivate0x8F = 0x8F;
	public static final int TsDescriptorUserPrivate0x98 = 0x98;
	public static final int TsDescriptorUserPrivate0x99 = 0x99;
	public static final int TsDescriptorUserPrivate0x9A = 0x9A;
	public static final int TsDescriptorUserPrivate0x9B = 0x9B;
	public static final int TsDescriptorUserPrivate0x9C = 0x9C;
	public static final int TsDescriptorUserPrivate0x9D = 0x9D;
	public static final int TsDescriptorUserPrivate0x9E = 0x9E;
	public static final int TsDescriptorUserPrivate0x9F = 0x9F;

	/**
	 * Placeholders run from 0xB0 to 0xFE. With Forbidden at 0xFF and AtscContentId at 0xB6, every
	 * value from 0xB0 to 0xFF has exactly one constant.
	 */
	public static final int TsDescriptorUserPrivate0xB0 = 0xB0;
	public static final int TsDescriptorUserPrivate0xB1 = 0xB1;
	public static final int TsDescriptorUserPrivate0xB2 = 0xB2;
	public static final int TsDescriptorUserPrivate0xB3 = 0xB3;
	public static final int TsDescriptorUserPrivate0xB4 = 0xB4;
	public static final int TsDescriptorUserPrivate0xB5 = 0xB5;
	/**
	 * The jump from 0xB5 to 0xB7 leaves 0xB6 to AtscContentId in the ATSC group, which keeps every
	 * value unique.
	 */
	public static final int TsDescriptorUserPrivate0xB7 = 0xB7;
	public static final int TsDescriptorUserPrivate0xB8 = 0xB8;
	public static final int TsDescriptorUserPrivate0xB9 = 0xB9;
	public static final int TsDescriptorUserPrivate0xBA = 0xBA;
	public static final int TsDescriptorUserPrivate0xBB = 0xBB;
	public static final int TsDescriptorUserPrivate0xBC = 0xBC;
	public static final int TsDescriptorUserPrivate0xBD = 0xBD;
	public static final int TsDescriptorUserPrivate0xBE = 0xBE;
	public static final int TsDescriptorUserPrivate0xBF = 0xBF;
	public static final int TsDescriptorUserPrivate0xC0 = 0xC0;
	public static final int TsDescriptorUserPrivate0xC1 = 0xC1;
	public static final int TsDescriptorUserPrivate0xC2 = 0xC2;
	public static final int TsDescriptorUserPrivate0xC3 = 0xC3;
	public static final int TsDescriptorUserPrivate0xC4 = 0xC4;
	public static final int TsDescriptorUserPrivate0xC5 = 0xC5;
	public static final int TsDescriptorUserPrivate0xC6 = 0xC6;
	public static final int TsDescriptorUserPrivate0xC7 = 0xC7;
	public static final int TsDescriptorUserPrivate0xC8 = 0xC8;
	public static final int TsDescriptorUserPrivate0xC9 = 0xC9;
	public static final int TsDescriptorUserPrivate0xCA = 0xCA;
	public static final int TsDescriptorUserPrivate0xCB = 0xCB;
	public static final int TsDescriptorUserPrivate0xCC = 0xCC;
	public static final int TsDescriptorUserPrivate0xCD = 0xCD;
	public static final int TsDescriptorUserPrivate0xCE = 0xCE;
	public static final int TsDescriptorUserPrivate0xCF = 0xCF;
	public static final int TsDescriptorUserPrivate0xD0 = 0xD0;
	public static final int TsDescriptorUserPrivate0xD1 = 0xD1;
	public static final int TsDescriptorUserPrivate0xD2 = 0xD2;
	public static final int TsDescriptorUserPrivate0xD3 = 0xD3;
	public static final int TsDescriptorUserPrivate0xD4 = 0xD4;
	public static final int TsDescriptorUserPrivate0xD5 = 0xD5;
	public static final int TsDescriptorUserPrivate0xD6 = 0xD6;
	public static final int TsDescriptorUserPrivate0xD7 = 0xD7;
	public static final int TsDescriptorUserPrivate0xD8 = 0xD8;
	public static final int TsDescriptorUserPrivate0xD9 = 0xD9;
	public static final int TsDescriptorUserPrivate0xDA = 0xDA;
	public static final int TsDescriptorUserPrivate0xDB = 0xDB;
	public static final int TsDescriptorUserPrivate0xDC = 0xDC;
	public static final int TsDescriptorUserPrivate0xDD = 0xDD;
	public static final int TsDescriptorUserPrivate0xDE = 0xDE;
	public static final int TsDescriptorUserPrivate0xDF = 0xDF;
	public static final int TsDescriptorUserPrivate0xE0 = 0xE0;
	public static final int TsDescriptorUserPrivate0xE1 = 0xE1;
	public static final int TsDescriptorUserPrivate0xE2 = 0xE2;
	public static final int TsDescriptorUserPrivate0xE3 = 0xE3;
	public static final int TsDescriptorUserPrivate0xE4 = 0xE4;
	public static final int TsDescriptorUserPrivate0xE5 = 0xE5;
	public static final int TsDescriptorUserPrivate0xE6 = 0xE6;
	public static final int TsDescriptorUserPrivate0xE7 = 0xE7;
	public static final int TsDescriptorUserPrivate0xE8 = 0xE8;
	public static final int TsDescriptorUserPrivate0xE9 = 0xE9;
	public static final int TsDescriptorUserPrivate0xEA = 0xEA;
	public static final int TsDescriptorUserPrivate0xEB = 0xEB;
	public static final int TsDescriptorUserPrivate0xEC = 0xEC;
	public static final int TsDescriptorUserPrivate0xED = 0xED;
	public static final int TsDescriptorUserPrivate0xEE = 0xEE;
	public static final int TsDescriptorUserPrivate0xEF = 0xEF;
	public static final int TsDescriptorUserPrivate0xF0 = 0xF0;
	public static final int TsDescriptorUserPrivate0xF1 = 0xF1;
	public static final int TsDescriptorUserPrivate0xF2 = 0xF2;
	public static final int TsDescriptorUserPrivate0xF3 = 0xF3;
	public static final int TsDescriptorUserPrivate0xF4 = 0xF4;
	public static final int TsDescriptorUserPrivate0xF5 = 0xF5;
	public static final int TsDescriptorUserPrivate0xF6 = 0xF6;
	public static final int TsDescriptorUserPrivate0xF7 = 0xF7;
	public static final int TsDescriptorUserPrivate0xF8 = 0xF8;
	public static final int TsDescriptorUserPrivate0xF9 = 0xF9;
	public static final int TsDescriptorUserPrivate0xFA = 0xFA;
	public static final int TsDescriptorUserPrivate0xFB = 0xFB;
	public static final int TsDescriptorUserPrivate0xFC = 0xFC;
	public static final int TsDescriptorUserPrivate0xFD = 0xFD;
	public static final int TsDescriptorUserPrivate0xFE = 0xFE;

	/**
	 * 0xFF is the top one-byte value and is named Forbidden rather than given a placeholder.
	 * Written through a (byte) cast, as TsDvbAacAudioDescriptor.encode does with the tag, it
	 * becomes -1 in Java, so a reader must mask with 0xFF to match this constant.
	 */
	public static final int TsDescriptorForbidden = 0xFF;
}
