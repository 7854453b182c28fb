/*
 * Enumerates content kinds: unknown, video, audio and text.
 */
package com.brametor.common;

public enum ContentType_t
{
    ContentTypeUnknown,
    ContentTypeVideo,
    ContentTypeAudio,
    ContentTypeText
}
