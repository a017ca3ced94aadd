/*
 * Answers feature-flag questions from a string-array resource named supported_features. Init loads
 * that array into a static field, and each is... method asks IsFeaturesSupported whether its fixed
 * name appears in it. Until Init finds the resource, every query returns false.
 */
package com.norroren;

import android.content.Context;

public class SupportedFeaturesHelper {
    /**
     * Null until Init finds the resource; a later Init without the resource keeps the earlier
     * array.
     */
    private static String[] mSupportedFeatures;

    /**
     * Must run before the queries for them to see any feature; the resource is looked up by name
     * in the context's package.
     */
    public static void Init(Context context) {
        int resId = context.getResources().getIdentifier("supported_features", "array", context.getPackageName());
        if (resId == 0)
            return;
        mSupportedFeatures = context.getResources().getStringArray(resId);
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

    public static boolean isAppsFlyerSupported() {
        return IsFeaturesSupported("enable_apps_flayer");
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

    public static boolean isGettingReferrerEnabled() {
        return IsFeaturesSupported("enable_getting_referrer");
    }

    public static boolean isCustomMoreGamesURL() {
        return IsFeaturesSupported("more_games_custom_url");
    }

    public static boolean isAdMob() {
        return IsFeaturesSupported("enable_admob");
    }

    /**
     * Linear, case-insensitive scan: with an array holding "OBB_PACKS", isOBBPacksSupported
     * returns true.
     */
    private static boolean IsFeaturesSupported(String featureName) {
        if (mSupportedFeatures == null)
            return false;

        for (int i = 0; i < mSupportedFeatures.length; i++) {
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

    public static boolean isDisablePurchases() {
        return IsFeaturesSupported("disable_purchases");
    }
}
