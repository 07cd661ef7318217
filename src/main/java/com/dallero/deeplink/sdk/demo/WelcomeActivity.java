/*
 * Two-step welcome screen whose state lives in a Parcelable WelcomeModel, saved and restored
 * across recreation. onCreate restores or creates the model, binds three buttons and registers a
 * first-start listener with InstalDeepLink. It then draws through updateUi, which maps model
 * fields to view visibility and text. On first start the listener sets firstStart and
 * progressVisible. When the result arrives, it stores the params and the router's verdict and
 * redraws. The second-step text then routes the stored params or opens MainActivity, and finishes
 * either way.
 */
package com.dallero.deeplink.sdk.demo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dallero.deeplink.sdk.CampaignReceiver;
import com.dallero.deeplink.sdk.DeepLinkRouter;
import com.dallero.deeplink.sdk.InstalDeepLink;

import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends AppCompatActivity {

    private WelcomeModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // A null bundle means a fresh start. Otherwise the model is read back from the "model" key
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            model = new WelcomeModel();
        } else {
            model = savedInstanceState.getParcelable("model");
        }

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View secondStep = findViewById(R.id.second_step);
                model.step = 1;
                updateUi();
                // updateUi has just made the second step visible; setting alpha to 0 first makes
                // the animation fade it in from transparent.
                secondStep.setAlpha(0);
                secondStep.animate().alpha(1);
            }
        });

        findViewById(R.id.referrer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                // Run through ParamsExtractor.extractParametersFromUrl, this string would give
                // {dl_click_id=YOUR_CLICK_ID}.
                intent.putExtra("referrer","deeplink=dl_click_id=YOUR_CLICK_ID");
                new CampaignReceiver().onReceive(getApplicationContext(), intent);
            }
        });

        findViewById(R.id.second_step_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // linkValid stays false until a first-start result arrives. Until then a tap opens
                // MainActivity, and params is still the empty default map.
                if(model.linkValid){
                    InstalDeepLink.getInstance(getApplicationContext()).getLinkRouter().onLinkReceived(WelcomeActivity.this, model.params);
                } else {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                }
                finish();
            }
        });

        // This is registered again on each onCreate, including a recreation. The callbacks change
        // model fields; the result redraws the screen.
        InstalDeepLink.getInstance(getApplicationContext()).onCreateMainActivity(new InstalDeepLink.OnFirstStartListener() {
            @Override
            public void onFirstStart() {
                model.firstStart = true;
                model.progressVisible = true;
            }

            @Override
            public void onFirstStartExecuted(DeepLinkRouter linkRouter, Map<String, String> params) {
                // Copied into a HashMap so the model holds a type it can write with
                // writeSerializable, whatever Map type the caller passed.
                model.params = new HashMap<>(params);
                model.linkValid = linkRouter.isLinkValid(WelcomeActivity.this, params);
                model.progressVisible = false;
                updateUi();
            }
        });

        // onFirstStart only changes the model, so its effect shows at this call or at the next
        // updateUi.
        updateUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
    }

    private void updateUi() {
        // Each view's visibility and text come only from model fields, so calling this after
        // restore redraws the saved state.
        findViewById(R.id.progress).setVisibility(model.progressVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.referrer).setVisibility(model.firstStart ? View.VISIBLE : View.GONE);
        // Only step 1 shows the second step; the default 0 hides it.
        findViewById(R.id.second_step).setVisibility(model.step==1 ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.second_step_text)).setText(model.linkValid ? "Click here to open the category":"Click here to open the app");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InstalDeepLink.getInstance(getApplicationContext()).onDestroyMainActivity();
    }

    /**
     * Holds the screen state. A new model has step 0, every flag false and an empty params map.
     */
    public static class WelcomeModel implements Parcelable {
        public int step;
        public boolean progressVisible;
        public boolean linkValid;
        public boolean firstStart;
        public HashMap<String,String> params = new HashMap<>();

        public WelcomeModel() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: one int, three bytes as
         * booleans, then the serialized map.
         */
        protected WelcomeModel(Parcel in) {
            step = in.readInt();
            progressVisible = in.readByte() != 0;
            linkValid = in.readByte() != 0;
            firstStart = in.readByte() != 0;
            // Returns whatever writeSerializable stored; a null params map comes back as null.
            params = (HashMap<String, String>) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(step);
            dest.writeByte((byte) (progressVisible ? 1 : 0));
            dest.writeByte((byte) (linkValid ? 1 : 0));
            dest.writeByte((byte) (firstStart ? 1 : 0));
            dest.writeSerializable(params);
        }

        @Override
        public int describeContents() {
            // 0, because the model holds no file descriptors.
            return 0;
        }

        /**
         * Parcelable requires CREATOR; getParcelable uses it to rebuild the model.
         */
        public static final Creator<WelcomeModel> CREATOR = new Creator<WelcomeModel>() {
            @Override
            public WelcomeModel createFromParcel(Parcel in) {
                return new WelcomeModel(in);
            }

            @Override
            public WelcomeModel[] newArray(int size) {
                return new WelcomeModel[size];
            }
        };
    }
}
