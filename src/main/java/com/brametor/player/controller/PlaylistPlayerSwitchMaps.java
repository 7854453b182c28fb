/*
 * Three tables translate enum ordinals into small case numbers, one table each for codecs, segment
 * types and playback types. Each table is indexed by ordinal and sized to the enum's full constant
 * count, so any constant can be looked up. Constants that are not listed keep the default value 0.
 */
package com.brametor.player.controller;

import com.brametor.common.Codec_t;

class PlaylistPlayerSwitchMaps
{	
	// Map enum ordinals to the case numbers used by the player's switches
	static final int[] codecMap = new int[Codec_t.values().length];
	/**
	 * These are assigned exactly once in the static block below.
	 */
	static final int[] segmentTypeMap;
	static final int[] playbackTypeMap;

	static
	{
		// Each entry is guarded on its own, so a missing constant only skips that entry. For
		// example, AV_CODEC_ID_AAC looks up 2, while an unlisted codec looks up 0.
		try { codecMap[Codec_t.AV_CODEC_ID_H264.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { codecMap[Codec_t.AV_CODEC_ID_AAC.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { codecMap[Codec_t.AV_CODEC_ID_AAC_LATM.ordinal()] = 3; } catch (NoSuchFieldError e) {}

		segmentTypeMap = new int[HlsSegment.Type.values().length];
		try { segmentTypeMap[HlsSegment.Type.Normal.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.NewAudioTrack.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.NewTrack.ordinal()] = 3; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.NewFormat.ordinal()] = 4; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.Discontinuity.ordinal()] = 5; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.Bos.ordinal()] = 6; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.Eos.ordinal()] = 7; } catch (NoSuchFieldError e) {}
		try { segmentTypeMap[HlsSegment.Type.NewPosition.ordinal()] = 8; } catch (NoSuchFieldError e) {}

		// Only LivePause, File and Vod get numbers, 1 to 3. Undetermined, Live and Event stay 0.
		playbackTypeMap = new int[PlaybackQueue.Type.values().length];
		try { playbackTypeMap[PlaybackQueue.Type.LivePause.ordinal()] = 1; } catch (NoSuchFieldError e) {}
		try { playbackTypeMap[PlaybackQueue.Type.File.ordinal()] = 2; } catch (NoSuchFieldError e) {}
		try { playbackTypeMap[PlaybackQueue.Type.Vod.ordinal()] = 3; } catch (NoSuchFieldError e) {}
	}
}
