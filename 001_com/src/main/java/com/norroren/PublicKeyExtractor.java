/*
 * Returns a public key string, preferring one assembled from a string-array resource named
 * publicKeyPieces and falling back to the embedded constant when there is no context, no such
 * resource, or the pieces join to an empty string.
 */
package com.norroren;

import android.content.Context;

import com.bosphere.filelogger.FL;

public class PublicKeyExtractor {
    /**
     * Fallback value returned by every early exit of getPublicKey.
     */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoXMoE7/nr3MhtOAq+P4nbSqMGTLv3X6+fZLfUw+REeeGPDdMT07PbmQ/EqY4OfBGxmXwE2f0iG4G9I550BCVOcRAC/O/hZCiZwdc0KIUrGRgCvPwz8g0Wl/jhA4S+vlBRjlYTtK1fpXgD/tClPOazgwZ2lWmPVajBIo2Et22CqI2HGH68Hku1LclKxX0tUA6ezyMhY4tsQNt8LvjBTpiLqn1XNvdCJP3uMED7LTPmxdDr6aEZjmCmoeIwhcC+pRuKYeDrg/KKSIENHk6g1Sc/MIL5+RZJy8N+F2epgfzPdP2i/G5IighqUZBcS+qj8+yqsr1I7MF4eWmXKgBy3AeewIDAQAB";

    public static String getPublicKey(Context context) {
        if (context == null) {
            FL.w("PublicKeyExtractor", "Public key was not found, will use default");
            return BASE64_PUBLIC_KEY;
        }
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        int resId = context.getResources().getIdentifier("publicKeyPieces", "array", context.getPackageName());
        if (resId == 0) {
            FL.w("PublicKeyExtractor", "Public key was not found, will use default");
            return BASE64_PUBLIC_KEY;
        }
        String[] keys = context.getResources().getStringArray(resId);
        StringBuilder pubKeyBuilder = new StringBuilder();
        // Pieces are joined in array order with no separator, so pieces "AB" and "CD" give "ABCD".
        for (String pubKeyPiece : keys) {
            pubKeyBuilder.append(pubKeyPiece);
        }
        String pubKeyString = pubKeyBuilder.toString();
        return pubKeyString.length() > 0 ? pubKeyString : BASE64_PUBLIC_KEY;
    }
}
