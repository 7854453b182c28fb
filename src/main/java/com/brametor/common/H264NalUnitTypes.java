/*
 * Names the 32 values of the five-bit type field in an H.264 NAL unit header as int constants, so
 * parsing code can compare or switch on them directly.
 */
package com.brametor.common;

public class H264NalUnitTypes {
	final static public int Unspecified = 0;
	final static public int SliceNonIdr = 1;
	final static public int SliceDataPartA = 2;
	final static public int SliceDataPartB = 3;
	final static public int SliceDataPartC = 4;
	final static public int SliceIdr = 5;
	final static public int Sei = 6;
	final static public int Sps = 7;
	final static public int Pps = 8;
	final static public int AccessUnitDelimiter = 9;
	final static public int EndOfSequence = 10;
	final static public int EndOfStream = 11;
	final static public int FillerData = 12;
	final static public int SpsExtension = 13;
	final static public int Prefix = 14;
	final static public int SubsetSps = 15;
	/**
	 * Values 16 to 18, 22, 23, 30 and 31 have no assigned meaning and are kept only so every value
	 * has a name.
	 */
	final static public int Reserved1 = 16;
	final static public int Reserved2 = 17;
	final static public int Reserved3 = 18;
	final static public int SliceAuxPicture = 19;
	final static public int SliceExtension = 20;
	final static public int SliceExtensionForDepthView = 21;
	final static public int Reserved4 = 22;
	final static public int Reserved5 = 23;
	/**
	 * Values 24 to 29 are not coded video types but RTP payload packet types, which either
	 * aggregate several NAL units into one packet (STAP, MTAP) or fragment one unit across packets
	 * (FU).
	 */
	final static public int StapA = 24;
	final static public int StapB = 25;
	final static public int Mtap16 = 26;
	final static public int Mtap24 = 27;
	final static public int FuA = 28;
	final static public int FuB = 29;
	final static public int Reserved6 = 30;
	final static public int Reserved7 = 31;
}
