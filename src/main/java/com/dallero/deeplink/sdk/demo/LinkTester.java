/*
 * Shows a WebView page of links to tap while testing deep links: four custom-scheme links built by
 * url() and one https link.
 */
package com.dallero.deeplink.sdk.demo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class LinkTester extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = new WebView(this);
        setContentView(wv);

        String content = "";
        content += "<html><body>";
        content += url("category","Category1");
        content += url("category","Category2");
        content += url("product","Product1");
        content += url("product","Product2");
        content += "<a href='https://shortlink.example/abc123'>https://shortlink.example/abc123</a>";

        content += "</body></html>";

        // The HTML is built as plain text with no escaping, so values passed to url() must not
        // contain quotes or markup.
        wv.loadData(content, "text/html", null);
    }

    /**
     * Returns an anchor followed by two line breaks. The link text is the value followed by the
     * full URL.
     */
    @NonNull
    private String url(String param, String value) {
        String url = "deeplinkdemo://demodeep.example/?section="+param+"&"+ param +"=" + value + "&dl_click_id=myClick";
        return "<a href='"+ url +"'>" + value + " " + url + "</a><br><br>";
    }
}
