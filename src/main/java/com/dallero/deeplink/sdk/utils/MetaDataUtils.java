/*
 * Reads values from the application's manifest meta-data bundle. Each lookup fetches the bundle
 * again from the package manager. It logs any exception through the given logger at error level
 * and then falls back to false or null instead of throwing. getApiKey and getSecret are fixed-key
 * lookups over getAppMeta.
 */
package com.dallero.deeplink.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtils {


    public static boolean getAppBooleanMeta(Context context, String metaName, Logger logger) {
        try {
            Bundle metaData = getBundle(context);
            if (metaData != null) {
                Object value = metaData.get(metaName);
                if (value != null) {
                    if(value instanceof Boolean){
                        return (Boolean) value;
                    }else {
                        return Boolean.parseBoolean(value.toString());
                    }
                }
            }
        } catch (Exception ex) {
            logException(metaName, logger, ex);
        }

        return false;
    }

    public static String getAppMeta(Context context, String metaName, Logger logger) {
        try {
            Bundle metaData = getBundle(context);
            if (metaData != null) {
                // Bundle.getString yields null both when the key is absent and when the stored
                // value is not a String.
                return metaData.getString(metaName);
            }
        } catch (Exception ex) {
            logException(metaName, logger, ex);
        }

        return null;
    }

    private static void logException(String metaName, Logger logger, Exception ex) {
        logger.e("Failed to load " + metaName + " from meta-data: " + ex.getMessage(), ex);
    }

    /**
     * metaData is null when the manifest declares no meta-data, which both lookups check before
     * reading.
     */
    private static Bundle getBundle(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    public static String getApiKey(Context context, Logger logger) {
        return MetaDataUtils.getAppMeta(context, "instal_deeplink_api_key", logger);
    }

    public static String getSecret(Context context, Logger logger) {
        return MetaDataUtils.getAppMeta(context, "instal_deeplink_secret_key", logger);
    }
}
