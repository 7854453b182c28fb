/*
 * Wraps a ByteBuffer as a media packet that carries timing and stream metadata, a read position, a
 * bit offset and a reference count. The limit marks how many bytes are valid: Append grows the
 * content past it, reads advance the position, and Flush drops the consumed prefix by moving the
 * unread tail into a freshly locked buffer. Pooled buffers come from a PacketBufferAllocator
 * holding one reference, and Release hands them back to it once the count reaches zero. Buffers
 * built around a caller's ByteBuffer or array get id -1 and have no allocator.
 */
package com.brametor.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketBuffer
{
    
    /**
     * Guards idCounter, which every pooled constructor on any thread shares; ids start at 1, which
     * keeps them apart from the -1 of unpooled buffers.
     */
    private static final Object idSync = new Object();
    private static int idCounter = 0;
    
    public interface OnNativeReleaseListener
    {
        public void onRelease(long ref);
    };
    
    private PacketBufferAllocator allocator;
    private int id;
    private int refCount;
    private ByteBuffer buffer;
    private int bitPosition;
    /**
     * Allocator generation stamped at creation; the allocator stops recycling a buffer whose
     * generation is older than its own.
     */
    private int generation;
    
    /**
     * Handle passed once to onNativeReleaseListener from Release and then reset to 0, so it is not
     * reported again; 0 or less means there is none.
     */
    private long nativeObjectReference = 0;
    private OnNativeReleaseListener onNativeReleaseListener = null;
    
    // Extra members
    public long Pts;
    public long Dts;
    public long Duration;
    public int ProgramIndex;
    public int StreamIndex;
    public boolean KeyFrame;
    public boolean CleanPoint;
    public MediaType NewMediaType;
    
    public PacketBuffer(PacketBufferAllocator allocator, int bufferSize)
    {
    	synchronized (idSync)
    	{
    		id = ++idCounter;
    	}
    	this.allocator = allocator;
    	// The limit is set to 0 right after allocation so a fresh buffer holds no valid bytes;
    	// ActualSize reads the limit, Size reads the capacity.
    	buffer = ByteBuffer.allocate(bufferSize);
        ((Buffer) buffer).limit(0);
    }
    
    public PacketBuffer(ByteBuffer buffer, OnNativeReleaseListener onNativeReleaseListener)
    {
    	id = -1;
    	this.buffer = buffer;
    	this.onNativeReleaseListener = onNativeReleaseListener;
    }
    
    public PacketBuffer(byte[] byteArray)
    {
    	id = -1;
    	buffer = ByteBuffer.wrap(byteArray);
    }
    
    public PacketBufferAllocator Allocator()
    {
        return allocator;
    }
    
    public int Id()
    {
        return id;
    }
    
    public ByteBuffer Buffer()
    {
        return buffer;
    }
    
    public int Size()
    {
        return buffer.capacity();
    }
    
    public int Generation()
    {
        return generation;
    }
    
    public void Generation(int generation)
    {
    	this.generation = generation;
    }
    
    public int ActualSize()
    {
        return buffer.limit();
    }
    
    public void ActualSize(int actualSize)
    {
        ((Buffer) buffer).limit(actualSize);
    }
    
    public int Position()
    {
        return buffer.position();
    }
    
    public void Position(int pos)
    {
        ((Buffer) buffer).position(pos);
    }
    
    public int BitPosition()
    {
        return bitPosition;
    }
    
    /**
     * Kept apart from the byte position: no byte method moves it, and only CleanUp and Flush reset
     * it.
     */
    public void BitPosition(int bitPosition)
    {
        this.bitPosition = bitPosition;
    }
    
    public ByteOrder Endianness()
    {
        return buffer.order();
    }
    
    public void Endianness(ByteOrder byteOrder)
    {
        buffer.order(byteOrder);
    }
    
    public int getRefCount()
    {
    	return this.refCount;
    }
    
    public int AddRef()
    {
        synchronized (this)
        {
            return ++refCount;
        }
    }
    
    /**
     * Returns the new count. With an allocator, reaching zero hands the buffer back through
     * releaseBuffer, and a count below zero is logged and clamped to 0. In every other case,
     * meaning no allocator or a count still above zero, a pending native handle goes to the
     * listener and is cleared, so an unpooled buffer reports it on its first Release.
     */
    public int Release()
    {
        synchronized (this)
        {
            int count = --refCount;
            if (count <= 0 && allocator != null)
            {
                if (count < 0)
                {
                	FileLog.Log(1, "PacketBuffer::Release: negative ref count!");
                    refCount = 0;
                }
                allocator.releaseBuffer(this);
            }
            else if (nativeObjectReference > 0)
            {
            	if (onNativeReleaseListener != null)
            	{
            		onNativeReleaseListener.onRelease(nativeObjectReference);
            	}
            	nativeObjectReference = 0;
            }
            return count;
        }
    }
    
    /**
     * Resets content and metadata but leaves refCount, id and generation alone; releaseBuffer
     * calls it before putting the buffer back on the free list.
     */
    public void CleanUp()
    {
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(0);
        bitPosition = 0;
        Pts = 0;
        Dts = 0;
        Duration = 0;
        ProgramIndex = 0;
        StreamIndex = 0;
        KeyFrame = false;
        CleanPoint = false;
        NewMediaType = null;
    }
    
    /**
     * Copies the unread bytes of data, from its position to its limit, and leaves data's own
     * position unchanged.
     */
    public boolean Append(ByteBuffer data)
    {
        return Append(data, data.position(), data.limit() - data.position());
    }
    
    /**
     * Copies size bytes from data's backing array, starting at array index offset, to just past
     * the current limit, widens the limit by size, then restores the read position. Example: with
     * capacity 100 and limit 40, size 60 fits and the limit becomes 100, while size 61 is refused
     * and nothing changes.
     */
    public boolean Append(ByteBuffer data, int offset, int size)
    {
        if (size > buffer.capacity() - buffer.limit())
        {
        	FileLog.Log(1, "PacketBuffer::Append: allocator requested size %d is bigger than remaining %d (total %d)", size, buffer.capacity() - buffer.limit(), buffer.capacity());
            return false;
        }
        int oldPos = buffer.position();
        ((Buffer) buffer).position(buffer.limit());
        ((Buffer) buffer).limit(buffer.limit() + size);
        buffer.put(data.array(), offset, size);
        ((Buffer) buffer).position(oldPos);
        return true;
    }
    
    public boolean Insert(ByteBuffer data, int offset, int size)
    {
    	return Insert(data, offset, size, true);
    }

    /**
     * Overwrites rather than shifts: size bytes of data from offset replace the bytes at the
     * current position, so they must fit before the limit. With keepPos true the position is left
     * past the written bytes, and with false it goes back to where writing began. data's position
     * and limit are restored afterwards.
     */
    public boolean Insert(ByteBuffer data, int offset, int size, boolean keepPos)
    {
        if (size > buffer.limit() - buffer.position())
        {
        	FileLog.Log(1, "PacketBuffer::Insert: requested size %d is bigger than actual %d", size, buffer.limit() - buffer.position());
            return false;
        }
        int oldLimit = data.limit(); 
        int oldPos = data.position();
        ((Buffer) data).position(offset);
        ((Buffer) data).limit(offset + size);
        int newPos = buffer.position();
        buffer.put(data);
        if (!keepPos)
        {
        	((Buffer) buffer).position(newPos);
        }
        ((Buffer) data).position(oldPos);
        ((Buffer) data).limit(oldLimit);
        return true;
    }
    
    /**
     * Drops bytes already read. If nothing was read, this is returned unchanged; if everything was
     * read, this buffer is emptied in place. Otherwise the unread tail and the metadata move to a
     * newly locked buffer from the same allocator, this buffer is released once, and the caller
     * must carry on with the returned one.
     */
    public PacketBuffer Flush()
    {
        if (buffer.position() == 0)
        {
            return this;
        }
        if (buffer.position() == buffer.limit())
        {
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(0);
            bitPosition = 0;
            return this;
        }
        PacketBuffer newPb = allocator.LockBuffer();
        newPb.Append(buffer);
        newPb.Pts = Pts;
        newPb.Dts = Dts;
        newPb.Duration = Duration;
        newPb.ProgramIndex = ProgramIndex;
        newPb.StreamIndex = StreamIndex;
        newPb.KeyFrame = KeyFrame;
        newPb.CleanPoint = CleanPoint;
        if (NewMediaType != null)
        {
        	newPb.NewMediaType = NewMediaType;
        	// NewMediaType is moved rather than copied, so only the new buffer carries it.
        	NewMediaType = null;
        }
        Release();
        return newPb;
    }
    
}
