package com.brametor.common;

/**
 * Planar formats keep each channel in its own plane, packed formats interleave channels. The
 * declaration order sets each ordinal().
 */
public enum SampleFormat_t
{
	AV_SAMPLE_FMT_NONE,
    AV_SAMPLE_FMT_U8,           ///< unsigned 8 bits
    AV_SAMPLE_FMT_S16,          ///< signed 16 bits
    AV_SAMPLE_FMT_S32,          ///< signed 32 bits
    AV_SAMPLE_FMT_FLT,          ///< float
    AV_SAMPLE_FMT_DBL,          ///< double
    AV_SAMPLE_FMT_U8P,          ///< unsigned 8 bits, planar
    AV_SAMPLE_FMT_S16P,         ///< signed 16 bits, planar
    AV_SAMPLE_FMT_S32P,         ///< signed 32 bits, planar
    AV_SAMPLE_FMT_FLTP,         ///< float, planar
    AV_SAMPLE_FMT_DBLP,         ///< double, planar
    ;
}
