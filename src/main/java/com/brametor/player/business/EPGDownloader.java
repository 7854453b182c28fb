/*
 * Downloads a zipped EPG database over HTTP on a background thread, unpacks it into the app's
 * databases directory and then refreshes the EPG data and view on the main thread. doInBackground
 * deletes the old zip, streams the new one to the same file through downloadEpgFile, and unzips it
 * only if the download finished. onPostExecute reports back to a settings screen when started from
 * one, then on success releases the writable EPG database before the main activity reloads.
 */
package com.brametor.player.business;

import android.content.Context;
import android.os.AsyncTask;

import com.brametor.AppController;
import com.brametor.common.FileLog;
import com.brametor.common.GlobalContext;
import com.brametor.player.main.AppGlobal;
import com.brametor.player.main.Decompress;
import com.brametor.player.main.MainActivity;
import com.brametor.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EPGDownloader extends AsyncTask<String, Void, Boolean>
{	
	private boolean fromSettings = false;
	private EPGDownloaderListener listener;
	
	public static interface EPGDownloaderListener
	{
		public void onEPGDownloadFinished();
		public void onEPGChangeSuccess();
	}
	
	/**
	 * When fromSettings is true, the context must implement EPGDownloaderListener, or the cast
	 * throws ClassCastException; otherwise no listener is kept and no callbacks are made.
	 */
	public EPGDownloader(Context context, boolean fromSettings)
	{
		this.fromSettings = fromSettings;
		if(fromSettings)
			listener = (EPGDownloaderListener)context;
	}
	
	@Override
	protected Boolean doInBackground(String... params) 
	{
		// The previous zip is removed first so a failed download can't leave an older file to be
		// unzipped; delete returns false when no file existed.
		boolean deleted = new File(GlobalContext.context.getFilesDir() + "/epgdb.zip").delete();
		Helper.log("EPGDownloader doInBackground: deleted=" + deleted + ", url=" + params[0] + ", fromSettings=" + fromSettings);
		FileLog.Logd("EPGDownloader", "doInBackground: deleted=" + deleted + ", url=" + params[0]);
		boolean downloaded = downloadEpgFile(params[0]);
		
		Helper.log("EPGDownloader: downloaded=" + downloaded);
		FileLog.Logd("EPGDownloader", "downloaded=" + downloaded);
				
		// The result is true only when both the download and the unzip succeeded; a failed
		// download skips unzipping.
		if(downloaded)
		{
			Decompress decompresser = new Decompress(GlobalContext.context.getFilesDir() + "/epgdb.zip", "/data/data/" + GlobalContext.context.getPackageName() + "/databases/");
			boolean unzipSucceed = decompresser.unzip();
			
			return unzipSucceed;
		}
		else
			return false;
	}

	@Override
	protected void onPostExecute(Boolean unzipSucceed) 
	{
		super.onPostExecute(unzipSucceed);
		
		// Runs on the main thread; a settings caller is told the download ended whether or not it
		// succeeded.
		if(fromSettings && listener != null)
		{
			listener.onEPGDownloadFinished();
		}
		
		if(unzipSucceed)
		{
			BusinessController.epgFailedToUpdate = !unzipSucceed;
			// The writable EPG database is released before the view is refreshed from the newly
			// unzipped files.
			AppController.getInstance().releaseWritableEPGDatabase();
			try 
			{
				if(fromSettings && listener != null)
				{
					listener.onEPGChangeSuccess();
				}
				
				final MainActivity main = AppGlobal.mainActivity; 
				// run() is called directly, so the refresh happens synchronously here; a failure
				// such as a null main activity is caught and logged.
				main.new RefreshEPGDataAndView().run();
			}
			catch (Exception ex)
			{
				Helper.logError("unable to update epg!!", ex);
			} 
		}
	}
	
	/**
	 * Returns true once the response body has been fully copied to epgdb.zip in 4096-byte chunks;
	 * any exception, including HttpURLConnection's IOException on an error status, returns false.
	 */
	private boolean downloadEpgFile(String url) 
	{
        HttpURLConnection c = null;
        InputStream is = null;
        OutputStream os = null;
        try 
        {
            URL u = new URL(url);

            c = (HttpURLConnection) u.openConnection();
            c.connect();
            FileLog.Logd("EPGDownloader", "res code=" + c.getResponseCode());
            c.getResponseCode();
            byte[] buf = new byte[4096];
            int bytesRead;
        
            is = c.getInputStream();
            os = new FileOutputStream(GlobalContext.context.getFilesDir() + "/epgdb.zip");

            while((bytesRead = is.read(buf)) != -1) 
            	os.write(buf, 0, bytesRead);
        
            return true;
        } 
        catch (Exception ex)
        {
        	Helper.log("EPGDownloader e: " + ex);
        	FileLog.Logd("EPGDownloader", "e=", ex);
        	return false;
        } 
        finally 
        {
        	// Streams are flushed and closed even after a failure, close errors are ignored, and
        	// the connection is always disconnected.
        	try 
        	{
        		if(os != null) {
            		os.flush();
        			os.close();   
        		}
        		if(is != null)
        			is.close();
        	} catch (IOException ioe) { }         
        	if(c != null)
        		c.disconnect();
        }
    }
}
