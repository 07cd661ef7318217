/*
 * Chooses between a quiet logger and the debug logger. create returns AndroidDebugLogger when the
 * manifest meta-data flag "instal_debug" or the intent's "debug" extra is true. Otherwise it
 * returns this class, which drops verbose, debug and info messages and writes only warnings and
 * errors to the Android log, so showConfirm does nothing here.
 */
package com.dallero.deeplink.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AndroidLogger extends Logger {


    protected String tag;

    public static Logger create(Context context, String tag, Intent intent) {
        // The quiet logger is built first so that a failure while reading meta-data can already be
        // logged through it.
        AndroidLogger androidLogger = new AndroidLogger(tag);
        if (isDebugInMetaData(context, androidLogger) || isDebugIntent(intent)) {
            return new AndroidDebugLogger(context.getApplicationContext(), tag);
        } else {
            return androidLogger;
        }
    }

    private static boolean isDebugIntent(Intent intent) {
        if (intent != null) {
            boolean managedDebugIntent;
            try {
                managedDebugIntent = intent.getBooleanExtra("debug", false);
            } catch (Exception ignored) {
                return false;
            }
            return managedDebugIntent;
        }
        return false;

    }

    private static boolean isDebugInMetaData(Context context, AndroidLogger androidLogger) {
        return MetaDataUtils.getAppBooleanMeta(context, "instal_debug", androidLogger);
    }


    private AndroidLogger(String tag) {
        this.tag = tag;
    }


    @Override
    public void v(String msg) {

    }

    @Override
    public void d(String msg) {

    }

    @Override
    public void i(String msg) {

    }

    @Override
    public void w(String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void w(String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }

    @Override
    public void e(String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void e(String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
