/*
 * Handles any uncaught exception by writing its text, message and full stack trace to both the
 * file log and the debug log, then killing its own process.
 */
package com.brametor.utils;

import com.brametor.common.FileLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        FileLog.Logd("ExceptionHandler", "exception: " + e.toString());
        FileLog.Logd("ExceptionHandler", "message: " + e.getMessage());
        FileLog.Logd("ExceptionHandler", "printStackTrace: " + getStackTrace(e));

        Helper.log("ExceptionHandler exception: " + e.toString());
        Helper.log("ExceptionHandler message: " + e.getMessage());
        Helper.log("ExceptionHandler printStackTrace: " + getStackTrace(e));

        //Close application
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Prints the stack trace through a PrintWriter into a string. If that fails, it returns an
     * empty string so the log calls still get a value.
     */
    private String getStackTrace(Throwable ex) {
        String stackTrace = "";
        try {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            stackTrace = errors.toString();
        } catch (Exception e) {
            // ignore
        }
        return stackTrace;
    }
}
