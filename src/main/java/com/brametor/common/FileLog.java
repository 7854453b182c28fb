/*
 * Writes log messages both to Android logcat and to a size-capped file in the app's cache
 * directory, filtered by a process-wide level. Every public entry point locks the same monitor, so
 * level changes, logging, rotation, clearing and copying never interleave, and writeToFile runs
 * only while that lock is held. The active file name is fixed on the first write. Once that file
 * passes MAX_LOG_LENGTH it is renamed to an archive, replacing the previous one, and Copy joins
 * archive and active file into one export file.
 */
package com.brametor.common;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileLog {

	private final static boolean FILE_LOG_ENABLED = true;

	final public static int LOG_NONE = 0;
	final public static int LOG_ERROR = 1;
	final public static int LOG_WARNING = 2;
	final public static int LOG_INFO = 3;
	final public static int LOG_DEBUG = 4;
	final public static int LOG_TRACE = 5;
	/**
	 * Rotation threshold of 1 MiB, checked before each append, so the file can end slightly
	 * larger.
	 */
	final static long MAX_LOG_LENGTH = 1024 * 1024;

	static private final Object syncObject = new Object();
	/**
	 * Volatile as well as guarded by syncObject; 0 switches all output off.
	 */
	static private volatile int logLevel;
	static private String logFileName = null;
	
	static {
		logLevel = FileLog.LOG_INFO;
	}

	static public void Initialize(int level) {
		synchronized(syncObject) {
			FileLog.logLevel = level;
		}
	}

	static public void Clear() {
		synchronized(syncObject) {
			// The name is unset until the first write, so there is nothing to delete yet; the
			// archive file is never removed here.
			if (logFileName == null)
				return;
			
			try {
				File f = new File(logFileName);
				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public File Copy(String header) {
		synchronized(syncObject) {
			File f;
			
			// Rebuilt on every call: the old export is deleted, then header, archive and active
			// log are appended in that order, oldest entries first.
			String fileName = GlobalContext.context.getCacheDir() +  "/send.log";

			f = new File(fileName);
			f.delete();

			if (header != null) {
				try {
					BufferedWriter fbw = new BufferedWriter(new FileWriter(fileName, true));
					fbw.append(header);
					fbw.close();
				} catch (IOException e) {
					Log.e("FileLog", "Copy exception: " + e.toString());
				}
			}
			
			String archivedLog = GlobalContext.context.getCacheDir() +  "/current.0.log";
			
			if (new File(archivedLog).exists()) {
				appendFile(archivedLog, fileName);
			}
			appendFile(logFileName, fileName);

			return f;
		}
	}
	
	public static void Log(int logLevel, String format, Object... args) {
		synchronized(syncObject) {
			// Drops everything at LOG_NONE and any message more verbose than the current level.
			if ((FileLog.logLevel == 0) || (logLevel > FileLog.logLevel))
				return;
	
			try {
				String tag = "";
				String msg = "";
	
				String fullMsg =  String.format(format, args);
	
				// Splits at the first ": ": "Net: open failed" gives tag Net and message "open
				// failed"; without a separator both stay empty, but the whole text still goes to
				// the file.
				int index = fullMsg.indexOf(": ");
				if (index >= 0) {
					tag = fullMsg.substring(0, index);
					msg = fullMsg.substring(index + 2);
				}
	
				switch (logLevel) {
				case LOG_ERROR:
					Log.e(tag, msg);
					break;
				case LOG_WARNING:
					Log.w(tag, msg);
					break;
				case LOG_INFO:
					Log.i(tag, msg);
					break;
				case LOG_DEBUG:
				// Trace shares logcat's debug channel; level values outside these cases skip
				// logcat but still reach the file.
				case LOG_TRACE:
					Log.d(tag, msg);
					break;
				}
	
				writeToFile(fullMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void Logd(String tag, String format, Object... args) {
		synchronized(syncObject) {
			// Unlike Log, these helpers compare against fixed thresholds: Logd needs LOG_DEBUG or
			// above, Loge anything but LOG_NONE.
			if (FileLog.logLevel < LOG_DEBUG)
				return;
			
			try {
				String msg =  String.format(format, args);
	
				Log.d(tag, msg);
	
				writeToFile(tag + ": " + msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void Logi(String tag, String format, Object... args) {
		synchronized(syncObject) {
			if (logLevel < LOG_INFO)
				return;
			try {
				String msg =  String.format(format, args);
	
				Log.i(tag, msg);
	
				writeToFile(tag + ": " + msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void Logw(String tag, String format, Object... args) {
		synchronized(syncObject) {
			if (logLevel < LOG_WARNING)
				return;
			
			try {
				String msg =  String.format(format, args);
	
				Log.w(tag, msg);
	
				writeToFile(tag + ": " + msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void Loge(String tag, String format, Object... args) {
		synchronized(syncObject) {
			if (logLevel < LOG_ERROR)
				return;
			
			try {
				String msg =  String.format(format, args);
	
				Log.e(tag, msg);
	
				writeToFile(tag + ": " + msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	static private void writeToFile(String data) {
		if (logFileName == null)
			logFileName = GlobalContext.context.getCacheDir() +  "/current.log";
		try {
			File f = new File(logFileName);
			// The old archive is deleted so the rename can take its name, leaving at most one
			// archive.
			if (f.exists() && f.length() > MAX_LOG_LENGTH) {
				Log.d("FileLog", String.format("Archiving too big log file (length %d)", f.length()));
				
				String archivedFileName = GlobalContext.context.getCacheDir() + "/current.0.log";
				
				File fa = new File(archivedFileName);
				fa.delete();
				
				f.renameTo(fa);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Appends one line of date, time to the second, three-digit milliseconds (7 ms gives 007)
		// and the message; a write error only prints a stack trace.
		try (BufferedWriter fbw = new BufferedWriter(new FileWriter(logFileName, true))) {
			long millis = System.currentTimeMillis();
			CharSequence time = DateFormat.format("yyyy-MM-dd kk:mm:ss.", millis);
			fbw.append(time.toString());

			fbw.append(String.format("%03d ", millis % 1000));
			fbw.append(data);
			fbw.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void appendFile(String sourceFileName, String targetFileName) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFileName);
			out = new FileOutputStream(targetFileName, true);
			
			// Copies in 1 KiB chunks, appending to the target; a missing source is logged and
			// leaves the target unchanged.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		catch (Exception e) {
			Log.e("FileLog", "copyFile exception: " + e.toString());
		}
		finally {
			// Close errors are swallowed, so a failure on one stream does not stop the other from
			// being closed.
			if (in != null) try { in.close(); } catch (Exception e) {}
			if (out != null) { 
				try { 
					out.flush(); 
				} catch(Exception ex){} 
				try { 
					out.close(); 
				} catch(Exception ex){}
			}
		}
	}

}
