/*
 * Debug-mode logger that writes every level to the Android log under one tag and also shows
 * warnings, errors and confirmations as long toasts. Toasts are always created on the main thread,
 * and are posted there when the call comes from another thread.
 */
package com.dallero.deeplink.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class AndroidDebugLogger extends Logger {

    /**
     * Used only to build toasts; AndroidLogger.create passes the application context here rather
     * than an activity.
     */
    private Context context;
    protected String tag;

    public AndroidDebugLogger(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void v(String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void d(String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void i(String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void w(String msg) {
        Log.w(tag, msg);
        showToast(msg);
    }

    @Override
    public void w(String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
        showToast(msg);
    }

    @Override
    public void e(String msg) {
        Log.e(tag, msg);
        showToast(msg);
    }

    @Override
    public void e(String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        showToast(msg);
    }

    /**
     * A toast has to be created on the main looper, so a call from a worker thread, such as the
     * server-call task, posts the toast to a main-thread handler instead.
     */
    private void showToast(final String msg) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }else{
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });

        }

    }

    @Override
    public void showConfirm(String message) {
        // The base class logs the message at info level first, so the message is both logged and
        // toasted.
        super.showConfirm(message);
        showToast(message);
    }
}
