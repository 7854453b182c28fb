package com.brametor.player.main;
import android.support.v4.app.FragmentActivity;
import com.brametor.callbacks.EpgCallback;
import com.brametor.callbacks.EpgSearchCallback;
import com.brametor.callbacks.HDMIEventCallback;
import com.brametor.callbacks.PlayerCallback;
import com.brametor.callbacks.PvrCallback;
import com.brametor.callbacks.SettingsCallback;
import com.brametor.callbacks.VodCallback;
import com.brametor.fragments.BackHandledFragment;
import com.brametor.player.business.BusinessCallback;
import com.brametor.player.business.EPGDownloader;

public class MainActivity extends FragmentActivity implements BackHandledFragment.BackHandlerInterface,
		BusinessCallback, PlayerCallback, EpgCallback, EpgSearchCallback, PvrCallback, VodCallback, SettingsCallback, MainGestureFilter.MainGestureListener, EPGDownloader.EPGDownloaderListener,  HDMIEventCallback

{

	private enum FragmentType
	{
		None,
		Menu,
		Favorites,
		Epg,
		Playbar,
		PlaybarStripped,
		Replay,
		Pvr,
		Vod,
		Others,
		Account,
		About,
		Settings,
		PlaybarReplay,
		EpgSearch
	}
	
	private enum ChannelsType
	{
		Favorites,
		All
	}
	private enum PlaybackMode
	{
		Live,
		Replay,
		OnDemand
	}

	// Hands new stream lists and selections over to the activity and refreshes the technical information.
	public class UpdateStreams implements Runnable
	{
		private String videoStreams[];
		private String audioStreams[];
		private String subtitleStreams[];
		int selectedVideoIndex = 0;
		int selectedAudioIndex =0;
		int selectedSubtitleIndex =0;
		
		public UpdateStreams(String videoStreams[], int selectedVideoIndex, String audioStreams[], int selectedAudioIndex, String subtitleStreams[],  int selectedSubtitleIndex )
		{
			// The arrays are kept by reference, so later changes the caller makes to their
			// contents show through here.
			this.videoStreams = videoStreams;
			this.selectedVideoIndex = selectedVideoIndex;
			this.audioStreams = audioStreams;
			this.selectedAudioIndex = selectedAudioIndex;
			this.subtitleStreams = subtitleStreams;
			this.selectedSubtitleIndex = selectedSubtitleIndex;
		}
		@Override
		public void run() {
			// All six fields are assigned under the activity's monitor, so a reader that also
			// locks MainActivity sees the streams and selected indexes from one update, never a
			// mix of two.
			synchronized(MainActivity.this)
			{
				MainActivity.this.videoStreams=videoStreams;
				MainActivity.this.selectedVideoIndex=selectedVideoIndex;
				MainActivity.this.audioStreams=audioStreams;
				MainActivity.this.selectedAudioIndex=selectedAudioIndex;
				MainActivity.this.subtitleStreams=subtitleStreams;
				MainActivity.this.selectedSubtitleIndex=selectedSubtitleIndex;
				// The refresh runs while the lock is still held, so it reads the set just assigned
				// rather than a later one.
				updateTechnicalInformation();
			}
		}
	}	

	/**
	 * UpdateStreams writes these under the activity lock, so readers should take the same lock.
	 */
	public String[] videoStreams;
	public int selectedVideoIndex;
	public String[] audioStreams;
	public int selectedAudioIndex;
	public String[] subtitleStreams;
	public int selectedSubtitleIndex;


}
