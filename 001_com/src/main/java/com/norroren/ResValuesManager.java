/*
 * Reads app settings from resources looked up by name at run time, so each build can define its
 * own values. Most getters return null when the resource does not exist; getStringValue and the
 * path helpers built on it require the key. getUrls joins a URL prefix with the resolution and
 * texture folder from PackFilesManager to give the download addresses of the data packs, and
 * caches the result.
 */
package com.norroren;

import android.content.Context;
import android.util.Log;

public class ResValuesManager {

    /**
     * Filled on the first getUrls call. Later calls return the same array whatever context or
     * manager they pass.
     */
    private static String[] mUrls;

    public static String getAppName(Context context) {
        int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());

        if ( appNameId == 0 ) {
            return null;
        }

        return context.getResources().getString(appNameId);
    }

    public static int[] getResolutions(Context context) {
        int resolutionsId = context.getResources().getIdentifier("resolutions", "array", context.getPackageName());

        if ( resolutionsId == 0 ) {
            return null;
        }

        return context.getResources().getIntArray(resolutionsId);
    }

    public static String[] getUrls(Context context, PackFilesManager packFilesManager) {
        if(mUrls != null) {
            return mUrls;
        }
        int idUrls = context.getResources().getIdentifier("urls", "array", context.getPackageName());
        int idUrlsPrefix = context.getResources().getIdentifier("urlsPrefix", "string", context.getPackageName());

        // The prefix lookup is not checked for 0, so the urlsPrefix string must exist. The base
        // path takes the form prefix/resolution/textures/; for example, "P", "hd" and "etc" give
        // "P/hd/etc/".
        String path = context.getResources().getString(idUrlsPrefix);
        path += "/" + packFilesManager.getDataResolution();
        path += "/" + packFilesManager.getTexturesName();
        path += "/";

        // When OBB packs are supported, there is a single URL for main.obb instead of one per
        // listed file.
        if (SupportedFeaturesHelper.isOBBPacksSupported())
        {
            mUrls = new String[1];
            mUrls[0] = path + "main.obb";
        }
        else {
            mUrls = new String[context.getResources().getStringArray(idUrls).length];
            String[] fileNames = context.getResources().getStringArray(idUrls);
            for (int i = 0; i < fileNames.length; i++) {
                // The audio pack does not depend on resolution or textures
                if (fileNames[i].equalsIgnoreCase("dataAudio.afgpack")) {
                    mUrls[i] = context.getResources().getString(idUrlsPrefix) + "/" + fileNames[i];
                    Log.d("URLS", mUrls[i]);
                }
                else
                {
                    mUrls[i] = path + fileNames[i];
                    Log.d("URLS", mUrls[i]);
                }
            }
        }

        return mUrls;
    }

    public static int[] getResourcesSize(Context context) {
        int resourcesSizeId = context.getResources().getIdentifier("resourcesSize", "array", context.getPackageName());

        if ( resourcesSizeId == 0 ) {
            return null;
        }
        return context.getResources().getIntArray(resourcesSizeId);
    }

    public static String[] getUrlsResolutions(Context context) {
        int urlsRes = context.getResources().getIdentifier("urlsResolutions", "array", context.getPackageName());

        if ( urlsRes == 0 ) {
            return null;
        }

        return context.getResources().getStringArray(urlsRes);
    }

    public static String getStringValue(Context context, String key) {
        final int idValue = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // The key must exist: an id of 0 makes getString throw Resources.NotFoundException. An
        // existing but empty string is returned as "".
        final String value = context.getResources().getString(idValue);
        if ( value == null || value.length() == 0) {
            return "";
        }

        return value;
    }

    public static String getRemoteUpdatableResourcesFolder(Context context) {
        return getStringValue(context, "updatableResourcesPathPrefix");
    }

    public static String getWelberexServicesPath(Context context) {
        return getStringValue(context, "welberexServicesHttp");
    }

    public static String getProfileStorePath(Context context) {
        return getStringValue(context, "profileStoreHttp");
    }
}
