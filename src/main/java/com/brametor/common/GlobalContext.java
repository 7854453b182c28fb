/*
 * Holds process-wide static state for this package: the Android Context that FileLog uses to find
 * its cache directory, three packet buffer allocators with their size constants, and a concurrent
 * queue of server command strings.
 */
package com.brametor.common;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GlobalContext {
	static final public int allocatorBufferSize = 50 * 1024;
	static final public int mediaAllocatorBufferSize = 1024 * 1024;
	static final public int smallAllocatorBufferSize = 1024;
	static final public int smallAllocatorBufferCount = 500;
	/**
	 * Must be set before FileLog writes or copies, since every log path comes from its cache
	 * directory.
	 */
	static public Context context;
	static public String applicationName;
	static public PacketBufferAllocator allocator;
	static public PacketBufferAllocator mediaAllocator;
	static public PacketBufferAllocator smallAllocator;
	static public ConcurrentLinkedQueue<String> serverCommands = new ConcurrentLinkedQueue<String>();
}
