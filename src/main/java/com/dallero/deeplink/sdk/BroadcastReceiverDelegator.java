/*
 * Forwards a received broadcast to a second receiver, whose class name the app supplies in the
 * metadata value instal_deeplink_delegate_receiver. The class is loaded by name, created with its
 * no-argument constructor and given the same context and intent. Failures after the name is read
 * are logged rather than thrown, so the calling receiver's own work is not interrupted.
 */
package com.dallero.deeplink.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dallero.deeplink.sdk.utils.Logger;
import com.dallero.deeplink.sdk.utils.MetaDataUtils;

public class BroadcastReceiverDelegator {

    private Logger logger;
    private Intent intent;
    private Context context;

    public BroadcastReceiverDelegator(Context context, Intent intent, Logger logger) {
        this.context = context;
        this.intent = intent;
        this.logger = logger;
    }

    public void executeDelegateReceiver() {
        String delegateReceiver = MetaDataUtils.getAppMeta(context, "instal_deeplink_delegate_receiver", logger);
        // A null or empty value means no delegate is configured, and nothing happens.
        if (!TextUtils.isEmpty(delegateReceiver)) {
            try {
                Class<?> receiverClass = Class.forName(delegateReceiver);
                // newInstance needs an accessible no-argument constructor. Without one, the
                // InstantiationException or IllegalAccessException branch below logs the failure.
                Object instance = receiverClass.newInstance();
                // check that the instance is a BroadcastReceiver
                if (instance instanceof BroadcastReceiver) {
                    BroadcastReceiver broadcastReceiver = (BroadcastReceiver) instance;
                    broadcastReceiver.onReceive(context, intent);
                    logger.showConfirm("Delegate receiver " + delegateReceiver + " successfully invoked");
                } else {
                    logger.e("Class " + delegateReceiver + " does not implement android.content.BroadcastReceiver");
                }
            } catch (ClassNotFoundException e) {
                logger.e("Class " + delegateReceiver + " not found\n" +
                        "Check if the receiver class is excluded from proguard or add:\n" +
                        "-keep public class * extends android.content.BroadcastReceiver", e);
            } catch (InstantiationException e) {
                logger.e("Unable to instantiate class " + delegateReceiver, e);
            } catch (IllegalAccessException e) {
                logger.e("Unable to instantiate class " + delegateReceiver, e);
            } catch (Throwable e) {
                logger.e("Error invoking delegate receiver " + delegateReceiver, e);
            }
        }
    }

}
