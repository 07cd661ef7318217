/*
 * Runs the demo app step by step from system properties and prints, after each step, the activity
 * in front, its visible views and any new toast. It launches the named activity or the default
 * one, then optionally delivers a referrer, opens a link and taps comma-separated view ids, and
 * last lets the referrer wait run out. Host is built directly rather than as a rule, so the SDK
 * singleton is not dropped at the end.
 */
package com.dallero.deeplink.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the demo app under Robolectric, Android's stand-in here; not part of the test run. See
 * the README for its command and properties.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDemo {

    @Test
    public void start() {
        Host host = new Host();
        show("start", host.launch(System.getProperty("activity")));
        if (System.getProperty("referrer") != null) {
            show("referrer", host.broadcast(Host.referrer(System.getProperty("referrer"))));
        }
        if (System.getProperty("link") != null) {
            show("link", host.view(System.getProperty("link")));
        }
        if (System.getProperty("tap") != null) {
            for (String id : System.getProperty("tap").split(",")) {
                Activity activity = host.front();
                // Ids are given by resource name and looked up in the front activity's package;
                // each tap is followed by a settle.
                activity.findViewById(activity.getResources().getIdentifier(id.trim(), "id", activity.getPackageName())).performClick();
                show("tap " + id, host.settle());
            }
        }
        show("referrer wait over", host.waitOut());
    }

    private static void show(String step, Activity activity) {
        System.out.println("== after " + step + ": " + (activity == null ? "no activity" : activity.getClass().getName()));
        if (activity != null) {
            show(activity.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Resetting means each step prints only a toast shown during it.
        ShadowToast.reset();
    }

    private static void show(View view) {
        // A hidden view and all its children are skipped.
        if (!view.isShown()) {
            return;
        }
        // Views without an id get an empty name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            System.out.println("   page: " + shadowOf((WebView) view).getLastLoadData().data);
        } else if (view instanceof TextView) {
            System.out.println("   " + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println("   " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
