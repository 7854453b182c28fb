/*
 * Maps Program objects to and from rows of the Programs table in the EPG database obtained from
 * AppController. Start and end times are stored as whole Unix seconds and turned back into
 * millisecond Date values on read. Readers build each Program from the twelve columns in
 * allColumns order, then override ratingAge from known TV rating strings. Five of them also hide
 * the name and description of programs at or above the configured age when the entered
 * parental-control password does not match. Writers insert programs, update recording fields by
 * program, channel or recording id, and delete a channel's programs; one method also reports a
 * recording edit to the server through JsonClient.
 */
package com.brametor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.brametor.AppController;
import com.brametor.business.BusinessGlobal;
import com.brametor.business.JsonClient;
import com.brametor.domain.Program;
import com.brametor.player.main.AppGlobal;
import com.brametor.utils.Helper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramDataAdapter {
	private static final String tableName = "Programs";
	
	/**
	 * Column order fixes the cursor indices every reader uses, from 0 for ProgramId through 11 for
	 * RecordingType, so adding or reordering a column here means changing each getLong, getInt and
	 * getString index below.
	 */
	private static final String[] allColumns = { "ProgramId", "ChannelId", "Name", "Description", "StartTime",
		"EndTime", "Rating", "RatingAge", "Genre", "Recording", "RecordingId", "RecordingType" };
	
	private static final String[] search = { "ProgramId", "ChannelId", "Name", "Description", "StartTime",
		"EndTime"};
	
	/**
	 * Inserts one row. A program id of 0 is treated as unset, so no ProgramId value is written for
	 * it.
	 */
	public static void add(Program program) {
		ContentValues args = new ContentValues();
		
		if (program.id != 0)
			args.put("ProgramId", program.id);
		
		args.put("ChannelId", program.channelId);
		args.put("Name", program.name);
		args.put("Description", program.description);
		
		// Dates are stored as whole Unix seconds and the milliseconds are dropped, so a Date of
		// 90500 ms is stored as 90. A null time leaves that column out of the insert.
		if(program.startTime != null) 
			args.put("StartTime", program.startTime.getTime() / 1000);
		
		if(program.endTime != null) 
			args.put("EndTime", program.endTime.getTime() / 1000);
		
		args.put("Rating", program.rating);
		args.put("RatingAge", program.ratingAge);
		args.put("Genre", program.genre);
		args.put("Recording", program.recording);
		args.put("RecordingId", program.recordingId);
		args.put("RecordingType", program.recordingType);
		
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableEPGDatabase();
		database.insert(tableName, null, args);
	}
	
	/**
	 * Returns the program airing on the channel at the given Unix second, or null when none is
	 * found or any step throws. The interval is half-open: a program stored as 100 to 200 matches
	 * seconds 100 through 199 but not 200, so at a boundary second only the program starting there
	 * matches. Only the first returned row is used, and the query has no ordering.
	 */
	public static Program get(int channelId, long seconds) {
		SQLiteDatabase database;
		Cursor cursor = null;
		Program program = null;
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "ChannelId=" + channelId + " AND StartTime<=" + seconds + " AND EndTime>"
					+ seconds, null, null, null, null);
			cursor.moveToFirst();
			// Masking is active only when parental control is applied and the entered password is
			// null or differs from the stored one; a matching password turns it off for this read.
			boolean applyParentalControl = AppGlobal.businessController.applyParentalControl;
			boolean parentalControlActivated = false;

			
			if (applyParentalControl)
			{
					if (AppGlobal.businessController.enteredParentalControlPassword != null && 
						AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword))
					parentalControlActivated = false;
				else
					parentalControlActivated = true;
			}
			
			if (!cursor.isAfterLast()) {
				program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
				// Known rating strings override the stored RatingAge and are compared after
				// upper-casing, so "tv-ma" also maps to 18. Any other non-empty rating keeps the
				// column value.
				switch (programRating.toUpperCase())
				{
				 case "TV-Y7" :
				  program.ratingAge = 7;
				   break;
				 case "TV-PG" :
				  program.ratingAge = 13;
				   break;
				 case "TV-MA" :
				  program.ratingAge = 18;
				   break;
				case "TV-14" :
					program.ratingAge = 14;
				   break;
				}
				}
				
				// A ratingAge of 0 is never masked. Otherwise a program is masked once its age
				// reaches the threshold: TV-14 gives 14, so with parentalControlRating 13 both
				// name and description become "Parental control TV-14".
				if (parentalControlActivated && program.ratingAge > 0)
				{
					if (program.ratingAge >= AppGlobal.businessController.parentalControlRating)
					{
						program.name = "Parental control " + program.rating;
						program.description = "Parental control " + program.rating;
					}
				}
			}
		}
		catch(Exception exception) {
		}
		finally {
			// Closing in finally releases the cursor on the normal path and also after a swallowed
			// exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return program;
	}
	
	/**
	 * Returns the channel's programs that overlap the window, ordered by start time. A program
	 * overlaps when it starts at or before endSeconds and ends after startSeconds. For a window of
	 * 100 to 200, programs 50 to 120 and 200 to 300 are included, while 20 to 100 is not. Returns
	 * an empty list when nothing matches and null if any step throws.
	 */
	public static List<Program> get(int channelId, long startSeconds, long endSeconds) {
		SQLiteDatabase database;
		Cursor cursor = null;
		List<Program> programs = new ArrayList<Program>();
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "ChannelId=" + channelId + " AND StartTime<=" + endSeconds +
					" AND EndTime>" + startSeconds, null, null, null, "StartTime");
			cursor.moveToFirst();
			boolean applyParentalControl = AppGlobal.businessController.applyParentalControl;
			boolean parentalControlActivated = false;
			
			if (applyParentalControl)
			{
				if (AppGlobal.businessController.enteredParentalControlPassword != null && 
					AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword))
					parentalControlActivated = false;
				else
					parentalControlActivated = true;
			}
			
			while (!cursor.isAfterLast()) {
				Program program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
					
					if (parentalControlActivated && program.ratingAge > 0)
					{
						if (program.ratingAge >= AppGlobal.businessController.parentalControlRating)
						{
							program.name = "Parental control " + program.rating;
							program.description = "Parental control " + program.rating;
						}
					}
				
				programs.add(program);
				// Advancing at the end of each pass is what lets isAfterLast end the loop after
				// the last row.
				cursor.moveToNext();
			}
		}
		catch(Exception exception) {
            // Null rather than a partial list signals failure, so callers must tell it apart from
            // an empty result.
            programs = null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return programs;
	}
	
	/**
	 * Sets the Recording value on rows with this program and channel id. Failures are logged and
	 * swallowed, and the updated-row count is only logged, so callers cannot tell whether any row
	 * changed.
	 */
	public static void updateRecording(long programId, int channelId, int recording) {
		try {
			ContentValues values = new ContentValues();
			values.put("Recording", recording);
			
			AppController.getInstance();
			int c = AppController.getWritableEPGDatabase().update(tableName, values, "ProgramId = "
					+ programId + " AND ChannelId = " + channelId, null);
			
			Helper.log("scheduled update recording: " + c);
		}
		catch(Exception exception) {
			Helper.logError("unable to update recording", exception);
		}
	}
	
	/**
	 * Writes all three recording fields in one update for the program and channel pair. Like the
	 * other updaters it returns nothing and only logs the affected-row count or the error.
	 */
	public static void updateProgramData(long programId, int channelId, int recording, int recordingId, String recordingType) {
		try {
			Helper.log("updateProgramData : "+recording+" - "+recordingId+" - "+recordingType);
			ContentValues values = new ContentValues();
			values.put("Recording", recording);
			values.put("RecordingId", recordingId);
			values.put("RecordingType", recordingType);
			
			AppController.getInstance();
			int c = AppController.getWritableEPGDatabase().update(tableName, values, "ProgramId = "
					+ programId + " AND ChannelId = " + channelId, null);
			
			Helper.log("scheduled update recording: " + c);
		}
		catch(Exception exception) {
			Helper.logError("unable to update recording", exception);
		}
	}
	
	/**
	 * Keys on RecordingId alone, so every program row carrying that recording id gets the new
	 * Recording value, whatever its channel.
	 */
	public static void updateRecording(int recordingId, int recording) {
		try {
			ContentValues values = new ContentValues();
			values.put("Recording", recording);
			
			AppController.getInstance();
			int c = AppController.getWritableEPGDatabase().update(tableName, values, "RecordingId = " + recordingId, null);
			
			Helper.log("scheduled update recording: " + c);
		}
		catch(Exception exception) {
			Helper.logError("unable to update recording", exception);
		}
	}
	
	/**
	 * Changes only RecordingId for the program and channel pair, leaving Recording and
	 * RecordingType as they were.
	 */
	public static void updateRecordingId(long programId, int channelId, int recordingId) {
		try {
			ContentValues values = new ContentValues();
			values.put("RecordingId", recordingId);
			
			AppController.getInstance();
			int c = AppController.getWritableEPGDatabase().update(tableName, values, "ProgramId = " + programId +
					" AND ChannelId = " + channelId, null);
			
			Helper.log("scheduled update recording id: " + c);
		}
		catch(Exception exception) {
			Helper.logError("unable to update recording id", exception);
		}
	}
	
	/**
	 * Changes only RecordingType for the program and channel pair; errors are logged and not
	 * rethrown.
	 */
	public static void updateRecordingType(long programId, int channelId, String recordingType) {
		try {
			ContentValues values = new ContentValues();
			values.put("RecordingType", recordingType);
			
			AppController.getInstance();
			int c = AppController.getWritableEPGDatabase().update(tableName, values, "ProgramId = " + programId +
					" AND ChannelId = " + channelId, null);
			
			Helper.log("scheduled update recording type: " + c);
		}
		catch(Exception exception) {
			Helper.logError("unable to update recording type", exception);
		}
	}
	
	/**
	 * Loads a program by program and channel id without parental-control masking, so the real name
	 * and description are returned. Returns null when no row matches or the query throws, and logs
	 * the exception.
	 */
	public static Program getProgram(long programId, int channelId) {
		SQLiteDatabase database;
		Cursor cursor = null;
		Program program = null;
		
		Helper.log("getProgram: getProgram " + programId + " channelId: " + channelId);
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "ProgramId=" + programId + 
					" AND ChannelId = " + channelId, null, null, null, null);
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
			}
			
		}
		catch(Exception exception) {
			Helper.log("EPGDownloader: " + exception);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Helper.log("EPGDownloader: program: "+program);
		return program;
	}
	/**
	 * Finds a program on the channel with exactly this name whose whole airing lies strictly
	 * inside the window: StartTime greater than startTime and EndTime less than endTime, both in
	 * Unix seconds. The name goes through a bound argument. Only the first row is used, with no
	 * ordering, and no masking is applied.
	 */
	public static Program findClosestMatchingProgram(String name, int channelId, long startTime, long endTime) {
		SQLiteDatabase database;
		Cursor cursor = null;
		Program program = null;
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "Name = ? AND ChannelId = " + channelId + " AND StartTime > " + startTime +
					" AND EndTime < " + endTime, new String[] { name }, null, null, null);
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
			}
		}
		catch(Exception exception) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return program;
	}
	
	/**
	 * Updates the recording fields of the local program matching name and channel inside a widened
	 * window. When exactly one row changed, it reports the edit to the server's pvr "edit" call.
	 * Any exception, including one from a null start or end Date, is caught and printed.
	 */
	public static void findAndUpdateClosestMatchingProgram(String name, Date startTime, Date endTime, int channelId, int recording, int recordingId, String recordingType) {
		try {
			// Two hours in milliseconds. The window grows by this much on each side before
			// conversion to seconds, so a 20:00 to 21:00 request looks for programs starting after
			// 18:00 and ending before 23:00.
			long twoHours = 2 * 60 * 60 * 1000;
			
			long newStartTime = (startTime.getTime() - twoHours) / 1000;
			long newEndTime = (endTime.getTime() + twoHours) / 1000;
			
			// The lookup confirms that a match exists and supplies the times sent to the server;
			// the update below applies the same criteria on its own.
			Program program = findClosestMatchingProgram(name, channelId, newStartTime, newEndTime);
		
			if (program != null) {
				Helper.log("found program: " + program);
				
				ContentValues values = new ContentValues();
				values.put("Recording", recording);
				values.put("RecordingId", recordingId);				
				values.put("RecordingType", recordingType);
				// Same criteria as the lookup, passed as bound strings; every matching row is
				// updated, not only the one found above.
				String[] args = { name, String.valueOf(channelId), String.valueOf(newStartTime), String.valueOf(newEndTime)};
				
				AppController.getInstance();
				int c = AppController.getWritableEPGDatabase().update(tableName, values, "Name = ? AND ChannelId = ? AND StartTime > ? AND EndTime < ?", args);
				
				Helper.log("findClosestMatchingProgram, rows returned: " + c);
				
				// The server is contacted only when exactly one row changed; when zero or several
				// rows were updated, the count is logged and no request is sent.
				if (c == 1) {
					// timestamps in milliseconds are sent in seconds
					int length = String.valueOf(System.currentTimeMillis()).length();
					String startTimestamp = String.valueOf(program.startTime.getTime());
					String endTimestamp = String.valueOf(program.endTime.getTime());
					if (startTimestamp.length() == length) {
						startTimestamp = String.valueOf(program.startTime.getTime() / 1000);
					}
					if (endTimestamp.length() == length) {
						endTimestamp = String.valueOf(program.endTime.getTime() / 1000);
					}
					Bundle parameters = new Bundle();
					parameters.putInt("channel_id", channelId);
					parameters.putInt("customer_id", BusinessGlobal.userId);
					parameters.putString("start_time", startTimestamp);
					parameters.putString("end_time", endTimestamp);
					parameters.putInt("recording_id", recordingId);
					parameters.putString("recording_type", recordingType);
					
					// Sends the channel, customer, start, end, recording id and type. The first
					// object of the response carries a success flag, 1 meaning success, and either
					// outcome is only logged.
					JSONArray response = new JsonClient().read(JsonClient.ApiMethod.pvr, "edit", parameters);
					Helper.log("editing scheduled or recorded program response: " + response);
					
					if (response != null) {
						try {
							JSONObject responseJSONObject = response.getJSONObject(0);
							int success = responseJSONObject.getInt("success");
							if (success == 1) {
								Helper.log("editing scheduled or recorded successful");
							} else {
								Helper.log("editing scheduled or recorded failed");
							}
						}
						catch(Exception exception) {
							Helper.log("editing scheduled or recorded failed: " + exception);
						}
					}			
				} else {
					Helper.log("scheduled or recorded program not found, rows returned: " + c);
				}
			
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Counts all rows with one compiled statement that is closed in finally. Unlike the readers it
	 * does not catch database errors, so they reach the caller.
	 */
	public static int getProgramsCount() {
		AppController.getInstance();
		SQLiteDatabase database = AppController.getWritableEPGDatabase();
		String sql = "SELECT COUNT(*) FROM Programs";
		SQLiteStatement statement = database.compileStatement(sql);
		try {
			return (int) statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
	}
	/**
	 * Works like findClosestMatchingProgram but requires StartTime and EndTime to equal the given
	 * values exactly, so callers must pass Unix seconds, not milliseconds.
	 */
	public static Program findMatchingProgram(String name, int channelId, long startTime, long endTime) {
		SQLiteDatabase database;
		Cursor cursor = null;
		Program program = null;
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "Name = ? AND ChannelId = " + channelId + " AND StartTime = " + startTime +
					" AND EndTime = " + endTime, new String[] { name }, null, null, null);
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
			}
		}
		catch(Exception exception) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return program;
	}
	
	/**
	 * Loads one program by channel and program id, with the same rating mapping and
	 * parental-control masking as the time-based reader. Returns null when no row matches or on
	 * error.
	 */
	public static Program getExact(int channelId, long programId) {
		SQLiteDatabase database;
		Cursor cursor = null;
		Program program = null;
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "ChannelId=" + channelId + " AND ProgramId=" + programId, null, null, null, null);
			cursor.moveToFirst();
			boolean applyParentalControl = AppGlobal.businessController.applyParentalControl;
			boolean parentalControlActivated = false;
			
			if (applyParentalControl)
			{
				if (AppGlobal.businessController.enteredParentalControlPassword != null && 
					AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword))
					parentalControlActivated = false;
				else
					parentalControlActivated = true;
			}
			
			if (!cursor.isAfterLast()) {
				program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
				
				if (parentalControlActivated && program.ratingAge > 0)
				{
					if (program.ratingAge >= AppGlobal.businessController.parentalControlRating)
					{
						program.name = "Parental control " + program.rating;
						program.description = "Parental control " + program.rating;
					}
				}
			}
		}
		catch(Exception exception) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return program;
	}
	
	/**
	 * Returns the channel's program with the earliest StartTime strictly after the given program's
	 * start, using an ORDER BY StartTime and LIMIT 1 query. No masking is applied.
	 */
	public static Program getNextProgram(Program program) {
		SQLiteDatabase database;
		Cursor cursor = null;
		Program nextProgram = null;
		
		try {
			AppController.getInstance(); 
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "ChannelId = ? AND StartTime > ?", new String[] { String.valueOf(program.channelId), 
					String.valueOf(program.startTime.getTime() / 1000) }, null, null, "StartTime", "1");
			// The row is read without checking moveToFirst, so an empty cursor shows up as an
			// exception from getLong. A null program argument also throws inside the try.
			cursor.moveToFirst();
			
			nextProgram = new Program();
			
			nextProgram.id = cursor.getLong(0);
			nextProgram.channelId = cursor.getInt(1);
			nextProgram.name = cursor.getString(2);
			nextProgram.description = cursor.getString(3);
			nextProgram.startTime = new Date(cursor.getLong(4) * 1000);
			nextProgram.endTime = new Date(cursor.getLong(5) * 1000);
			nextProgram.rating = cursor.getString(6);
			nextProgram.ratingAge = cursor.getInt(7);
			nextProgram.genre = cursor.getString(8);
			nextProgram.recording = cursor.getInt(9);
			nextProgram.recordingId = cursor.getInt(10);
			nextProgram.recordingType = cursor.getString(11);
			
			String programRating = nextProgram.rating;
			
			if(programRating != null && programRating.length() > 0) {
				
				
				switch (programRating.toUpperCase())
				{
				 case "TV-Y7" :
				  nextProgram.ratingAge = 7;
				   break;
				 case "TV-PG" :
				  nextProgram.ratingAge = 13;
				   break;
				 case "TV-MA" :
				  nextProgram.ratingAge = 18;
				   break;
				case "TV-14" :
					nextProgram.ratingAge = 14;
				   break;
				}
				}
		}
		catch(Exception exception) {
			// no following program or a read failure: nothing is returned
			nextProgram = null;
			exception.printStackTrace();
			Helper.log("Program: " + exception);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		Helper.log("Current Program: " + program);
		Helper.log("Next Program: " + nextProgram);
		
		return nextProgram;
	}
	
	/**
	 * Searches one calendar day for programs whose name or description contains the keyword,
	 * ordered by start time, with parental-control masking. The date is parsed as MM/dd/yyyy, and
	 * a null or unparsable date falls back to today. Returns null if the query or row reading
	 * throws.
	 */
	public static List<Program> searchPrograms(String keyword, String date){
		
		Helper.log("searchPrograms " + date);
		
		SQLiteDatabase database;
		Cursor cursor = null;
		DateFormat formatter;
		List<Program> programs = new ArrayList<Program>();
		formatter = new SimpleDateFormat("MM/dd/yyyy");
		Date d = null;
		try {
			// parse throws NullPointerException for a null date. That exception is caught, so the
			// search goes on with d still null.
			d = formatter.parse(date);
			String ds = formatter.format(d);
			System.out.println(ds);
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
		
		long startDate;
		long endDate;
		
		if (d != null)
		{
			//start date
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(d);
			// A lenient Calendar rolls hour 0 and minute -1 back to 23:59 of the previous day.
			// Seconds 59 then put startDate one second before midnight, so the strict StartTime >
			// startDate still includes a program starting at 00:00:00.
			calendar.set(Calendar.HOUR_OF_DAY, 0); 
			calendar.set(Calendar.MINUTE, -1); 
			calendar.set(Calendar.SECOND, 59); 
			startDate = calendar.getTimeInMillis()/1000;
			
			//end date
			calendar = Calendar.getInstance();
			calendar.setTime(d);
			// The end bound is 23:59:59 of the same day, compared with a strict less-than.
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59); 
			calendar.set(Calendar.SECOND, 59); 
			endDate = calendar.getTimeInMillis()/1000;
		}
		else {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0); 
			calendar.set(Calendar.MINUTE, -1); 
			calendar.set(Calendar.SECOND, 59); 
			startDate = calendar.getTimeInMillis()/1000;
			
			//end date
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59); 
			calendar.set(Calendar.SECOND, 59); 
			endDate = calendar.getTimeInMillis()/1000;
		}
		
		Helper.log("searchPrograms keyword = "+keyword+" start date = "+((long)startDate)*1000 + " end date = "+((long)endDate)*1000);
		
		// A null keyword becomes empty, and "%%" then matches every non-null name or description,
		// so the search returns the whole day.
		if (keyword == null)
			keyword = "";
		
		keyword = keyword.trim();
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			// AND binds tighter than OR, so the clause reads as (in the day and name matches) or
			// (description matches and in the day). The keyword is bound into both LIKE arguments,
			// and SQLite's LIKE ignores ASCII case by default.
			cursor = database.query(tableName, allColumns, "StartTime>" + startDate + " AND StartTime<" + endDate + " AND Name LIKE ?" + " OR Description LIKE ?" + " AND StartTime>" + startDate + " AND StartTime<" + endDate, new String[] { "%" + keyword + "%", "%" + keyword + "%" }, null, null, "StartTime");
			cursor.moveToFirst();
			boolean applyParentalControl = AppGlobal.businessController.applyParentalControl;
			boolean parentalControlActivated = false;
			
			if (applyParentalControl)
			{
				if (AppGlobal.businessController.enteredParentalControlPassword != null && 
					AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword))
					parentalControlActivated = false;
				else
					parentalControlActivated = true;
			}
			
			while (!cursor.isAfterLast()) {
				Program program = new Program();
				
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
				
				if (parentalControlActivated && program.ratingAge > 0)
				{
					if (program.ratingAge >= AppGlobal.businessController.parentalControlRating)
					{
						program.name = "Parental control " + program.rating;
						program.description = "Parental control " + program.rating;
					}
				}
				
				programs.add(program);
				cursor.moveToNext();
			}
		}
		catch(Exception exception) {
			programs = null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		Helper.log("searchPrograms programs "+(programs == null ? 0 : programs.size()));
		
		return programs;
	}
	
	/**
	 * Returns the latest EndTime in the table as milliseconds. It returns 0 when the table is
	 * empty or the query fails, because an empty cursor makes getLong throw and control reaches
	 * the catch and the final return.
	 */
	public static long getLastProgramEndDate() {
		SQLiteDatabase database;
		Cursor cursor = null;
	
		
		try {
			long endDate = 0;
			
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, new String[] { "EndTime" }, null, null, null, null, "EndTime DESC", "1");
			cursor.moveToFirst();
			// Stored seconds are scaled back to milliseconds, so 90 becomes 90000.
			endDate = cursor.getLong(0) * 1000;
			
			return endDate;
		}
		catch(Exception exception) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return 0;
	}
	/**
	 * Mirrors getLastProgramEndDate for the earliest StartTime, with the same 0 result on an empty
	 * table or an error.
	 */
	public static long getFirstProgramStartDate() {
		SQLiteDatabase database;
		Cursor cursor = null;
	
		
		try {
			long startDate = 0;
			
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, new String[] { "StartTime" }, null, null, null, null, "StartTime ASC", "1");
			cursor.moveToFirst();
			startDate = cursor.getLong(0) * 1000;
			
			return startDate;
		}
		catch(Exception exception) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns every program of the channel ordered by start time, with rating mapping and masking.
	 * Returns an empty list when there are none and null if any step throws.
	 */
	public static List<Program> get(int channelId) {
		SQLiteDatabase database;
		Cursor cursor = null;
		List<Program> programs = new ArrayList<Program>();
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			cursor = database.query(tableName, allColumns, "ChannelId=" + channelId, null, null, null, "StartTime");
			cursor.moveToFirst();
			boolean applyParentalControl = AppGlobal.businessController.applyParentalControl;
			boolean parentalControlActivated = false;
			
			if (applyParentalControl)
			{
				if (AppGlobal.businessController.enteredParentalControlPassword != null && 
					AppGlobal.businessController.enteredParentalControlPassword.equals(AppGlobal.businessController.parentalControlPassword))
					parentalControlActivated = false;
				else
					parentalControlActivated = true;
			}
			
			while (!cursor.isAfterLast()) {
				Program program = new Program();
				program.id = cursor.getLong(0);
				program.channelId = cursor.getInt(1);
				program.name = cursor.getString(2);
				program.description = cursor.getString(3);
				program.startTime = new Date(cursor.getLong(4) * 1000);
				program.endTime = new Date(cursor.getLong(5) * 1000);
				program.rating = cursor.getString(6);
				program.ratingAge = cursor.getInt(7);
				program.genre = cursor.getString(8);
				program.recording = cursor.getInt(9);
				program.recordingId = cursor.getInt(10);
				program.recordingType = cursor.getString(11);
				
				String programRating = program.rating;
				
				if(programRating != null && programRating.length() > 0) {
					
					
					switch (programRating.toUpperCase())
					{
					 case "TV-Y7" :
					  program.ratingAge = 7;
					   break;
					 case "TV-PG" :
					  program.ratingAge = 13;
					   break;
					 case "TV-MA" :
					  program.ratingAge = 18;
					   break;
					case "TV-14" :
						program.ratingAge = 14;
					   break;
					}
					}
				
				if (parentalControlActivated && program.ratingAge > 0)
				{
					if (program.ratingAge >= AppGlobal.businessController.parentalControlRating)
					{
						program.name = "Parental control " + program.rating;
						program.description = "Parental control " + program.rating;
					}
				}
				
				programs.add(program);
				cursor.moveToNext();
			}
		}
		catch(Exception exception) {
			programs = null;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return programs;
	}
	
	/**
	 * Deletes all rows for the channel. Any exception is caught and ignored, and the deleted-row
	 * count is not returned.
	 */
	public static void deleteProgramsForChannel(int channelId) {
		SQLiteDatabase database;
		
		try {
			AppController.getInstance();
			database = AppController.getWritableEPGDatabase();
			database.delete(tableName, "ChannelId=" + channelId, null);
		}
		catch(Exception exception) {
		}
	}
}
