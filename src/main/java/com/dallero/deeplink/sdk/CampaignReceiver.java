/*
 * Receives the campaign broadcast and copies its action, data and extras into an intent for
 * CampaignService, then starts that service. Afterwards it passes the original intent to any
 * delegate receiver the app has configured.
 */
package com.dallero.deeplink.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallero.deeplink.sdk.utils.AndroidLogger;
import com.dallero.deeplink.sdk.utils.Logger;

public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger logger = AndroidLogger.create(context, CampaignReceiver.class.getName(), intent);
        Intent serviceIntent = new Intent(context, CampaignService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.setData(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            serviceIntent.putExtras(extras);
        }
        // startService returns null when the service component cannot be found, which here means
        // the manifest entry is missing. The delegate still runs afterwards.
        ComponentName result = context.startService(serviceIntent);
        if (result == null) {
            logger.e("Service " + CampaignService.class.getName() + " not defined in manifest. " +
                    "Please add tag <service android:name=\"com.dallero.deeplink.sdk.CampaignService\" android:exported=\"false\"/> inside application tag in AndroidManifest.xml");
        }
        BroadcastReceiverDelegator broadcastReceiverDelegator = new BroadcastReceiverDelegator(context, intent, logger);
        broadcastReceiverDelegator.executeDelegateReceiver();
    }

}
