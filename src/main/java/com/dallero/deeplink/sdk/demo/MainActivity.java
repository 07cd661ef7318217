/*
 * Home screen of the demo: three category rows that open CategoryActivity, plus calls into the
 * InstalDeepLink singleton. onCreate passes the activity, and then a first-start listener, to
 * onCreateMainActivity and sends one event. onDestroy calls onDestroyMainActivity on the same
 * singleton. On first start the listener shows a progress view and wires the referrer button to
 * hand a sample install-referrer intent to CampaignReceiver. When the first-start result arrives,
 * a link the router accepts is routed and this screen finishes; otherwise the progress view is
 * hidden.
 */
package com.dallero.deeplink.sdk.demo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dallero.deeplink.sdk.CampaignReceiver;
import com.dallero.deeplink.sdk.DeepLinkRouter;
import com.dallero.deeplink.sdk.InstalDeepLink;

import java.util.Map;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindClick(R.id.category_1,"Category 1");
        bindClick(R.id.category_2,"Category 2");
        bindClick(R.id.category_3,"Category 3");

        InstalDeepLink.getInstance(this).onCreateMainActivity(this);
        // The event carries the type "my_event_type" and the value 12345.678.
        InstalDeepLink.getInstance(this).sendEvent("my_event_type",12345.678);

        InstalDeepLink.getInstance(this).onCreateMainActivity(new InstalDeepLink.OnFirstStartListener() {
            @Override
            public void onFirstStart() {
                // The listener finds views by id, so the layout must already be set;
                // setContentView runs above for that reason.
                showProgress();

                findViewById(R.id.referrer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                        // After percent-decoding, this value reads
                        // "deeplink=section=category&category=Category1".
                        intent.putExtra("referrer","deeplink=section%3Dcategory%26category%3DCategory1");
                        // Calling onReceive directly means no broadcast is sent; the receiver gets
                        // the application context and this hand-built intent.
                        new CampaignReceiver().onReceive(getApplicationContext(), intent);
                    }
                });
            }

            @Override
            public void onFirstStartExecuted(DeepLinkRouter linkRouter, Map<String, String> params) {
                // The router decides both whether to route and where the params lead.
                if (linkRouter.isLinkValid(MainActivity.this, params)) {
                    linkRouter.onLinkReceived(MainActivity.this, params);
                    // Finishing after routing removes this screen, so Back does not return to it.
                    finish();
                } else {
                    hideProgress();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the onCreateMainActivity calls made in onCreate.
        InstalDeepLink.getInstance(getApplicationContext()).onDestroyMainActivity();
    }

    private void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    private void bindClick(int resId, final String title) {
        TextView textView = findViewById(resId);
        textView.setText(title);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategory(title);
            }
        });
    }

    private void openCategory(String title) {
        startActivity(new Intent(this,CategoryActivity.class).putExtra("category",title));
    }

    private void openDetail(String title) {
        startActivity(new Intent(this,ProductActivity.class).putExtra("product",title));
    }
}
