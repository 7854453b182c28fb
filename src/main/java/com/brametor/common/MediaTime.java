package com.brametor.common;

/**
 * Monotonic clock. Get() counts MediaType.InternalTimescale units (100 ns); Get(den) counts 1/den
 * of a second, for example 27000000 for the PCR clock.
 */
public class MediaTime
{
    public static long Get()
    {
        return Get(MediaType.InternalTimescale.Den / MediaType.InternalTimescale.Num);
    }

    /**
     * Whole seconds and the remainder are scaled apart, so 27000000 ticks a second do not
     * overflow.
     */
    public static long Get(int den)
    {
        long now = System.nanoTime();
        return (now / 1000000000L) * den + (now % 1000000000L) * den / 1000000000L;
    }
}
