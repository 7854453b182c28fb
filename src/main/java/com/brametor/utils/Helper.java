/*
 * Static helpers that format times and dates, log under one tag, decode downscaled bitmaps, build
 * a bordered drawable, check screen size and convert time units. Each formatter builds a new
 * SimpleDateFormat per call, using the default locale and time zone.
 */
package com.brametor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Helper {

    public static String parseStartTimeddMMyyyy(long startTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String date = sdf.format(new Date(startTime));
        return date;
    }

    public static String parseStartTimeHHmmss(long startTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String date = sdf.format(new Date(startTime));
        return date;
    }

    public static String parseStartTimeHHmm(long startTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String date = sdf.format(new Date(startTime));
        return date;
    }

    public static String parseDateToHHmm(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    public static String parseDateMMMHHmm(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MMM dd");
        return sdf.format(date);
    }

    public static String parseDateTodddMMdd(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MM/dd");
        return sdf.format(date);
    }

    public static void log(String log) {
        String TAG = "BrameTor";
        Log.d(TAG, log);
    }

    public static void logError(String error, Exception e) {
        String TAG = "BrameTor";
        Log.e(TAG, error, e);
    }

    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options without allocating pixels. The
        // sample size is computed from them, and the second pass decodes for real.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Helper.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns 1 when the image already fits within the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubles the factor while both halved sides divided by it stay above the request.
            // Example: 4000x3000 for 1000x750 gives halves 2000x1500; 2000>1000 and 1500>750 so
            // the factor becomes 2, then 1000>1000 fails and 2 is returned.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static String parseChannelNumberFourDigits(int channelNumber) {
        return String.format("%04d", channelNumber);
    }

    public static String milisecondsToReadableTime(long milliseconds) {
        try {
            // Minutes are the full total, not wrapped at an hour, and seconds are the remainder.
            // For example, 125000 ms gives 02:05 and 3723000 ms gives 62:03.
            return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds), TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getReadableTimeForPvrProgram(int length) {
        // length is in seconds, so 125 becomes 2:05.
        int mins = length / 60;
        int remainder = length % 60;
        int secs = (int) remainder;
        String f = String.format("%d:%02d", mins, secs);
        return f;
    }

    public static String getReadableStatusForPvrProgram(Date end) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
        try {
            // A null end makes format throw, and null is returned instead.
            return sdf.format(end);
        } catch (Exception ex) {
            return null;
        }
    }

    public static GradientDrawable setBackground(int width, int height, int boarder) {
        GradientDrawable normal = new GradientDrawable();
        // Sized width by height, with a transparent fill (color 0) and a green stroke of width
        // boarder pixels.
        normal.setSize(width, height);
        try {
            normal.setColor(0);
        } catch (Exception ex) {
            // ignore
        }

        normal.setStroke(boarder, Color.GREEN);

        return normal;
    }

    public static boolean is1080(Context context) {
        // context must be an Activity, since it is cast to reach the window manager. The smaller
        // display side decides, so 1920x1080 passes in either orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        (((Activity) context)).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels) >= 1080;
    }

    public static int convertBooleanToInteger(boolean boo) {
        return boo ? 1 : 0;
    }

    public static boolean convertIntegerToBoolean(int i) {
        // Only 1 maps to true; 0, 2 or -1 all give false.
        return i == 1;
    }

    public static long hours(int hours) {
        // Example: hours(2) returns 7200000 milliseconds.
        return hours * 60 * 60 * 1000;
    }

    public static long hoursToMinutes(long hours) {
        long minutes = hours * 60;
        return minutes;
    }

    public static long minutes(long minutes) {
        // Example: minutes(3) returns 180000 milliseconds.
        long millis = minutes * 60 * 1000;
        return millis;
    }
}
