package com.brametor.common;

/**
 * Reference point of a Seek or SeekBits offset: the start, the current position or the end of the
 * buffer's data.
 */
public enum Origin
{
    FILE_BEGIN,
    FILE_CURRENT,
    FILE_END
}
