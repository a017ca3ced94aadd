/*
 * Answers on/off feature flags from the string-array resource "supported_features". A flag is on
 * exactly when its name appears in that array, compared case-insensitively. Init must run first,
 * and until it finds the resource every query returns false. Each public isX method checks one
 * fixed name through IsFeaturesSupported.
 */
package com.welberex;

import android.content.Context;

public class SupportedFeaturesHelper {
    /**
     * Static and shared by all callers; it stays null until Init finds the resource, and a later
     * successful Init replaces it.
     */
    private static String[] mSupportedFeatures;

    public static void Init(Context context) {
        int id = context.getResources().getIdentifier("supported_features", "array", context.getPackageName());

        // A missing resource keeps the previous array, which is null if no earlier Init succeeded.
        if ( id == 0 ) {
            return;
        }

        mSupportedFeatures = context.getResources().getStringArray(id);
    }

    /**
     * Returns the stored array itself, or null before a successful Init.
     */
    static String[] getSupportedFeatures() {
        return mSupportedFeatures;
    }

    public static boolean isApkExpansionsSupported() {
        return IsFeaturesSupported("apk_expansion_packs");
    }

    public static boolean isOBBPacksSupported() {
        return IsFeaturesSupported("obb_packs");
    }

    public static boolean isAutorotateSupported() {
        return IsFeaturesSupported("support_autorotate");
    }

    public static boolean isResourcesUpdatable() {
        return IsFeaturesSupported("updatable_resources");
    }

    public static boolean isWelberexVersion() {
        return IsFeaturesSupported("welberex_version");
    }

    public static boolean isAmazonVersion() {
        return IsFeaturesSupported("amazon_version");
    }

    public static boolean isStrictModeEnabled() {
        return IsFeaturesSupported("enable_strict_mode");
    }

    public static boolean isFacebookEnabled() {
        return IsFeaturesSupported("enable_facebook");
    }

    public static boolean isChartBoostEnabled() {
        return IsFeaturesSupported("enable_chartboost");
    }

    public static boolean isGettingReferrerEnabled() {
        return IsFeaturesSupported("enable_getting_referrer");
    }

    public static boolean isCustomMoreGamesURL() {
        return IsFeaturesSupported("more_games_custom_url");
    }

    public static boolean isOpenFeintEnabled() {
        return IsFeaturesSupported("enable_openfeint");
    }

    public static boolean isPushWooshSupported() {
        return IsFeaturesSupported("enable_pushwoosh");
    }

    public static boolean isAppsFlyerSupported() {
        // The resource entry must use exactly this spelling for the flag to be on.
        return IsFeaturesSupported("enable_apps_flayer");
    }

    public static boolean isTapJoySupported() {
        return IsFeaturesSupported("enable_tap_joy");
    }

    public static boolean isLeadBoltSupported() {
        return IsFeaturesSupported("enable_leadbolt");
    }

    /**
     * The name marks a disabling feature, so true means the engine report is turned off.
     */
    public static boolean isFlurryReportFromEngineDisabled() {
        return IsFeaturesSupported("disable_engine_flurry_report");
    }

    public static boolean isAdMob() {
        return IsFeaturesSupported("enable_admob");
    }

    /**
     * Linear scan over the array; for example, an entry "Enable_AdMob" makes isAdMob() true.
     * Duplicate entries are harmless, and a null array yields false.
     */
    private static boolean IsFeaturesSupported(String featureName)
    {
        if (mSupportedFeatures == null)
            return false;

        for (int i = 0;i < mSupportedFeatures.length;i++)
        {
            if (mSupportedFeatures[i].equalsIgnoreCase(featureName))
                return true;
        }
        return false;
    }

    public static boolean isGooglePlusSupported() {
        return IsFeaturesSupported("googleplus");
    }

    public static boolean isGetJar() {
        return IsFeaturesSupported("getjar");
    }

    /**
     * True means purchases are turned off.
     */
    public static boolean isDisablePurchases() {
        return IsFeaturesSupported("disable_purchases");
    }
}
