/*
 * Per-stream record with public fields and no behavior beyond defaults; the constructor starts
 * with an empty descriptor list and a fresh MediaType, and sets Pid and both timestamps to -1.
 */
package com.brametor.ts;

import com.brametor.common.MediaType;

import java.util.ArrayList;

public class TsStreamInformation
{
    public int Index;
    public int streamType;
    public int StreamId;
    public int Pid;
    public boolean Discard;
    public ArrayList<TsDescriptor> Descriptors;
    public boolean SupportedMediaType;
    public boolean CompleteMediaType;
    public MediaType StreamMediaType;
    public boolean Initialized;
    public long LastTimestamp;
    public long ResynchTimestamp;    
    
    public TsStreamInformation(int index) {
    	this.Descriptors         = new ArrayList<TsDescriptor>();
    	this.LastTimestamp       = -1;
    	this.ResynchTimestamp    = -1;
    	this.Discard             = false;
    	this.Initialized         = false;
    	this.Pid                 = -1;
    	this.streamType          = 0;
    	this.StreamId            = 0;
    	this.StreamMediaType     = new MediaType();
    	this.SupportedMediaType  = false;
    	this.CompleteMediaType   = false;
    	// Index is first zeroed, then overwritten, so the argument wins.
    	this.Index               = 0;
    	
    	this.Index               = index;
    }
    
    /**
     * Replaces the list instead of clearing it, so a reference to the old list keeps its old
     * entries.
     */
    public void ClearDescriptors() {
    	Descriptors = new ArrayList<TsDescriptor>();
    }
}
