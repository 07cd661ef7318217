package com.dallero.deeplink.sdk.utils;

/**
 * Log sink with Android-style levels. w(Throwable) and e(Throwable) pass on getMessage(), which
 * can be null.
 */
public abstract class Logger {

    public abstract void v(String msg);

    public abstract void d(String msg);

    public abstract void i(String msg);

    public abstract void w(String msg);

    public abstract void w(String msg, Throwable throwable);

    public final void w(Throwable t) {
        w(t.getMessage(), t);
    }

    public abstract void e(String msg);

    public abstract void e(String msg, Throwable throwable);

    public final void e(Throwable t) {
        e(t.getMessage(), t);
    }

    /**
     * called for displaying message to the user;
     * by default delegates to the 'info' log method
     */
    public void showConfirm(String message) {
        i(message);
    }
}
