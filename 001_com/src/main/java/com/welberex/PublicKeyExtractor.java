/*
 * Returns a Base64 key string assembled from the optional string-array resource "publicKeyPieces"
 * in the app's own package. The pieces are joined in array order, and the built-in constant is
 * returned instead when the context is null, the resource does not exist, or the joined result is
 * empty, so the returned string is never empty.
 */
package com.welberex;

import android.content.Context;
import android.util.Log;

public class PublicKeyExtractor {
    private final static String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoXMoE7/nr3MhtOAq+P4nbSqMGTLv3X6+fZLfUw+REeeGPDdMT07PbmQ/EqY4OfBGxmXwE2f0iG4G9I550BCVOcRAC/O/hZCiZwdc0KIUrGRgCvPwz8g0Wl/jhA4S+vlBRjlYTtK1fpXgD/tClPOazgwZ2lWmPVajBIo2Et22CqI2HGH68Hku1LclKxX0tUA6ezyMhY4tsQNt8LvjBTpiLqn1XNvdCJP3uMED7LTPmxdDr6aEZjmCmoeIwhcC+pRuKYeDrg/KKSIENHk6g1Sc/MIL5+RZJy8N+F2epgfzPdP2i/G5IighqUZBcS+qj8+yqsr1I7MF4eWmXKgBy3AeewIDAQAB";
    private final static String TAG = "PublicKeyExtractor";

    public static String getPublicKey(Context context) {
        if (context == null) {
            Log.w(TAG, "Public key was not found, will use default");
            return BASE64_PUBLIC_KEY;
        }

        String finalKey;
        // getIdentifier returns 0 when no array with this name exists in the package, which is the
        // case tested next.
        int publicKeyId = context.getResources().getIdentifier("publicKeyPieces", "array", context.getPackageName());
        if ( publicKeyId == 0 ) { // Key was not found
            Log.w(TAG, "Public key was not found, will use default");
            return BASE64_PUBLIC_KEY;
        }

        String[] key = context.getResources().getStringArray(publicKeyId);
        StringBuilder keyString = new StringBuilder();
        // Pieces are appended in resource order with no separator, so {"ab","cd"} yields "abcd";
        // reordering the resource entries changes the key.
        for ( String piece : key ) {
            keyString.append(piece);
        }

        finalKey = keyString.toString();

        // An empty array, or one whose pieces are all empty, gives length 0 and falls back to the
        // constant.
        if ( finalKey.length() <= 0 ) {
            finalKey = BASE64_PUBLIC_KEY;
        }

        return finalKey;
    }

}
