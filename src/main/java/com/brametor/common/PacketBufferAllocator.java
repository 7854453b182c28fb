/*
 * Pools fixed-size PacketBuffers, keeping free ones in a list and handed-out ones in a map keyed
 * by buffer id. LockBuffer takes the first free buffer, registers it and gives it one reference.
 * PacketBuffer.Release calls releaseBuffer when the count drops to zero, which cleans the buffer
 * and requeues it. When the free list runs out, the pool grows in steps of a tenth of its size
 * until it passes maxGrowth times the constructor's count. After construction, every method that
 * changes the pool locks on the allocator itself.
 */
package com.brametor.common;

import java.util.ArrayList;
import java.util.HashMap;

public class PacketBufferAllocator
{
	
    private int bufferSize = 0;
    private int bufferCount = 0;
    private int originalBufferCount = 0;
    private boolean allowGrowth = true;
    private float maxGrowth = 2.0f;
    private volatile boolean autoGrown = false;
    /**
     * Incremented by Reallocate; released buffers stamped with an older value are not taken back
     * into the free list.
     */
    private int generation = 0;
    private ArrayList<PacketBuffer> freeBuffers;
    private HashMap<Integer, PacketBuffer> lockedBuffers;
    /**
     * Volatile so that FreeBufferCount can read it without taking the lock.
     */
    private volatile int freeBufferCount = 0;
    
    private long accumulatedBufferUsage;
    private long accumulatedCount;
    private long lastStatReported;
    private int peakBufferUsage;
	
	public PacketBufferAllocator(int bufferSize, int bufferCount)
	{
        freeBuffers = new ArrayList<PacketBuffer>();
        lockedBuffers = new HashMap<Integer, PacketBuffer>();
        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        this.freeBufferCount = bufferCount;
        this.originalBufferCount = bufferCount;
        for (int i = 0; i < bufferCount; i++)
        {
            PacketBuffer buffer = new PacketBuffer(this, bufferSize);
            buffer.Generation(generation);
            freeBuffers.add(buffer);
        }
	}
	
    public int BufferSize()
    {
        return bufferSize;
    }
    
    public int BufferCount()
    {
        return bufferCount;
    }
    
    public int FreeBufferCount()
    {
        return freeBufferCount;
    }
	
    /**
     * Replaces the free list with bufferCount new buffers of the new size. Buffers still locked
     * stay in lockedBuffers, and when released they are removed but never reused because they
     * carry the old generation. originalBufferCount is left alone, so the growth cap still uses
     * the constructor's count.
     */
    public void Reallocate(int bufferSize, int bufferCount)
    {
        synchronized (this)
        {
            freeBuffers.clear();
            this.bufferSize = bufferSize;
            this.bufferCount = bufferCount;
            ++generation;
            for (int i = 0; i < bufferCount; i++)
            {
                PacketBuffer buffer = new PacketBuffer(this, bufferSize);
                buffer.Generation(generation);
                freeBuffers.add(buffer);
            }
            freeBufferCount = freeBuffers.size();
        }
    }
    
    public PacketBuffer LockBuffer()
    {
        PacketBuffer buffer = null;
        synchronized (this)
        {
            if (freeBuffers.size() == 0)
            {
                if (!allowGrowth)
                {
                    return null;
                }
                autoGrown = true;
                // Example: with 20 buffers at construction and maxGrowth 2, successive empty lists
                // take bufferCount through 22, 24, 26, 28, 30, 33, 36, 39 and 42, and after that
                // LockBuffer returns null. A pool under 10 buffers grows by 1 each time.
                int allocSize = bufferCount / 10;
                if (allocSize == 0) allocSize++;
                if (bufferCount >= (originalBufferCount * maxGrowth))
                {
                	FileLog.Log(4, "PacketBufferAllocator[%d/%d]::LockBuffer: no more empty buffers but auto-growth prevented: original %d buffers, current %d buffers", this.bufferSize, this.bufferCount, this.originalBufferCount, bufferCount);
                	return null;
                }
                FileLog.Log(4, "PacketBufferAllocator[%d/%d]::LockBuffer: no more empty buffers, allocate additional %d buffers", this.bufferSize, this.bufferCount, allocSize);
                for (int i = 0 ; i < allocSize; i++)
                {
                    PacketBuffer vb = new PacketBuffer(this, bufferSize);
                    vb.Generation(generation);
                    freeBuffers.add(vb);
                }
                bufferCount += allocSize;
                // The list was empty, so the newly added buffers are the only free ones.
                freeBufferCount = allocSize;
            }
            // The oldest free buffer is handed out first; released buffers join at the end.
            buffer = freeBuffers.get(0);
            freeBuffers.remove(0);
            freeBufferCount = freeBuffers.size();
            lockedBuffers.put(buffer.Id(), buffer);
            // A buffer that was released back to zero starts again with one reference, owned by
            // the caller.
            buffer.AddRef();
        }
        return buffer;
    }
    
    /**
     * Disables growth and empties both collections.
     */
    public void clear()
    {
        synchronized (this)
        {
            freeBuffers = new ArrayList<PacketBuffer>();
            lockedBuffers = new HashMap<Integer, PacketBuffer>();
            bufferSize = 0;
            bufferCount = 0;
            allowGrowth = false;
            freeBufferCount = 0;
        }
    }
    
    public void releaseBuffer(PacketBuffer buffer)
    {
        synchronized (this)
        {
            // Buffers with id -1, and buffers that were locked before a clear, are missing from
            // the map, so they are cleaned but not pooled.
            if (!lockedBuffers.containsKey(buffer.Id()))
            {
                // this buffer is not currently locked by this allocator
            	FileLog.Log(1, "PacketBufferAllocator[%d/%d]::ReleaseBuffer: PacketBuffer %d not found in m_LockedBuffers!", this.bufferSize, this.bufferCount, buffer.Id());
                buffer.CleanUp();
                return;
            }
            lockedBuffers.remove(buffer.Id());
            if (buffer.Generation() >= generation)
            {
                buffer.CleanUp();
                freeBuffers.add(buffer);
                freeBufferCount = freeBuffers.size();
            }
        }

    }
	
}
