/*
 * Handles the intents started by CampaignReceiver on IntentService's worker thread and passes the
 * referrer extra to the InstalDeepLink singleton.
 */
package com.dallero.deeplink.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.dallero.deeplink.sdk.utils.AndroidLogger;
import com.dallero.deeplink.sdk.utils.Logger;
import com.dallero.deeplink.sdk.utils.MetaDataUtils;

public class CampaignService extends IntentService {

    public CampaignService() {
        super("com.dallero.deeplink.sdk.CampaignService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger logger = AndroidLogger.create(this, CampaignService.class.getName(), intent);
        String apiKey = MetaDataUtils.getApiKey(this, logger);
        // Without an API key the referrer is dropped and only an error is logged.
        if (apiKey != null) {
            String referrer = intent.getStringExtra("referrer");
            InstalDeepLink.getInstance(getApplicationContext()).onReferrerReceived(referrer);
        } else {
            logger.e("Api key not found in AndroidManifest.xml");
        }
    }

}
