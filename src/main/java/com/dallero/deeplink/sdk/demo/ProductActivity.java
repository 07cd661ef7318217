/*
 * Shows the "product" extra in one TextView built in code, with no layout file. A missing extra
 * leaves the view empty.
 */
package com.dallero.deeplink.sdk.demo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ProductActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra("product"));
        setContentView(textView);
    }
}
