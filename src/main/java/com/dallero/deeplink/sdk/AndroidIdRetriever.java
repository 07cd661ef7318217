/*
 * Supplies the device identity used in tracking requests: the package name, the API key read once
 * at construction, the app version code, and a key/value pair naming which device identifier is
 * sent. The first call to getKey or getValue runs initValues. That method tries once to read the
 * advertising ID, using reflection so the Play Services library is optional. Both methods read the
 * same cached field, so the key and the value always describe the same identifier type.
 */
package com.dallero.deeplink.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.dallero.deeplink.sdk.utils.Logger;
import com.dallero.deeplink.sdk.utils.MetaDataUtils;

import java.lang.reflect.Method;

public class AndroidIdRetriever {

    /**
     * The Play Services availability result is compared with this. Zero is the success code, and
     * only then is the advertising ID lookup attempted.
     */
    private static final int CONNECTION_RESULT_SUCCESS = 0;

    private Context context;
    private Logger logger;
    private String androidAdvertiserId;
    /**
     * Set before the lookup starts, so a failed or absent lookup is never retried and later calls
     * fall back to the Android ID.
     */
    private boolean advertiserIdLoaded;

    private final String apiKey;

    public AndroidIdRetriever(Context context, Logger logger) {
        // The application context is kept rather than the caller's, so holding it does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
        this.logger = logger;
        apiKey = MetaDataUtils.getApiKey(context, logger);
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Returns null if the package info lookup throws, so callers must handle a missing version.
     */
    public Integer getAppVersionFromContext() {
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return pInfo.versionCode;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns gaid when the advertising ID was found and device_id otherwise. It pairs with
     * getValue, which returns the matching value after the same one-time lookup.
     */
    public String getKey() {
        initValues();
        if (androidAdvertiserId != null) {
            return "gaid";
        } else {
            return "device_id";
        }
    }

    public String getValue() {
        initValues();
        if (androidAdvertiserId != null) {
            return androidAdvertiserId;
        } else {
            // The fallback is the Settings.Secure ANDROID_ID, which getKey labels device_id.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    private void initValues() {
        if (!advertiserIdLoaded) {
            advertiserIdLoaded = true;
            try {
                // gaid:
                Class<?> playServicesUtil = getPlayServicesUtil();
                // Reflection lets this run without Play Services. A missing class or method, or a
                // failing invoke, is caught below and leaves the advertising ID null.
                Method isGooglePlayServicesAvailable = playServicesUtil.getMethod("isGooglePlayServicesAvailable", Context.class);
                Object resultCode = isGooglePlayServicesAvailable.invoke(null, context);
                if (resultCode instanceof Integer && ((Integer) resultCode) == CONNECTION_RESULT_SUCCESS) {
                    Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
                    Object advertisingInfo = getAdvertisingIdInfo.invoke(null, context);
                    if (advertisingInfo != null) {
                        Method getId = advertisingInfo.getClass().getMethod("getId");
                        androidAdvertiserId = (String) getId.invoke(advertisingInfo);
                    } else {
                        log("unable to retrieve advertisingInfo");
                    }
                } else {
                    log("Google Play Services not availbale on device");
                }
            } catch (Exception e) {
                logger.w("AdvertisingId not available: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Tries the full utility class first, then the light variant. The RuntimeException thrown when
     * neither exists is caught by initValues and logged.
     */
    private Class<?> getPlayServicesUtil() {
        try {
            return Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName("com.google.android.gms.common.GooglePlayServicesUtilLight");
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException("Google Play Services library not found", ex);
            }
        }
    }

    private void log(String message) {
        logger.w("AdvertisingId not available: " + message);
    }

}
