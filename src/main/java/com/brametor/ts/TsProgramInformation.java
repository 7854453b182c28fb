/*
 * Holds per-program state shared by the program's streams; TsPesStream uses Index, LastTimestamp
 * and BaseTimestamp to rebase and unwrap each stream's timestamps.
 */
package com.brametor.ts;

import com.brametor.common.MediaTime;

import java.util.ArrayList;

public class TsProgramInformation {
    public int Index = 0;
    public int No = 0;
    public int PmtPid = -1;
    public int PcrPid = -1;
    public boolean Discard = false;
    public ArrayList<TsDescriptor> Descriptors;
    public ArrayList<TsStreamInformation> Streams;
    public boolean SupportedMediaType = true;
    public boolean CompleteMediaTypes = false;
    public boolean PcrInitialized = false;
    public long LastUpdated = 0;
    public boolean FirstBaseTimestamp = true;
    /**
     * Lowered by one wrap span each time a wrap is detected, and subtracted from every rebased PTS
     * and DTS.
     */
    public long BaseTimestamp = 0;
    /**
     * Last DTS from any PES stream of the program, taken before the base subtraction.
     */
    public long LastTimestamp = 0;
    public long ResynchTimestamp = -1;
    public boolean Synchronizing = true;
    public int ResynchErrors = 0;

    public TsProgramInformation() {
    	this.Descriptors = new ArrayList<TsDescriptor>();
    	this.Streams = new ArrayList<TsStreamInformation>();
        LastUpdated = MediaTime.Get();
    }


    /**
     * A new list replaces the old one, so any reference to the old list keeps its entries.
     */
    public void ClearDescriptors() {
        Descriptors = new ArrayList<TsDescriptor>();
    }
}
